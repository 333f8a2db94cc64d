// Stand-in for Minecraft's PartDefinition (not its code): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class PartDefinition {
    private final List<String> children;

    public PartDefinition(List<String> children) {
        this.children = children;
    }

    public ModelPart m_171583_(int textureWidth, int textureHeight) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        // Texture size is ignored and children get no subparts, unlike Minecraft's bake.
        for (String name : children) parts.put(name, new ModelPart(Map.of()));
        return new ModelPart(parts);
    }
}
