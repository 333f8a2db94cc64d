package com.zalbebex.mixin;

import com.zalbebex.core.NexusProfileManager;
import com.zalbebex.offload.ServerModOffloadEngine;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginPacketListenerImplMixin {

    /**
     * Runs at the head of every login tick, before vanilla tick logic, so a pending login can be
     * approved on that same tick.
     */
    @Inject(method = "m_9933_()V", at = @At("HEAD"), require = 0)
    private void zalbebex$onLoginTick(CallbackInfo ci) {
        try {
            ServerModOffloadEngine.getInstance().approvePendingLoginIfNegotiating((ServerLoginPacketListenerImpl) (Object) this);
        } catch (Throwable ignored) {
            // Mixin resilience guard
        }
    }

    /**
     * Acts only when the profile enables the Forge handshake bypass. The injection never cancels,
     * so vanilla handling of the packet still runs afterwards.
     */
    @Inject(method = "m_7223_(Lnet/minecraft/network/protocol/login/ServerboundCustomQueryPacket;)V", at = @At("HEAD"), require = 0)
    private void zalbebex$onHandleCustomQuery(ServerboundCustomQueryPacket packet, CallbackInfo ci) {
        try {
            if (!NexusProfileManager.getInstance().isBypassForgeHandshake() || packet == null) {
                return;
            }
            // A null payload means the client did not understand the custom query; treat it as a vanilla client
            if (packet.m_179825_() == null) {
                // The client is marked vanilla before approval is attempted, so the approval call
                // sees the flag already set.
                ServerLoginPacketListenerImpl self = (ServerLoginPacketListenerImpl) (Object) this;
                ServerModOffloadEngine.getInstance().markLoginClientAsVanilla(self);
                ServerModOffloadEngine.getInstance().approvePendingLoginIfNegotiating(self);
            }
        } catch (Throwable ignored) {
            // Mixin resilience guard
        }
    }

    /**
     * When the engine asks for a bypass, the disconnect is cancelled outright and the connection
     * stays open. Otherwise, or if the check throws, the vanilla disconnect proceeds.
     */
    @Inject(method = "m_10053_(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void zalbebex$onLoginDisconnect(Component reason, CallbackInfo ci) {
        try {
            ServerLoginPacketListenerImpl self = (ServerLoginPacketListenerImpl) (Object) this;
            if (ServerModOffloadEngine.getInstance().shouldBypassLoginDisconnect(self, reason)) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // Mixin resilience guard
        }
    }
}
