package me.zalviza.greetingsManager.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps welcome counts and names in memory, tracks a top-ten list, and writes changed players to
 * per-UUID YAML files on a timer.
 */
public class LeaderboardHandler {
    private final JavaPlugin plugin;
    private final File dataFolder;
    private final File leaderboardFile;
    private final Map<UUID, Integer> playerWelcomes;
    private final Map<UUID, String> playerNames;
    /**
     * Insertion order is kept sorted by count descending after every change, and the list never
     * exceeds ten entries.
     */
    private final LinkedHashMap<UUID, Integer> topWelcomers;
    /**
     * Synchronized set, since the async save task drains it while the main thread adds to it.
     */
    private final Set<UUID> playersToUpdate;
    private BukkitTask saveTask;

    public LeaderboardHandler(JavaPlugin plugin, File dataFolder) {
        this.plugin = plugin;
        this.dataFolder = dataFolder;
        this.leaderboardFile = new File(dataFolder, "leaderboard.yml");
        this.playerWelcomes = new ConcurrentHashMap<>();
        this.playerNames = new ConcurrentHashMap<>();
        this.topWelcomers = new LinkedHashMap<>();
        this.playersToUpdate = Collections.synchronizedSet(new HashSet<>());

        loadLeaderboard();
        startSaveTask();
    }

    /**
     * Called on server start to load all player data into memory
     */
    public void onServerStart() {
        if (dataFolder.exists() && dataFolder.isDirectory()) {
            File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));

            if (files != null) {
                for (File file : files) {
                    // The leaderboard file shares the folder with player files and is not named by
                    // a UUID, so it is skipped.
                    if (file.equals(leaderboardFile)) continue;

                    FileConfiguration playerData = YamlConfiguration.loadConfiguration(file);
                    // Player files are named "<uuid>.yml"; any other .yml name makes
                    // UUID.fromString throw.
                    UUID playerUUID = UUID.fromString(file.getName().replace(".yml", ""));
                    int welcomeCount = playerData.getInt("totalWelcomes", 0);
                    String playerName = playerData.getString("playerName");

                    playerWelcomes.put(playerUUID, welcomeCount);
                    if (playerName != null && !playerName.isEmpty()) {
                        playerNames.put(playerUUID, playerName);
                    }
                    updateTopWelcomersIfNeeded(playerUUID, welcomeCount);
                }
            }
        }
        plugin.getLogger().info("Loaded " + playerWelcomes.size() + " players' welcome data into memory");
        plugin.getLogger().info("Current top welcomers: " + topWelcomers.size());
    }

    /**
     * Called when player joins to load their data into memory
     */
    public void onPlayerJoin(UUID playerUUID, String playerName) {
        if (playerName != null && !playerName.isEmpty()) {
            playerNames.put(playerUUID, playerName);
            // Queued even without a count change so the name is persisted on the next save.
            playersToUpdate.add(playerUUID);
        }

        // Counts already in memory take precedence over the file, since the in-memory value may
        // hold unsaved increments.
        if (!playerWelcomes.containsKey(playerUUID)) {
            File playerDataFile = new File(dataFolder, playerUUID + ".yml");
            if (playerDataFile.exists()) {
                FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerDataFile);
                int welcomeCount = playerData.getInt("totalWelcomes", 0);
                playerWelcomes.put(playerUUID, welcomeCount);

                updateTopWelcomersIfNeeded(playerUUID, welcomeCount);
            } else {
                playerWelcomes.put(playerUUID, 0);
            }
        }
    }

    /**
     * Increment a player's welcome count (in memory)
     *
     * @param playerUUID The UUID of the welcoming player
     * @param playerName The name of the welcoming player (optional, can be null)
     */
    public void incrementWelcomeCount(UUID playerUUID, String playerName) {
        // An unknown player starts from 0, so their first welcome stores 1.
        int currentCount = playerWelcomes.getOrDefault(playerUUID, 0);
        int newCount = currentCount + 1;
        playerWelcomes.put(playerUUID, newCount);
        playersToUpdate.add(playerUUID);
        if (playerName != null && !playerName.isEmpty()) {
            playerNames.put(playerUUID, playerName);
        }
        updateTopWelcomersIfNeeded(playerUUID, newCount);
    }

    /**
     * Increment a player's welcome count without updating name
     *
     * @param playerUUID The UUID of the welcoming player
     */
    public void incrementWelcomeCount(UUID playerUUID) {
        incrementWelcomeCount(playerUUID, null);
    }

    /**
     * Set a player's welcome count (for stress testing, in memory)
     *
     * @param playerUUID The UUID of the player
     * @param count      The new welcome count to set
     */
    public void setWelcomeCount(UUID playerUUID, int count) {
        playerWelcomes.put(playerUUID, count);
        playersToUpdate.add(playerUUID);
        updateTopWelcomersIfNeeded(playerUUID, count);
    }

    /**
     * Set a player's welcome count with name (in memory)
     *
     * @param playerUUID The UUID of the player
     * @param count      The new welcome count to set
     * @param playerName The name of the player
     */
    public void setWelcomeCount(UUID playerUUID, int count, String playerName) {
        playerWelcomes.put(playerUUID, count);
        if (playerName != null && !playerName.isEmpty()) {
            playerNames.put(playerUUID, playerName);
        }
        playersToUpdate.add(playerUUID);
        updateTopWelcomersIfNeeded(playerUUID, count);
    }

    /**
     * Update the top welcomers list if the player should be included
     */
    private void updateTopWelcomersIfNeeded(UUID playerUUID, int count) {
        // A player already on the list only gets their count updated
        if (topWelcomers.containsKey(playerUUID)) {
            topWelcomers.put(playerUUID, count);
            sortTopWelcomers();
            return;
        }
        // While fewer than ten are listed, anyone is added regardless of count.
        if (topWelcomers.size() < 10) {
            topWelcomers.put(playerUUID, count);
            sortTopWelcomers();
        } else {
            int lowestCount = Integer.MAX_VALUE;
            UUID lowestUUID = null;
            for (Map.Entry<UUID, Integer> entry : topWelcomers.entrySet()) {
                if (entry.getValue() < lowestCount) {
                    lowestCount = entry.getValue();
                    lowestUUID = entry.getKey();
                }
            }
            // A newcomer must strictly beat the lowest count; a tie leaves the existing entry in
            // place.
            if (count > lowestCount) {
                if (lowestUUID != null) {
                    topWelcomers.remove(lowestUUID);
                }
                topWelcomers.put(playerUUID, count);
                sortTopWelcomers();
            }
        }
    }

    /**
     * Sort the top welcomers map descending by value
     */
    private void sortTopWelcomers() {
        List<Map.Entry<UUID, Integer>> sortedEntries = new ArrayList<>(topWelcomers.entrySet());
        // Sorted descending by count; the sort is stable, so equal counts keep their prior order.
        sortedEntries.sort(Map.Entry.<UUID, Integer>comparingByValue().reversed());
        topWelcomers.clear();
        for (Map.Entry<UUID, Integer> entry : sortedEntries) {
            topWelcomers.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Get the current top welcomers
     *
     * @return List of top welcomers sorted by welcome count
     */
    public List<Map.Entry<UUID, Integer>> getTopWelcomers() {
        // A copy, so callers can iterate while the map is re-sorted.
        return new ArrayList<>(topWelcomers.entrySet());
    }

    public int getWelcomeCount(UUID uuid) {
        return playerWelcomes.getOrDefault(uuid, 0);
    }

    public String getPlayerName(UUID uuid) {
        return playerNames.get(uuid);
    }

    private void startSaveTask() {
        // Runs off the main thread every 600 ticks (about 30 seconds), first after 30 seconds.
        saveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::saveQueuedPlayers,
                600L,
                600L
        );
    }

    /**
     * Called when server stops to ensure everything is saved
     */
    public void onServerStop() {
        if (saveTask != null) {
            saveTask.cancel();
        }

        // Called directly after cancelling so changes made since the last timer run are still
        // written.
        saveQueuedPlayers();
        saveLeaderboard();
    }

    /**
     * Save only the players who have been modified since last save
     */
    private void saveQueuedPlayers() {
        // Unsynchronized pre-check; a race only delays a save to the next run.
        if (playersToUpdate.isEmpty()) {
            return;
        }

        Set<UUID> playersToSave;
        synchronized (playersToUpdate) {
            // Snapshot and clear under one lock so additions made during the file writes are kept
            // for the next run.
            playersToSave = new HashSet<>(playersToUpdate);
            playersToUpdate.clear();
        }

        for (UUID uuid : playersToSave) {
            File playerDataFile = new File(dataFolder, uuid + ".yml");
            // A file deleted by resetdata or confirmprune stays deleted; its count lives on in
            // memory only.
            if (!playerDataFile.exists()) continue;
            // The existing file is loaded first so keys other than these two are preserved on
            // save.
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerDataFile);

            playerData.set("totalWelcomes", playerWelcomes.getOrDefault(uuid, 0));

            String playerName = playerNames.get(uuid);
            if (playerName != null) {
                playerData.set("playerName", playerName);
            }

            try {
                playerData.save(playerDataFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save player data for " + uuid + ": " + e.getMessage());
            }
        }

        plugin.getLogger().info("Saved " + playersToSave.size() + " player files");
    }

    /**
     * Load the saved leaderboard from file
     */
    private void loadLeaderboard() {
        if (!leaderboardFile.exists()) {
            return;
        }

        FileConfiguration leaderboard = YamlConfiguration.loadConfiguration(leaderboardFile);

        if (leaderboard.contains("top-welcomers")) {
            for (String key : leaderboard.getConfigurationSection("top-welcomers").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    // Accepts both the nested form "uuid.welcomes" and an older flat "uuid: count"
                    // form, defaulting to 0.
                    int welcomes = leaderboard.getInt("top-welcomers." + key + ".welcomes", 
                                                    leaderboard.getInt("top-welcomers." + key, 0));
                    String name = leaderboard.getString("top-welcomers." + key + ".name");
                    
                    // Entries are inserted in file order without re-sorting; the file is written
                    // from the sorted map, so the order holds unless the file is edited.
                    topWelcomers.put(uuid, welcomes);
                    playerWelcomes.put(uuid, welcomes);
                    if (name != null && !name.isEmpty()) {
                        playerNames.put(uuid, name);
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in leaderboard: " + key);
                }
            }
        }
    }

    /**
     * Save the leaderboard to file
     */
    public void saveLeaderboard() {
        // Built from scratch, so only the current top ten are written and dropped players vanish
        // from the file.
        FileConfiguration leaderboard = new YamlConfiguration();

        for (Map.Entry<UUID, Integer> entry : topWelcomers.entrySet()) {
            UUID uuid = entry.getKey();
            leaderboard.set("top-welcomers." + uuid.toString() + ".welcomes", entry.getValue());
            String playerName = playerNames.get(uuid);
            if (playerName != null) {
                leaderboard.set("top-welcomers." + uuid.toString() + ".name", playerName);
            }
        }

        try {
            leaderboard.save(leaderboardFile);
            plugin.getLogger().info("Saved leaderboard with " + topWelcomers.size() + " entries");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save leaderboard: " + e.getMessage());
        }
    }
    /**
     * Perform a stress test by setting multiple players' welcome counts
     *
     * @param testUUIDs List of UUIDs to use for testing
     * @param welcomeCount Number of welcomes to assign to each test player
     */
    public void performStressTest(List<UUID> testUUIDs, int welcomeCount) {
        for (UUID uuid : testUUIDs) {
            setWelcomeCount(uuid, welcomeCount);
        }
    }
}
