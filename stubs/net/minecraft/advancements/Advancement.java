// Stand-in for Minecraft's Advancement (not its code): only the members this mod calls.
package net.minecraft.advancements;

public class Advancement {
    public static class Builder {
        private final DisplayInfo display;

        public Builder(DisplayInfo display) {
            this.display = display;
        }

        @Override
        public String toString() {
            return "Advancement.Builder[" + display + "]";
        }
    }
}
