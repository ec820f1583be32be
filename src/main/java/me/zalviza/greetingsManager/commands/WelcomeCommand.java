/*
 * Lets players welcome a newcomer, named or picked from the tracked ones, by sending a random
 * configured welcome line as the welcomer's own chat message. Newcomers are tracked in
 * welcomeTracking with up to five welcomers each. Tracking starts at join or at a first named
 * welcome and is removed 6000 ticks later. Every welcome runs the commandFirstWelcome rewards for
 * the welcomer, and the fifth also gives every online welcomer the FirstJoinWelcomeRewards. A
 * player counts as new while no playerdata file exists for them.
 */
package me.zalviza.greetingsManager.commands;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.MessageParser;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WelcomeCommand implements CommandExecutor {

    private final Greetings plugin;
    private final MessageParser messageParser;
    /**
     * Maps a newcomer's UUID to the welcomers' UUIDs and Player objects; the inner map's size is
     * the welcome count compared against five.
     */
    private final Map<UUID, Map<UUID, Player>> welcomeTracking;
    private final Random random;

    public WelcomeCommand(Greetings plugin, MessageParser messageParser) {
        this.plugin = plugin;
        this.messageParser = messageParser;
        this.welcomeTracking = new HashMap<>();
        this.random = new Random();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get a plain reply, since every step below needs the sender as a player.
        if (sender instanceof Player player) {
            Player targetPlayer = null;

            if (args.length > 0) {
                // If an argument is provided, use it as the target player
                targetPlayer = Bukkit.getPlayer(args[0]);
                if (targetPlayer == null) {
                    sender.sendMessage("§cPlayer not found or not online.");
                    return true;
                }
                if (targetPlayer.equals(player)) {
                    sender.sendMessage("§cYou can't welcome yourself.");
                    return true;
                }
                // A player tracked since their join is new, though their data file now exists.
                if (!welcomeTracking.containsKey(targetPlayer.getUniqueId()) && !isNewPlayer(targetPlayer)) {
                    sender.sendMessage("§cThis player is not a new player.");
                    return true;
                }
                // The player was just found to have no data file, so trackNewPlayer adds an empty
                // entry and schedules its removal.
                if (!welcomeTracking.containsKey(targetPlayer.getUniqueId())) {
                    trackNewPlayer(targetPlayer);
                }
            } else {
                // If no argument is provided, use any currently tracked new player but the sender,
                // one with fewer than five welcomers before a full one; among those, HashMap order
                // decides, which is not necessarily the newest player.
                UUID trackedPlayerUUID = welcomeTracking.keySet().stream()
                        .filter(uuid -> !uuid.equals(player.getUniqueId()))
                        .min(Comparator.comparing(uuid -> welcomeTracking.get(uuid).size() >= 5))
                        .orElse(null);
                if (trackedPlayerUUID == null) {
                    sender.sendMessage("§cThere are no new players to welcome right now.");
                    return true;
                }
                targetPlayer = Bukkit.getPlayer(trackedPlayerUUID);
                // A tracked newcomer who left is dropped from tracking, so the next call can pick
                // someone else.
                if (targetPlayer == null || !targetPlayer.isOnline()) {
                    welcomeTracking.remove(trackedPlayerUUID);
                    sender.sendMessage("§cThe new player is no longer online.");
                    return true;
                }
            }

            // A newcomer not in the map gets a fresh empty map, which is stored only by the put
            // below after all checks pass.
            Map<UUID, Player> welcomers = welcomeTracking.getOrDefault(targetPlayer.getUniqueId(), new HashMap<>());

            if (welcomers.containsKey(player.getUniqueId())) {
                sender.sendMessage("§cYou have already welcomed this player.");
                return true;
            }

            // Five is the cap: once five welcomers are recorded, any further welcomer gets
            // welcomeLimitReached and no reward.
            if (welcomers.size() >= 5) {
                messageParser.sendMessage(player, "welcomeLimitReached", null);
                return true;
            }

            // Send a random welcome message from the messages config
            List<String> welcomeMessages = plugin.getMessagesConfig().getStringList("welcomeMessages");
            // Lines come from the separate messages config, while rewards come from the main
            // config.
            String randomMessage = welcomeMessages.get(random.nextInt(welcomeMessages.size()));

            // Replace the placeholder with the new player's name
            randomMessage = randomMessage.replace("<newPlayerName>", targetPlayer.getName());

            // chat sends the line as if the welcomer had typed it; the bell sound plays only for
            // the welcomer.
            player.chat(randomMessage); // Send the random welcome message
            player.playSound(player.getLocation(), Sound.BLOCK_BELL_USE, 1.0f, 1.0f);

            welcomers.put(player.getUniqueId(), player);
            // Stores the map under the newcomer's UUID. This saves a newly created inner map, and
            // for an existing one it puts the same map back.
            welcomeTracking.put(targetPlayer.getUniqueId(), welcomers);

            // Give the reward for this welcome
            giveFirstWelcomeRewards(player);

            // Because the cap check above stops any welcome after the fifth, this runs once per
            // newcomer. The fifth welcomer and any earlier welcomers still online each get the
            // shared reward.
            if (welcomers.size() >= 5) {
                for (Player welcomer : welcomers.values()) {
                    if (welcomer.isOnline()) {
                        giveWelcomeRewards(welcomer);
                    }
                }
            }

            return true;
        } else {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
    }

    /**
     * Runs once per welcome, dispatching each commandFirstWelcome entry as the console with
     * %player% replaced by the welcomer's name.
     */
    private void giveFirstWelcomeRewards(Player player) {
        List<String> rewardCommands = plugin.getConfig().getStringList("commandFirstWelcome");
        for (String command : rewardCommands) {
            command = command.replace("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    /**
     * Sends the welcomeRewardMessage text, then dispatches FirstJoinWelcomeRewards the same way.
     */
    private void giveWelcomeRewards(Player player) {
        messageParser.sendMessage(player, "welcomeRewardMessage", null);
        List<String> rewardCommands = plugin.getConfig().getStringList("FirstJoinWelcomeRewards");
        for (String command : rewardCommands) {
            command = command.replace("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    private boolean isNewPlayer(Player player) {
        // A player is considered new if they have no player data file yet
        File playerDataFile = new File(plugin.getDataFolder(), "playerdata" + File.separator + player.getUniqueId() + ".yml");
        return !playerDataFile.exists();
    }

    /**
     * Does nothing for a player with a data file. Calling it again for a tracked player replaces
     * their entry with an empty map, dropping recorded welcomers, and schedules another removal.
     */
    public void trackNewPlayer(Player newPlayer) {
        if (isNewPlayer(newPlayer)) {
            welcomeTracking.put(newPlayer.getUniqueId(), new HashMap<>());

            // Remove tracking after a certain time (e.g., 5 minutes)
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Removal is keyed by UUID alone, so it also clears an entry that was re-created
                // after this timer started.
                welcomeTracking.remove(newPlayer.getUniqueId());
            }, 6000L); // 300 seconds or 5 minutes
        }
    }

    /**
     * A returning player with a data file is never tracked.
     */
    public void onPlayerJoin(Player player) {
        if (isNewPlayer(player)) {
            trackNewPlayer(player);
        }
    }
}
