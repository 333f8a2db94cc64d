// Stand-in for Minecraft's Bootstrap (not its code): only the members this mod calls.
package net.minecraft.server;

import net.minecraft.commands.synchronization.ArgumentTypeInfos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Registers the vanilla entries, as the game does once before anything else runs. */
public class Bootstrap {
    private static volatile boolean done;

    public static synchronized void m_135870_() {
        if (done) return;
        done = true;
        for (Class<?> vanilla : new Class<?>[] {Blocks.class, Items.class, EntityType.class, SoundEvents.class, ParticleTypes.class, MenuType.class,
                VillagerType.class, VillagerProfession.class, EntityDataSerializers.class, ArgumentTypeInfos.class}) {
            try {
                // Only forces these classes' static initializers to run, while vanilla's bootstrap
                // also builds and freezes the built-in registries.
                Class.forName(vanilla.getName(), true, vanilla.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
