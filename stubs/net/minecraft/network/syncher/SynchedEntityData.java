// Stand-in for Minecraft's SynchedEntityData (not its code): only the members this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
    }
}
