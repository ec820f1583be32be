/*
 * Listens for player quit events on behalf of the plugin given at construction; the handler takes
 * no action, and quit handling happens in PlayerJoinListener.
 */
package me.zalviza.greetingsManager.listeners;

import me.zalviza.greetingsManager.Greetings;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerLeaveListener implements Listener {
    private final Greetings plugin;

    public PlayerLeaveListener(Greetings plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
    }
}
