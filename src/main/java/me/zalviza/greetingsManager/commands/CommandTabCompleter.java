/*
 * Suggests completions for the plugin's subcommands according to the sender's permissions. The
 * first word offers matching admin and user subcommand names. The second and third words offer
 * online player names or fixed number lists, and only for a few admin subcommands. Matching is a
 * prefix test on lowercased input, and a sender with neither permission always gets an empty list.
 */
package me.zalviza.greetingsManager.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandTabCompleter implements TabCompleter {

    /**
     * Offered only to holders of greetings.admin, in this order and ahead of any user entries.
     */
    private final List<String> adminCommands = Arrays.asList(
            "config",
            "setwelcomes",
            "stresstest",
            "wipememory",
            "resetdata",
            "prunedata",
            "confirmprune",
            "reload",
            "debugchain"
    );

    /**
     * Offered to holders of greetings.user after the admin entries, so a sender with both
     * permissions sees both lists.
     */
    private final List<String> userCommands = Arrays.asList(
            "greet",
            "prompt",
            "toggle",
            "mygreet"
    );

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Check if the sender has permission to use any Greetings commands
        if (!sender.hasPermission("greetings.user") && !sender.hasPermission("greetings.admin")) {
            return completions;
        }

        // An empty first word matches every name, since every string starts with the empty string.
        // Typing "Re" is lowercased and yields resetdata and reload.
        if (args.length == 1) {
            String input = args[0].toLowerCase();

            // Admin commands
            if (sender.hasPermission("greetings.admin")) {
                for (String cmd : adminCommands) {
                    if (cmd.startsWith(input)) {
                        completions.add(cmd);
                    }
                }
            }

            // User commands
            if (sender.hasPermission("greetings.user")) {
                for (String cmd : userCommands) {
                    if (cmd.startsWith(input)) {
                        completions.add(cmd);
                    }
                }
            }
        } else if (args.length == 2 && sender.hasPermission("greetings.admin")) {
            String firstArg = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            // The first word is lowercased, so "SetWelcomes" also matches. This branch returns its
            // own list, comparing names in lowercase but returning them with their original case.
            if (firstArg.equals("setwelcomes") || firstArg.equals("resetdata")) {
                // Player suggestions for setwelcomes and resetdata
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            } else if (firstArg.equals("stresstest")) {
                // Suggest numbers for stresstest
                List<String> counts = Arrays.asList("10", "50", "100", "500", "1000");
                // Typing "1" matches 10, 100 and 1000 here.
                for (String count : counts) {
                    if (count.startsWith(input)) {
                        completions.add(count);
                    }
                }
            } else if (firstArg.equals("prunedata")) {
                // Suggest time periods for prunedata
                List<String> times = Arrays.asList("+86400", "+604800", "+2592000"); // 1 day, 1 week, 30 days in seconds
                // Typing "+6" matches only +604800, and an input without the leading plus matches
                // nothing.
                for (String time : times) {
                    if (time.startsWith(input)) {
                        completions.add(time);
                    }
                }
            }
        } else if (args.length == 3 && sender.hasPermission("greetings.admin")) {
            String firstArg = args[0].toLowerCase();
            String input = args[2].toLowerCase();

            if (firstArg.equals("setwelcomes")) {
                // Suggest some numbers for setwelcomes
                List<String> counts = Arrays.asList("0", "1", "10", "50", "100");
                for (String count : counts) {
                    if (count.startsWith(input)) {
                        completions.add(count);
                    }
                }
            } else if (firstArg.equals("stresstest")) {
                // Suggest some numbers for the second stresstest argument
                List<String> welcomeCounts = Arrays.asList("10", "50", "100", "200");
                for (String count : welcomeCounts) {
                    if (count.startsWith(input)) {
                        completions.add(count);
                    }
                }
            }
        }

        // An unknown first word or any other word count leaves this list empty.
        return completions;
    }
}
