/*
 * Injects at the head of PlayerList's m_11261_ so the offload engine gets the joining player's
 * connection and player before anything else in that method runs. With require = 0, a missing
 * target just skips the hook. This pre-join step comes before the login event that ZalbeBexMod
 * handles.
 */
package com.zalbebex.mixin;

import com.zalbebex.offload.ServerModOffloadEngine;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    /**
     * Runs before a joining player is placed, so the offload handler is on the connection before the
     * first world packets are sent. Forge has no event this early in placeNewPlayer.
     */
    @Inject(method = "m_11261_(Lnet/minecraft/network/Connection;Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"), require = 0)
    private void zalbebex$onPlaceNewPlayer(Connection connection, ServerPlayer player, CallbackInfo ci) {
        try {
            // Any throwable from the engine is swallowed, so the player is still placed.
            ServerModOffloadEngine.getInstance().onGuestPlayerPreJoin(connection, player);
        } catch (Throwable ignored) {
            // Mixin resilience guard
        }
    }
}
