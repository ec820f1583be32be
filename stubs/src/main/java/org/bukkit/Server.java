// Stand-in (stubs/) for the Minecraft server: loads plugins by their plugin.yml, keeps the online players,
// sends events, commands and tab completions, runs the scheduler's ticks and prints what each receiver gets.
package org.bukkit;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** The stand-in plugins that count as installed: "PlaceholderAPI" and/or "CMI". */
    private final Set<String> standIns;
    private final File root;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Boolean> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Properties userCache = new Properties();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final World world = new World(this);
    public final CMI cmi = new CMI();
    public final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    /** out may be null: the lines are then only kept for {@link #lines()}. */
    public Server(File root, Set<String> standIns, PrintStream out) throws IOException {
        this.root = root;
        this.standIns = standIns;
        this.out = out;
        File cache = new File(root, "usercache.properties");
        if (cache.isFile()) {
            try (FileReader reader = new FileReader(cache, StandardCharsets.UTF_8)) {
                userCache.load(reader);
            }
        }
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml through the loader (a plugin jar's, or a test's classpath) and builds the main class. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance();
        // Only command names are registered; Bukkit also registers each alias listed in
        // plugin.yml, which here gives an unknown command.
        for (Object name : section(yml, "commands").keySet()) {
            commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString()));
        }
        // Only default: true grants a permission to non-ops here; Bukkit also reads op, not op and
        // false, and takes op when no default is given.
        section(yml, "permissions").forEach((name, value) ->
                permissionDefaults.put(name.toString(), value instanceof Map<?, ?> p && "true".equals(String.valueOf(p.get("default")))));
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> section(Map<String, Object> yml, String key) {
        return yml.get(key) instanceof Map<?, ?> value ? (Map<Object, Object>) value : Map.of();
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            print("console", "Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                error("Error occurred while enabling " + plugin.getDescription().getName(), t);
                disable(plugin);
            }
        }
    }

    /** Disables every plugin (PluginDisableEvent, then onDisable) and cancels its tasks. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled()) {
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        pluginManager.callEvent(new PluginDisableEvent(plugin));
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            error("Error occurred while disabling " + plugin.getDescription().getName(), t);
        }
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterEvents(plugin);
    }

    public boolean isPluginEnabled(String name) {
        return standIns.contains(name) || plugins.stream().anyMatch(p -> p.isEnabled() && p.getDescription().getName().equals(name));
    }

    /** One console line, as the table in STANDIN.md gives them. */
    public void console(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        if (words[0].isEmpty()) {
            return;
        }
        String name = words.length > 1 ? words[1] : "";
        Player player = getPlayer(name);
        switch (words[0]) {
            case "join" -> {
                if (player == null && !name.isBlank()) join(name);
            }
            case "op" -> ops.add(name.toLowerCase());
            case "deop" -> ops.remove(name.toLowerCase());
            case "quit", "chat", "tab" -> {
                if (player == null) {
                    print("console", "No player named " + name + " is online.");
                } else if (words[0].equals("quit")) {
                    quit(player);
                } else if (words.length > 2 && words[0].equals("chat")) {
                    player.chat(words[2]);
                } else if (words.length > 2) {
                    print(player.getName(), "tab: " + String.join(", ", tabComplete(player, words[2])));
                }
            }
            default -> runCommand(console, line.trim(), true);
        }
    }

    /** A player connects with the UUID an offline-mode server gives the name. */
    public Player join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        userCache.setProperty(uuid.toString(), name);
        try (FileWriter writer = new FileWriter(new File(root, "usercache.properties"), StandardCharsets.UTF_8)) {
            userCache.store(writer, "names this server has seen");
        } catch (IOException e) {
            error("Could not save the user cache", e);
        }
        Player player = new Player(this, uuid, name);
        players.put(name.toLowerCase(), player);
        print("console", name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player is still online while PlayerQuitEvent runs. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase());
        print("console", player.getName() + " left the game");
    }

    /** What Player.chat does: a leading / runs a command, anything else is chat. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            runCommand(player, text.substring(1), true);
            return;
        }
        // The event runs synchronously and cannot be cancelled or reformatted, so the line is
        // always broadcast; Bukkit's chat event is cancellable and carries the format.
        pluginManager.callEvent(new AsyncPlayerChatEvent(player, text));
        broadcastMessage("<" + player.getName() + "> " + text);
    }

    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    /** Bukkit.dispatchCommand: printed, then run; one that is not here is taken as the host's own (give, ...). */
    public boolean dispatchCommand(CommandSender sender, String line) {
        // Bukkit prints no such line; an unknown command returns false with no message, as no host
        // command is run here.
        print("console", "dispatched: /" + line);
        return runCommand(sender, line, false);
    }

    public boolean runCommand(CommandSender sender, String line, boolean typed) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            if (!standInCommand(sender, label, args) && typed) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, label, args)) {
                // Bukkit sends the command's plugin.yml usage text, with <command> replaced by the
                // label; this stub ignores that text.
                sender.sendMessage("Usage: /" + label);
            }
            return true;
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            error("Unhandled exception executing command '" + line + "'", t);
            return false;
        }
    }

    /** The console commands of the stand-in PlaceholderAPI and CMI, where they are installed. */
    private boolean standInCommand(CommandSender sender, String label, String[] args) {
        Player player = args.length > 1 ? getPlayer(args[1]) : null;
        String text = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        if (label.equals("papi") && standIns.contains("PlaceholderAPI") && args.length > 2 && args[0].equals("parse")) {
            sender.sendMessage(PlaceholderExpansion.setPlaceholders(player, text));
        } else if (label.equals("cmi") && standIns.contains("CMI") && player != null && args[0].equals("sudo") && args.length > 2) {
            player.chat(text);
        } else if (label.equals("cmi") && standIns.contains("CMI") && player != null && args[0].equals("vanish")) {
            CMIUser user = cmi.getPlayerManager().getUser(player);
            user.setVanished(!user.isVanished());
            sender.sendMessage(player.getName() + (user.isVanished() ? " is now vanished" : " is now visible"));
        } else {
            return false;
        }
        return true;
    }

    /** TEXT is the command line typed so far, with its leading /. */
    public List<String> tabComplete(Player player, String text) {
        String[] parts = text.substring(text.startsWith("/") ? 1 : 0).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length == 1) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                : command.getExecutor() instanceof TabCompleter executor ? executor : null;
        List<String> completions = completer == null ? null : completer.onTabComplete(player, command, parts[0], args);
        if (completions == null) {
            String last = args[args.length - 1].toLowerCase();
            // Bukkit's fallback also leaves out players the sender cannot see.
            completions = getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
        }
        return completions;
    }

    public boolean hasPermission(Player player, String permission) {
        // Ops hold every permission here, even ones defaulting to false; in Bukkit ops get only op
        // and true defaults unless granted more.
        return ops.contains(player.getName().toLowerCase()) || permissionDefaults.getOrDefault(permission, false);
    }

    /** One line a receiver gets, colour codes left out. */
    public void print(String receiver, String text) {
        String line = "[" + receiver + "] " + text.replaceAll("§.", "");
        synchronized (lines) {
            lines.add(line);
        }
        if (out != null) {
            out.println(line);
        }
    }

    public void error(String message, Throwable t) {
        print("console", message + ": " + t);
        t.printStackTrace();
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void tick() {
        scheduler.tick();
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(String name) {
        // Only an exact name, in any case, matches; Bukkit's getPlayer(String) also accepts a
        // unique name prefix.
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** Answers the name from the user cache: null for a UUID this server has never seen. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return () -> userCache.getProperty(uuid.toString());
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld() {
        return world;
    }
}
