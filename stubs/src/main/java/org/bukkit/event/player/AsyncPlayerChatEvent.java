// Stand-in (stubs/) for the server API's AsyncPlayerChatEvent: a player's chat line (called on the main thread here).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /**
     * Read-only here; Bukkit's event also lets listeners change the message or cancel.
     */
    public String getMessage() {
        return message;
    }
}
