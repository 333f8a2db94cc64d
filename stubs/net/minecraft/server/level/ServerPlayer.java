// Stand-in for Minecraft's ServerPlayer (not its code): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.network.chat.RemoteChatSession;

public class ServerPlayer {
    private RemoteChatSession f_243784_;
}
