/*
 * Registers the mod's listeners when Forge builds the mod, and sets the order of the join and
 * leave work. On every join, any player with an f_8906_ first goes through the offload engine's
 * post-join hook; remote guests then get their vaulted modded items back. On every leave, only
 * remote guests are snapshotted into the vault. The host's own player skips both vault steps, so
 * their items stay in their own inventory. On a client, each finished screen render also hands the
 * screen and its graphics to the character overlay.
 */
package com.zalbebex;

import com.zalbebex.client.NexusClientHooks;
import com.zalbebex.offload.GuestInventoryVault;
import com.zalbebex.offload.ServerModOffloadEngine;
import com.zalbebex.platform.NexusPlatform;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The mod's entry class: starts the client side and hands the server's join and leave events to the
 * offload engine and the guest inventory vault.
 */
@Mod(NexusPlatform.MOD_ID)
public final class ZalbeBexMod {

    public ZalbeBexMod() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class,
            event -> NexusClientHooks.initializeClient());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class, ZalbeBexMod::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent.class, ZalbeBexMod::onPlayerLoggedOut);
        // The render listener is added only on the client distribution, because a dedicated server
        // has no screens. The two player listeners are added on both sides.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.Render.Post.class,
                event -> NexusClientHooks.renderScreenCharacterOverlay(event.getScreen(), event.getGuiGraphics()));
        }
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, so the client's copy of the event is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A player with no f_8906_ skips the engine hook, and isRemoteGuest also counts them as
        // not a guest, so nothing happens for them.
        if (player.f_8906_ != null) {
            ServerModOffloadEngine.getInstance().onGuestPlayerPostJoin(player.f_8906_.f_9742_, player);
        }
        // The restore comes after the engine's post-join hook, so it runs on a player the engine
        // has already seen.
        if (isRemoteGuest(player)) GuestInventoryVault.getInstance().restoreVaultedModdedInventory(player);
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isRemoteGuest(player)) {
            GuestInventoryVault.getInstance().snapshotPlayerModdedInventory(player);
        }
    }

    /** The host's own player joins on a memory connection and keeps its modded items, so only remote guests are vaulted. */
    private static boolean isRemoteGuest(ServerPlayer player) {
        // A null f_8906_ is never a guest. Otherwise the result is the negation of m_129531_() on
        // its f_9742_, the same check the join hook uses.
        return player.f_8906_ != null && !player.f_8906_.f_9742_.m_129531_();
    }
}
