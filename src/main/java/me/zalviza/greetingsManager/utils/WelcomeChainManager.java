package me.zalviza.greetingsManager.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.commands.GreetCommand;
import me.zalviza.greetingsManager.listeners.PlayerJoinListener;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * WelcomeChainManager
 * <p>
 * Manages the welcome chain feature, including tracking new players, managing chain state,
 * and handling boss bar updates and rewards.
 */
public class WelcomeChainManager {
    // Reference to the main plugin instance
    private final Greetings plugin;
    // Reference to the greet command instance for counter reset (might be null)
    private final GreetCommand greetCommand;
    // Flag indicating whether chain is currently active
    private boolean chainActive = false;
    // Tracked UUIDs of players who joined recently in current chain
    private final Set<UUID> newPlayersInChain = new HashSet<>();
    // Tracked names for UI/logic (can include available returning players)
    private final List<String> playerNames = new ArrayList<>();
    // Task running periodic chain checks
    private BukkitTask chainTask;
    private BukkitTask bossBarUpdateTask;
    private Set<UUID> newPlayerUUIDs = new HashSet<>();
    // Timestamp of when chain ends
    private long chainEndTime; 
    // Counter for the number of greets received during current chain
    private int greetCount = 0;
    // Number of welcome messages needed to complete the chain
    private final int greetCountNeeded;
    // Chain duration in milliseconds (converted from seconds)
    private final long chainDuration;
    // Duration in milliseconds to extend chain by when new players join
    private final long chainExtender;
    private BossBarManager bossBarManager;

    /**
     * Constructor with null GreetCommand
     * 
     * @param plugin The main plugin instance
     */
    public WelcomeChainManager(Greetings plugin) {
        this.plugin = plugin;
        this.greetCommand = null;
        this.chainDuration = plugin.getConfig().getLong("welcomeChainDuration", 30L) * 1000;
        this.chainExtender = plugin.getConfig().getLong("welcomeChainExtender", 10L) * 1000;
        this.greetCountNeeded = plugin.getConfig().getInt("welcomeChainAmountNeeded", 2);
        this.bossBarManager = new BossBarManager(plugin);
        this.bossBarUpdateTask = null;
    }

    /**
     * Constructor with GreetCommand reference
     * 
     * @param plugin The main plugin instance
     * @param greetCommand The GreetCommand instance for counter reset
     */
    public WelcomeChainManager(Greetings plugin, GreetCommand greetCommand) {
        this.plugin = plugin;
        this.greetCommand = greetCommand;
        this.chainDuration = plugin.getConfig().getLong("welcomeChainDuration", 30L) * 1000;
        this.chainExtender = plugin.getConfig().getLong("welcomeChainExtender", 10L) * 1000;
        this.greetCountNeeded = plugin.getConfig().getInt("welcomeChainAmountNeeded", 2);
        this.bossBarManager = new BossBarManager(plugin);
    }

    /**
     * Adds a new player to the chain, starting the chain or extending its duration.
     *
     * @param playerUUID The UUID of the player who joined the server
     * @param playerName The name of the player who joined
     */
    public void addNewPlayer(UUID playerUUID, String playerName) {
        // Two UUID sets get the same player. removePlayer takes the player out of
        // newPlayersInChain only, so a player who leaves mid-chain stays in newPlayerUUIDs. There
        // they are still excluded from the bar and from greeter rewards, and are still looked up
        // for new-player rewards.
        newPlayersInChain.add(playerUUID);
        newPlayerUUIDs.add(playerUUID);
        // This is a list, not a set, so the same name added twice appears twice.
        playerNames.add(playerName);
        updateChainState();
        startBossBarUpdates();
        PlayerJoinListener.sendChatPromptToPlayers();
    }

    /**
     * Starts a periodic task to update boss bar values
     */
    private void startBossBarUpdates() {
        // Cancel existing task if it exists
        if (bossBarUpdateTask != null) {
            // The old task is cancelled before a new one starts, so a join always leaves exactly
            // one refresh task running.
            bossBarUpdateTask.cancel();
        }
        bossBarUpdateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task stops itself once the chain has ended, even if endChain did not cancel
                // it.
                if (!chainActive) {
                    this.cancel();
                    return;
                }
                updateBossBar();
                showBossBarToEligiblePlayers();
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * Shows boss bar to eligible players using their personal toggle settings
     */
    private void showBossBarToEligiblePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();
            // Players who turned prompts off, and the new players being welcomed, never see the
            // bar.
            if (plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID) && !newPlayerUUIDs.contains(playerUUID)) {
                bossBarManager.showBossBar(player);
            } else {
                bossBarManager.hideBossBar(player);
            }
        }
    }

    /**
     * Adds a player who rejoined the server: name added to display list only.
     * Duration is NOT modified.
     *
     * @param playerUUID The UUID of the rejoining player
     * @param playerName The name of the rejoining player
     */
    public void addReturningPlayer(UUID playerUUID, String playerName) {
        playerNames.add(playerName);
        // Only refreshes the bar text; the end time and the chain state stay as they are.
        updateBossBar();
    }

    /**
     * Removes a player from the chain.
     *
     * @param playerUUID The UUID of the leaving player
     */
    public void removePlayer(UUID playerUUID) {
        newPlayersInChain.remove(playerUUID);
        // Remove the player's name if they are still online
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getUniqueId().equals(playerUUID)) {
                playerNames.remove(player.getName());
                break;
            }
        }
        // Only the end of the chain follows a leave; the extension is for new players joining.
        if (newPlayersInChain.isEmpty()) updateChainState();
        updateBossBar();
    }

    /**
     * Adds a greet to the current chain.
     */
    public void addGreet() {
        // Greets sent while no chain is running are ignored and do not carry over to the next
        // chain.
        if (!chainActive) return;
        greetCount++;
        if (greetCount >= greetCountNeeded) {
            completeChain();
        } else {
            updateBossBar();
        }
    }

    /**
     * Updates the chain state based on available players and timing.
     */
    private void updateChainState() {
        long currentTime = System.currentTimeMillis();
        if (!newPlayersInChain.isEmpty() && !chainActive) {
            chainActive = true;
            greetCount = 0;
            // The chain starts from a fresh greet count, so greets sent while no chain was running
            // never count toward this one.
            chainEndTime = currentTime + chainDuration;
            updateBossBar();
            showBossBarToAllPlayers();
            if (chainTask != null) chainTask.cancel();
            // Checks the deadline once a second, starting after one second. The end time can still
            // move later through extensions while this task runs.
            chainTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() >= chainEndTime) {
                        endChain(false);
                    }
                }
            }.runTaskTimer(plugin, 20L, 20L);
        } else if (!newPlayersInChain.isEmpty() && chainActive) {
            // Extends the end only if it would land later: with 25 s left and a 10 s extender the
            // end stays where it is; with 5 s left it moves to 10 s from now.
            chainEndTime = Math.max(chainEndTime, currentTime + chainExtender);
        } else if (newPlayersInChain.isEmpty() && chainActive) {
            // When the last new player leaves, the chain ends as expired and no rewards are given.
            endChain(false);
        }
    }

    /**
     * Ends the chain, canceling tasks and cleaning up.
     * 
     * @param completed Whether the chain was successfully completed (true) or expired (false)
     */
    private void endChain(boolean completed) {
        // Guards against a second run: completeChain calls this too, and so can the timer or
        // removePlayer. This keeps the cleanup and the counter reset to one run per chain.
        if (!chainActive) return;
        if(!completed){
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID playerUUID = player.getUniqueId();
                if (plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID) && !newPlayerUUIDs.contains(playerUUID)) {
                }
            }    
        }
        
        // Cancel the boss bar update task
        if (bossBarUpdateTask != null) {
            bossBarUpdateTask.cancel();
            bossBarUpdateTask = null;
        }

        // The flag is cleared before the boss bar is hidden, so any later updateBossBar call
        // removes the bar and does not redraw it.
        chainActive = false;
        if (chainTask != null) {
            chainTask.cancel();
            chainTask = null;
        }
        newPlayersInChain.clear();
        newPlayerUUIDs.clear();
        playerNames.clear();
        greetCount = 0;
        hideBossBarFromAllPlayers();
        
        // Reset greet participation counters for all players
        if (greetCommand != null) {
            // Only runs when the manager was built with a GreetCommand; the one-argument
            // constructor leaves this null.
            greetCommand.clearParticipatedPlayers();
        }
    }

    /**
     * Handles the successful completion of the welcome chain.
     * Sends a completion message to all players and triggers a visual effect.
     */
    private void completeChain() {
        plugin.getLogger().info("//DEBUG: Welcome chain completed successfully!");

        // Notify all players who prefer prompts
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();
            // Rewards and the message go only to online players with prompts on who are not
            // themselves new. A player's prompt setting at the moment of completion decides this.
            if (plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID) && !newPlayerUUIDs.contains(playerUUID)) {
                plugin.getMessageParser().sendMessage(player, "welcomechain.complete", null);
            }
        }

        // Spawn a firework at the location of each player who prefers prompts
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();
            if (plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID) && !newPlayerUUIDs.contains(playerUUID)) {
                spawnFirework(player.getLocation());
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            }
        }

        //Give extra rewards defined in config.yml to participating players
        List<String> participantRewardCommands = plugin.getConfig().getStringList("WelcomeChainExtraRewards");

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();
            if (plugin.getPlayerDataManager().getShowJoinPrompt(playerUUID) && !newPlayerUUIDs.contains(playerUUID)) {
                for (String command : participantRewardCommands) {
                    // Every occurrence of %player% is replaced, and the command runs as console.
                    // The player name goes into the command text unchanged.
                    String parsedCommand = command.replace("%player%", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
                }
            }
        }

        //Give rewards defined in config.yml to newly joined players
        List<String> newPlayerRewardCommands = plugin.getConfig().getStringList("WelcomeChainNewPlayerRewards");

        for (UUID newPlayerUUID : newPlayerUUIDs) {
            Player newPlayer = Bukkit.getPlayer(newPlayerUUID);
            // New players who have already left get no reward for this chain.
            if (newPlayer != null && newPlayer.isOnline()) {
                for (String command : newPlayerRewardCommands) {
                    String parsedCommand = command.replace("%player%", newPlayer.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
                }
            }
        }

        // End the chain (this will also hide the boss bar and clear data)
        endChain(true);
    }

    /**
     * Spawns a firework with a random effect at the specified location.
     * 
     * @param location The location to spawn the firework at
     */
    private void spawnFirework(Location location) {
        // Spawns at the player's location, so the player's world must be loaded.
        Firework firework = location.getWorld().spawn(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();

        // Randomly select firework effects
        FireworkEffect.Type[] types = FireworkEffect.Type.values();
        Random random = new Random();

        FireworkEffect effect = FireworkEffect.builder()
                .withColor(Color.fromRGB(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
                .withFade(Color.fromRGB(random.nextInt(256), random.nextInt(256), random.nextInt(256)))
                .with(types[random.nextInt(types.length)])
                .trail(random.nextBoolean())
                .flicker(random.nextBoolean())
                .build();

        meta.addEffect(effect);
        // A power of 1 gives a short flight before it bursts.
        meta.setPower(1);
        firework.setFireworkMeta(meta);
    }

    // Boss Bar Handling
    /**
     * Updates the boss bar with current player names.
     * Uses configured message format and includes appropriate placeholders.
     */
    private void updateBossBar() {
        if (!chainActive) {
            bossBarManager.removeBossBar();
            return;
        }
        // Whole seconds, rounded down: 2999 ms left shows 2 and a passed end time shows 0, never a
        // negative count.
        long timeRemaining = Math.max(0, this.chainEndTime - System.currentTimeMillis()) / 1000;
        // Fraction of greets done, e.g. 1 of 2 gives 0.5. With greetCountNeeded configured as 0
        // this divides by zero and gives NaN or infinity, and the first greet completes the chain.
        float progress = (float) this.greetCount / this.greetCountNeeded;
        String newestPlayerName = getMostRecentlyAddedPlayerName();
        // Counts the other new players besides the one named, so 3 new players show "+2". With 1
        // or 0 players this is 0 or -1, which selects the single template.
        int additionalPlayers = newPlayersInChain.size() - 1;
        int playersInChain = Math.max(0, additionalPlayers);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("newPlayer", newestPlayerName != null ? newestPlayerName : "Unknown");
        placeholders.put("playersInChain", String.valueOf(playersInChain));
        placeholders.put("greetsCurrent", String.valueOf(this.greetCount));
        placeholders.put("greetsNeeded", String.valueOf(this.greetCountNeeded));
        placeholders.put("timeRemaining", String.valueOf(timeRemaining));
        String message;
        if (additionalPlayers <= 0) {
            message = plugin.getMessagesConfig().getString("welcomechain.bossbar.single", "<gold>Welcomechain for <light_purple>%newPlayer%</light_purple> ◆ <yellow>[%greetsCurrent%/%greetsNeeded%]</yellow> | <gray>(%timeRemaining%s)</gray>");
        } else {
            message = plugin.getMessagesConfig().getString("welcomechain.bossbar.multiple", "<gold>Welcomechain for <light_purple>%newPlayer%</light_purple> <green>+%playersInChain%</green> ◆ <yellow>[%greetsCurrent%/%greetsNeeded%]</yellow> | <gray>(%timeRemaining%s)</gray>");
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        bossBarManager.updateBossBar(message, progress);
    }

    private void showBossBarToAllPlayers() {
        // Show the boss bar to all online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            bossBarManager.showBossBar(player);
        }
    }

    private void hideBossBarFromAllPlayers() {
        // Remove the boss bar completely
        this.bossBarManager.removeBossBar();
    }

    // --- Getters for state ---
    public boolean isChainActive() {
        return this.chainActive;
    }

    /**
     * Retrieves a list of all players currently participating in the chain.
     * @return A List of player names in the chain
     */
    public List<String> getPlayersInChain() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(playerNames);
    }

    public long getChainTimeRemaining() {
        if (!chainActive) {
            return 0; // Return 0 when chain is not active
        }
        long currentTime = System.currentTimeMillis();
        return Math.max(0, (chainEndTime - currentTime) / 1000); // Return seconds remaining
    }

    public int getGreetCount() {
        return greetCount;
    }

    public int getGreetCountNeeded() {
        return greetCountNeeded;
    }

    public int getNewPlayerCount() {
        return newPlayersInChain.size();
    }

    /**
     * Cleans up any resources held by the WelcomeChainManager.
     * Called during plugin disable.
     */
    public void cleanup() {
        if (bossBarUpdateTask != null) {
            bossBarUpdateTask.cancel();
            bossBarUpdateTask = null;
        }
        if (chainTask != null) {
            chainTask.cancel();
            chainTask = null;
        }
        // Data is only cleared when a chain is active; the tasks are cancelled in every case.
        if (chainActive) {
            chainActive = false;
            newPlayersInChain.clear();
            newPlayerUUIDs.clear();
            playerNames.clear();
            greetCount = 0;
            hideBossBarFromAllPlayers();
        }
    }

    /**
     * Finds the most recently joined player name among current new players in chain.
     * @return The most recently added player's name, or null if none
     */
    public String getMostRecentlyAddedPlayerName() {
        if (newPlayersInChain.isEmpty()) return null;
        // Find player with the most recent join time
        UUID mostRecentPlayerUUID = null;
        // Players with no recorded join time, 0 or less, are never picked. If none has one, this
        // returns null and the bar shows "Unknown".
        long mostRecentJoinTime = 0;
        for (UUID playerUUID : newPlayersInChain) {
            long joinTime = plugin.getPlayerDataManager().getLastJoinTime(playerUUID);
            if (joinTime > mostRecentJoinTime) {
                mostRecentJoinTime = joinTime;
                mostRecentPlayerUUID = playerUUID;
            }
        }
        if (mostRecentPlayerUUID != null) {
            Player player = Bukkit.getPlayer(mostRecentPlayerUUID);
            if (player != null) return player.getName();
            // Covers a new player who is no longer online; the offline name can still be null.
            return Bukkit.getOfflinePlayer(mostRecentPlayerUUID).getName();
        }
        return null;
    }

    /**
     * Gets the UUIDs of all new players currently participating in the active chain.
     * @return A set of UUIDs of new players in the chain
     */
    public Set<UUID> getNewPlayersInChain() {
        return new HashSet<>(this.newPlayersInChain);
    }
}
