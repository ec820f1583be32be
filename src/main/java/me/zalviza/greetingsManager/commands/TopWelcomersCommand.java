package me.zalviza.greetingsManager.commands;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.zalviza.greetingsManager.utils.LeaderboardHandler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Lists the leaderboard in the order getTopWelcomers returns, numbering entries from 1.
 */
public class TopWelcomersCommand implements CommandExecutor {

    private final LeaderboardHandler leaderboardHandler;

    public TopWelcomersCommand(LeaderboardHandler leaderboardHandler) {
        this.leaderboardHandler = leaderboardHandler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Get the top welcomers from the LeaderboardHandler
        List<Map.Entry<UUID, Integer>> topWelcomers = leaderboardHandler.getTopWelcomers();

        // An empty leaderboard gets a single message instead of a bare header.
        if (topWelcomers.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "No players have welcomed anyone yet!");
            return true;
        }

        // Send a header for the leaderboard
        sender.sendMessage(ChatColor.GREEN + "======= Top Welcomers =======");

        int rank = 1;
        for (Map.Entry<UUID, Integer> entry : topWelcomers) {
            // Get player name and welcome count
            UUID playerUUID = entry.getKey();
            int welcomeCount = entry.getValue();
            // The name can be null for a player the server has never seen, and then "null" is
            // printed.
            String playerName = getPlayerName(playerUUID);

            // Send a message with the player's rank, name, and welcome count
            sender.sendMessage(ChatColor.YELLOW + "#" + rank + ": " + ChatColor.WHITE + playerName + ChatColor.GRAY + " - " + ChatColor.GREEN + welcomeCount + " welcomes");
            rank++;
        }

        return true;
    }

    private String getPlayerName(UUID playerUUID) {
        // If the player is online, get their name directly
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            return player.getName();
        }
        // Fallback to offline player name if they are not online
        return Bukkit.getOfflinePlayer(playerUUID).getName();
    }
}
