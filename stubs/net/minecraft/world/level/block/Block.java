// Stand-in for Minecraft's Block (not its code): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with its behaviour numbers and its states (one per combination of its properties). */
public class Block {
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final float destroySpeed;
    private final int lightEmission;
    private final boolean canOcclude;
    private final boolean blocksMotion;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(float destroySpeed, int lightEmission, boolean canOcclude, boolean blocksMotion, Property<?>... properties) {
        this.destroySpeed = destroySpeed;
        this.lightEmission = lightEmission;
        this.canOcclude = canOcclude;
        this.blocksMotion = blocksMotion;
        this.properties = List.of(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        BlockState first = null;
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            BlockState state = new BlockState(this, combo);
            states.put(combo, state);
            f_49791_.m_122667_(state);
            if (first == null) first = state;
        }
        // The default is simply the first combination built, with no block-specific override like
        // those Minecraft's blocks set; leaves, for example, default to distance 7 in Minecraft.
        this.defaultState = first;
    }

    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static int m_49956_(BlockState state) {
        return state == null ? 0 : Math.max(0, f_49791_.m_7447_(state));
    }

    public static BlockState m_49803_(int id) {
        BlockState state = f_49791_.m_7942_(id);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public Item m_5456_() {
        synchronized (BY_BLOCK) {
            return BY_BLOCK.getOrDefault(this, Items.f_41852_);
        }
    }

    public void registerItem(Item item) {
        synchronized (BY_BLOCK) {
            BY_BLOCK.put(this, item);
        }
    }

    public float destroySpeed() {
        return destroySpeed;
    }

    public int lightEmission() {
        return lightEmission;
    }

    public boolean canOcclude() {
        return canOcclude;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
