// Stand-in for Minecraft's ClientboundLoginPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record ClientboundLoginPacket(int f_132360_, boolean f_132362_, GameType f_132363_, GameType f_132364_, Set<ResourceKey<Level>> f_132365_,
        RegistryAccess.Frozen f_132366_, ResourceKey<DimensionType> f_132367_, ResourceKey<Level> f_132368_, long f_132361_, int f_132369_,
        int f_132370_, int f_195761_, boolean f_132371_, boolean f_132372_, boolean f_132373_, boolean f_132374_, Optional<GlobalPos> f_238174_,
        int f_286971_) implements Packet<ClientGamePacketListener> {
}
