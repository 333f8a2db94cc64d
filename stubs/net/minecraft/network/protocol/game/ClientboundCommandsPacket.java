// Stand-in for Minecraft's ClientboundCommandsPacket (not its code): only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.commands.synchronization.ArgumentTypeInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** The command tree as a list of nodes; argument nodes carry their type and suggestion provider. */
public class ClientboundCommandsPacket implements Packet<ClientGamePacketListener> {
    private final List<Entry> entries;

    public ClientboundCommandsPacket(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "ClientboundCommandsPacket" + entries;
    }

    public static class Entry {
        private final ArgumentNodeStub stub;

        /**
         * Entries hold only the node stub, while Minecraft's entries also carry flags, a redirect
         * and child indices that link the tree.
         */
        public Entry(ArgumentNodeStub stub) {
            this.stub = stub;
        }

        public ArgumentNodeStub stub() {
            return stub;
        }

        @Override
        public String toString() {
            return String.valueOf(stub);
        }
    }

    public static class ArgumentNodeStub {
        private final String id;
        private ArgumentTypeInfo.Template<?> argumentType;
        private ResourceLocation suggestionId;

        public ArgumentNodeStub(String id, ArgumentTypeInfo.Template<?> argumentType, ResourceLocation suggestionId) {
            this.id = id;
            this.argumentType = argumentType;
            this.suggestionId = suggestionId;
        }

        public ArgumentTypeInfo.Template<?> argumentType() {
            return argumentType;
        }

        public ResourceLocation suggestionId() {
            return suggestionId;
        }

        @Override
        public String toString() {
            return id + "(" + suggestionId + ")";
        }
    }
}
