/*
 * Injects at the head of MappedRegistry's m_203521_ so the hotfix engine sees each registry just
 * before it freezes. With require = 0, a missing target leaves the game running without the hook.
 */
package com.zalbebex.mixin;

import com.zalbebex.offload.NexusHotfixEngine;

import net.minecraft.core.MappedRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MappedRegistry.class)
public abstract class MappedRegistryMixin {
    /**
     * Runs at the head of freeze, so unregistered intrusive holders are cleared before the registry
     * checks for them. Forge has no event before a registry freezes.
     */
    @Inject(method = "m_203521_()Lnet/minecraft/core/Registry;", at = @At("HEAD"), require = 0)
    private void zalbebex$onFreeze(CallbackInfoReturnable<?> cir) {
        // Anything the engine throws is swallowed, so the freeze always goes on.
        try {
            // this is the registry instance the mixin is applied to.
            NexusHotfixEngine.getInstance().onBeforeRegistryFreeze(this);
        } catch (Throwable ignored) {
            // Mixin resilience guard
        }
    }
}
