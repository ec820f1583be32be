package me.zalviza.greetingsManager.utils;

import me.zalviza.greetingsManager.Greetings;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

/**
 * Cleans up the welcome chain when this plugin is disabled
 */
public class PluginDisableListener implements Listener {

    private final Greetings plugin;
    private final WelcomeChainManager welcomeChainManager;

    public PluginDisableListener(Greetings plugin, WelcomeChainManager welcomeChainManager) {
        this.plugin = plugin;
        this.welcomeChainManager = welcomeChainManager;
    }

    /**
     * PluginDisableEvent fires for every plugin, so the identity check restricts cleanup to this
     * plugin's own shutdown.
     */
    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Check if the disabled plugin is our plugin
        if (event.getPlugin() == plugin) {
            // Clean up the welcome chain manager
            welcomeChainManager.cleanup();
        }
    }
}
