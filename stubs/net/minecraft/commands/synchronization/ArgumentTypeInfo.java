// Stand-in for Minecraft's ArgumentTypeInfo (not its code): only the members this mod calls.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;

/** How a command argument type is sent to clients. */
public class ArgumentTypeInfo<A extends ArgumentType<?>, T extends ArgumentTypeInfo.Template<A>> {
    public Template<A> unpack(A argument) {
        ArgumentTypeInfo<A, ?> self = this;
        // The template keeps none of the argument's settings, unlike Minecraft's.
        return () -> self;
    }

    public interface Template<A extends ArgumentType<?>> {
        ArgumentTypeInfo<A, ?> m_213709_();
    }
}
