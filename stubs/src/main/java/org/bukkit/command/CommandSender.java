// Stand-in (stubs/) for the server API's CommandSender: a player or the console, an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
