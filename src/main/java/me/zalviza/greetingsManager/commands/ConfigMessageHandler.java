/*
 * Prints a framed summary of the current settings to the sender: plugin version, the
 * welcomekeywords list, and the reward cooldown and time window. These values are read from the
 * live configuration on each call. Senders without greetings.config get the parser's no-permission
 * message instead.
 */
package me.zalviza.greetingsManager.commands;

import me.zalviza.greetingsManager.Greetings;
import me.zalviza.greetingsManager.utils.MessageParser;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ConfigMessageHandler {
    private final Greetings plugin;
    private final MessageParser messageParser;

    public ConfigMessageHandler(Greetings plugin, MessageParser messageParser) {
        this.plugin = plugin;
        this.messageParser = messageParser;
    }

    public boolean handleConfigCommand(CommandSender sender) {
        if (sender.hasPermission("greetings.config")) {
            // A lone color code shows as an empty chat line, used here as vertical spacing.
            sender.sendMessage("" + ChatColor.GRAY);
            sender.sendMessage("" + ChatColor.GRAY);
            sender.sendMessage("" + ChatColor.GRAY);
            sender.sendMessage(ChatColor.GREEN + "############################################");
            sender.sendMessage(ChatColor.GREEN + "### -> Greetings Manager - Config <- ###");
            sender.sendMessage("" + ChatColor.GRAY);
            sender.sendMessage(ChatColor.GRAY + "    Print of current \"Greetings Config\"    ");
            sender.sendMessage("" + ChatColor.GRAY);
            sender.sendMessage(ChatColor.YELLOW + "Version: " + plugin.getDescription().getVersion());
            sender.sendMessage(ChatColor.GRAY + "            Defined Keywords:");

            // Convert the list to a string
            sender.sendMessage(ChatColor.GREEN + String.valueOf(plugin.getConfig().getStringList("welcomekeywords")));

            // getLong yields 0 for a missing key, so an absent setting prints as "0 ms".
            sender.sendMessage(ChatColor.GRAY + "Cooldown: " + plugin.getConfig().getLong("rewardCooldown") + " ms");
            sender.sendMessage(ChatColor.GRAY + "Time Window: " + plugin.getConfig().getLong("timeWindow") + " ms");
            sender.sendMessage("" + ChatColor.GRAY);
            sender.sendMessage(ChatColor.GREEN + "### -> support@plugin-contact.example <- ###");
            sender.sendMessage(ChatColor.GREEN + "############################################");
        } else {
            messageParser.sendNoPermissionMessage(sender);
        }
        // Reports the command as handled whether or not the sender had permission.
        return true;
    }
}
