// Stand-in for Bukkit's World; the server keeps its worlds by name.
package org.bukkit;

public class World {
}
