// Stand-in (stubs/) for the server API's console sender: holds every permission; what it receives is printed as [console].
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("console", message);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("console", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        // True for every permission, even those whose default is false, unlike Bukkit's console.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
