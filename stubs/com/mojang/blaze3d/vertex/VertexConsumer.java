// Stand-in for Mojang's libraries' VertexConsumer (not its code): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
