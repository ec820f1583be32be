package me.zalviza.greetingsManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plugin in the stand-in server, loaded from its plugin.yml as the server loads it, in a
 * folder of the test's own. Console lines, ticks and real time drive it; its printed lines are
 * what the tests look at.
 */
final class TestServer {
    final Server server;
    final File dataFolder;
    private final File root;
    private final Set<String> standIns;
    /**
     * Index into the server's printed lines where lines() begins; clear moves it.
     */
    private int from;

    TestServer(Path root, String... standIns) throws Exception {
        this.root = root.toFile();
        this.standIns = Set.of(standIns);
        this.server = new Server(this.root, this.standIns, null);
        // The fixed folder lets files written before start be where the plugin reads them.
        this.dataFolder = new File(this.root, "plugins/Greetings");
    }

    /** Writes the shipped config.yml, with each key given set to the value after it. */
    TestServer config(Object... keysAndValues) throws Exception {
        // The shipped config, not an empty one, so unnamed keys keep their defaults. The arguments
        // must come in pairs with String keys, or the loop throws.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(resource("config.yml"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        config.save(new File(dataFolder, "config.yml"));
        return this;
    }

    /** Writes a player file as a player who first joined long ago and has left leaves it. */
    TestServer veteran(String name, int welcomes) throws Exception {
        YamlConfiguration data = new YamlConfiguration();
        // Times in epoch milliseconds, so first join, last join and leave are all far in the past.
        data.set("firstJoinTime", 1000L);
        data.set("lastJoinTime", 2000L);
        data.set("lastLeaveTime", 3000L);
        data.set("totalWelcomes", welcomes);
        data.set("playerName", name);
        data.save(playerFile(name));
        return this;
    }

    TestServer start() throws Exception {
        // The join prompt is held back for 100 ms after the last one, across servers in this JVM.
        Thread.sleep(100);
        server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        return this;
    }

    /** Stops this server and starts a new one on the same folder. */
    TestServer restart() throws Exception {
        server.stop();
        // Same folder and same hooks, so saved data and leaderboard carry over.
        return new TestServer(root.toPath(), standIns.toArray(new String[0])).start();
    }

    void run(String... consoleLines) {
        for (String line : consoleLines) {
            server.console(line);
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Lets real time pass while the server ticks. */
    void waitMs(long millis) throws InterruptedException {
        // Sleeps in 50 ms steps with one tick each, rounding up: waitMs(120) sleeps 150 ms over 3
        // ticks.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            server.tick();
        }
    }

    /** Forgets the lines printed so far. */
    void clear() {
        // Earlier lines are kept, only hidden from lines().
        from = server.lines().size();
    }

    List<String> lines() {
        List<String> all = server.lines();
        return all.subList(from, all.size());
    }

    /** Each expected text starts a line printed since the last clear. */
    void expect(String... expected) {
        for (String text : expected) {
            // Matches prefixes, in any order, and one line can satisfy several expected texts.
            assertTrue(lines().stream().anyMatch(line -> line.startsWith(text)), () -> "no line starting \"" + text + "\" in:\n" + String.join("\n", lines()));
        }
    }

    void expectNone(String... unexpected) {
        for (String text : unexpected) {
            assertTrue(lines().stream().noneMatch(line -> line.startsWith(text)), () -> "a line starts \"" + text + "\" in:\n" + String.join("\n", lines()));
        }
    }

    File playerFile(String name) {
        return new File(dataFolder, "playerdata/" + uuid(name) + ".yml");
    }

    static UUID uuid(String name) {
        // The offline-mode UUID for the name, so file names match the players the server creates
        // by that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static File resource(String name) throws URISyntaxException {
        // The resource must be a plain file; from inside a jar File cannot take its URI.
        return new File(TestServer.class.getResource("/" + name).toURI());
    }
}
