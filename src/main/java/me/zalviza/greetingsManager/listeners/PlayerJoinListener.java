/*
 * Tracks joins and quits for the welcome chain. On join it records the name with the leaderboard
 * handler, creates or updates stored join data, and files the player as new or returning with the
 * welcome chain manager. A new join triggers a debounced, delayed chat prompt to online players
 * who have prompts enabled. On quit it stores the leave time, clears cached data and drops the
 * player from the chain. The plugin and chain manager are static and are set by the constructor,
 * so sendChatPromptToPlayers only works after a listener has been constructed.
 */
package me.zalviza.greetingsManager.listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.WelcomeChainManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener for player join events that handles chat prompts and player tracking
 */
public class PlayerJoinListener implements Listener {
    /**
     * Static so the static sendChatPromptToPlayers can reach it; each new instance replaces the
     * value for all callers.
     */
    private static Greetings plugin = null;
    private static WelcomeChainManager welcomeChainManager = null;

    public PlayerJoinListener(Greetings plugin, WelcomeChainManager welcomeChainManager) {
        PlayerJoinListener.plugin = plugin;
        PlayerJoinListener.welcomeChainManager = welcomeChainManager;
        plugin.getLogger().info("//DEBUG: PlayerJoinListener initialized with WelcomeChainManager");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();
        String playerName = event.getPlayer().getName();
        long currentTime = System.currentTimeMillis();

        // Update leaderboard with player info
        plugin.getLeaderboardHandler().onPlayerJoin(playerUUID, playerName);

        boolean isNewPlayer = false;

        if (!plugin.getPlayerDataManager().hasPlayerData(playerUUID)) {
            plugin.getPlayerDataManager().createInitialPlayerData(playerUUID, currentTime);
            plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID);
            welcomeChainManager.addNewPlayer(playerUUID, playerName);
            isNewPlayer = true;
        } else {
            // Update last join time
            plugin.getPlayerDataManager().updatePlayerJoinTime(playerUUID, currentTime);

            long firstJoinTime = plugin.getPlayerDataManager().getFirstJoinTime(playerUUID);
            long lastJoinTime = plugin.getPlayerDataManager().getLastJoinTime(playerUUID);
            // A player with stored data still counts as new when the first and last join times
            // match or lie under 30000 ms apart. A rejoin 20 s after the first join is new; one 40
            // s later is returning.
            long timeDifference = lastJoinTime - firstJoinTime;

            if (firstJoinTime == lastJoinTime || timeDifference < 30000) {
                welcomeChainManager.addNewPlayer(playerUUID, playerName);
                isNewPlayer = true;
            } else {
                welcomeChainManager.addReturningPlayer(playerUUID, playerName);
            }
        }

        // Send chat prompts to players if this is a new player join
        if (isNewPlayer) {
            sendChatPromptToPlayers();
        }
    }

    /**
     * Holds the times at which prompt batches were scheduled, and is used to debounce bursts of
     * joins.
     */
    private static final Set<Long> recentExecutionTimestamps = new HashSet<>();

    /**
     * Send chat prompts to players who should be notified of new player joins
     */
    public static void sendChatPromptToPlayers() {
        long currentTimestamp = System.currentTimeMillis();

        // Skip if a batch was scheduled within 100 ms. With calls at 1000 and 1050 the second is
        // dropped, while a call at 1150 schedules again.
        if (recentExecutionTimestamps.stream().anyMatch(t -> currentTimestamp - t < 100)) {
            return;
        }

        recentExecutionTimestamps.add(currentTimestamp);

        // Entries older than 5000 ms are pruned after the add, so the set stays small.
        recentExecutionTimestamps.removeIf(t -> currentTimestamp - t > 5000);

        // Runs 10 ticks later on the main thread. It reads the most recently added name at that
        // time, so joins that were merged by the debounce show only the newest name.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            String newestPlayerName = welcomeChainManager.getMostRecentlyAddedPlayerName();

            if (newestPlayerName == null) {
                return;
            }

            Set<UUID> notifiedPlayers = new HashSet<>();

            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID playerUUID = player.getUniqueId();

                // New players in the chain are not prompted to welcome themselves or each other.
                if (welcomeChainManager.getNewPlayersInChain().contains(playerUUID)) {
                    continue;
                }

                if (notifiedPlayers.contains(playerUUID)) {
                    continue;
                }

                boolean showJoinPrompt = plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID);

                if (!showJoinPrompt) {
                    continue;
                }

                // Both keys get the same single name, so message templates can use either form.
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("new_player", newestPlayerName);
                placeholders.put("new_players", newestPlayerName);

                plugin.getMessageParser().sendColoredMessage(player, "sendChatPromptColored", placeholders);

                if (plugin.getConfig().getBoolean("debug", false)) {
                    Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Sent chat prompt to " + player.getName() + " for new player: " + newestPlayerName);
                }
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
                
                notifiedPlayers.add(playerUUID);
            }
        }, 10L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();
        long currentTime = System.currentTimeMillis();

        // The leave time is written before clearCache runs.
        plugin.getPlayerDataManager().updatePlayerLeaveTime(playerUUID, currentTime);
        plugin.getPlayerDataManager().clearCache(playerUUID);
        
        welcomeChainManager.removePlayer(playerUUID);
    }
}
