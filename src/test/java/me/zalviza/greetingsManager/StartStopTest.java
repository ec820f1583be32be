/*
 * Checks what start and stop leave on disk and in memory. Start writes config.yml, keeps an
 * existing messages.yml untouched and loads the player files. Stop hides the chain's boss bar and
 * saves counts and the leaderboard, which a restart reads back, including the older flat
 * leaderboard form.
 */
package me.zalviza.greetingsManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 20: start and stop, and the leaderboard kept across them. */
class StartStopTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheFilesAndLoadsPlayersAndStopSavesAndEndsTheChain() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 4);
        File messages = new File(t.dataFolder, "messages.yml");
        // A partial messages.yml is written before start.
        Files.writeString(messages.toPath(), "greet:\n  no_active_chain: Nothing to greet\n");
        t.start();

        assertTrue(new File(t.dataFolder, "config.yml").isFile());
        // It must still hold exactly the text written, so start neither overwrites nor fills in an
        // existing file.
        assertEquals("greet:\n  no_active_chain: Nothing to greet\n", Files.readString(messages.toPath()));
        // No hooks were named to TestServer, so both integrations report missing.
        t.expect("[console] Greetings plugin has been enabled!", "[console] Version: 1.0", "[console] Loaded 1 player files.",
                "[console] PlaceholderAPI missing", "[console] Failed to hook into CMI", "[console] No dependency hooks detected");

        // Alex's /greet in Bob's chain raises his count from 4 to 5, which the assertions read
        // back from disk after stop.
        t.run("join Alex", "join Bob", "chat Alex /greet");
        t.ticks(1);
        t.clear();
        t.server.stop();

        t.expect("[Alex] bossbar hidden", "[console] Greetings plugin has been disabled!");
        assertEquals(5, YamlConfiguration.loadConfiguration(t.playerFile("Alex")).getInt("totalWelcomes"));
        YamlConfiguration leaderboard = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "playerdata/leaderboard.yml"));
        // The leaderboard nests each entry under the player's UUID, with welcomes and name keys.
        assertEquals(5, leaderboard.getInt("top-welcomers." + TestServer.uuid("Alex") + ".welcomes"));
        assertEquals("Alex", leaderboard.getString("top-welcomers." + TestServer.uuid("Alex") + ".name"));
    }

    @Test
    void countsAreSavedEveryThirtySecondsAndRankedAgainAfterARestart() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).start();
        t.run("join Alex", "grm setwelcomes Alex 3");
        // Ticking 600 times without a stop lets the periodic save that the test name puts at
        // thirty seconds write Alex's 3.
        t.ticks(600);
        assertEquals(3, YamlConfiguration.loadConfiguration(t.playerFile("Alex")).getInt("totalWelcomes"));

        // restart stops this server and starts one on the same folder, so the ranking below comes
        // only from saved files.
        t = t.restart();
        t.run("topwelcomers");
        t.expect("[console] #1: Alex - 3 welcomes");
    }

    @Test
    void theOlderFlatLeaderboardFormIsReadAndTheNestedOneWritten() throws Exception {
        TestServer t = new TestServer(dir);
        File file = new File(t.dataFolder, "playerdata/leaderboard.yml");
        file.getParentFile().mkdirs();
        // The flat form maps the UUID straight to a count, with no name.
        Files.writeString(file.toPath(), "top-welcomers:\n  " + TestServer.uuid("Alex") + ": 6\n");
        t.start();
        t.run("join Alex", "topwelcomers");
        t.expect("[console] #1: Alex - 6 welcomes");

        t.server.stop();
        // After stop the same entry has been rewritten in the nested form with a welcomes key.
        assertEquals(6, YamlConfiguration.loadConfiguration(file).getInt("top-welcomers." + TestServer.uuid("Alex") + ".welcomes"));
    }
}
