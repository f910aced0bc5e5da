// Stand-in for Bukkit's Location.
package org.bukkit;

/**
 * Immutable here, unlike Bukkit's.
 */
public record Location(World world, double x, double y, double z, float yaw, float pitch) {
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
