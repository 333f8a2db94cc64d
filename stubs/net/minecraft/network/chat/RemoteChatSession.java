// Stand-in for Minecraft's RemoteChatSession (not its code): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.UUID;

/** A player's signed chat session: the id their client made for it. */
public record RemoteChatSession(UUID sessionId) {
}
