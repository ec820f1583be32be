/*
 * Forwards every player join event to onPlayerJoin of the WelcomeCommand given at construction,
 * passing the joining player, so that command does all the handling.
 */
package me.zalviza.greetingsManager.listeners;

import me.zalviza.greetingsManager.commands.WelcomeCommand;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listener that handles first join prompts for new players
 */
public class FirstJoinListener implements Listener {
    private final WelcomeCommand welcomeCommand;

    public FirstJoinListener(WelcomeCommand welcomeCommand) {
        this.welcomeCommand = welcomeCommand;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        welcomeCommand.onPlayerJoin(event.getPlayer());
    }
}
