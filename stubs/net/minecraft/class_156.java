// Stand-in for Minecraft's Util: the operating system prints and keeps what it would open.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens nothing, unlike Minecraft; each URL or path is kept and printed.
 */
public class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        public final List<String> opened = new CopyOnWriteArrayList<>();

        public void method_670(String url) {
            opened.add(url);
            System.out.println("[client] would open " + url);
        }

        public void method_672(File file) {
            opened.add(file.getPath());
            System.out.println("[client] would open folder " + file);
        }
    }
}
