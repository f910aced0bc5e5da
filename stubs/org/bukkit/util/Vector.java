// Stand-in for Bukkit's Vector.
package org.bukkit.util;

public record Vector(double x, double y, double z) {
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
