// Stand-in (stubs/) for the server API's FireworkMeta: a firework's effects and flight power; nothing renders them here.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public class FireworkMeta {
    /**
     * The effect is dropped here, while the server's meta keeps it for the firework.
     */
    public void addEffect(FireworkEffect effect) {
    }

    public void setPower(int power) {
    }
}
