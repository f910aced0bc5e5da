// Stand-in for Bukkit's ItemStack: a type name and an amount.
package org.bukkit.inventory;

import java.io.Serializable;

public record ItemStack(String type, int amount) implements Serializable {
}
