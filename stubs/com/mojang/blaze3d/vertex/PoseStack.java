// Stand-in for Mojang's libraries' PoseStack (not its code): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

/** A stack of 2D transforms; translate and scale act on what is drawn next. */
public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new AffineTransform());
    }

    public AffineTransform last() {
        return stack.peek();
    }

    public void m_85836_() {
        stack.push(new AffineTransform(stack.peek()));
    }

    public void m_85849_() {
        if (stack.size() > 1) stack.pop();
    }

    public void m_252880_(float x, float y, float z) {
        stack.peek().translate(x, y);
    }

    public void m_85841_(float x, float y, float z) {
        stack.peek().scale(x, y);
    }

    /**
     * Ignores the rotation, unlike the game's PoseStack, which multiplies the current pose by it.
     */
    public void m_252781_(Quaternionf rotation) {
    }
}
