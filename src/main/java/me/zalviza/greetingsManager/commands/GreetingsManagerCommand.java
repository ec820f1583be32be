/*
 * Handles the greetingsmanager command. onCommand lowercases the first argument and hands it to
 * one private handler per subcommand, and every handler except prompt checks a permission before
 * it acts. onTabComplete suggests the same subcommand names, filtered by those permissions. The
 * handlers share player state through the welcomeCounts map, the PlayerDataManager, the
 * LeaderboardHandler and the YAML files in the plugin's playerdata folder. Pruning takes two
 * calls: prunedata fills filesToPrune, stores its size and opens a 10 second window, and
 * confirmprune deletes only inside that window and only when given the matching count. register
 * must run once for the server to route the command and its completions here.
 */
package me.zalviza.greetingsManager.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.LeaderboardHandler;
import me.zalviza.greetingsManager.utils.MessageParser;
import me.zalviza.greetingsManager.utils.PlayerDataManager;
import me.zalviza.greetingsManager.utils.WelcomeChainManager;
import me.zalviza.greetingsManager.utils.WelcomeManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The prune selection lives in instance fields and is not keyed by sender, so every sender shares
 * one selection. A prunedata run by one admin replaces the list another admin is about to confirm.
 */
public class GreetingsManagerCommand implements CommandExecutor, TabCompleter {

    private final Greetings plugin;
    private final PlayerDataManager playerDataManager;
    private final WelcomeManager welcomeManager;
    private final Map<UUID, Long> toggleCooldowns;
    /**
     * Per-player welcome totals shared with other components. setwelcomes writes this map, and
     * resetdata and confirmprune remove entries from it. Each of them updates the leaderboard
     * handler in the same step so the two stay in agreement.
     */
    private final Map<UUID, Integer> welcomeCounts;
    private final MessageParser messageParser;
    private final LeaderboardHandler leaderboardHandler;
    /**
     * Candidates for first-argument tab completion, filtered by prefix and permission in
     * onTabComplete. A new subcommand needs an entry here to be suggested and a case in
     * onCommand's switch to run.
     */
    private final String[] subCommands = {"config", "setwelcomes", "stresstest", "wipememory", "resetdata", "prunedata", "confirmprune", "reload", "prompt", "mygreet", "debugchain"};

    // Stores the number of files selected for pruning
    private int selectedFilesToPrune = 0;
    // Stores the time when the prune confirmation expires
    private long pruneConfirmationExpiry = 0;
    // Stores files selected for pruning
    private List<File> filesToPrune = new ArrayList<>();

    /**
     * The leaderboard handler is fetched from the plugin and cached here, so the plugin must have
     * created it before this object is built. Later code uses this cached reference, except for
     * the save in confirmprune, which asks the plugin again.
     */
    public GreetingsManagerCommand(Greetings plugin, PlayerDataManager playerDataManager, WelcomeManager welcomeManager, Map<UUID, Long> toggleCooldowns, Map<UUID, Integer> welcomeCounts, MessageParser messageParser) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
        this.welcomeManager = welcomeManager;
        this.toggleCooldowns = toggleCooldowns;
        this.welcomeCounts = welcomeCounts;
        this.messageParser = messageParser;
        this.leaderboardHandler = plugin.getLeaderboardHandler();
    }

    /**
     * Every path returns true, so the server never prints the command's usage text; each handler
     * reports bad input itself.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Show help if no subcommand is provided
        if (args.length == 0) {
            // Admins get the full list and others a short one. The mygreet line needs the separate
            // greetings.customgreet permission in both branches. prompt is shown to everyone
            // because its handler checks no permission.
            if (sender.hasPermission("greetings.admin")) {
                sender.sendMessage(ChatColor.GREEN + "=== Greetings Manager Commands ===");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " config" + ChatColor.WHITE + " - View configuration");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " setwelcomes <player> <amount>" + ChatColor.WHITE + " - Set welcome count for a player");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " stresstest [count] [welcomes]" + ChatColor.WHITE + " - Run a stress test");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " wipememory" + ChatColor.WHITE + " - Wipe command cooldowns");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " resetdata <player>" + ChatColor.WHITE + " - Reset player data");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " prunedata [+time]" + ChatColor.WHITE + " - Prune old player data");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " confirmprune [number]" + ChatColor.WHITE + " - Confirm pruning data files");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " reload" + ChatColor.WHITE + " - Reload plugin configuration");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " prompt" + ChatColor.WHITE + " - Toggle join prompts");
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " debugchain" + ChatColor.WHITE + " - Debug active welcome chain");
                if (sender.hasPermission("greetings.customgreet")) {
                    sender.sendMessage(ChatColor.YELLOW + "/" + label + " mygreet <message>" + ChatColor.WHITE + " - Set your custom greeting message");
                }
            } else {
                sender.sendMessage(ChatColor.GREEN + "=== Greetings Commands ===");
                // /greet and /topwelcomers are separate commands written out literally. The other
                // lines use the typed label so they show whichever alias the sender used.
                sender.sendMessage(ChatColor.YELLOW + "/greet" + ChatColor.WHITE + " - Welcome new players");
                sender.sendMessage(ChatColor.YELLOW + "/topwelcomers" + ChatColor.WHITE + " - See the top welcomers leaderboard");

                if (sender.hasPermission("greetings.customgreet")) {
                    sender.sendMessage(ChatColor.YELLOW + "/" + label + " mygreet <message>" + ChatColor.WHITE + " - Set your custom greeting message");
                }
                sender.sendMessage(ChatColor.YELLOW + "/" + label + " prompt" + ChatColor.WHITE + " - Toggle join prompts");
            }

            return true;
        }

        // Get the subcommand (case-insensitive)
        String subCommand = args[0].toLowerCase();

        // The switch matches the lowercased argument, so "RELOAD" and "reload" reach the same
        // handler. An unknown word goes to the default branch, which echoes the original-case text
        // through the command.unknown message.
        switch (subCommand) {
            case "debugchain":
                handleDebugChainCommand(sender);
                return true;
            case "prompt":
                handlePromptCommand(sender);
                return true;
            case "config":
                handleConfigCommand(sender);
                return true;
            case "reload":
                handleReloadCommand(sender);
                return true;
            case "resetdata":
                handleResetDataCommand(sender, args);
                return true;
            case "setwelcomes":
                handleSetWelcomesCommand(sender, args);
                return true;
            case "stresstest":
                handleStressTestCommand(sender, args);
                return true;
            case "wipememory":
                handleWipeMemoryCommand(sender);
                return true;
            case "mygreet":
                handleMyGreetCommand(sender, args);
                return true;
            case "prunedata":
                handlePruneDataCommand(sender, args);
                return true;
            case "confirmprune":
                handleConfirmPruneCommand(sender, args);
                return true;
            default:
                messageParser.sendMessage(sender, "command.unknown", Collections.singletonMap("command", args[0]));
                return true;
        }
    }

    /**
     * Handles the mygreet subcommand
     */
    private void handleMyGreetCommand(CommandSender sender, String[] args) {
        // Check if sender is a player
        if (!(sender instanceof Player player)) {
            // Custom greetings are stored per player UUID, so a console sender is turned away
            // before the permission check runs.
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return;
        }

        // Check if player has permission
        if (!sender.hasPermission("greetings.customgreet")) {
            messageParser.sendNoPermissionMessage(sender);
            return;
        }

        UUID playerUUID = player.getUniqueId();

        // Check if resetting
        if (args.length >= 2 && (args[1].equalsIgnoreCase("reset") || args[1].equalsIgnoreCase("clear"))) {
            // Reset the custom greeting to null
            plugin.getPlayerDataManager().setPersonalizedGreet(playerUUID, "null");
            messageParser.sendMessage(player, "general.custom_greet_reset", null);
            return;
        }

        // If no arguments, show current custom message
        if (args.length < 2) {
            String currentGreet = plugin.getPlayerDataManager().getPersonalizedGreet(playerUUID);
            // A real null and the stored text "null" both mean that no greeting is set. The reset
            // and clear branch above writes that text.
            if (currentGreet == null || currentGreet.equals("null")) {
                // No custom greeting set
                messageParser.sendMessage(player, "general.no_custom_greet", null);
            } else {
                // Show current custom greeting
                Map<String, String> placeholders = new  HashMap<>();
                placeholders.put("player_uuid", playerUUID.toString()); // Using UUID as identifier
                placeholders.put("message", currentGreet);
                messageParser.sendMessage(player, "general.current_custom_greet", placeholders);
            }
            return;
        }

        // Combine all arguments into a message
        StringBuilder messageBuilder = new StringBuilder();
        // Joins the arguments from index 1 onward with single spaces. For example, args
        // {"mygreet","Welcome","to","spawn"} saves "Welcome to spawn".
        for (int i = 1; i < args.length; i++) {
            if (i > 1) messageBuilder.append(" ");
            messageBuilder.append(args[i]);
        }
        String message = messageBuilder.toString();

        // Confirm the custom greeting
        messageParser.sendMessage(player, "general.custom_greet_set", Map.of("message", message));

        // Save the custom greeting to the player data manager
        plugin.getPlayerDataManager().setPersonalizedGreet(playerUUID, message);

        // Get the first allowed keyword from config
        List<String> allowedKeywords = plugin.getConfig().getStringList("allowedKeywords");
        // The break limits this loop to one pass, so only the first allowedKeywords entry is sent,
        // and an empty list sends nothing. When the CMI plugin is enabled, the console issues
        // CMI's sudo command for the player. Otherwise the keyword goes out through player.chat.
        for (String keyword : allowedKeywords) {
            // Send the keyword as a chat message from the player
            if (Bukkit.getPluginManager().isPluginEnabled("CMI")) {
                // If CMI is enabled, use CMI's sudo command
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "cmi sudo " + player.getName() + " " + keyword);
            } else {
                // Otherwise just send it as a chat message
                player.chat(keyword);
            }
            break; // Just use the first keyword
        }
    }

    /**
     * Handles the prompt subcommand
     */
    private void handlePromptCommand(CommandSender sender) {
        // Make sure sender is a player
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return;
        }

        UUID playerUUID = player.getUniqueId();

        // Get current prompt setting and toggle it
        boolean currentSetting = playerDataManager.getGreetPrompt(playerUUID);
        // The setting is read once and its negation written back. The message below depends on the
        // value read before the write, so a true reading means prompts are now off.
        playerDataManager.setGreetPrompt(playerUUID, !currentSetting);

        // Send confirmation message
        if (currentSetting) {
            // If prompts were enabled before, they are now disabled
            player.sendMessage(ChatColor.GREEN + "Join prompts have been disabled. You will no longer receive notifications to greet new players.");
        } else {
            // If prompts were disabled before, they are now enabled
            player.sendMessage(ChatColor.GREEN + "Join prompts have been enabled. You will receive notifications to greet new players.");
        }
    }

    /**
     * Handles the config subcommand
     */
    private void handleConfigCommand(CommandSender sender) {
        // This check uses greetings.config rather than greetings.admin, so the configuration can
        // be shown to non-admins. The refusal is a fixed red text, not a messageParser entry.
        if (!sender.hasPermission("greetings.config")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        sender.sendMessage(ChatColor.GREEN + "=== Greetings Manager Configuration ===");
        sender.sendMessage(ChatColor.YELLOW + "Plugin Version: " + ChatColor.WHITE + plugin.getDescription().getVersion());
        sender.sendMessage(ChatColor.YELLOW + "Welcome Keywords: " + ChatColor.WHITE + String.join(", ", plugin.getConfig().getStringList("welcomeKeywords")));
        sender.sendMessage(ChatColor.YELLOW + "Allowed Keywords: " + ChatColor.WHITE + String.join(", ", plugin.getConfig().getStringList("allowedKeywords")));
        // Both values are stored in milliseconds and shown as whole seconds by integer division,
        // so 90500 shows as 90 seconds and 999 shows as 0 seconds.
        sender.sendMessage(ChatColor.YELLOW + "Reward Cooldown: " + ChatColor.WHITE + (plugin.getConfig().getLong("rewardCooldown") / 1000) + " seconds");
        sender.sendMessage(ChatColor.YELLOW + "Time Window: " + ChatColor.WHITE + (plugin.getConfig().getLong("timeWindow") / 1000) + " seconds");
    }

    /**
     * Handles the setwelcomes subcommand
     */
    private void handleSetWelcomesCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("greetings.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        // Both a player name and an amount are required, and any arguments after index 2 are
        // ignored.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /grm setwelcomes <player> <amount>");
            return;
        }

        String playerName = args[1];
        int amount;
        try {
            // Zero passes and negative values are rejected, so "0" clears a count and "-1" stops
            // here. A value above Integer.MAX_VALUE, or any non-digit text, fails parsing and
            // reaches the catch.
            amount = Integer.parseInt(args[2]);
            if (amount < 0) {
                sender.sendMessage(ChatColor.RED + "Amount must be a non-negative number!");
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Amount must be a valid number!");
            return;
        }

        // A name found online gives the UUID directly. For any other name, the loop below maps
        // each data file's UUID to that player's last known name and compares it
        // case-insensitively, taking the first file that matches.
        Player targetPlayer = Bukkit.getPlayer(playerName);
        UUID targetUUID;

        if (targetPlayer == null) {
            // Player might be offline, try to get UUID from file
            targetUUID = null;
            File dataFolder = new File(plugin.getDataFolder(), "playerdata");
            // A missing folder lists as empty, so the lookup reports "Player not found"; the same
            // holds in resetdata.
            for (File file : Objects.requireNonNullElse(dataFolder.listFiles(), new File[0])) {
                // leaderboard.yml shares the folder and is not named by a UUID, so it is skipped;
                // any other non-UUID .yml name there still throws before a match is found.
                if (file.getName().endsWith(".yml") && !file.getName().equals("leaderboard.yml")) {
                    // The UUID is the file name without ".yml". getOfflinePlayer can report a null
                    // name for a UUID the server has no record of, and the null check below skips
                    // such files.
                    UUID fileUUID = UUID.fromString(file.getName().replace(".yml", ""));
                    String name = Bukkit.getOfflinePlayer(fileUUID).getName();
                    if (name != null && name.equalsIgnoreCase(playerName)) {
                        targetUUID = fileUUID;
                        break;
                    }
                }
            }

            if (targetUUID == null) {
                sender.sendMessage(ChatColor.RED + "Player not found!");
                return;
            }
        } else {
            targetUUID = targetPlayer.getUniqueId();
        }

        // Update the welcome count
        welcomeCounts.put(targetUUID, amount);
        // The map entry and the leaderboard get the same amount. prunedata reads the leaderboard's
        // count when it picks zero-welcome players, so setting 0 here makes the player a prune
        // candidate.
        leaderboardHandler.setWelcomeCount(targetUUID, amount);

        // The reply echoes the name as the sender typed it, so its casing follows the input and
        // not the stored name.
        sender.sendMessage(ChatColor.GREEN + "Set welcome count for " + playerName + " to " + amount + "!");
    }

    /**
     * Handles the stresstest subcommand
     */
    private void handleStressTestCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("greetings.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        // The defaults are 100 players and 50 welcomes each. Parsed values are not range-checked,
        // so a zero or negative count makes the loop below create no files.
        int count = 100;
        int welcomes = 50;

        if (args.length > 1) {
            try {
                count = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid count number!");
                return;
            }
        }

        if (args.length > 2) {
            try {
                welcomes = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid welcome count!");
                return;
            }
        }

        sender.sendMessage(ChatColor.YELLOW + "Running stress test with " + count + " players and " + welcomes + " welcomes each...");

        long startTime = System.currentTimeMillis();

        // Generate random UUIDs for testing
        List<UUID> testUUIDs = new ArrayList<>();
        Random random = new Random();
        long currentTime = System.currentTimeMillis();

        // Create test player files with the required data
        for (int i = 0; i < count; i++) {
            UUID uuid = UUID.randomUUID();
            testUUIDs.add(uuid);

            // Join time between 20 and 2000 seconds ago, leave time up to 200 seconds after joining
            long joinOffset = (random.nextInt(1980) + 20) * 1000L;
            long leaveOffset = random.nextInt(200) * 1000L;
            long joinTime = currentTime - joinOffset;
            long leaveTime = joinTime + leaveOffset;

            // Create player data file
            File playerDataFile = new File(new File(plugin.getDataFolder(), "playerdata"), uuid + ".yml");
            // Each file goes into the same playerdata folder that setwelcomes, resetdata and
            // prunedata scan, under a fresh random UUID, so loading it normally starts from an
            // empty configuration. The files stay on disk after the test ends.
            FileConfiguration playerData = YamlConfiguration.loadConfiguration(playerDataFile);

            // Set required data
            playerData.set("totalWelcomes", 0);
            playerData.set("lastJoinTime", joinTime);
            playerData.set("lastLeaveTime", leaveTime);

            // Save the file
            try {
                // A failed save is only logged. Its UUID is already in testUUIDs, so the
                // leaderboard stress test still runs for that player.
                playerData.save(playerDataFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save player data for test UUID: " + e.getMessage());
            }
        }

        long dataGenEndTime = System.currentTimeMillis();
        // This first figure covers only file generation. The total below also includes the
        // leaderboard step, and both are measured from the same startTime.
        long dataGenDuration = dataGenEndTime - startTime;

        sender.sendMessage(ChatColor.GREEN + "Generated " + count + " player files in " + dataGenDuration + "ms");

        // Run the leaderboard stress test
        leaderboardHandler.performStressTest(testUUIDs, welcomes);

        long endTime = System.currentTimeMillis();
        long totalDuration = endTime - startTime;

        sender.sendMessage(ChatColor.GREEN + "Stress test complete! Total operation took " + totalDuration + "ms");
    }

    /**
     * Handles the wipememory subcommand
     */
    private boolean handleWipeMemoryCommand(CommandSender sender) {
        // Unlike most handlers here, the refusal goes through messageParser rather than a fixed
        // red string.
        if (!sender.hasPermission("greetings.wipememory")) {
            messageParser.sendNoPermissionMessage(sender);
            return true;
        }

        // Only the welcome manager's memory is cleared; this handler does not touch welcomeCounts
        // or the leaderboard.
        welcomeManager.wipeWelcomeMemory();
        messageParser.sendMessage(sender, "general.welcome_memory_wiped", null);
        return true;
    }

    /**
     * Handles the resetdata subcommand
     */
    private void handleResetDataCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("greetings.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /grm resetdata <player>");
            return;
        }

        String playerName = args[1];
        // Resolves the player the same way setwelcomes does: an online name first, then a scan of
        // the playerdata file names matched against each UUID's last known name.
        Player targetPlayer = Bukkit.getPlayer(playerName);
        UUID targetUUID;

        if (targetPlayer == null) {
            // Player might be offline, try to get UUID from file
            targetUUID = null;
            File dataFolder = new File(plugin.getDataFolder(), "playerdata");
            for (File file : Objects.requireNonNullElse(dataFolder.listFiles(), new File[0])) {
                if (file.getName().endsWith(".yml") && !file.getName().equals("leaderboard.yml")) {
                    UUID fileUUID = UUID.fromString(file.getName().replace(".yml", ""));
                    String name = Bukkit.getOfflinePlayer(fileUUID).getName();
                    if (name != null && name.equalsIgnoreCase(playerName)) {
                        targetUUID = fileUUID;
                        break;
                    }
                }
            }

            if (targetUUID == null) {
                sender.sendMessage(ChatColor.RED + "Player not found!");
                return;
            }
        } else {
            targetUUID = targetPlayer.getUniqueId();
        }

        // Delete player data file
        File playerDataFile = new File(new File(plugin.getDataFolder(), "playerdata"), targetUUID.toString() + ".yml");
        // exists() is checked first, so a player without a data file gets the failure message and
        // keeps their counts. The map entry and leaderboard count are reset only after a
        // successful delete.
        if (playerDataFile.exists() && playerDataFile.delete()) {
            // Reset welcome count
            welcomeCounts.remove(targetUUID);
            // Set to 0 on the leaderboard while the local entry is removed, so prune reads 0 for
            // this player.
            leaderboardHandler.setWelcomeCount(targetUUID, 0);

            sender.sendMessage(ChatColor.GREEN + "Reset data for player " + playerName + "!");
        } else {
            sender.sendMessage(ChatColor.RED + "Failed to delete data file for player " + playerName + "!");
        }
    }

    /**
     * Handles the prunedata subcommand
     */
    private void handlePruneDataCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("greetings.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        File dataFolder = new File(plugin.getDataFolder(), "playerdata");
        // A missing folder and a folder with no player files return before the selection is
        // cleared. In both cases the earlier selection and its expiry stay as they were.
        if (!dataFolder.exists() || !dataFolder.isDirectory()) {
            sender.sendMessage(ChatColor.RED + "No player data to prune!");
            return;
        }

        // Only .yml names other than leaderboard.yml are kept. A null from listFiles, such as for
        // an unreadable folder, gets the same reply as an empty one.
        File[] dataFiles = dataFolder.listFiles((dir, name) -> name.endsWith(".yml") && !name.equals("leaderboard.yml"));
        if (dataFiles == null || dataFiles.length == 0) {
            sender.sendMessage(ChatColor.RED + "No player data to prune!");
            return;
        }

        // Clear previous selections
        filesToPrune.clear();

        // Check if time threshold is specified
        if (args.length > 1 && args[1].startsWith("+")) {
            // Age mode runs only when the second argument starts with '+'; any other second
            // argument, such as "30", falls through to the zero-welcome mode below. The list was
            // cleared just above, so an unparsable number leaves nothing selected and confirmprune
            // refuses.
            try {
                // "+86400" parses to one day in seconds, so at current time N the cutoff below is
                // N - 86400000 ms, and files with an older last join are selected.
                long timeThreshold = Long.parseLong(args[1].substring(1)); // Remove the '+' and parse the number
                long currentTime = System.currentTimeMillis();
                long cutoffTime = currentTime - (timeThreshold * 1000); // Convert seconds to milliseconds

                for (File file : dataFiles) {
                    if (file.getName().equals("leaderboard.yml")) {
                        continue; // Skip the leaderboard file
                    }

                    FileConfiguration playerData = YamlConfiguration.loadConfiguration(file);
                    // A file without lastJoinTime reads as 0 and is never selected in this mode,
                    // because the test below requires lastJoinTime > 0.
                    long lastJoinTime = playerData.getLong("lastJoinTime", 0);

                    // If lastJoinTime is older than the cutoff time, add to deletion list
                    if (lastJoinTime > 0 && lastJoinTime < cutoffTime) {
                        filesToPrune.add(file);
                    }
                }

                // confirmprune expects this count back as its argument, and a mismatch there
                // cancels the selection.
                selectedFilesToPrune = filesToPrune.size();

                if (selectedFilesToPrune == 0) {
                    sender.sendMessage(ChatColor.YELLOW + "No player data files found with last join time older than " + timeThreshold + " seconds.");
                } else {
                    // The expiry is set only when something was selected. With zero files the old
                    // expiry stands, but the empty list still blocks confirmprune.
                    sender.sendMessage(ChatColor.YELLOW + "Found " + selectedFilesToPrune + " player data files with last join time older than " + timeThreshold + " seconds.");
                    sender.sendMessage(ChatColor.YELLOW + "Type " + ChatColor.RED + "/grm confirmprune " + selectedFilesToPrune + ChatColor.YELLOW + " to delete these files.");
                    sender.sendMessage(ChatColor.YELLOW + "This confirmation will expire in 10 seconds.");

                    // Set confirmation expiry time (10 seconds from now)
                    pruneConfirmationExpiry = System.currentTimeMillis() + (10 * 1000);
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid time format. Use: /grm prunedata +<seconds>");
            }
            return;
        }

        // Default: prune files with 0 welcomes
        for (File file : dataFiles) {
            if (file.getName().equals("leaderboard.yml")) {
                continue; // Skip the leaderboard file
            }

            // The file name must parse as a UUID. leaderboard.yml is already filtered out, but any
            // other name that is not a UUID makes fromString throw an IllegalArgumentException out
            // of this handler.
            UUID fileUUID = UUID.fromString(file.getName().replace(".yml", ""));
            // Selection uses the leaderboard's count, loaded from the files at start and kept up to
            // date since; a player it does not know counts as 0 welcomes and is selected.
            int playerWelcomes = leaderboardHandler.getWelcomeCount(fileUUID);

            // Only select files for players with 0 welcomes
            if (playerWelcomes == 0) {
                filesToPrune.add(file);
            }
        }

        // This mode fills the same list and count fields as the age mode, so confirmprune does not
        // need to know which mode made the selection.
        selectedFilesToPrune = filesToPrune.size();

        if (selectedFilesToPrune == 0) {
            sender.sendMessage(ChatColor.YELLOW + "No player data files found with 0 welcomes.");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "Found " + selectedFilesToPrune + " player data files with 0 welcomes.");
        sender.sendMessage(ChatColor.YELLOW + "Type " + ChatColor.RED + "/grm confirmprune " + selectedFilesToPrune + ChatColor.YELLOW + " to delete these files.");
        // The 10 second window starts after the scan and these messages, so scan time does not
        // shorten it.
        sender.sendMessage(ChatColor.YELLOW + "This confirmation will expire in 10 seconds.");

        // Set confirmation expiry time (10 seconds from now)
        pruneConfirmationExpiry = System.currentTimeMillis() + (10 * 1000);
    }

    /**
     * Handles the confirmprune subcommand
     */
    private void handleConfirmPruneCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("greetings.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        // Check if confirmation has expired
        if (System.currentTimeMillis() > pruneConfirmationExpiry) {
            // The expiry starts at 0, so a confirmprune before any prunedata always ends here. An
            // expired selection is not cleared by this branch; the next prunedata replaces it.
            sender.sendMessage(ChatColor.RED + "Prune confirmation has expired. Please run the prunedata command again.");
            return;
        }

        // Check if files were selected for pruning
        if (filesToPrune.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "No files selected for pruning. Run /grm prunedata first.");
            return;
        }

        if (args.length > 1) {
            try {
                // The number must equal the count prunedata reported. After "Found 12 ...", "/grm
                // confirmprune 12" deletes the files, while "/grm confirmprune 11" drops the whole
                // selection and prunedata must be run again.
                int confirmNumber = Integer.parseInt(args[1]);

                if (confirmNumber != selectedFilesToPrune) {
                    sender.sendMessage(ChatColor.RED + "Confirmation number doesn't match the number of selected files (" + selectedFilesToPrune + "). Pruning canceled.");
                    filesToPrune.clear();
                    selectedFilesToPrune = 0;
                    return;
                }

                // Start measuring time for bulk deletion
                long startTime = System.currentTimeMillis();

                // Track deletion success
                int deletedCount = 0;

                // Process all the collected files for deletion
                for (File file : filesToPrune) {
                    // Only files that are actually deleted are counted and have their counts
                    // reset. A file that fails to delete stays on disk with its counts kept, and
                    // the list is cleared afterwards anyway, so that file is not retried.
                    if (file.delete()) {
                        deletedCount++;

                        // Remove from welcome counts if it exists
                        UUID fileUUID;
                        try {
                            // The UUID is recovered from the file name again. For a name that is
                            // not a UUID, the catch skips the count updates, but the file has
                            // already been counted as deleted.
                            fileUUID = UUID.fromString(file.getName().replace(".yml", ""));
                            welcomeCounts.remove(fileUUID);
                            leaderboardHandler.setWelcomeCount(fileUUID, 0);
                        } catch (IllegalArgumentException e) {
                            // Skip if not a valid UUID
                        }
                    }
                }

                // Saves the leaderboard with the zeroed counts at once instead of waiting for
                // shutdown; the 30 s save task goes on and writes no deleted file back.
                plugin.getLeaderboardHandler().saveLeaderboard();

                // End time measurement for bulk deletion
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                // Clear the selection list
                filesToPrune.clear();
                // The list and its count are reset together, so a repeated confirm within the
                // window hits the empty-list check instead of deleting again.
                selectedFilesToPrune = 0;

                sender.sendMessage(ChatColor.GREEN + "Pruned " + deletedCount + " player data files in " + duration + "ms!");
                sender.sendMessage(ChatColor.GREEN + "Leaderboard has been updated.");
            } catch (NumberFormatException e) {
                // A non-numeric argument keeps the selection, so the correct number can still be
                // sent before the window closes.
                sender.sendMessage(ChatColor.RED + "Please provide a valid number to confirm pruning.");
            }
        } else {
            // With no number at all, the selection is also kept and the expected count is shown to
            // the sender.
            sender.sendMessage(ChatColor.RED + "Please confirm the prune by specifying the number of files: /grm confirmprune " + selectedFilesToPrune);
        }
    }

    /**
     * Handles the reload subcommand
     */
    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("greetings.reload")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }

        // Save old values for comparison
        List<String> oldWelcomeKeywords = plugin.getConfig().getStringList("welcomeKeywords");
        // The old values are captured before the reload, so the reply can show what was in effect
        // before each value changed.
        List<String> oldAllowedKeywords = plugin.getConfig().getStringList("allowedKeywords");
        long oldRewardCooldown = plugin.getConfig().getLong("rewardCooldown");
        long oldTimeWindow = plugin.getConfig().getLong("timeWindow");

        // Measure reload time
        long startTime = System.currentTimeMillis();

        // Reload the plugin's configuration
        plugin.reloadConfig();

        // Reload message configuration, for the parser and for the plugin's own readers
        plugin.reloadMessagesConfig();

        // Get new values after reload
        List<String> newWelcomeKeywords = plugin.getConfig().getStringList("welcomeKeywords");
        List<String> newAllowedKeywords = plugin.getConfig().getStringList("allowedKeywords");
        long newRewardCooldown = plugin.getConfig().getLong("rewardCooldown");
        long newTimeWindow = plugin.getConfig().getLong("timeWindow");

        // Update any components that need to be notified of the config change
        welcomeManager.updateKeywords(newWelcomeKeywords);
        // Only the welcome keywords and the time window are pushed to other components. The reward
        // cooldown and allowed keywords are read and reported here but not passed on.
        plugin.setTimeWindow(newTimeWindow);

        // End measuring time
        long endTime = System.currentTimeMillis();
        // The measured time covers both reloads and the two updates, not the messages sent
        // afterwards.
        long duration = endTime - startTime;

        // Send reload confirmation with comparison
        sender.sendMessage(ChatColor.GREEN + "Reloaded GreetingsManager config in " + duration + "ms");
        sender.sendMessage(ChatColor.YELLOW + "Welcome Keywords: " + ChatColor.WHITE + String.join(", ", oldWelcomeKeywords) +
                ChatColor.GRAY + " -> " + ChatColor.WHITE + String.join(", ", newWelcomeKeywords));
        sender.sendMessage(ChatColor.YELLOW + "Allowed Keywords: " + ChatColor.WHITE + String.join(", ", oldAllowedKeywords) +
                ChatColor.GRAY + " -> " + ChatColor.WHITE + String.join(", ", newAllowedKeywords));
        // Unlike the config subcommand, these lines show raw milliseconds, for example 90000ms
        // rather than 90 seconds.
        sender.sendMessage(ChatColor.YELLOW + "Reward Cooldown: " + ChatColor.WHITE + oldRewardCooldown + "ms" +
                ChatColor.GRAY + " -> " + ChatColor.WHITE + newRewardCooldown + "ms");
        sender.sendMessage(ChatColor.YELLOW + "Time Window: " + ChatColor.WHITE + oldTimeWindow + "ms" +
                ChatColor.GRAY + " -> " + ChatColor.WHITE + newTimeWindow + "ms");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The method returns an empty list rather than null when nothing matches. To the server,
        // null would mean offering its default player-name suggestions.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // Suggest subcommands based on permissions
            for (String subCommand : subCommands) {
                // The typed text is lowercased and matched as a prefix. For example, "RE" suggests
                // resetdata and reload to a sender holding both greetings.admin and
                // greetings.reload.
                if (subCommand.startsWith(args[0].toLowerCase())) {
                    // Filter subcommands based on permissions
                    if (subCommand.equals("resetdata") && !sender.hasPermission("greetings.admin")) {
                        continue;
                    }
                    if (subCommand.equals("stresstest") && !sender.hasPermission("greetings.admin")) {
                        continue;
                    }
                    if (subCommand.equals("prunedata") && !sender.hasPermission("greetings.admin")) {
                        continue;
                    }
                    if (subCommand.equals("confirmprune") && !sender.hasPermission("greetings.admin")) {
                        continue;
                    }
                    if (subCommand.equals("config") && !sender.hasPermission("greetings.config")) {
                        continue;
                    }
                    if (subCommand.equals("setwelcomes") && !sender.hasPermission("greetings.admin")) {
                        continue;
                    }
                    if (subCommand.equals("wipememory") && !sender.hasPermission("greetings.wipememory")) {
                        continue;
                    }
                    if (subCommand.equals("reload") && !sender.hasPermission("greetings.reload")) {
                        continue;
                    }
                    if (subCommand.equals("mygreet") && !sender.hasPermission("greetings.customgreet")) {
                        continue;
                    }
                    if (subCommand.equals("debugchain") && !sender.hasPermission("greetings.admin")) {
                        continue;
                    }
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2) {
            // Second-argument suggestions exist only for mygreet, resetdata and setwelcomes, with
            // the first word compared case-insensitively. The third and later arguments get no
            // suggestions.
            if (args[0].equalsIgnoreCase("mygreet") && sender.hasPermission("greetings.customgreet")) {
                completions.add("reset");
                completions.add("clear");
            } else if (args[0].equalsIgnoreCase("resetdata") && sender.hasPermission("greetings.admin")) {
                // Suggest online player names for resetdata
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Only online players are offered here, although the handlers also accept
                    // offline players found through the data files.
                    if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            } else if (args[0].equalsIgnoreCase("setwelcomes") && sender.hasPermission("greetings.admin")) {
                // Suggest online player names for setwelcomes
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        }

        return completions;
    }

    /**
     * Handles the debugchain subcommand
     */
    private void handleDebugChainCommand(CommandSender sender) {
        if (!sender.hasPermission("greetings.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return;
        }
        WelcomeChainManager welcomeChainManager = plugin.getWelcomeChainManager();

        // Check if there's an active welcome chain
        boolean isActive = welcomeChainManager.isChainActive();

        // The details below are queried only while a chain is active; otherwise the reply is this
        // single line.
        sender.sendMessage(ChatColor.GOLD + "Welcome chain active currently: " + (isActive ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));

        if (isActive) {
            // Get all players in the active chain
            List<String> playerNames = welcomeChainManager.getPlayersInChain();

            // An active chain with no names prints None rather than an empty list.
            sender.sendMessage(ChatColor.GOLD + "Players in active welcome-chain: " +
                    (playerNames.isEmpty() ? "None" : ChatColor.YELLOW + String.join(", ", playerNames)));

            // Get remaining seconds
            long timeRemaining = welcomeChainManager.getChainTimeRemaining();
            sender.sendMessage(ChatColor.GOLD + "Time remaining on active welcome chain: " +
                    ChatColor.YELLOW + timeRemaining + " seconds");

            // Get greet count and needed
            int greetCount = welcomeChainManager.getGreetCount();
            // The two values are shown as count over needed, for example 3/5.
            int greetNeeded = welcomeChainManager.getGreetCountNeeded();

            sender.sendMessage(ChatColor.GOLD + "Greet progress: " +
                    ChatColor.YELLOW + greetCount + "/" + greetNeeded);

            // Get new player count
            int newPlayerCount = welcomeChainManager.getNewPlayerCount();
            sender.sendMessage(ChatColor.GOLD + "New players in chain: " +
                    ChatColor.YELLOW + newPlayerCount);
        }
    }

    /**
     * Sets this object as both executor and tab completer for the greetingsmanager command.
     * getCommand returns null for a command the plugin description does not declare, so the
     * command must be declared there before this runs.
     */
    public void register() {
        plugin.getCommand("greetingsmanager").setExecutor(this);
        plugin.getCommand("greetingsmanager").setTabCompleter(this);
    }
}
