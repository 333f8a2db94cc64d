// Stand-in for Minecraft's PlayerModel (not its code): only the members this mod calls.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class PlayerModel {
    /**
     * Ignores both arguments and builds named parts without cubes, unlike Minecraft's.
     */
    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        return new MeshDefinition(new PartDefinition(List.of("head", "hat", "body", "jacket", "right_arm", "right_sleeve", "left_arm",
            "left_sleeve", "right_leg", "right_pants", "left_leg", "left_pants", "cloak", "ear")));
    }
}
