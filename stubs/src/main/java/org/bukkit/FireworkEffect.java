// Stand-in (stubs/) for the server API's FireworkEffect: what a firework shows; nothing renders it here.
package org.bukkit;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private FireworkEffect() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Arguments are ignored here; Bukkit's builder stores them in the effect it builds.
         */
        public Builder withColor(Color color) {
            return this;
        }

        public Builder withFade(Color color) {
            return this;
        }

        public Builder with(Type type) {
            return this;
        }

        public Builder trail(boolean trail) {
            return this;
        }

        public Builder flicker(boolean flicker) {
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect();
        }
    }
}
