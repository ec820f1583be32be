/*
 * Rate-limits commands per player by keeping one timestamp per player UUID. A call is blocked
 * inside a one-second window, or five seconds for "prompt", and the timestamp is refreshed only
 * when a call is allowed. Non-players are never limited.
 */
package me.zalviza.greetingsManager.commands;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler {
    private final Map<UUID, Long> commandCooldowns = new HashMap<>();
    private final long defaultCooldown = 1000; // 1 second
    private final long noChatPromptCooldown = 5000; // 5 seconds

    public boolean isOnCooldown(CommandSender sender, String command) {
        if (!(sender instanceof Player player)) {
            return false;
        }

        UUID playerUUID = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        long cooldownTime = command.equalsIgnoreCase("prompt") ? noChatPromptCooldown : defaultCooldown;

        if (commandCooldowns.containsKey(playerUUID)) {
            long lastCommandTime = commandCooldowns.get(playerUUID);
            // Every command shares the same stored time for a player. After an allowed call at 0
            // ms, a call at 600 ms is blocked and leaves the time at 0, so a call at 1200 ms
            // passes and stores 1200.
            if (currentTime - lastCommandTime < cooldownTime) {
                return true;
            }
        }

        commandCooldowns.put(playerUUID, currentTime);
        return false;
    }
}
