// Stand-in (stubs/) for the server API's Color: an RGB colour for firework effects.
package org.bukkit;

public final class Color {
    public static final Color RED = fromRGB(255, 0, 0);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color((red << 16) | (green << 8) | blue);
    }

    @Override
    public String toString() {
        return String.format("#%06x", rgb);
    }
}
