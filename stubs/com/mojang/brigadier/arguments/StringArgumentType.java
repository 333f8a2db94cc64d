// Stand-in for Mojang's libraries' StringArgumentType (not its code): only the members this mod calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    /**
     * Parses nothing here, unlike Brigadier's word(), which reads one unquoted word.
     */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }
}
