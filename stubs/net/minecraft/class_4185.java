// Stand-in for Minecraft's ButtonWidget: a label, an action and whether it is active.
package net.minecraft;

/**
 * Keeps no position, size or drawing, unlike Minecraft's button.
 */
public class class_4185 {
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Ignores its arguments, where Minecraft's builder stores them.
         */
        public class_7840 method_46434(int x, int y, int width, int height) {
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message, onPress);
        }
    }

    public boolean field_22763 = true;
    private final class_2561 message;
    private final class_4241 onPress;

    private class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public class_2561 method_25369() {
        return message;
    }

    /** Runs the action unless the button is inactive. */
    public void method_25306() {
        if (field_22763) onPress.onPress(this);
    }
}
