// Stand-in for Mojang's libraries' GameProfile (not its code): only the members this mod calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {
}
