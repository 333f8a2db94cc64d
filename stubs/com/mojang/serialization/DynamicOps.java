// Stand-in for Mojang's libraries' DynamicOps (not its code): only the members this mod calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
