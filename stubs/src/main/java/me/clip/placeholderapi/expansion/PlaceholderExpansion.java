// Stand-in (stubs/) for PlaceholderAPI's PlaceholderExpansion: registered expansions fill %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /**
     * Always returns true in this stub; PlaceholderAPI's own register can return false when
     * registration fails.
     */
    public boolean register() {
        Bukkit.getServer().expansions.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    /** What the console's "papi parse NAME TEXT" prints: each placeholder an expansion answers is replaced. */
    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = Bukkit.getServer().expansions.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
