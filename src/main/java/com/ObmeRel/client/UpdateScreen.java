/*
 * Offers three choices when a newer version is known. The first closes the screen. The second
 * tells the shared UpdateChecker to ignore updates and then closes. The third requests a download
 * page and the game's mods folder, then stops the client. The version string and checker come from
 * the caller; TitleScreenMixin builds this screen when the checker reports an update. Rendering
 * draws fixed text rows over what the superclass draws.
 */
package com.ObmeRel.client;

import java.io.File;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class UpdateScreen extends class_437 {
    private final String latestVersion;
    private final UpdateChecker updateChecker;

    public UpdateScreen(String latestVersion, UpdateChecker updateChecker) {
        super(class_2561.method_43470("ObmeRel Update Available"));
        this.latestVersion = latestVersion;
        this.updateChecker = updateChecker;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // Three 100-wide buttons start at centerX-160, -50 and +60, leaving 10-unit gaps. At width
        // 400 they span 40–140, 150–250 and 260–360.
        int bottomY = this.field_22790 - 40;

        // Remind Later (Left)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Remind Later"), b -> {
            this.method_25419();
        }).method_46434(centerX - 160, bottomY, 100, 20).method_46431());

        // Don't ask again (Center)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Don't ask again"), b -> {
            // Only the flag on the shared checker changes here; whether it lasts beyond this run
            // depends on UpdateChecker.
            this.updateChecker.setIgnoreUpdates(true);
            this.method_25419();
        }).method_46434(centerX - 50, bottomY, 100, 20).method_46431());

        // Yes I agree (Right)
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Yes I agree"), b -> {
            // 1. Open download page
            class_156.method_668().method_670("https://modrinth.com/plugin/mod-sync");

            // 2. Open Mods Folder
            File modsDir = new File(
                    FabricLoader.getInstance().getGameDir().toFile(), "mods");
            // The folder is opened only if it exists, but the page request and the game shutdown
            // happen in either case.
            if (modsDir.exists()) {
                class_156.method_668().method_672(modsDir);
            }

            // 3. Close Game
            class_310.method_1551().method_1592();
        }).method_46434(centerX + 60, bottomY, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // Logo-ish
        context.method_27534(this.field_22793, class_2561.method_43470("ObmeRel")
                .method_27695(class_124.field_1067, class_124.field_1065), centerX, 20, 0xFFFFFFFF);

        // Rows use fixed y values 10 apart rather than centerY, so they stay near the top whatever
        // the screen height.
        context.method_25300(this.field_22793, "New version available: " + latestVersion, centerX, 45, 0xFFFFFFFF);
        context.method_25300(this.field_22793, "An update for ObmeRel Client is", centerX, 55, 0xFFAAAAAA);
        context.method_25300(this.field_22793, "recommended for security and best", centerX, 65, 0xFFAAAAAA);
        context.method_25300(this.field_22793, "compatibility with servers.", centerX, 75, 0xFFAAAAAA);
    }

    @Override
    public boolean method_25422() {
        return true;
    }
}
