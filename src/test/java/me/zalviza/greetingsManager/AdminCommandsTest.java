/*
 * Drives the admin side of the plugin through console and player lines: /topwelcomers, the /grm
 * subcommands from help and config through reload, setwelcomes, resetdata, stresstest and the
 * two-step prune, and their tab completion. Each test builds a TestServer in its own temporary
 * folder and seeds player files with veteran before start. It then feeds lines with run and checks
 * printed lines with expect, which matches line prefixes printed since the last clear. Ticks and
 * waitMs advance the scheduler and real time wherever a saved file or an expiring confirmation
 * must be observed.
 */
package me.zalviza.greetingsManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 to 14 and 18: /topwelcomers and the /grm subcommands, with tab completion. */
class AdminCommandsTest {
    /**
     * JUnit gives each test a fresh empty folder, so player files and config from one test never
     * reach another.
     */
    @TempDir
    Path dir;

    /** A veteran whom the server knows by name, and a leaderboard file beside the player files. */
    private TestServer knownOfflinePlayer(String name, int welcomes) throws Exception {
        TestServer t = new TestServer(dir).veteran(name, welcomes);
        // Written before start so the leaderboard file already sits beside the player files when
        // the plugin loads.
        Files.writeString(new File(t.dataFolder, "playerdata/leaderboard.yml").toPath(), "top-welcomers: {}\n");
        t.start();
        // A join then a quit leaves the player offline but seen by the server, which the offline
        // branches of setwelcomes and resetdata rely on in the tests below.
        t.run("join " + name, "quit " + name);
        return t;
    }

    @Test
    void anEmptyLeaderboardSaysSo() throws Exception {
        // No veterans are written, so no player has any welcomes to rank.
        TestServer t = new TestServer(dir).start();
        t.run("topwelcomers");
        t.expect("[console] No players have welcomed anyone yet!");
    }

    @Test
    void helpListsAdminOrUserCommandsAndUnknownSubcommandsAreNamed() throws Exception {
        TestServer t = new TestServer(dir).start();
        // The console gets the admin help; Bob, a plain player, gets the user help through the
        // long alias, then his unknown subcommand is echoed back by name.
        t.run("grm", "join Bob", "chat Bob /greetingsmanager", "chat Bob /grm nope");
        t.expect("[console] === Greetings Manager Commands ===", "[console] /grm setwelcomes <player> <amount>",
                "[Bob] === Greetings Commands ===", "[Bob] /greetingsmanager prompt", "[Bob] Unknown subcommand: nope.");
        // Bob's help must not contain the admin-only setwelcomes line.
        t.expectNone("[Bob] /greetingsmanager setwelcomes");
    }

    @Test
    void configIsShownOnlyWithItsPermission() throws Exception {
        TestServer t = new TestServer(dir).start();
        // The console passes the permission check and gets the summary; Bob does not.
        t.run("grm config", "join Bob", "chat Bob /grm config");
        // No config() call was made, so these values are the defaults of the shipped config.yml.
        t.expect("[console] Welcome Keywords: welcome, wb", "[console] Allowed Keywords: welcome", "[console] Reward Cooldown: 30 seconds",
                "[console] Time Window: 30 seconds", "[Bob] You don't have permission to use this command!");
    }

    @Test
    void reloadReachesChatWelcomesTheWelcomeCommandAndTheBossBar() throws Exception {
        // timeWindow starts at 100 so the reload summary has a change to report.
        TestServer t = new TestServer(dir).config("timeWindow", 100).veteran("Alex", 0).start();
        t.run("join Alex", "join Bob");
        // Rewrites config.yml under the running plugin; nothing takes effect until grm reload
        // below.
        t.config("timeWindow", 60000, "welcomeKeywords", List.of("howdy"));
        // Loads the messages.yml the plugin wrote at start so its other keys are kept, then
        // overrides the chat welcome line and the single-player boss bar text.
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "messages.yml"));
        messages.set("welcomeMessages", List.of("Hey there <newPlayerName>"));
        messages.set("welcomechain.bossbar.single", "Chain for %newPlayer%");
        messages.save(new File(t.dataFolder, "messages.yml"));
        t.waitMs(200);

        t.run("grm reload");
        // Each changed setting prints as old -> new; 100ms -> 60000ms shows timeWindow is read in
        // milliseconds.
        t.expect("[console] Welcome Keywords: welcome, wb -> howdy", "[console] Time Window: 100ms -> 60000ms");
        t.clear();
        // After the clear, the new keyword howdy and /welcome must both follow the reloaded
        // settings; the ten ticks give scheduled output such as the boss bar time to appear.
        t.run("chat Alex howdy Bob", "chat Alex /welcome Bob");
        t.ticks(10);
        t.expect("[Alex] You welcomed Bob and received a reward!", "[Alex] <Alex> Hey there Bob", "[Alex] bossbar: Chain for Bob");
    }

    @Test
    void setWelcomesReachesOnlineAndKnownOfflinePlayersAndNamesItsErrors() throws Exception {
        // Cara has a player file and has been online once, but is offline now.
        TestServer t = knownOfflinePlayer("Cara", 0);
        // Alex is online and Cara is not; the ranking puts Cara's 7 above Alex's 5.
        t.run("join Alex", "grm setwelcomes Alex 5", "grm setwelcomes Cara 7", "topwelcomers");
        t.expect("[console] Set welcome count for Alex to 5!", "[console] Set welcome count for Cara to 7!",
                "[console] #1: Cara - 7 welcomes", "[console] #2: Alex - 5 welcomes");

        // Four failures in turn: a missing amount, a negative one, a non-number and a name the
        // server has never seen.
        t.run("grm setwelcomes Alex", "grm setwelcomes Alex -1", "grm setwelcomes Alex x", "grm setwelcomes Zed 1");
        t.expect("[console] Usage: /grm setwelcomes <player> <amount>", "[console] Amount must be a non-negative number!",
                "[console] Amount must be a valid number!", "[console] Player not found!");

        t.clear();
        // With the playerdata folder moved away Zed has no file, and the exact list below proves
        // both commands print only Player not found and nothing else.
        assertTrue(new File(t.dataFolder, "playerdata").renameTo(new File(t.dataFolder, "moved")));
        t.run("grm setwelcomes Zed 1", "grm resetdata Zed");
        assertEquals(List.of("[console] Player not found!", "[console] Player not found!"), t.lines());
    }

    @Test
    void resetDataDeletesTheFileForGoodAndZeroesTheCount() throws Exception {
        TestServer t = knownOfflinePlayer("Cara", 4);
        // Without a name resetdata prints its usage; an unknown name prints Player not found.
        t.run("grm resetdata Cara", "topwelcomers", "grm resetdata", "grm resetdata Zed");
        // Cara stays ranked, now with 0.
        t.expect("[console] Reset data for player Cara!", "[console] #1: Cara - 0 welcomes",
                "[console] Usage: /grm resetdata <player>", "[console] Player not found!");
        // After 600 ticks the file must still be absent, so no later periodic save writes it back.
        t.ticks(600);
        assertFalse(t.playerFile("Cara").exists());
    }

    @Test
    void stressTestWritesPlayerFilesAndRanksThem() throws Exception {
        TestServer t = new TestServer(dir).start();
        // stresstest 3 4 asks for three generated players with four welcomes each.
        t.run("grm stresstest 3 4", "topwelcomers");
        t.expect("[console] Running stress test with 3 players and 4 welcomes each...", "[console] Generated 3 player files in ",
                "[console] Stress test complete! Total operation took ", "[console] #3: null - 4 welcomes");
        // At least three rather than exactly three, because the same folder also holds
        // leaderboard.yml.
        assertTrue(new File(t.dataFolder, "playerdata").list().length >= 3);
    }

    @Test
    void pruneSelectsPlayersWithoutWelcomesOrOldJoinsAndDeletesThemOnTheRightCount() throws Exception {
        // Alex has 2 welcomes, Bob and Cara none, so a zero-welcome prune selects exactly two
        // files.
        TestServer t = new TestServer(dir).veteran("Alex", 2).veteran("Bob", 0).veteran("Cara", 0).start();
        // A confirm before any prunedata counts as expired; then 2 files are selected, a confirm
        // of 5 mismatches and cancels, and the cancel leaves nothing selected for the next confirm
        // of 2.
        t.run("grm confirmprune 2", "grm prunedata", "grm confirmprune 5", "grm confirmprune 2");
        t.expect("[console] Prune confirmation has expired.", "[console] Found 2 player data files with 0 welcomes.",
                "[console] Confirmation number doesn't match the number of selected files (2). Pruning canceled.",
                "[console] No files selected for pruning.");

        // A confirm with no number, one with a non-number, then the matching one that deletes.
        t.run("grm prunedata", "grm confirmprune", "grm confirmprune x", "grm confirmprune 2");
        t.expect("[console] Please confirm the prune by specifying the number of files: /grm confirmprune 2",
                "[console] Please provide a valid number to confirm pruning.", "[console] Pruned 2 player data files in ");
        t.clear();
        // 600 ticks later the periodic save prints its Saved line, and only the two zero-welcome
        // files are gone.
        t.ticks(600);
        t.expect("[console] [Greetings] Saved ");
        assertFalse(t.playerFile("Bob").exists());
        assertFalse(t.playerFile("Cara").exists());
        assertTrue(t.playerFile("Alex").exists());

        // With zero-welcome files gone, +60 switches to selecting by last join older than 60
        // seconds; Alex's lastJoinTime of 2000 from veteran is long past.
        t.run("grm prunedata", "grm prunedata +60");
        t.expect("[console] No player data files found with 0 welcomes.",
                "[console] Found 1 player data files with last join time older than 60 seconds.");
        t.clear();
        // Just over ten seconds pass, so the pending selection has expired by the time
        // confirmprune 1 arrives.
        t.waitMs(10_100);
        t.run("grm confirmprune 1");
        t.expect("[console] Prune confirmation has expired.");
    }

    @Test
    void tabCompletionFollowsTheSendersPermissions() throws Exception {
        TestServer t = new TestServer(dir).start();
        // Alex is made op and Bob is not, so the two see different completions.
        t.run("join Alex", "join Bob", "op Alex", "tab Alex /grm s", "tab Bob /grm ", "tab Alex /grm setwelcomes B",
                "tab Alex /greetingsmanager stresstest 1", "tab Bob /grm setwelcomes ", "tab Alex /greet ");
        // Only the tab lines are kept, in the order the requests were made.
        List<String> tabs = t.lines().stream().filter(line -> line.contains("] tab:")).toList();
        // Alex gets the two op subcommands starting with s; Bob only the user subcommands; the
        // player argument completes to Bob; stresstest suggests counts; Bob gets nothing for an
        // admin argument, and /greet takes none.
        assertEquals(List.of("[Alex] tab: setwelcomes, stresstest", "[Bob] tab: greet, prompt, toggle, mygreet",
                "[Alex] tab: Bob", "[Alex] tab: 10, 100, 1000", "[Bob] tab: ", "[Alex] tab: "), tabs);
    }
}
