package net.caldalia.bashcraft.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /sh as a player types it, with the default config. */
class ShCommandTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start(Map.of());
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void pipesVanillaOutputIntoTheNextCommand() {
        game.type("/scoreboard objectives add t dummy");
        // The piped time is swallowed: only the score's line shows.
        assertEquals(1, game.chat("/sh time query daytime | scoreboard players set @s t").size());
        String time = game.chat("/time query daytime").getFirst().replace("The time is ", "");
        int score = Integer.parseInt(game.chat("/scoreboard players get @s t").getFirst().replaceAll("Steve has (\\d+) \\[t]", "$1"));
        assertTrue(score > 0 && score <= Integer.parseInt(time), score + " then " + time);
    }

    @Test
    void showsOutputOnce() {
        assertEquals(List.of("hi"), game.chat("/sh echo hi"));
        // Not echoed back to the operator who ran it, as a broadcast to admins.
        assertEquals(List.of("Added tag 'once' to Steve"), game.chat("/sh tag @s add once"));
    }

    @Test
    void refusesChatCommandsForATypingPlayer() {
        assertEquals(List.of("BashCraft: chat commands like msg, me and say can't run inside /sh when a player types it"),
                game.chat("/sh say x"));
    }

    @Test
    void reportsASyntaxErrorWithItsContext() {
        assertEquals(List.of("BashCraft: unclosed '(' at col 1", "<--[HERE]"), game.chat("/sh (say a"));
    }

    @Test
    void runsChainsAndNumbersTheFailingCommand() {
        assertEquals(List.of("[1] Unknown or incomplete command, see below for error", "[1] <--[HERE]", "b", "c"),
                game.chat("/sh nope && echo a || echo b; (echo c || echo d)"));
    }

    @Test
    void rerunsAndListsTheHistory() {
        game.type("/sh echo first");
        assertEquals(List.of("first"), game.chat("/sh !!"));
        assertEquals(List.of("BashCraft: no history matching zzz"), game.chat("/sh !zzz"));
        List<String> history = game.chat("/sh history");
        assertEquals(List.of("echo first", "echo first"), history.subList(history.size() - 2, history.size()));
    }

    @Test
    void keepsVariablesInCommandStorage() {
        game.type("/sh x=3");
        assertEquals(List.of("3"), game.chat("/sh echo $x"));
        assertTrue(game.chat("/data get storage bashcraft:vars").getFirst().contains("{x: \"3\"}"));
    }

    @Test
    void sleepsAndRunsJobsInTheBackground() throws InterruptedException {
        assertFalse(game.chat("/sh sleep 2s && echo late").contains("late"));
        assertEquals(List.of("now"), game.chat("/sh sleep 10s & echo now"));
        List<String> jobs = game.chat("/sh jobs");
        assertTrue(jobs.stream().anyMatch(job -> job.startsWith("%2 ") && job.endsWith("Steve: sleep 10s")), jobs.toString());
        assertEquals(List.of(), game.chat("/sh kill %2"));
        assertFalse(game.chat("/sh jobs").stream().anyMatch(job -> job.startsWith("%2 ")));
        assertTrue(game.chatReceives("late", 5));
    }
}
