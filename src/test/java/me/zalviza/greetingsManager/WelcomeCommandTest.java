/*
 * Checks /welcome: players welcome a new player by name, or with no name when one is new. The
 * fifth welcomer rewards all five with an emerald, after which further welcomes and repeats are
 * refused, as are unsuitable targets and the console.
 */
package me.zalviza.greetingsManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5, /welcome. */
class WelcomeCommandTest {
    @TempDir
    Path dir;

    @Test
    void fiveWelcomersAreRewardedTogetherAndASixthIsRefused() throws Exception {
        TestServer t = new TestServer(dir);
        for (int i = 1; i <= 6; i++) {
            // Six veterans, so a sixth welcomer exists after the first five.
            t.veteran("P" + i, 0);
        }
        t.start();
        t.run("join P1", "join P2", "join P3", "join P4", "join P5", "join P6", "join Bob");
        t.clear();
        t.run("chat P1 /welcome Bob");
        // One welcome earns the single reward but not the five-player one.
        t.expect("[P1] <P1> Welcome", "[P1] sound BLOCK_BELL_USE", "[console] dispatched: /give P1 minecraft:cookie 1");
        t.expectNone("[P1] Five players welcomed");

        // P3's lowercase bob still matches Bob, and P5 names no one, which picks the only new
        // player.
        t.run("chat P2 /welcome Bob", "chat P3 /welcome bob", "chat P4 /welcome Bob", "chat P5 /welcome");
        for (int i = 1; i <= 5; i++) {
            t.expect("[P" + i + "] Five players welcomed the new player!", "[console] dispatched: /give P" + i + " minecraft:emerald 1");
        }
        // P6 comes after the five, and P1 tries a repeat.
        t.run("chat P6 /welcome Bob", "chat P1 /welcome Bob");
        t.expect("[P6] Five players have already welcomed this player.", "[P1] You have already welcomed this player.");
    }

    @Test
    void welcomeIsRefusedWithoutASuitableNewPlayerAndFromTheConsole() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).veteran("Cara", 0).start();
        // With no new player online, a missing name, an unknown name, a veteran and the console
        // are each refused.
        t.run("join Alex", "join Cara", "chat Alex /welcome", "chat Alex /welcome Zed", "chat Alex /welcome Cara", "welcome");
        t.expect("[Alex] There are no new players to welcome right now.", "[Alex] Player not found or not online.",
                "[Alex] This player is not a new player.", "[console] This command can only be used by players.");
        t.clear();
        t.run("join Bob", "chat Bob /welcome", "chat Bob /welcome Bob");
        // Bob, new himself, has no other new player to welcome and cannot welcome himself.
        t.expect("[Bob] There are no new players to welcome right now.", "[Bob] You can't welcome yourself.");
        t.expectNone("[console] dispatched: /give Bob");
    }
}
