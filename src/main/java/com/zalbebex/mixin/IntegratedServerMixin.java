package com.zalbebex.mixin;

import com.zalbebex.network.NexusNetworkManager;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {
    /**
     * Runs after publishServer returns, so the manager only hears of a publish that succeeded.
     * require = 0 lets loading continue if the target is not found.
     */
    @Inject(method = "m_7386_(Lnet/minecraft/world/level/GameType;ZI)Z", at = @At("RETURN"), require = 0)
    private void zalbebex$onPublishServer(GameType gameType, boolean commands, int port, CallbackInfoReturnable<Boolean> cir) {
        try {
            Boolean success = cir.getReturnValue();
            // A null or false result means publishing failed, and nothing is reported.
            if (Boolean.TRUE.equals(success)) {
                NexusNetworkManager.getInstance().onVanillaLanPublished((IntegratedServer) (Object) this, port);
            }
        } catch (Throwable ignored) {
            // Mixin resilience guard
        }
    }
}
