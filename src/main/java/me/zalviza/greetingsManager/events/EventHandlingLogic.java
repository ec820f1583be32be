/*
 * Tracks player joins and quits, prompts online players to greet certain joiners, and rewards
 * players whose chat greets a recent joiner. A join records its time in the in-memory joinTimes
 * map and in PlayerDataManager and adds the player to onlinePlayers; a quit records a leave time,
 * and having a leave time is what marks a later join as returning rather than first-time. Chat
 * messages are checked against the configured welcomeKeywords, first for a "keyword name" greeting
 * aimed at another online player, then, if allowOnlyKeyword is set, for a bare keyword that
 * targets the most recent returning joiner. Rewards, messages and effects are handed to the main
 * server thread with runTask, because the chat event may fire off that thread.
 */
package me.zalviza.greetingsManager.events;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.MessageParser;
import me.zalviza.greetingsManager.utils.PlayerDataManager;
import me.zalviza.greetingsManager.utils.WelcomeManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class EventHandlingLogic implements Listener {
    private final PlayerDataManager playerDataManager;
    private final WelcomeManager welcomeManager;

    /**
     * Concurrent map because the chat handler reads it and may run off the main thread, while
     * joins write it.
     */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * The config and the time window are read from the plugin at each use, so /grm reload reaches
     * them.
     */
    private final Greetings plugin;
    /**
     * Filled on join and emptied on quit, and walked to find who should receive a greeting prompt.
     */
    private final Set<UUID> onlinePlayers = new HashSet<>();
    private final MessageParser messageParser;


    public EventHandlingLogic(PlayerDataManager playerDataManager, WelcomeManager welcomeManager, Greetings plugin, MessageParser messageParser) {
        this.playerDataManager = playerDataManager;
        this.welcomeManager = welcomeManager;
        this.plugin = plugin;
        this.messageParser = messageParser;
    }


    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        // The join time is kept both here, for reward window checks, and in persistent player
        // data.
        joinTimes.put(playerUUID, currentTime);
        playerDataManager.updatePlayerJoinTime(playerUUID, currentTime);
        onlinePlayers.add(playerUUID);

        // A vanished joiner's times are still recorded, but the welcome reset and greeting prompts
        // below are skipped.
        if (Bukkit.getPluginManager().isPluginEnabled("CMI") && isPlayerVanished(player)) {
            return;
        }

        long lastLeaveTime = playerDataManager.getPlayerLeaveTime(playerUUID);
        // A gap longer than the window resets who has welcomed this player; with a 60000 ms window
        // and a leave 90000 ms ago, 90000 > 60000 clears the records.
        if (currentTime - lastLeaveTime > plugin.getTimeWindow()) {
            welcomeManager.clearWelcomedPlayers(playerUUID);
        }

        // A player with no stored leave time has never quit before, so this join counts as a first
        // join.
        boolean isNewPlayer = !playerDataManager.hasLeaveTime(playerUUID);
        if (isNewPlayer) {
            welcomeManager.addNewJoinPlayer(playerUUID);
        }
        boolean isCMILoaded = Bukkit.getPluginManager().isPluginEnabled("CMI");
        boolean isInNewJoinPlayers = welcomeManager.isInNewJoinPlayersList(playerUUID);

        if (isNewPlayer && isInNewJoinPlayers) {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                UUID onlinePlayerUUID = onlinePlayer.getUniqueId();
                if (!onlinePlayerUUID.equals(playerUUID) && playerDataManager.getGreetPrompt(onlinePlayerUUID) && playerDataManager.hasLeaveTime(onlinePlayerUUID)) {

                }
            }
        } else if (isInNewJoinPlayers) {
            // Each other tracked online player with greet prompts on gets a prompt, formatted by
            // the CMI or non-CMI variant; a player who left since being tracked yields null and is
            // skipped.
            for (UUID onlinePlayerUUID : onlinePlayers) {
                if (!onlinePlayerUUID.equals(playerUUID) && playerDataManager.getGreetPrompt(onlinePlayerUUID)) {
                    Player onlinePlayer = Bukkit.getPlayer(onlinePlayerUUID);
                    if (onlinePlayer != null) {
                        if (isCMILoaded) {
                            sendChatPromptColored(onlinePlayer, player.getName());
                        } else {
                            sendNoCMIChatPrompt(onlinePlayer, player.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the noCMIChatPrompt message with the joiner's name as new_player and plays a bell
     * sound to the recipient.
     */
    private void sendNoCMIChatPrompt(Player player, String newPlayerName) {
        messageParser.sendMessage(player, "noCMIChatPrompt", Map.of("new_player", newPlayerName));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
    }


    /**
     * Same prompt under the sendChatPromptColored message key, also writing a timestamped line to
     * the console.
     */
    private void sendChatPromptColored(Player player, String newPlayerName) {

        messageParser.sendMessage(player, "sendChatPromptColored", Map.of("new_player", newPlayerName));

        Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "Sent chat prompt to #CALL 1TIMESTAMP:" + System.currentTimeMillis());


        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        // Storing the leave time here is what makes hasLeaveTime true at this player's next join.
        playerDataManager.updatePlayerLeaveTime(playerUUID, currentTime);
        onlinePlayers.remove(playerUUID);
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        // Lowercased once so each keyword test below is case-insensitive.
        String message = event.getMessage().toLowerCase();
        long currentTime = System.currentTimeMillis();

        // Retrieve welcome keywords from the configuration using getStringList
        List<String> welcomeKeywords = plugin.getConfig().getStringList("welcomeKeywords");

        // Cheap pre-check by substring, so a keyword also matches inside longer words; a message
        // with no keyword ends handling here.
        boolean containsKeyword = false;
        for (String keyword : welcomeKeywords) {
            if (message.contains(keyword.toLowerCase())) {
                containsKeyword = true;
                break;
            }
        }

        if (!containsKeyword) {
            return;
        }

        // Targeted greeting: a keyword followed by one space and another player's name, e.g.
        // keyword "welcome" and player "Steve" match "welcome steve!"; the sender is skipped.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            UUID onlinePlayerUUID = onlinePlayer.getUniqueId();
            if (!playerUUID.equals(onlinePlayerUUID)) {
                for (String keyword : welcomeKeywords) {
                    if (message.contains(keyword.toLowerCase() + " " + onlinePlayer.getName().toLowerCase())) {
                        // The eligibility check runs on the chat thread, while the reward, count,
                        // welcome record and effects run later on the main thread.
                        if (canReceiveReward(playerUUID, onlinePlayerUUID, currentTime)) {
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    giveReward(player, onlinePlayerUUID);
                                    plugin.getLeaderboardHandler().incrementWelcomeCount(playerUUID);


                                    // Recording the welcome is what makes hasWelcomedRecently
                                    // refuse the same pair until the records are cleared.
                                    welcomeManager.addWelcomedPlayer(playerUUID, onlinePlayerUUID);


                                    playRewardEffects(player);
                                }
                            }.runTask(plugin);
                        } else {
                            sendErrorMessage(player, onlinePlayerUUID, currentTime);
                        }
                        // Returns at the first matching target whether rewarded or denied, so one
                        // message yields at most one outcome and never reaches the bare-keyword
                        // path.
                        return;
                    }
                }
            }
        }

        // Bare-keyword greetings are off unless the config sets this flag; the default is false.
        boolean allowOnlyKeyword = plugin.getConfig().getBoolean("allowOnlyKeyword", false);
        if (allowOnlyKeyword) {
            boolean isOnlyKeyword = false;
            for (String keyword : welcomeKeywords) {
                // Strips the emoticons :) :( :d :p and punctuation before comparing, e.g.
                // "welcome!!" becomes "welcome"; the emoticons are lowercase because the message
                // already is.
                String trimmedMessage = message.replaceAll(":\\)|:\\(|:d|:p|[!?.,:;]", "").trim();
                if (trimmedMessage.equalsIgnoreCase(keyword)) {
                    isOnlyKeyword = true;
                    break;
                }
            }

            if (isOnlyKeyword) {
                // With no name in the message, the target is the latest returning joiner still
                // inside the time window.
                Player targetPlayer = findRecentReturningPlayer(playerUUID, currentTime);
                if (targetPlayer != null) {
                    UUID targetUUID = targetPlayer.getUniqueId();

                    // If this pair was already welcomed, nothing is sent; unlike the targeted
                    // path, no denial message is given.
                    if (!welcomeManager.hasWelcomedRecently(playerUUID, targetUUID)) {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                giveReward(player, targetUUID);
                                plugin.getLeaderboardHandler().incrementWelcomeCount(playerUUID);

                                welcomeManager.addWelcomedPlayer(playerUUID, targetUUID);
                                playRewardEffects(player);
                                player.sendMessage(ChatColor.GREEN + "You welcomed back " + targetPlayer.getName() + " and received a reward!");
                            }
                        }.runTask(plugin);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Skips the sender, players in the new-join list and players with no leave time, then keeps
     * the one with the largest join time inside the window; a player with no join time entry gets
     * 0, which falls outside the window at any current clock time.
     */
    private Player findRecentReturningPlayer(UUID senderUUID, long currentTime) {
        Player mostRecentPlayer = null;
        long mostRecentJoinTime = 0;

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();
            if (playerUUID.equals(senderUUID)) {
                continue;
            }

            if (welcomeManager.isInNewJoinPlayersList(playerUUID)) {
                continue;
            }

            if (!playerDataManager.hasLeaveTime(playerUUID)) {
                continue;
            }

            long joinTime = joinTimes.getOrDefault(playerUUID, 0L);
            if (currentTime - joinTime <= plugin.getTimeWindow() && joinTime > mostRecentJoinTime) {
                mostRecentJoinTime = joinTime;
                mostRecentPlayer = player;
            }
        }

        return mostRecentPlayer;
    }

    /**
     * Checks run in this order: self-greeting, a vanished target, an expired join window, then an
     * earlier welcome of the same pair; sendErrorMessage tests the same reasons in the same order
     * to pick its text.
     */
    private boolean canReceiveReward(UUID welcomerUUID, UUID joinedPlayerUUID, long currentTime) {
        if (welcomerUUID.equals(joinedPlayerUUID)) {
            return false;
        }

        Player joinedPlayer = Bukkit.getPlayer(joinedPlayerUUID);
        if (joinedPlayer != null && isPlayerVanished(joinedPlayer)) {
            return false;
        }

        // For example, with a 60000 ms window, a join at 1000 and a greeting at 50000 give 49000,
        // which passes.
        long joinTime = joinTimes.getOrDefault(joinedPlayerUUID, 0L);
        if (currentTime - joinTime > plugin.getTimeWindow()) {
            return false;
        }

        return !welcomeManager.hasWelcomedRecently(welcomerUUID, joinedPlayerUUID);
    }

    /**
     * Returns false when CMI is not enabled, so CMI classes are used only when the plugin is
     * present; any exception is logged as a warning and also treated as not vanished.
     */
    private boolean isPlayerVanished(Player player) {
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled("CMI")) {
                return false;
            }
            CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
            return user != null && user.isVanished();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to check vanish status: " + e.getMessage());
            return false;
        }
    }

    private void giveReward(Player player, UUID joinedPlayerUUID) {
        boolean hasLeaveTime = playerDataManager.hasLeaveTime(joinedPlayerUUID);
        // Returning joiners, those with a stored leave time, get the commandReturningWelcome list;
        // first-time joiners get commandFirstWelcome.
        String commandKey = hasLeaveTime ? "commandReturningWelcome" : "commandFirstWelcome";
        List<String> commands = plugin.getConfig().getStringList(commandKey);

        new BukkitRunnable() {
            @Override
            public void run() {
                // The target's name is looked up when the task runs; if they have left by then,
                // "unknown" is shown.
                String joinedPlayerName = Bukkit.getPlayer(joinedPlayerUUID) != null
                        ? Bukkit.getPlayer(joinedPlayerUUID).getName()
                        : "unknown";
                messageParser.sendMessage(player, "welcome.received", Map.of("playerName", joinedPlayerName));
                for (String command : commands) {
                    // Each configured command runs as the console with %player% replaced by the
                    // welcomer's name, not the joiner's.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName()));
                }
            }
        }.runTask(plugin);
    }

    private void sendErrorMessage(Player player, UUID joinedPlayerUUID, long currentTime) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // When none of the earlier reasons apply, the fallback text assumes the pair was
                // already welcomed.
                if (player.getUniqueId().equals(joinedPlayerUUID)) {
                    player.sendMessage("You cannot greet yourself.");
                } else {
                    Player joinedPlayer = Bukkit.getPlayer(joinedPlayerUUID);
                    if (joinedPlayer != null && isPlayerVanished(joinedPlayer)) {
                        player.sendMessage(ChatColor.RED + "Woops, no player by that name online. Perhaps you are greeting ghosts?");
                    } else if (currentTime - joinTimes.getOrDefault(joinedPlayerUUID, 0L) > plugin.getTimeWindow()) {
                        player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "Denied: " + ChatColor.GRAY + "Player joined more than " + plugin.getTimeWindow() / 1000 + " seconds ago. Try to greet them faster for a reward next time.");
                    } else {
                        long joinTime = joinTimes.getOrDefault(joinedPlayerUUID, 0L);
                        // Time left counts to the end of the joined player's window: with a 60000
                        // ms window and a join 20000 ms ago, (60000 - 20000) / 1000 gives 40
                        // seconds.
                        long timeLeft = (plugin.getTimeWindow() - (currentTime - joinTime)) / 1000;
                        player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "Denied: " + ChatColor.GRAY + "You've already greeted that player in the last " + plugin.getTimeWindow() / 1000 + " seconds. Please wait another " + timeLeft + " seconds to welcome the same player again.");
                    }
                }
            }
        }.runTask(plugin);
    }

    /**
     * Spawns an entity, so it is only called from tasks scheduled on the main thread; it plays a
     * bell and a trident thunder sound, then launches a red burst firework with power 1 at the
     * player.
     */
    private void playRewardEffects(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 1.0f, 1.0f);


        Location location = player.getLocation();
        Firework firework = player.getWorld().spawn(location, Firework.class);
        FireworkMeta fireworkMeta = firework.getFireworkMeta();
        fireworkMeta.addEffect(FireworkEffect.builder().withColor(Color.RED).with(FireworkEffect.Type.BURST).build());
        fireworkMeta.setPower(1);
        firework.setFireworkMeta(fireworkMeta);
    }
}
