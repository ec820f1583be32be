/*
 * Checks the rank placeholders answered through PlaceholderAPI and how messages.yml entries are
 * sent: placeholders are filled, an escaped \n splits one entry into lines, an empty entry sends
 * nothing and a missing key is logged and shown by name.
 */
package me.zalviza.greetingsManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19, the placeholders and the top ten behind them, and how messages.yml entries are sent. */
class PlaceholderAndMessageTest {
    @TempDir
    Path dir;

    @Test
    void placeholdersGiveTheTopTenAndThePlayersRank() throws Exception {
        // Both hooks are named, so start reports hooking into both.
        TestServer t = new TestServer(dir, "PlaceholderAPI", "CMI").veteran("Alex", 5).veteran("Bob", 3).start();
        t.expect("[console] Hooked into: PlaceholderAPI, CMI");
        t.run("join Alex", "papi parse Alex %greetingsmanager_rank1% | %greetingsmanager_rank2% | %greetingsmanager_rank10%",
                "papi parse Alex %greetingsmanager_playerrank%");
        // rank10 with only two ranked players gives None, and playerrank gives Alex's place, 1.
        t.expect("[console] Alex - 5 | Bob - 3 | None", "[console] 1");

        t.run("grm stresstest 10 10", "papi parse Alex %greetingsmanager_playerrank% %greetingsmanager_rank10%");
        // Ten generated players with ten welcomes each push Alex, with five, out of the top ten,
        // and the tenth rank has no name, shown as Unknown.
        t.expect("[console] Not Ranked Unknown - 10");
    }

    @Test
    void messagesFillPlaceholdersSplitLinesAndAnEmptyOneIsNotSent() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0);
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(TestServer.resource("messages.yml"));
        // Both %command% and <command> take the unknown subcommand text, and the escaped \n splits
        // the entry into two console lines.
        messages.set("command.unknown", "First %command% %new_player%\\nSecond <command>");
        messages.set("general.welcome_memory_wiped", "");
        // Setting null removes the key, so the /greet refusal has no message.
        messages.set("greet.no_active_chain", null);
        messages.save(new File(t.dataFolder, "messages.yml"));
        t.start();
        t.clear();
        t.run("join Alex", "grm a<red>b", "grm wipememory", "chat Alex /greet");
        // The comparison is exact, so it proves the empty wiped-memory entry prints nothing; boss
        // bar lines are filtered out first.
        assertEquals(List.of("[console] Alex joined the game", "[console] First a<red>b Alex", "[console] Second a<red>b",
                "[console] [Greetings] WARNING: Missing message key: greet.no_active_chain", "[Alex] Missing message: greet.no_active_chain"),
                t.lines().stream().filter(line -> !line.contains("bossbar")).toList());
    }
}
