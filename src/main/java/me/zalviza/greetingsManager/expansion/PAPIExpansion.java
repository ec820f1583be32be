/*
 * Answers PlaceholderAPI requests under the greetingsmanager prefix using the leaderboard
 * handler's top-welcomers list. Each request looks up the plugin instance and takes a fresh copy
 * of that list, so results follow the in-memory leaderboard. rankN formats the Nth entry as a
 * colored name and count, and playerrank gives the requesting player's position. Any other
 * parameter returns null, which PlaceholderAPI treats as not handled.
 */
package me.zalviza.greetingsManager.expansion;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.LeaderboardHandler;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PAPIExpansion extends PlaceholderExpansion {

    @Override
    public @NotNull String getIdentifier() {
        return "greetingsmanager";
    }

    @Override
    public @NotNull String getAuthor() {
        return "SampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        Greetings plugin = Greetings.getPlugin(Greetings.class);
        return plugin.getPluginVersion();
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // Lowercasing makes parameters case-insensitive, so Rank3 matches like rank3.
        String identifier = params.toLowerCase();
        
        // %greetingsmanager_rank1% to %greetingsmanager_rank10%
        if (identifier.startsWith("rank") && identifier.length() > 4) {
            try {
                // rank3 parses to 3. rankx throws and returns null. rank0 or rank11 parse but fail
                // the range check and reach the final null return.
                int rankNumber = Integer.parseInt(identifier.substring(4));
                if (rankNumber >= 1 && rankNumber <= 10) {
                    Greetings plugin = Greetings.getPlugin(Greetings.class);
                    LeaderboardHandler leaderboardHandler = plugin.getLeaderboardHandler();
                    List<Map.Entry<UUID, Integer>> topWelcomers = leaderboardHandler.getTopWelcomers();
                    
                    // The list can hold fewer than ten entries; rank5 against three entries yields
                    // None.
                    if (rankNumber > topWelcomers.size()) {
                        return "None";
                    }
                    
                    // Ranks start at 1 and list indexes at 0, so rank1 reads index 0.
                    Map.Entry<UUID, Integer> entry = topWelcomers.get(rankNumber - 1);
                    UUID playerUUID = entry.getKey();
                    int welcomeCount = entry.getValue();
                    
                    String playerName = leaderboardHandler.getPlayerName(playerUUID);
                    // The name comes from the handler's cache first, then from the server's
                    // offline-player record, and Unknown is used if both are null.
                    if (playerName == null || playerName.isEmpty()) {
                        // Fallback to Bukkit offline player if not in our cache
                        playerName = plugin.getServer().getOfflinePlayer(playerUUID).getName();
                    }
                    
                    if (playerName == null) {
                        playerName = "Unknown";
                    }
                    
                    // The § codes color the name white and the count red, giving for example
                    // §fName - §c12.
                    return "§f" + playerName + " - §c" + welcomeCount;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        
        // %greetingsmanager_playerrank%
        if (identifier.equals("playerrank")) {
            if (player == null) {
                return "N/A";
            }
            
            Greetings plugin = Greetings.getPlugin(Greetings.class);
            LeaderboardHandler leaderboardHandler = plugin.getLeaderboardHandler();
            List<Map.Entry<UUID, Integer>> topWelcomers = leaderboardHandler.getTopWelcomers();
            
            UUID playerUUID = player.getUniqueId();
            
            // The position in the sorted copy is the rank: index 2 is reported as 3.
            for (int i = 0; i < topWelcomers.size(); i++) {
                if (topWelcomers.get(i).getKey().equals(playerUUID)) {
                    return String.valueOf(i + 1);
                }
            }
            
            return "Not Ranked";
        }
        
        return null;
    }
}
