// Stand-in for Minecraft's TagNetworkSerialization (not its code): only the members this mod calls.
package net.minecraft.tags;

import java.util.Map;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.resources.ResourceLocation;

public class TagNetworkSerialization {
    /** A registry's tags: tag id -> the ids of its entries. */
    public static final class NetworkPayload {
        private final Map<ResourceLocation, IntList> tags;

        NetworkPayload(Map<ResourceLocation, IntList> tags) {
            this.tags = tags;
        }

        public static NetworkPayload of(Map<ResourceLocation, IntList> tags) {
            return new NetworkPayload(tags);
        }

        public Map<ResourceLocation, IntList> tags() {
            return tags;
        }

        @Override
        public String toString() {
            return tags.toString();
        }
    }
}
