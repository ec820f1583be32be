/*
 * Checks welcoming in chat: a message with a welcome keyword naming a new or returning player
 * rewards the welcomer. Repeats and late welcomes are denied, /grm wipememory lifts the repeat
 * denial, and a player CMI marks vanished cannot be welcomed. Rewards show as the give commands,
 * sounds and firework lines the server prints, checked after a couple of ticks for anything
 * scheduled.
 */
package me.zalviza.greetingsManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4, welcoming in chat, with /grm wipememory (job 12). */
class ChatWelcomeTest {
    @TempDir
    Path dir;

    @Test
    void welcomingANewPlayerInChatRewardsTheWelcomer() throws Exception {
        // Bob has no player file, so he joins as a new player, while Alex is a veteran.
        TestServer t = new TestServer(dir).veteran("Alex", 0).start();
        t.run("join Alex", "join Bob");
        t.clear();
        t.run("chat Alex Welcome Bob, nice to meet you");
        // Two ticks let the reward run before topwelcomers ranks Alex with one welcome.
        t.ticks(2);
        t.run("topwelcomers");
        t.expect("[Alex] You welcomed Bob and received a reward!", "[console] dispatched: /give Alex minecraft:cookie 1",
                "[Alex] sound BLOCK_NOTE_BLOCK_BELL", "[Alex] sound ITEM_TRIDENT_THUNDER", "[Alex] firework spawned",
                "[console] #1: Alex - 1 welcomes");
    }

    @Test
    void aWelcomeIsDeniedWhenRepeatedOrLateUntilTheMemoryIsWiped() throws Exception {
        // timeWindow 1000 makes both the repeat window and the late-join window one second, as the
        // messages below print.
        TestServer t = new TestServer(dir).config("timeWindow", 1000).veteran("Alex", 0).veteran("Cara", 0).start();
        t.run("join Alex", "join Cara", "join Bob", "chat Alex wb Bob");
        t.ticks(2);
        t.clear();
        t.run("chat Alex wb Bob");
        t.ticks(2);
        t.expect("[Alex] Denied: You've already greeted that player in the last 1 seconds.");
        t.expectNone("[Alex] You welcomed Bob");

        // Wiping the memory lets the same greeting through again.
        t.run("grm wipememory", "chat Alex wb Bob");
        t.ticks(2);
        t.expect("[console] Welcome memory wiped", "[Alex] You welcomed Bob and received a reward!");

        // 1.1 seconds after Bob joined exceeds the one-second window, so Cara is refused although
        // she never greeted Bob.
        t.waitMs(1100);
        t.run("chat Cara welcome Bob");
        t.ticks(2);
        t.expect("[Cara] Denied: Player joined more than 1 seconds ago.");
    }

    @Test
    void theKeywordAloneWelcomesBackTheLatestReturningPlayer() throws Exception {
        // With allowOnlyKeyword a bare keyword counts as a welcome; Bob is a veteran and so
        // returning, Cara is new.
        TestServer t = new TestServer(dir).config("allowOnlyKeyword", true).veteran("Alex", 0).veteran("Bob", 0).start();
        t.run("join Alex", "join Bob", "join Cara");
        t.clear();
        t.run("chat Alex Welcome!");
        t.ticks(2);
        // A returning player earns bread, where a new player earned a cookie.
        t.expect("[Alex] You welcomed back Bob and received a reward!", "[console] dispatched: /give Alex minecraft:bread 1");

        t.clear();
        // The memory is wiped first so the repeat rule does not deny it, and trailing emoticons
        // still count as the keyword alone.
        t.run("grm wipememory", "chat Alex Welcome :)");
        t.ticks(2);
        t.expect("[Alex] You welcomed back Bob and received a reward!");
        t.clear();
        t.run("grm wipememory", "chat Alex wb :D");
        t.ticks(2);
        t.expect("[Alex] You welcomed back Bob and received a reward!");
    }

    @Test
    void aPlayerBackWithinTenMinutesOfTheirFirstJoinIsAnnounced() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).start();
        // Bob's first join creates his file, so his rejoin makes him a returning player soon after
        // that first join.
        t.run("join Alex", "join Bob", "quit Bob");
        t.clear();
        t.run("join Bob");
        t.expect("[Alex] Bob is back! Say welcome Bob to welcome them.", "[Alex] sound BLOCK_NOTE_BLOCK_BELL");
    }

    @Test
    void withCmiVanishedPlayersAreDeniedAndReturnersGetTheColouredPrompt() throws Exception {
        // CMI is named, so its vanish state and sudo command are in play.
        TestServer t = new TestServer(dir, "CMI").veteran("Alex", 0).start();
        t.run("join Alex", "join Bob", "quit Bob");
        t.clear();
        t.run("join Bob");
        t.expect("[Alex] Bob joined for the first time!", "[console] Sent chat prompt to");

        // Once vanished, Bob is treated as not online.
        t.run("cmi vanish Bob", "chat Alex welcome Bob");
        t.ticks(2);
        t.expect("[Alex] Woops, no player by that name online.");

        t.run("op Alex", "chat Alex /grm mygreet Hi all");
        // With CMI, setting a greeting runs welcome through cmi sudo, so Alex is heard saying it.
        t.expect("[console] dispatched: /cmi sudo Alex welcome", "[Alex] <Alex> welcome");
    }
}
