/*
 * Shows a consent notice naming the server address and the data the server asks for, with one
 * button that declines and one that accepts. Each button passes its answer to the onDecision
 * callback given at construction and then calls method_25419 on the screen. Declining also passes
 * a message to the connection when one exists. The drawing method recomputes its layout from
 * field_22789 on every call, so the text stays centered at any width.
 */
package com.ObmeRel.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class PrivacyScreen extends class_437 {
    private final String challenge;
    private final String serverAddress;
    private final Consumer<Boolean> onDecision;

    public PrivacyScreen(String challenge, String serverAddress, Consumer<Boolean> onDecision) {
        super(class_2561.method_43470("ObmeRel Privacy Consent"));
        this.challenge = challenge;
        this.serverAddress = serverAddress;
        this.onDecision = onDecision;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // Buttons sit 50 units above the bottom edge. With a width of 400, centerX is 200, so the
        // left button spans 90–190 and the right one 210–310, leaving a 20-unit gap between them.
        int bottomY = this.field_22790 - 50;

        // Leave Server button (Left)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Leave Server"), b -> {
            // Both null checks guard the call chain. Without a live connection, only the callback
            // runs and the screen closes.
            if (this.field_22787 != null && this.field_22787.method_1562() != null) {
                this.field_22787.method_1562().method_48296()
                        .method_10747(class_2561.method_43470("ObmeRel: Consent required to join this server."));
            }
            // The callback fires before the screen is closed, so the receiver gets false whether
            // or not a connection existed.
            this.onDecision.accept(false);
            this.method_25419();
        }).method_46434(centerX - 110, bottomY, 100, 20).method_46431());

        // Agree button (Right)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Agree & Join"), b -> {
            this.onDecision.accept(true);
            this.method_25419();
        }).method_46434(centerX + 10, bottomY, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        int topY = 40;

        context.method_27534(this.field_22793, class_2561.method_43470("ObmeRel Privacy Notice")
                .method_27695(class_124.field_1067, class_124.field_1065), centerX, topY, 0xFFFFFFFF);
        // Body rows start 30 below the title and advance 12 each, so the eleven lines fall at 70,
        // 82, … 190.
        topY += 30;

        // Section-sign codes inside the strings set the formatting. The " " entries still take a
        // row, which keeps the spacing uniform.
        String[] lines = {
                "This server (§6" + serverAddress + "§r) uses §bObmeRel§r.",
                "By joining, you agree to share the following with the server:",
                " ",
                "§e• List and Download installed Mods & Resource Packs§r",
                "§e• Share screenshots (when requested by admins)§r",
                " ",
                "§7Note: This plugin uses its own screenshot feature. It can§r",
                "§7only capture the game's screen and nothing more, unless§r",
                "§7the code is modified by a 3rd party.§r",
                " ",
                "Do you wish to proceed and allow this communication?"
        };

        for (String line : lines) {
            context.method_27534(this.field_22793, class_2561.method_43470(line), centerX, topY, 0xFFFFFFFF);
            topY += 12;
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
