package me.zalviza.greetingsManager.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Keeps two time-limited memories: the players who joined in the last 10 minutes, and for each
 * welcomer, the players they welcomed in the last 30 seconds.
 */
public class WelcomeManager {
    private List<String> welcomeKeywords;
    // Map to track which players each chat player has welcomed recently
    private final Map<UUID, Set<UUID>> welcomedPlayers = new HashMap<>();
    // Set to track players who recently joined the server
    private final Set<UUID> newJoinPlayers = new HashSet<>();
    // Reference to the main plugin instance
    private final JavaPlugin plugin;

    /**
     * Checks if a player is in the list of recently joined players
     * @param playerUUID The UUID of the player to check
     * @return True if the player is in the new join list, false otherwise
     */
    public boolean isInNewJoinPlayersList(UUID playerUUID) {
        return this.newJoinPlayers.contains(playerUUID);
    }

    /**
     * Adds a player to the new join players list and schedules removal
     * @param playerUUID The UUID of the player to add
     */
    public void addNewJoinPlayer(UUID playerUUID) {
        newJoinPlayers.add(playerUUID);
        // Schedule a task to remove from newJoinPlayers after 10 minutes (12000 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                newJoinPlayers.remove(playerUUID);
            }
        }.runTaskLater(plugin, 12000L);
    }

    /**
     * Removes a player from the new join players list
     * @param playerUUID The UUID of the player to remove
     */
    public void removeNewJoinPlayer(UUID playerUUID) {
        newJoinPlayers.remove(playerUUID);
    }

    /**
     * Clears all players from the new join players list
     */
    public void clearNewJoinPlayers() {
        newJoinPlayers.clear();
    }

    /**
     * Constructor for the WelcomeManager
     * @param plugin The main plugin instance
     */
    public WelcomeManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.welcomeKeywords = plugin.getConfig().getStringList("welcomeKeywords");
    }

    /**
     * Updates the welcome keywords
     * @param newKeywords The new list of keywords to use
     */
    public void updateKeywords(List<String> newKeywords) {
        this.welcomeKeywords = newKeywords;
    }

    /**
     * Checks if one player has recently welcomed another
     * @param welcomerUUID The UUID of the potential welcomer
     * @param welcomedUUID The UUID of the potential welcomed player
     * @return True if the welcomer has welcomed the welcomed player recently
     */
    public boolean hasWelcomedRecently(UUID welcomerUUID, UUID welcomedUUID) {
        // Reads without storing, so checking never creates empty entries in the map.
        Set<UUID> welcomedSet = welcomedPlayers.getOrDefault(welcomerUUID, new HashSet<>());
        return welcomedSet.contains(welcomedUUID);
    }

    /**
     * Adds a player to the welcomer's list and schedules it for removal
     * @param welcomerUUID The UUID of the player doing the welcoming
     * @param welcomedUUID The UUID of the player being welcomed
     */
    public void addWelcomedPlayer(UUID welcomerUUID, UUID welcomedUUID) {
        // Re-welcoming the same player within the cooldown adds a second timer. The first timer
        // then ends the cooldown early.
        welcomedPlayers.computeIfAbsent(welcomerUUID, k -> new HashSet<>()).add(welcomedUUID);
        scheduleRemoval(welcomerUUID, welcomedUUID);
    }

    /**
     * Clears the welcomed players list for a specific welcomer
     * @param playerUUID The UUID of the welcomer whose list should be cleared
     */
    public void clearWelcomedPlayers(UUID playerUUID) {
        welcomedPlayers.remove(playerUUID);
    }

    /**
     * Allows players to welcome others again immediately without waiting for the 30-second cooldown.
     */
    // Method to wipe all remembered players, allowing everyone to be welcomed again
    public void wipeWelcomeMemory() {
        // Pending removal timers still fire later; they find no entry and do nothing.
        welcomedPlayers.clear();
    }

    /**
     * Schedules the removal of a player from the welcomer's list after the cooldown period
     * @param welcomerUUID The UUID of the player doing the welcoming
     * @param welcomedUUID The UUID of the player being welcomed
     */
    private void scheduleRemoval(UUID welcomerUUID, UUID welcomedUUID) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<UUID> welcomedSet = welcomedPlayers.get(welcomerUUID);
                if (welcomedSet != null) {
                    welcomedSet.remove(welcomedUUID);
                    // Drops a welcomer's empty set so the map only holds welcomers with an active
                    // cooldown.
                    if (welcomedSet.isEmpty()) {
                        welcomedPlayers.remove(welcomerUUID);
                    }
                }
            }
        }.runTaskLater(plugin, 600L); // 600 ticks = 30 seconds
    }
}
