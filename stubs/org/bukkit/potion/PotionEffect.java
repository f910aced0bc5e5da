// Stand-in for Bukkit's PotionEffect.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
    /**
     * Only the type has a Bukkit-style getter; the other values are read through record accessors
     * such as duration(), where Bukkit has getDuration().
     */
    public PotionEffectType getType() {
        return type;
    }
}
