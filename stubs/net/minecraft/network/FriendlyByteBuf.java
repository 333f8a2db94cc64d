// Stand-in for Minecraft's FriendlyByteBuf (not its code): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** A view over a netty buffer, as the game's buffer is. */
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        // Keeps its own indices here, while Minecraft's buffer shares the source's.
        super(source);
    }
}
