// Stand-in for Mojang's libraries' ArgumentType (not its code): only the members this mod calls.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
