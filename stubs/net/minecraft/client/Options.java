// Stand-in for Minecraft's Options (not its code): only the members this mod calls.
package net.minecraft.client;

public class Options {
    public String f_92075_ = "en_us";
}
