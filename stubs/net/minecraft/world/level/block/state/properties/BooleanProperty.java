// Stand-in for Minecraft's BooleanProperty (not its code): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) {
        super(name);
    }

    @Override
    public Collection<Boolean> m_6908_() {
        return List.of(true, false);
    }
}
