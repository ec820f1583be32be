/*
 * Checks /greet inside a welcome chain: each veteran's greeting is broadcast with a reward, and
 * once the needed greeters have all greeted the chain completes. Completion rewards the greeters
 * and the new player, then a later join can open a new chain. Refusals cover the console, no
 * chain, the cooldown, greeting one's own chain and greeting twice, and /grm mygreet sets the text
 * /greet says.
 */
package me.zalviza.greetingsManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3, /greet, and the personal greeting of job 16. */
class GreetTest {
    @TempDir
    Path dir;

    @Test
    void greetsCompleteTheChainRewardEveryoneAndOpenTheNextChain() throws Exception {
        // %new_player% in the default greeting is filled with the new player's name.
        TestServer t = new TestServer(dir).config("defaultGreetMessages", List.of("Hello %new_player%!"))
                .veteran("Alex", 0).veteran("Cara", 0).start();
        t.run("join Alex", "join Cara", "join Bob");
        // One tick lets the chain start after Bob's join.
        t.ticks(1);
        t.clear();
        t.run("chat Alex /greet");
        // Cara sees Alex's greeting; one greeting of the two needed does not complete the chain.
        t.expect("[Cara] Alex: Hello Bob!", "[console] dispatched: /give Alex minecraft:emerald 1");
        t.expectNone("[Alex] The welcome chain is complete!");

        // Cara's greeting is the second of two, so the chain completes: a diamond to each greeter,
        // a golden apple to Bob and the boss bar hidden.
        t.run("chat Cara /greet", "topwelcomers");
        t.expect("[Alex] The welcome chain is complete!", "[Cara] The welcome chain is complete!", "[Alex] firework spawned",
                "[Alex] sound ENTITY_EXPERIENCE_ORB_PICKUP", "[console] dispatched: /give Alex minecraft:diamond 1",
                "[console] dispatched: /give Cara minecraft:diamond 1", "[console] dispatched: /give Bob minecraft:golden_apple 1",
                "[Alex] bossbar hidden", "[console] #1: Alex - 1 welcomes", "[console] #2: Cara - 1 welcomes");
        // The new player gets no greeter's reward and no completion message.
        t.expectNone("[Bob] The welcome chain is complete!", "[console] dispatched: /give Bob minecraft:diamond 1");

        // A second later Dan's join opens a new chain that Alex may greet again.
        t.waitMs(1000);
        t.run("join Dan", "chat Alex /greet");
        t.expect("[Cara] Alex: Hello Dan!");
    }

    @Test
    void greetIsRefusedFromTheConsoleTooSoonWithoutAChainTwiceAndToNewPlayers() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).start();
        // The refusal for having no chain still starts the cooldown, so the immediate second
        // /greet is refused for time.
        t.run("greet", "join Alex", "chat Alex /greet", "chat Alex /greet");
        t.expect("[console] This command can only be used by players.", "[Alex] There is no welcome chain running right now.",
                "[Alex] Please wait a moment before using this command again.");

        t.run("join Bob");
        // The wait clears the cooldown after Bob has started a chain.
        t.waitMs(1000);
        t.run("chat Bob /greet", "chat Alex /greet");
        t.expect("[Bob] You can't greet in your own welcome chain.", "[Bob] Alex: ");
        t.waitMs(1000);
        t.run("chat Alex /greet");
        // After another wait, Alex's second greeting in the same chain is refused.
        t.expect("[Alex] You have already greeted in this welcome chain.");
    }

    @Test
    void myGreetSetsShowsAndClearsTheGreetingThatGreetSays() throws Exception {
        TestServer t = new TestServer(dir).veteran("Alex", 0).start();
        // Alex is made op so mygreet is allowed; setting a greeting also makes Alex say welcome,
        // and mygreet with no argument shows the stored text.
        t.run("join Alex", "op Alex", "chat Alex /grm mygreet Howdy <red>%new_player%", "chat Alex /grm mygreet");
        t.expect("[Alex] Your custom greeting is now: Howdy <red>%new_player%", "[Alex] <Alex> welcome",
                "[Alex] Your custom greeting: Howdy <red>%new_player%");

        t.run("join Bob", "chat Alex /greet");
        // %new_player% is replaced while the <red> tag is passed on as written.
        t.expect("[Bob] Alex: Howdy <red>Bob");

        t.clear();
        // reset removes the greeting; the console cannot use mygreet, and Bob lacks the
        // permission.
        t.run("chat Alex /grm mygreet reset", "chat Alex /grm mygreet", "grm mygreet hi", "chat Bob /grm mygreet hi");
        t.expect("[Alex] Your custom greeting has been removed.", "[Alex] You have no custom greeting.",
                "[console] This command can only be used by players!", "[Bob] You don't have permission to do that.");
    }
}
