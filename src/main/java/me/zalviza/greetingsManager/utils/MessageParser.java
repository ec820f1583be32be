package me.zalviza.greetingsManager.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zalviza.greetingsManager.Greetings;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Turns messages.yml entries into MiniMessage components and sends them, filling placeholders from
 * a caller map, from the active welcome chain and from player data.
 */
public class MessageParser {

    private final Greetings plugin;
    private FileConfiguration messagesConfig;
    private final MiniMessage miniMessage;
    private final Pattern placeholderPattern = Pattern.compile("%([a-zA-Z0-9_]+)%");

    public MessageParser(JavaPlugin plugin) {
        // The cast means this parser only works with the Greetings plugin; any other JavaPlugin
        // fails here with ClassCastException.
        this.plugin = (Greetings) plugin;
        this.messagesConfig = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        this.miniMessage = MiniMessage.miniMessage();
    }

    public void setMessagesConfig(FileConfiguration messagesConfig) {
        this.messagesConfig = messagesConfig;
    }

    /**
     * Reloads the messages.yml configuration file from disk
     */
    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        this.messagesConfig = YamlConfiguration.loadConfiguration(file);
    }

    public String getMessageString(String key) {
        String message = messagesConfig.getString(key);
        if (message == null) {
            plugin.getLogger().warning("Missing message key: " + key);
            return "<red>Missing message: " + key;
        }
        return message;
    }

    public void sendMessage(CommandSender sender, String messageKey, Map<String, String> placeholders) {
        String message = getMessageString(messageKey);

        // An empty string in messages.yml suppresses the message entirely; a missing key never
        // reaches here empty, since it comes back as a red "Missing message" line.
        if (message.isEmpty()) {
            return;
        }

        // Resolvers and default tags come from the messages.yml line itself, before any caller
        // value is put in, so a %new_player% or %message% inside a value is shown as it is.
        List<TagResolver> resolvers = createPlaceholderResolvers(message, placeholders);
        message = toDefaultTags(message, placeholders);

        // First, do a direct replacement of the basic string placeholders
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Values are tag-escaped before substitution, so a player name or greeting
                // containing "<red>" shows literally instead of styling the rest of the line.
                message = message.replace("%" + entry.getKey() + "%", miniMessage.escapeTags(entry.getValue()));
            }
        }

        // Check if the message contains the escaped newline sequence
        if (message.contains("\\n")) {
            // Split the message on the literal \n (not as regex)
            String[] lines = message.split("\\\\n");

            for (String line : lines) {
                Component component = miniMessage.deserialize(
                        line,
                        TagResolver.resolver(resolvers));

                sender.sendMessage(component);
            }
        } else {
            // Handle single-line message
            Component component = miniMessage.deserialize(
                    message,
                    TagResolver.resolver(resolvers));

            sender.sendMessage(component);
        }
    }

    /**
     * Unlike sendMessage, this does no %key% text replacement and no line splitting; placeholders
     * only resolve as <key> tags here.
     */
    public void sendColoredMessage(Player player, String messageKey, Map<String, String> placeholders) {
        String message = getMessageString(messageKey);

        if (message.isEmpty()) {
            return;
        }

        // Create placeholder resolver
        List<TagResolver> resolvers = createPlaceholderResolvers(message, placeholders);

        // Parse the message with MiniMessage
        Component component = miniMessage.deserialize(
                message,
                TagResolver.resolver(resolvers)
        );

        // Send the message to the player
        player.sendMessage(component);
    }

    /**
     * The %new_player% and %message% that no caller value replaced become the tags that
     * createPlaceholderResolvers fills with their defaults.
     */
    private String toDefaultTags(String message, Map<String, String> placeholders) {
        for (String key : List.of("new_player", "message")) {
            if (placeholders == null || !placeholders.containsKey(key)) {
                message = message.replace("%" + key + "%", "<" + key + ">");
            }
        }
        return message;
    }

    /**
     * Builds tag resolvers for one message; the caller's map is copied, never modified, so
     * defaults added here do not leak back.
     */
    private List<TagResolver> createPlaceholderResolvers(String message, Map<String, String> placeholders) {
        List<TagResolver> resolvers = new ArrayList<>();

        // Create a mutable copy of the placeholders if we need to add more
        Map<String, String> mutablePlaceholders;
        if (placeholders == null) {
            mutablePlaceholders = new HashMap<>();
        } else {
            mutablePlaceholders = new HashMap<>(placeholders);
        }

        // Special case for %new_player% placeholder in any message
        if (message.contains("%new_player%") && !mutablePlaceholders.containsKey("new_player")) {
            // Try to get the newest player (most recent in the current chain or last joined)
            String newestPlayerName = getNewestPlayerFromChain();

            if (newestPlayerName != null) {
                mutablePlaceholders.put("new_player", newestPlayerName);
            } else {
                // Fallback to a generic name if we can't find a player
                mutablePlaceholders.put("new_player", "Player");
            }
        }

        if (message.contains("%message%") && !mutablePlaceholders.containsKey("message")) {
            // Check if this is a custom greeting message
            if (message.startsWith("Your custom greeting") && placeholders != null && placeholders.containsKey("player_uuid")) {
                UUID playerUUID = UUID.fromString(placeholders.get("player_uuid"));
                String personalizedGreet = plugin.getPlayerDataManager().getPersonalizedGreet(playerUUID);
                // Stored greetings default to the string "null", so that text is shown as-is
                // rather than falling back.
                if (personalizedGreet != null && !personalizedGreet.isEmpty()) {
                    mutablePlaceholders.put("message", personalizedGreet);
                } else {
                    mutablePlaceholders.put("message", "No custom greeting set");
                }
            }
        }

        // Add string-based placeholders
        for (Map.Entry<String, String> entry : mutablePlaceholders.entrySet()) {
            // Keys are lowercased so %Player% and <player> resolve the same tag; unparsed
            // placeholders insert the value as plain text.
            String tagName = entry.getKey().toLowerCase();
            resolvers.add(Placeholder.unparsed(tagName, entry.getValue()));
        }

        // Add dynamic placeholders from active chain
        addDynamicPlaceholders(resolvers);

        return resolvers;
    }

    /**
     * Chain values are added only while a chain is active; otherwise those tags stay unresolved in
     * the output.
     */
    private void addDynamicPlaceholders(List<TagResolver> resolvers) {
        WelcomeChainManager chainManager = plugin.getWelcomeChainManager();

        if (chainManager != null && chainManager.isChainActive()) {
            resolvers.add(Placeholder.unparsed("greets_current",
                    String.valueOf(chainManager.getGreetCount())));

            resolvers.add(Placeholder.unparsed("greets_needed",
                    String.valueOf(chainManager.getGreetCountNeeded())));

            resolvers.add(Placeholder.unparsed("new_player_count",
                    String.valueOf(chainManager.getNewPlayerCount())));

            resolvers.add(Placeholder.unparsed("chain_time_remaining",
                    String.valueOf(chainManager.getChainTimeRemaining())));
        }
    }

    /**
     * Prefers the chain's latest player, then the online player with the greatest stored join
     * time, then the literal "Player".
     */
    private String getNewestPlayerFromChain() {
        WelcomeChainManager chainManager = plugin.getWelcomeChainManager();
        if (chainManager != null && chainManager.isChainActive()) {
            String newestPlayer = chainManager.getMostRecentlyAddedPlayerName();
            if (newestPlayer != null && !newestPlayer.isEmpty()) {
                return newestPlayer;
            }
        }

        // If no active chain or couldn't find player, try to get the most recently joined player
        Player lastJoinedPlayer = null;
        long mostRecentJoinTime = 0;

        for (Player player : Bukkit.getOnlinePlayers()) {
            long joinTime = plugin.getPlayerDataManager().getLastJoinTime(player.getUniqueId());
            // Strictly greater, so players with no recorded join time (0) are never picked, and
            // ties keep the first one seen.
            if (joinTime > mostRecentJoinTime) {
                mostRecentJoinTime = joinTime;
                lastJoinedPlayer = player;
            }
        }

        return lastJoinedPlayer != null ? lastJoinedPlayer.getName() : "Player";
    }

    public void sendNoPermissionMessage(CommandSender sender) {
        sendMessage(sender, "general.no_permission", null);
    }

    /**
     * Rewrites %name% into <name>; e.g. "Hi %player%!" becomes "Hi <player>!". Names are limited
     * to letters, digits and underscore, so "%a-b%" is left alone.
     */
    public String convertLegacyPlaceholders(String legacyMessage) {
        Matcher matcher = placeholderPattern.matcher(legacyMessage);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String placeholder = matcher.group(1);
            matcher.appendReplacement(result, "<" + placeholder + ">");
        }
        matcher.appendTail(result);

        return result.toString();
    }
}
