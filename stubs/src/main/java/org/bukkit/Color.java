// Stand-in (stubs/) for the server API's Color: an RGB colour for firework effects; nothing renders it here.
package org.bukkit;

public final class Color {
    public static final Color RED = fromRGB(255, 0, 0);

    private Color() {
    }

    public static Color fromRGB(int red, int green, int blue) {
        // Ignores the RGB values and their range, unlike Bukkit.
        return new Color();
    }
}
