// Stand-in (stubs/) for the server API's Player: an online player; all it receives, hears and sees is printed with its name.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final UUID uuid;
    private final String name;
    /** Each boss bar shown, with what was last printed of it. */
    private final Map<BossBar, String> bossBars = new HashMap<>();

    public Player(Server server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Says the text, or runs it as a command when it starts with /. */
    public void chat(String message) {
        server.chat(this, message);
    }

    public Location getLocation() {
        return new Location(getWorld(), name);
    }

    public World getWorld() {
        return server.getWorld();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name, "sound " + sound);
    }

    /** Printed when the bar is new to this player or its title or progress changed since it was last printed. */
    @Override
    public void showBossBar(BossBar bar) {
        String shown = PlainTextComponentSerializer.plainText().serialize(bar.name()) + " (" + Math.round(bar.progress() * 100) + "%)";
        if (!shown.equals(bossBars.put(bar, shown))) {
            server.print(name, "bossbar: " + shown);
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar) != null) {
            server.print(name, "bossbar hidden");
        }
    }
}
