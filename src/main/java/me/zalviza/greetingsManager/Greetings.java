/*
 * Acts as the Bukkit plugin entry point: onEnable loads config.yml and messages.yml, builds the
 * shared MessageParser and the data, welcome and chain managers, then passes them into command
 * executors and event listeners. Construction order matters because later objects take earlier
 * ones as constructor arguments. The reward cooldown and time window are read from config here and
 * kept as fields whose setters let a reload change them without re-enabling. onDisable hands the
 * leaderboard its stop hook, and both lifecycle methods print console banners.
 */
package me.zalviza.greetingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.zalviza.greetingsManager.commands.CommandTabCompleter;
import me.zalviza.greetingsManager.commands.GreetCommand;
import me.zalviza.greetingsManager.commands.GreetingsManagerCommand;
import me.zalviza.greetingsManager.commands.TopWelcomersCommand;
import me.zalviza.greetingsManager.commands.WelcomeCommand;
import me.zalviza.greetingsManager.events.EventHandlingLogic;
import me.zalviza.greetingsManager.expansion.PAPIExpansion;
import me.zalviza.greetingsManager.listeners.FirstJoinListener;
import me.zalviza.greetingsManager.listeners.PlayerJoinListener;
import me.zalviza.greetingsManager.listeners.PlayerLeaveListener;
import me.zalviza.greetingsManager.utils.LeaderboardHandler;
import me.zalviza.greetingsManager.utils.MessageParser;
import me.zalviza.greetingsManager.utils.PlayerDataManager;
import me.zalviza.greetingsManager.utils.PluginDisableListener;
import me.zalviza.greetingsManager.utils.WelcomeChainManager;
import me.zalviza.greetingsManager.utils.WelcomeManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Greetings extends JavaPlugin {
    private PlayerDataManager playerDataManager;
    private WelcomeChainManager welcomeChainManager;
    private WelcomeManager welcomeManager;
    private MessageParser messageParser;
    private LeaderboardHandler leaderboardHandler;
    /**
     * Filled from config in onEnable. When the key is missing it falls back to 30 * 1000 = 30000;
     * the setter below can replace it later.
     */
    private long rewardCooldown;
    private long timeWindow;
    /**
     * This map and welcomeCounts are final, so the same instances passed to
     * GreetingsManagerCommand stay shared for the plugin's lifetime. This class never reads them
     * itself.
     */
    private final Map<UUID, Long> toggleCooldowns = new HashMap<>();
    private final Map<UUID, Integer> welcomeCounts = new HashMap<>();
    private FileConfiguration messagesConfig;
    private GreetCommand greetCommand;

    public String getPluginVersion() {
        return this.getDescription().getVersion();
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public WelcomeChainManager getWelcomeChainManager() {
        return welcomeChainManager;
    }

    public GreetCommand getGreetCommand() {
        return greetCommand;
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig reads further down
        // always have a file behind them.
        saveDefaultConfig();
        // Must run before the parser gets its messages, since messagesConfig is null until this
        // call.
        loadMessagesConfig();
        messageParser = new MessageParser(this);
        messageParser.setMessagesConfig(messagesConfig);
        playerDataManager = new PlayerDataManager(this);
        welcomeManager = new WelcomeManager(this);

        // Initialize commands
        greetCommand = new GreetCommand(this, messageParser);
        // The chain manager takes greetCommand, so the command has to be built first.
        welcomeChainManager = new WelcomeChainManager(this, greetCommand);

        // Only logged here. The CMI check is repeated when the startup banner is printed.
        boolean cmiEnabled = Bukkit.getPluginManager().isPluginEnabled("CMI");

        if (cmiEnabled) {
            getLogger().info("CMI detected!");
        } else
            getLogger().info("Using default chat system.");

        WelcomeCommand welcomeCommand = new WelcomeCommand(this, messageParser);

        // Each command name used with getCommand must be declared in plugin.yml, otherwise
        // getCommand returns null and enabling stops with an exception.
        getCommand("welcome").setExecutor(welcomeCommand);
        getCommand("greet").setExecutor(greetCommand);
        getCommand("greet").setTabCompleter(greetCommand);

        // FirstJoinListener reuses the same WelcomeCommand instance that serves /welcome.
        getServer().getPluginManager().registerEvents(new FirstJoinListener(welcomeCommand), this);
        getServer().getPluginManager().registerEvents(new PluginDisableListener(this, welcomeChainManager), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, welcomeChainManager), this);
        getServer().getPluginManager().registerEvents(new PlayerLeaveListener(this), this);

        // Read after saveDefaultConfig so the file exists; a missing key still yields the 30000
        // default.
        rewardCooldown = getConfig().getLong("rewardCooldown", 30 * 1000);
        timeWindow = getConfig().getLong("timeWindow", 30 * 1000);
        // The leaderboard works over the same playerdata folder that countPlayerDataFiles scans.
        // Its onServerStart here is paired with onServerStop in onDisable.
        leaderboardHandler = new LeaderboardHandler(this, new File(getDataFolder(), "playerdata"));
        leaderboardHandler.onServerStart();

        // The expansion is registered only when PlaceholderAPI is already enabled at this point;
        // otherwise no placeholders are provided.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "PlaceholderAPI found! Registering expansion...");
            new PAPIExpansion().register();
            Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "PlaceholderAPI expansion registered successfully!");
        }

        // Reads the config and the time window from this plugin at each use, so a reload that
        // calls setTimeWindow reaches it.
        getServer().getPluginManager().registerEvents(
                new EventHandlingLogic(
                        playerDataManager,
                        welcomeManager,
                        this,
                        messageParser
                ), this
        );

        // Receives the very map objects held in this class, so counts and toggle cooldowns it
        // records live in shared state.
        GreetingsManagerCommand greetingsManagerCommand = new GreetingsManagerCommand(
                this,
                playerDataManager,
                welcomeManager,
                toggleCooldowns,
                welcomeCounts,
                messageParser);

        TopWelcomersCommand topWelcomersCommand = new TopWelcomersCommand(leaderboardHandler);

        getCommand("greetingsmanager").setExecutor(greetingsManagerCommand);
        // Each command gets its own CommandTabCompleter instance; grm behaves like
        // greetingsmanager because both use the same executor.
        getCommand("greetingsmanager").setTabCompleter(new CommandTabCompleter());
        getCommand("grm").setExecutor(greetingsManagerCommand);
        getCommand("grm").setTabCompleter(new CommandTabCompleter());
        getCommand("topwelcomers").setExecutor(topWelcomersCommand);

        printStartupMessage();
    }

    @Override
    public void onDisable() {
        // Guards the case where onEnable failed before the handler was created, so disabling still
        // reaches the shutdown banner.
        if (leaderboardHandler != null) {
            leaderboardHandler.onServerStop();
        }

        printShutdownMessage();
    }

    /**
     * Prints the same ASCII art as startup, framed in red, to the server console.
     */
    private void printShutdownMessage() {
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "#############################################################");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + ""); // Empty line for spacing
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + " __        __   _                          ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + " \\ \\      / /__| | ___ ___  _ __ ___   ___ ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "  \\ \\ /\\ / / _ \\ |/ __/ _ \\| '_ ` _ \\ / _ \\");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "   \\ V  V /  __/ | (_| (_) | | | | | |  __/");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "    \\_/\\_/ \\___|_|\\___\\___/|_| |_| |_|\\___|  ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + ""); // Empty line for spacing
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "Greetings plugin has been disabled!");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GRAY + "(I'll be back to greet you soon, don't worry <3)");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + ""); // Empty line for spacing
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "#############################################################");
    }

    private void printStartupMessage() {
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "#############################################################");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + ""); // Empty line for spacing
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + " __        __   _                          ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + " \\ \\      / /__| | ___ ___  _ __ ___   ___ ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "  \\ \\ /\\ / / _ \\ |/ __/ _ \\| '_ ` _ \\ / _ \\");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "   \\ V  V /  __/ | (_| (_) | | | | | |  __/");
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "    \\_/\\_/ \\___|_|\\___\\___/|_| |_| |_|\\___|  ");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + ""); // Empty line for spacing
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Greetings plugin has been enabled!");
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Version: " + this.getDescription().getVersion());

        // The count excludes leaderboard.yml. For a folder holding a.yml, b.yml and
        // leaderboard.yml it reports 2.
        int totalCountOfPlayerData = countPlayerDataFiles();
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Loaded " + totalCountOfPlayerData + " player files.");

        // Collects the optional plugins found so they can be listed on one line.
        List<String> hookedDependencies = new ArrayList<>();

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            hookedDependencies.add("PlaceholderAPI");
        } else {
            Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "PlaceholderAPI missing - placeholder logic not available. Please download it from here: https://www.spigotmc.org/resources/placeholderapi.6245/");
        }

        if (Bukkit.getPluginManager().isPluginEnabled("CMI")) {
            hookedDependencies.add("CMI");
            Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "CMI detected, hooking into CMI sudo system for universal chat support.");
        } else {
            Bukkit.getConsoleSender().sendMessage(ChatColor.GRAY + "Failed to hook into CMI. Using default chat system instead. Consider using CMI for extended support.");
        }

        // With both plugins enabled this prints "Hooked into: PlaceholderAPI, CMI"; with neither,
        // the fallback line.
        if (!hookedDependencies.isEmpty()) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Hooked into: " + ChatColor.YELLOW + String.join(", ", hookedDependencies));
        } else {
            Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "No dependency hooks detected");
        }

        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + ""); // Empty line for spacing
        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "#############################################################");
    }

    /**
     * Copies the bundled messages.yml into the data folder only when absent; the false flag keeps
     * an edited file from being overwritten. Each call parses the file into a new configuration
     * object.
     */
    private void loadMessagesConfig() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    private int countPlayerDataFiles() {
        File dataFolder = new File(getDataFolder(), "playerdata");
        // A missing folder, or a file named playerdata, counts as zero files.
        if (dataFolder.exists() && dataFolder.isDirectory()) {
            File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml") && !name.equals("leaderboard.yml"));
            // listFiles returns null on an I/O error, which is also reported as zero.
            return files != null ? files.length : 0;
        }
        return 0;
    }

    /**
     * Changes only the in-memory value; nothing is written back to config.yml.
     */
    public void setRewardCooldown(long rewardCooldown) {
        this.rewardCooldown = rewardCooldown;
    }

    /**
     * EventHandlingLogic reads this value from the plugin at each use, so a new window takes
     * effect on the next event.
     */
    public void setTimeWindow(long timeWindow) {
        this.timeWindow = timeWindow;
    }

    public LeaderboardHandler getLeaderboardHandler() {
        return leaderboardHandler;
    }

    public long getRewardCooldown() {
        return rewardCooldown;
    }

    public long getTimeWindow() {
        return timeWindow;
    }

    /**
     * Rereads messages.yml and pushes the new object to the parser. Code that kept an earlier
     * getMessagesConfig result still holds the old object.
     */
    public void reloadMessagesConfig() {
        loadMessagesConfig();
        messageParser.setMessagesConfig(messagesConfig);
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public MessageParser getMessageParser() {
        return messageParser;
    }
}
