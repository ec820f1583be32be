/*
 * Keeps one YAML file per player UUID in a playerdata folder under the plugin's data folder,
 * holding join and leave times, two welcome counters, a join-prompt flag and a personalized
 * greeting. Almost every read or write loads that file fresh through getPlayerConfig and writes it
 * back through savePlayerConfig, so besides the leaderboard list only the join-prompt flag is held
 * in memory. A separate leaderboard.yml stores up to ten UUID-to-count pairs; it is loaded once at
 * construction and rewritten whenever updateLeaderboard, resetWelcomeCounts or purgePlayerData
 * changes the list.
 */
package me.zalviza.greetingsManager.utils;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerDataManager {

    private final JavaPlugin plugin;
    private final File dataFolder;
    /**
     * Holds showJoinPrompt per UUID after its first read or write; entries leave only through
     * clearCache, so a value changed on disk is not seen while an entry exists.
     */
    private final Map<UUID, Boolean> showPromptCache = new HashMap<>();
    /**
     * Kept sorted by count, highest first, and cut to ten entries; updateLeaderboard and
     * loadLeaderboard replace it with a new list each time.
     */
    private List<Map.Entry<UUID, Integer>> topWelcomers = new ArrayList<>();

    public PlayerDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        loadLeaderboard();
    }

    /**
     * An unknown UUID gets an empty file created here, so even a plain getter call makes
     * hasPlayerData return true afterwards for that player.
     */
    private FileConfiguration getPlayerConfig(UUID playerUUID) {
        File playerFile = new File(dataFolder, playerUUID.toString() + ".yml");
        if (!playerFile.exists()) {
            try {
                playerFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    private void savePlayerConfig(UUID playerUUID, FileConfiguration config) {
        File playerFile = new File(dataFolder, playerUUID.toString() + ".yml");
        try {
            config.save(playerFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only lastJoinTime is always overwritten; the other keys are written only when absent.
     * Example: joins at 1000 and then 5000 leave firstJoinTime 1000 and lastJoinTime 5000, with
     * totalWelcomes still 0.
     */
    public void updatePlayerJoinTime(UUID playerUUID, long joinTime) {
        FileConfiguration config = getPlayerConfig(playerUUID);

        // Only set firstJoinTime if it's not already set
        if (!config.contains("firstJoinTime")) {
            config.set("firstJoinTime", joinTime);
        }

        config.set("lastJoinTime", joinTime);

        if (!config.contains("totalWelcomes")) {
            config.set("totalWelcomes", 0);
        }

        if (!config.contains("showJoinPrompt")) {
            config.set("showJoinPrompt", true);
        }

        if (!config.contains("personalizedGreet")) {
            // The text "null", not a YAML null, marks a missing greeting; getPersonalizedGreet
            // returns the same text when the file or key is absent.
            config.set("personalizedGreet", "null");
        }

        savePlayerConfig(playerUUID, config);
    }

    public void updatePlayerLeaveTime(UUID playerUUID, long leaveTime) {
        FileConfiguration config = getPlayerConfig(playerUUID);
        config.set("lastLeaveTime", leaveTime);
        savePlayerConfig(playerUUID, config);
    }

    public long getFirstJoinTime(UUID playerUUID) {
        return getPlayerConfig(playerUUID).getLong("firstJoinTime", 0L);
    }

    public long getLastJoinTime(UUID playerUUID) {
        return getPlayerConfig(playerUUID).getLong("lastJoinTime", 0L);
    }

    public long getPlayerLeaveTime(UUID playerUUID) {
        return getPlayerConfig(playerUUID).getLong("lastLeaveTime", 0L);
    }

    /**
     * Two keys differ only in case: totalWelcomes feeds the leaderboard and is zeroed by the reset
     * methods, while totalwelcomes only grows. Example: totalWelcomes 4 and totalwelcomes 9 become
     * 5 and 10, and the leaderboard gets 5.
     */
    public void incrementWelcomeCount(UUID playerUUID) {
        FileConfiguration config = getPlayerConfig(playerUUID);

        // Update leaderboard counter
        int count = config.getInt("totalWelcomes", 0);
        config.set("totalWelcomes", count + 1);

        // Update overall welcome counter
        int totalCount = config.getInt("totalwelcomes", 0);
        config.set("totalwelcomes", totalCount + 1);

        savePlayerConfig(playerUUID, config);
        updateLeaderboard(playerUUID, count + 1);
    }

    /**
     * Unlike getPlayerConfig, this builds the same path itself and never creates the file, so
     * asking for a greeting leaves no file behind.
     */
    public String getPersonalizedGreet(UUID playerUUID) {
        File playerFile = new File(new File(plugin.getDataFolder(), "playerdata"), playerUUID + ".yml");
        if (!playerFile.exists()) {
            return "null";
        }
        FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerFile);
        String personalizedGreet = playerData.getString("personalizedGreet");
        return personalizedGreet == null ? "null" : personalizedGreet;
    }

    public void incrementTotalWelcomeCount(UUID playerUUID) {
        FileConfiguration config = getPlayerConfig(playerUUID);
        int totalCount = config.getInt("totalwelcomes", 0);
        config.set("totalwelcomes", totalCount + 1);
        savePlayerConfig(playerUUID, config);
    }

    public int getTotalWelcomeCount(UUID playerUUID) {
        return getPlayerConfig(playerUUID).getInt("totalwelcomes", 0);
    }

    public int getWelcomeCount(UUID playerUUID) {
        return getPlayerConfig(playerUUID).getInt("totalWelcomes", 0);
    }

    public void setWelcomeCount(UUID playerUUID, int count) {
        FileConfiguration config = getPlayerConfig(playerUUID);
        config.set("totalWelcomes", count);
        savePlayerConfig(playerUUID, config);
        updateLeaderboard(playerUUID, count);
    }


    /**
     * A cached value wins over the file; the first call per UUID reads disk, defaulting to true.
     */
    public boolean getShowJoinPrompt(UUID playerUUID) {
        if (showPromptCache.containsKey(playerUUID)) {
            return showPromptCache.get(playerUUID);
        }
        boolean value = getPlayerConfig(playerUUID).getBoolean("showJoinPrompt", true);
        showPromptCache.put(playerUUID, value);
        return value;
    }

    public void setShowJoinPrompt(UUID playerUUID, boolean value) {
        FileConfiguration config = getPlayerConfig(playerUUID);
        config.set("showJoinPrompt", value);
        savePlayerConfig(playerUUID, config);
        showPromptCache.put(playerUUID, value);
    }

    /**
     * Drops only the cached flag, so the next getShowJoinPrompt reads the file again.
     */
    public void clearCache(UUID playerUUID) {
        showPromptCache.remove(playerUUID);
    }


    public void setPersonalizedGreet(UUID playerUUID, String greet) {
        FileConfiguration config = getPlayerConfig(playerUUID);
        config.set("personalizedGreet", greet);
        savePlayerConfig(playerUUID, config);
    }

    public boolean hasLeaveTime(UUID playerUUID) {
        return getPlayerConfig(playerUUID).contains("lastLeaveTime");
    }

    /**
     * Checks only that the file exists; it may be empty if getPlayerConfig created it.
     */
    public boolean hasPlayerData(UUID playerUUID) {
        File playerFile = new File(dataFolder, playerUUID.toString() + ".yml");
        return playerFile.exists();
    }

    /**
     * Unlike updatePlayerJoinTime, this overwrites firstJoinTime and the defaults unconditionally
     * and leaves the leaderboard untouched.
     */
    public void createInitialPlayerData(UUID playerUUID, long joinTime) {
        FileConfiguration config = getPlayerConfig(playerUUID);
        config.set("firstJoinTime", joinTime);
        config.set("lastJoinTime", joinTime);
        config.set("totalWelcomes", 0);
        config.set("showJoinPrompt", true);
        config.set("personalizedGreet", "null");
        savePlayerConfig(playerUUID, config);
    }


    /**
     * Alias for getShowJoinPrompt, sharing its cache.
     */
    public boolean getGreetPrompt(UUID playerUUID) {
        return getShowJoinPrompt(playerUUID);
    }

    public void setGreetPrompt(UUID playerUUID, boolean value) {
        setShowJoinPrompt(playerUUID, value);
    }

    /**
     * Zeros only totalWelcomes in every file, keeping totalwelcomes; requireNonNull throws a
     * NullPointerException if the folder cannot be listed. The leaderboard is emptied and saved,
     * so it lists nobody until the next updateLeaderboard.
     */
    public void resetWelcomeCounts() {
        for (File file : Objects.requireNonNull(dataFolder.listFiles())) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("totalWelcomes", 0);
            try {
                config.save(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        topWelcomers.clear();
        saveLeaderboard();
    }

    /**
     * Re-sorts and cuts to topN; since the list holds at most ten entries, a topN above ten still
     * returns ten or fewer.
     */
    public List<Map.Entry<UUID, Integer>> getTopWelcomers(int topN) {
        return topWelcomers.stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                .limit(topN)
                .collect(Collectors.toList());
    }

    /**
     * Each top-level key must be a UUID string, or UUID.fromString throws IllegalArgumentException
     * and construction fails.
     */
    private void loadLeaderboard() {
        File leaderboardFile = new File(plugin.getDataFolder(), "leaderboard.yml");
        if (leaderboardFile.exists()) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(leaderboardFile);
            for (String key : config.getKeys(false)) {
                UUID playerUUID = UUID.fromString(key);
                int welcomeCount = config.getInt(key);
                topWelcomers.add(new AbstractMap.SimpleEntry<>(playerUUID, welcomeCount));
            }
            topWelcomers = topWelcomers.stream()
                    .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                    .limit(10)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Builds a new configuration from the list alone, so the file holds exactly the current
     * entries; an empty list writes an empty file.
     */
    private void saveLeaderboard() {
        File leaderboardFile = new File(plugin.getDataFolder(), "leaderboard.yml");
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, Integer> entry : topWelcomers) {
            config.set(entry.getKey().toString(), entry.getValue());
        }
        try {
            config.save(leaderboardFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream sort is stable, so among equal counts existing entries stay ahead of the one just
     * appended. Example: with ten entries whose lowest is 3, a player reaching 3 sorts eleventh
     * and is cut; a listed player whose count drops is simply re-ranked.
     */
    private void updateLeaderboard(UUID playerUUID, int newCount) {
        topWelcomers.removeIf(entry -> entry.getKey().equals(playerUUID));
        topWelcomers.add(new AbstractMap.SimpleEntry<>(playerUUID, newCount));
        topWelcomers = topWelcomers.stream()
                .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                .limit(10)
                .collect(Collectors.toList());
        saveLeaderboard();
    }

    /**
     * Makes new random UUIDs with times in milliseconds before now: first join up to 2,000,000
     * earlier, last join up to 200,000, last leave up to 20,000, and totalWelcomes from 0 to 400.
     * These counts are not added to topWelcomers.
     */
    public void generateRandomPlayerData(int count) {
        long currentTime = System.currentTimeMillis();
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            UUID playerUUID = UUID.randomUUID();

            FileConfiguration config = getPlayerConfig(playerUUID);
            config.set("firstJoinTime", currentTime - random.nextInt(2000000));
            config.set("lastJoinTime", currentTime - random.nextInt(200000));
            config.set("lastLeaveTime", currentTime - random.nextInt(20000));
            config.set("totalWelcomes", random.nextInt(401));
            config.set("showJoinPrompt", random.nextBoolean());
            config.set("personalizedGreet", "null");
            savePlayerConfig(playerUUID, config);
        }
    }


    /**
     * Deletes every player file, then recreates files for online players through
     * updatePlayerJoinTime, so they restart with firstJoinTime equal to now and zero welcomes.
     */
    public void purgePlayerData() {
        for (File file : Objects.requireNonNull(dataFolder.listFiles())) {
            file.delete();
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerJoinTime(player.getUniqueId(), System.currentTimeMillis());
        }

        topWelcomers.clear();
        saveLeaderboard();
    }

    /**
     * Works only on an existing file and writes a fresh configuration, so only the defaults and
     * the three copied timestamps survive; other keys such as totalwelcomes are dropped.
     * Leaderboard gets a 0 entry, which may be cut if ten higher counts exist.
     */
    public void resetPlayerData(UUID playerUUID) {
        File playerDataFile = new File(dataFolder, playerUUID.toString() + ".yml");
        try {
            if (playerDataFile.exists()) {
                FileConfiguration playerData = new YamlConfiguration();

                playerData.set("totalWelcomes", 0);
                playerData.set("showJoinPrompt", true);
                playerData.set("personalizedGreet", "null");

                // The file exists at this point, so this call only reads the old values.
                FileConfiguration oldConfig = getPlayerConfig(playerUUID);
                if (oldConfig.contains("firstJoinTime")) {
                    playerData.set("firstJoinTime", oldConfig.getLong("firstJoinTime"));
                }
                if (oldConfig.contains("lastJoinTime")) {
                    playerData.set("lastJoinTime", oldConfig.getLong("lastJoinTime"));
                }
                if (oldConfig.contains("lastLeaveTime")) {
                    playerData.set("lastLeaveTime", oldConfig.getLong("lastLeaveTime"));
                }

                playerData.save(playerDataFile);
                updateLeaderboard(playerUUID, 0);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to reset player data for " + playerUUID + ": " + e.getMessage());
        }
    }


    public JavaPlugin getPlugin() {
        return plugin;
    }

}
