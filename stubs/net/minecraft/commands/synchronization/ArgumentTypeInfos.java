// Stand-in for Minecraft's ArgumentTypeInfos (not its code): only the members this mod calls.
package net.minecraft.commands.synchronization;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The argument types with their infos, registered under brigadier: and minecraft: ids. */
public class ArgumentTypeInfos {
    private static final Map<Class<?>, ArgumentTypeInfo<?, ?>> BY_CLASS = new HashMap<>();

    static {
        // Only brigadier:string is registered here; Minecraft registers every vanilla argument
        // type at bootstrap.
        register("brigadier:string", StringArgumentType.class);
    }

    public static <A extends ArgumentType<?>> ArgumentTypeInfo<A, ?> register(String id, Class<A> type) {
        ArgumentTypeInfo<A, ?> info = new ArgumentTypeInfo<>();
        BY_CLASS.put(type, Registry.m_122961_(BuiltInRegistries.f_256979_, id, info));
        return info;
    }

    public static <A extends ArgumentType<?>> ArgumentTypeInfo.Template<A> m_235393_(A argument) {
        ArgumentTypeInfo<A, ?> info = (ArgumentTypeInfo<A, ?>) BY_CLASS.get(argument.getClass());
        if (info == null) throw new IllegalArgumentException("Unrecognized argument type " + argument);
        return info.unpack(argument);
    }
}
