// Stand-in for Mojang's libraries' CommandSyntaxException (not its code): only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain string, where Brigadier's constructor takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
