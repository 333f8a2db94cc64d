// Stand-in for Mojang's libraries' MinecraftProfileTexture (not its code): only the members this mod calls.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public enum Type {
        SKIN, CAPE, ELYTRA
    }
}
