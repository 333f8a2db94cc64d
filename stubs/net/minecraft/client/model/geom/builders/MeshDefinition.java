// Stand-in for Minecraft's MeshDefinition (not its code): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
    private final PartDefinition root;

    public MeshDefinition(PartDefinition root) {
        this.root = root;
    }

    public PartDefinition m_171576_() {
        return root;
    }
}
