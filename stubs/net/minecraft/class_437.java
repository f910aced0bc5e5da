// Stand-in for Minecraft's Screen: title, size, buttons; init runs the mod's TAIL injectors for
// the screen's class afterwards, as Mixin does in the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Draws nothing, unlike Minecraft's Screen; buttons are only listed.
 */
public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793 = new class_327();
    private final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public List<class_4185> getButtons() {
        return buttons;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
        // Throws NullPointerException until FabricLoader.launchClient has run, since getInstance
        // is null before it.
        FabricLoader.getInstance().applyTailInjectors(this, "method_25426");
    }

    protected void method_25426() {
    }

    protected <T extends class_4185> T method_37063(T button) {
        buttons.add(button);
        return button;
    }

    protected void method_37067() {
        buttons.clear();
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Called by method_1507 on the screen it replaces. */
    public void method_25432() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25422() {
        return true;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
}
