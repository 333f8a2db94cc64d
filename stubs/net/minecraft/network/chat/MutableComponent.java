// Stand-in for Minecraft's MutableComponent (not its code): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

public class MutableComponent implements Component {
    private final String text;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        // Gives the bare text, while Minecraft's toString adds more than the text.
        return text;
    }
}
