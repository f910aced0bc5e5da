// Stand-in for Bukkit's PlayerInventory: 41 slots.
package org.bukkit.inventory;

public class PlayerInventory {
    private ItemStack[] contents = new ItemStack[41];

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        // Longer arrays are cut to 41 here; Bukkit throws IllegalArgumentException.
        contents = java.util.Arrays.copyOf(items, 41);
    }

    public void clear() {
        contents = new ItemStack[41];
    }

    public void addItem(ItemStack item) {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null) {
                contents[i] = item;
                return;
            }
        }
    }
}
