// Stand-in for Minecraft's DrawContext: records each text drawn, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing; only text is recorded, and fills are dropped.
 */
public class class_332 {
    private final List<String> texts = new ArrayList<>();

    public List<String> getTexts() {
        return texts;
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        texts.add(text.getString());
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        texts.add(text);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }
}
