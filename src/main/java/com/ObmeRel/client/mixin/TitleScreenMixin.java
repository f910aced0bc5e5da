/*
 * Hooks the end of class_442's method_25426 to replace that screen with an UpdateScreen. This
 * happens when ModClient holds a checker that reports an update and its shown flag is still false.
 */
package com.ObmeRel.client.mixin;

import com.ObmeRel.client.ModClient;
import com.ObmeRel.client.UpdateChecker;
import com.ObmeRel.client.UpdateScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public class TitleScreenMixin {

    @Inject(at = @At("TAIL"), method = "method_25426()V") // Intermediary for init()
    private void onInit(CallbackInfo info) {
        UpdateChecker checker = ModClient.getUpdateChecker();
        if (checker != null && checker.isUpdateAvailable() && !ModClient.hasShownUpdateScreen()) {
            // The flag is set before the screen change is scheduled, so later runs of this hook
            // fail the check and never queue a second UpdateScreen.
            ModClient.setShownUpdateScreen(true);
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                client.method_1507(new UpdateScreen(checker.getLatestPluginVersion(), checker));
            });
        }
    }
}
