// Stand-in for Minecraft's EntityDataSerializers (not its code): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/** The vanilla data serializers, numbered in registration order. */
public class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> f_135027_ = register();
    public static final EntityDataSerializer<Integer> f_135028_ = register();
    public static final EntityDataSerializer<Float> f_135029_ = register();
    public static final EntityDataSerializer<String> f_135030_ = register();
    public static final EntityDataSerializer<ItemStack> f_135033_ = register();
    public static final EntityDataSerializer<Boolean> f_135035_ = register();
    public static final EntityDataSerializer<Optional<?>> f_135041_ = register();
    public static final EntityDataSerializer<Pose> f_135043_ = register();

    private static <T> EntityDataSerializer<T> register() {
        EntityDataSerializer<T> serializer = new EntityDataSerializer<>() {};
        SERIALIZERS.add(serializer);
        return serializer;
    }

    /** A serializer some mod made and never registered here answers -1. */
    public static int m_135052_(EntityDataSerializer<?> serializer) {
        // Ids here count only these eight serializers, so they differ from vanilla's, where other
        // serializers registered between them shift the numbers.
        return SERIALIZERS.indexOf(serializer);
    }
}
