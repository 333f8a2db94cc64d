// Stand-in for Minecraft's CubeDeformation (not its code): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    private final float grow;

    /**
     * One value for all axes, while Minecraft's also takes one per axis.
     */
    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
