// Stand-in (stubs/) for the server API's PlayerJoinEvent: a player has joined; they are online already.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
