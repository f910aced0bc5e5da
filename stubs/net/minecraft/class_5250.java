// Stand-in for Minecraft's MutableText: literal text with formattings.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One literal string, without Minecraft's style or appended siblings.
 */
public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_124> formattings = new ArrayList<>();

    public class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_27695(class_124... formattings) {
        this.formattings.addAll(Arrays.asList(formattings));
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
