// Stand-in for Minecraft's TitleScreen: its Multiplayer button runs the client's multiplayer action.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Multiplayer"), b -> field_22787.multiplayer.run())
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431());
    }
}
