// Stand-in for Minecraft's ResourcePackManager: the ids of the packs found and of those enabled.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_3283 {
    private final List<String> ids;
    private final List<String> enabledIds;

    public class_3283(Collection<String> ids, Collection<String> enabledIds) {
        this.ids = new ArrayList<>(ids);
        this.enabledIds = new ArrayList<>(enabledIds);
    }

    public Collection<String> method_29206() {
        return ids;
    }

    public Collection<String> method_29210() {
        return enabledIds;
    }
}
