// Stand-in for Minecraft's MultiBufferSource (not its code): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;

public interface MultiBufferSource {
    /** 3D drawing does nothing in this stand-in: the consumer takes no vertices. */
    class BufferSource implements MultiBufferSource {
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {};
        }
    }
}
