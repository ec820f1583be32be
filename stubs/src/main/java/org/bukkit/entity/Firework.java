// Stand-in (stubs/) for the server API's Firework entity: holds its meta; nothing flies here.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public class Firework {
    private FireworkMeta meta = new FireworkMeta();

    public FireworkMeta getFireworkMeta() {
        // Hands out its own meta, so edits show without setFireworkMeta; Bukkit returns a copy.
        return meta;
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
    }
}
