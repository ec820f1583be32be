/*
 * Checks the welcome chain a new player's join starts: the boss bar for everyone else, the delayed
 * join prompt and sound, extension by a second new player, and the end when time runs out or the
 * last new player leaves. It also covers /grm debugchain and each player's prompt toggle.
 */
package me.zalviza.greetingsManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2, the welcome chain, with the join prompts of job 15 and /grm debugchain (job 17). */
class WelcomeChainTest {
    @TempDir
    Path dir;

    @Test
    void aNewPlayerStartsAChainThatTheOthersSeeAndArePromptedFor() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).start();
        t.run("join Alex");
        t.clear();
        t.run("join Bob");
        t.ticks(1);

        // Bob's file is created on his first join.
        assertTrue(t.playerFile("Bob").isFile());
        // [0/2] means none of the two needed greetings yet; Bob, the new player, has the bar
        // hidden.
        t.expect("[Alex] bossbar: Welcomechain for Bob ◆ [0/2] | (", "[Bob] bossbar hidden");
        // The prompt is delayed: absent after one tick, present after ten more.
        t.expectNone("[Alex] Bob joined");
        t.ticks(10);
        t.expect("[Alex] Bob joined for the first time! Type /greet to welcome them.", "[Alex] sound BLOCK_NOTE_BLOCK_PLING");
        t.expectNone("[Bob] Bob joined");
    }

    @Test
    void aSecondNewPlayerExtendsTheChainAndTheLastToLeaveEndsIt() throws Exception {
        // Short durations let the chain's end be observed in real time.
        TestServer t = new TestServer(dir).config("welcomeChainDuration", 1, "welcomeChainExtender", 5).veteran("Alex", 0).start();
        t.run("join Alex", "join Bob");
        t.waitMs(150);
        t.run("join Cara");
        t.ticks(1);
        // Cara's join extends Bob's chain, shown as +1.
        t.expect("[Alex] bossbar: Welcomechain for Cara +1 ◆ [0/2] | (");

        // 1.5 seconds exceeds the one-second duration, yet debugchain still finds the chain active
        // because Cara's join extended it.
        t.waitMs(1500);
        t.clear();
        t.run("grm debugchain");
        t.expect("[console] Welcome chain active currently: Yes", "[console] Players in active welcome-chain: Alex, Bob, Cara",
                "[console] Time remaining on active welcome chain: ", "[console] Greet progress: 0/2", "[console] New players in chain: 2");

        // Bob leaving keeps the bar up; only Cara, the last new player, ends the chain by
        // quitting.
        t.run("quit Bob");
        t.expectNone("[Alex] bossbar hidden");
        t.run("quit Cara", "grm debugchain");
        t.expect("[Alex] bossbar hidden", "[console] Welcome chain active currently: No");
    }

    @Test
    void theChainEndsWhenItsTimeRunsOut() throws Exception {
        TestServer t = new TestServer(dir).config("welcomeChainDuration", 1).veteran("Alex", 0).start();
        t.run("join Alex", "join Bob");
        t.ticks(1);
        t.clear();
        // Past the one-second duration the bar is hidden without anyone leaving.
        t.waitMs(2100);
        t.expect("[Alex] bossbar hidden");
    }

    @Test
    void turningPromptsOffKeepsTheBarAndThePromptAway() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).veteran("Cara", 0).start();
        // Alex turns prompts off; Cara keeps them on.
        t.run("join Alex", "join Cara", "chat Alex /grm prompt");
        t.expect("[Alex] Join prompts have been disabled.");
        t.clear();
        t.run("join Bob");
        t.ticks(11);
        // Only Cara gets the prompt, and Alex's bar is hidden.
        t.expect("[Cara] Bob joined for the first time!", "[Alex] bossbar hidden");
        t.expectNone("[Alex] Bob joined for the first time!");

        t.clear();
        // Turning prompts back on shows the bar of the still-running chain.
        t.run("chat Alex /grm prompt");
        t.ticks(10);
        t.expect("[Alex] Join prompts have been enabled.", "[Alex] bossbar: Welcomechain for Bob");
    }
}
