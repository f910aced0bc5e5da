// Stand-in for Minecraft's ClientPlayerEntity: prints and keeps the chat it is shown.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_746 {
    private final List<String> chat = new CopyOnWriteArrayList<>();

    public List<String> getChat() {
        return chat;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        chat.add(message.getString());
        System.out.println("[chat] " + message.getString().replaceAll("§.", ""));
    }
}
