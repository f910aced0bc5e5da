// Stand-in for Minecraft's Formatting: the formattings the mod uses.
package net.minecraft;

public enum class_124 {
    field_1067, // bold
    field_1065, // gold
    field_1061, // red
    field_1060  // green
}
