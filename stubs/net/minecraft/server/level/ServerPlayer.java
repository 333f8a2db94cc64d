// Stand-in for Minecraft's ServerPlayer (not its code): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer extends Player {
    private final GameProfile gameProfile;
    /**
     * Final here; in the game the player is given a new level when changing dimension.
     */
    private final ServerLevel level;
    private final Inventory inventory = new Inventory();
    /**
     * The game starts this as the player's own inventory menu, not a fresh bare one.
     */
    public AbstractContainerMenu f_36096_ = new AbstractContainerMenu();
    public ServerGamePacketListenerImpl f_8906_;
    private RemoteChatSession f_243784_;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(EntityType.f_20532_);
        this.level = level;
        this.gameProfile = gameProfile;
    }

    public void setChatSession(RemoteChatSession session) {
        this.f_243784_ = session;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public String m_6302_() {
        return gameProfile.getName();
    }

    public ServerLevel m_284548_() {
        return level;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public ChunkPos m_146902_() {
        // Players stand in the spawn chunk in this stand-in.
        return new ChunkPos(0, 0);
    }
}
