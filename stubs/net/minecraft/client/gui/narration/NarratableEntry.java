// Stand-in for Minecraft's NarratableEntry (not its code): only the members this mod calls.
package net.minecraft.client.gui.narration;

/**
 * Empty here, while Minecraft's interface declares narration methods.
 */
public interface NarratableEntry {
}
