// Stand-in for Minecraft's ClientConnection: its disconnect hands the reason to whoever joined it.
package net.minecraft;

import java.util.function.Consumer;

public class class_2535 {
    private final Consumer<class_2561> onDisconnect;

    public class_2535(Consumer<class_2561> onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public void method_10747(class_2561 reason) {
        onDisconnect.accept(reason);
    }
}
