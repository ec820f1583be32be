/*
 * Handles a player's greet during an active welcome chain. After a cooldown check, it rejects
 * players who already greeted or who are themselves new players in the chain. Otherwise it
 * broadcasts a greeting, counts it on the leaderboard and in the chain, and runs the configured
 * reward commands from the console. The greeting is the player's stored personal text or a random
 * configured default, with the new-player placeholder filled by the chain's most recently joined
 * player. Each player may greet once until clearParticipatedPlayers empties the set.
 */
package me.zalviza.greetingsManager.commands;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.MessageParser;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GreetCommand implements CommandExecutor, TabCompleter {

    private final Greetings plugin;
    private final MessageParser messageParser;
    /**
     * Players who have greeted are held in memory only, so the once-per-player rule lasts until
     * clearParticipatedPlayers runs.
     */
    private final Set<UUID> participatedPlayers;
    private final Random random = new Random();
    /**
     * Owned by this command alone, so its cooldown times are separate from any other
     * CommandHandler instance.
     */
    private final CommandHandler commandHandler;

    public GreetCommand(Greetings plugin, MessageParser messageParser) {
        this.plugin = plugin;
        this.messageParser = messageParser;
        this.participatedPlayers = new HashSet<>();
        this.commandHandler = new CommandHandler();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messageParser.sendMessage(sender, "general.player_only", null);
            return true;
        }

        UUID playerUUID = player.getUniqueId();

        // Check for cooldown
        if (commandHandler.isOnCooldown(sender, "greet")) {
            messageParser.sendMessage(player, "command.cooldown", null);
            return true;
        }

        // Check if there's an active welcome chain
        if (!plugin.getWelcomeChainManager().isChainActive()) {
            // The cooldown time was already stored when the check passed, so a greet rejected here
            // or below still starts a new one-second cooldown.
            messageParser.sendMessage(player, "greet.no_active_chain", null);
            return true;
        }

        // Check if player has already participated
        if (participatedPlayers.contains(playerUUID)) {
            messageParser.sendMessage(player, "greet.already_greeted", null);
            return true;
        }

        // Check if player is a newly joined player
        if (plugin.getWelcomeChainManager().getNewPlayersInChain().contains(playerUUID)) {
            // Checked after the already-greeted test. A new player is refused without being added
            // to the set.
            messageParser.sendMessage(player, "greet.cannot_greet_self", null);
            return true;
        }

        // Add player to participated set
        participatedPlayers.add(playerUUID);

        // Get the appropriate greeting message
        String greetMessage = getPersonalizedGreeting(playerUUID);

        // Debug output: show the selected greeting message
        plugin.getLogger().info("//DEBUG: Selected greeting message: " + greetMessage);

        // Format and broadcast the greeting message
        String formattedGreeting = ChatColor.translateAlternateColorCodes('&', String.format("&f%s&8: &a%s", player.getName(), greetMessage));
        // The name and text are joined as "name: text" with & color codes, and translated as one
        // string, so & codes inside the greeting text are translated too. The result goes to every
        // online player.
        Bukkit.broadcastMessage(formattedGreeting);

        // Increment player's welcome count
        plugin.getLeaderboardHandler().incrementWelcomeCount(playerUUID);

        // Increment the welcome chain greet count
        plugin.getWelcomeChainManager().addGreet();

        // Execute reward commands from the config file
        List<String> rewardCommands = plugin.getConfig().getStringList("FirstJoinWelcomeRewards");
        // Each entry runs as the console with %player% replaced by the greeter's name, and a
        // missing or empty list runs nothing.
        for (String rewardCmd : rewardCommands) {
            String parsedCommand = rewardCmd.replace("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
        }

        return true;
    }

    private String getPersonalizedGreeting(UUID playerUUID) {
        String personalGreet = plugin.getPlayerDataManager().getPersonalizedGreet(playerUUID);

        String greetText;
        // The literal text "null" is treated the same as having no personal greeting.
        if (personalGreet != null && !personalGreet.equals("null")) {
            greetText = personalGreet;
        } else {
            // Fetch the default greeting messages from the config
            List<String> defaultGreetings = plugin.getConfig().getStringList("defaultGreetMessages");
            if (defaultGreetings.isEmpty()) {
                // Returned before placeholder handling; it contains no placeholder.
                return "Hello everyone!";  // Default fallback in case the list is empty
            }
            // nextInt(size) gives an index from 0 to size-1, so with three defaults each is picked
            // about a third of the time.
            greetText = defaultGreetings.get(random.nextInt(defaultGreetings.size()));
        }

        // Replace placeholders with the most recent player's name if applicable
        if (greetText.contains("%new_player%") || greetText.contains("<new_player>")) {
            String newestPlayerName = getNewestPlayerName();
            if (newestPlayerName != null) {
                greetText = greetText.replace("%new_player%", newestPlayerName);
                greetText = greetText.replace("<new_player>", newestPlayerName);
            } else {
                greetText = greetText.replace("%new_player%", "everyone");
                greetText = greetText.replace("<new_player>", "everyone");
            }
        }

        return greetText;
    }

    public String getNewestPlayerName() {
        Set<UUID> newPlayers = plugin.getWelcomeChainManager().getNewPlayersInChain();
        if (newPlayers.isEmpty()) {
            return null;
        }

        // Find the newest player based on their last join time
        Map<UUID, Long> joinTimes = new HashMap<>();
        // Each new player's stored last join time is collected before the maximum is chosen.
        for (UUID playerUUID : newPlayers) {
            long joinTime = plugin.getPlayerDataManager().getLastJoinTime(playerUUID);
            joinTimes.put(playerUUID, joinTime);
        }

        // With join times 1000 and 5000, the player with 5000 wins. On a tie, Collections.max
        // keeps the first maximum it meets in the map's iteration order.
        UUID newestPlayerUUID = Collections.max(joinTimes.entrySet(), Map.Entry.comparingByValue()).getKey();

        // An online player is found by UUID directly; otherwise the offline lookup gives the last
        // known name, which may be null.
        Player player = Bukkit.getPlayer(newestPlayerUUID);
        if (player != null) {
            return player.getName();
        }

        // If the player is offline, return their name from UUID
        return Bukkit.getOfflinePlayer(newestPlayerUUID).getName();
    }

    /**
     * Empties the set so every player may greet again.
     */
    public void clearParticipatedPlayers() {
        participatedPlayers.clear();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers no completions for any argument.
        return Collections.emptyList();
    }
}
