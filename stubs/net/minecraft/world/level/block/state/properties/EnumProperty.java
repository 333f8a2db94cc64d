// Stand-in for Minecraft's EnumProperty (not its code): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    public EnumProperty(String name, Class<E> type) {
        super(name);
        this.values = List.of(type.getEnumConstants());
    }

    @Override
    public Collection<E> m_6908_() {
        return values;
    }
}
