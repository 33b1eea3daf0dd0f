/*
 * Drives /sh in a live game with the default config, checking the written config, pipes, grep and
 * each, store, surface, history, variables, aliases, sleep and background jobs. One game serves
 * the whole class, so tags, objectives and history carry over from test to test.
 */
package net.caldalia.bashcraft.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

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
    void writesTheDefaultConfigWhenItIsMissing() throws IOException {
        // Lenient parsing allows the unquoted keys, and comparing JSON trees ignores key order and
        // spacing.
        assertEquals(JsonParser.parseString("{transparentMode: false, swallowPipedOutput: true, maxSegments: 32,"
                + " maxDepth: 8, maxTotalCommands: 512, maxJobs: 64, maxJobsPerPlayer: 8, maxServerJobs: 16,"
                + " maxSleepTicks: 24000}"), JsonParser.parseString(game.file("config/bashcraft.json")));
    }

    @Test
    void pipesVanillaOutputIntoTheNextCommand() {
        game.type("/scoreboard objectives add t dummy");
        // The piped time is swallowed: the score's line shows, then the time the game reports in the same tick.
        List<String> chat = game.chat("/sh time query daytime | scoreboard players set @s t; time query daytime");
        assertEquals(2, chat.size());
        // The score line is the time line with its prefix swapped, so the score was set to the
        // reported time.
        assertEquals(chat.get(1).replace("The time is ", "Set [t] for Steve to "), chat.getFirst());
    }

    @Test
    void filtersAndRunsEachPipedItem() {
        game.type("/sh tag @s add pa; tag @s add pb; tag @s add pc");
        // grep p keeps all three tags, grep -v pc drops pc, and each runs echo once per remaining
        // tag with {value} filled in.
        assertEquals(List.of("n=pa", "n=pb"), game.chat("/sh tag @s list | grep p | grep -v pc | each echo n={value}"));
        // -x needs a whole-line match and no tag is just p, so grep fails and the || branch runs.
        assertEquals(List.of("none"), game.chat("/sh tag @s list | grep -x p || echo none"));
    }

    @Test
    void storesThePipedValue() {
        game.type("/scoreboard objectives add s dummy");
        game.type("/sh echo 42 | store score @s s");
        assertEquals(List.of("Steve has 42 [s]"), game.chat("/scoreboard players get @s s"));
        // The piped text is written as a string at path w of storage t:x.
        game.type("/sh echo hi | store storage t:x w");
        assertEquals(List.of("Storage t:x has the following contents: \"hi\""), game.chat("/data get storage t:x w"));
    }

    @Test
    void findsTheSurfaceUnderPipedCoordinates() {
        int y = new ServerLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 3, 50);
        // The ~ in the piped coordinates comes back as the surface height at x 3, z 50.
        assertEquals(List.of("3 " + y + " 50"), game.chat("/sh echo 3 ~ 50 | surface | echo {x} {y} {z}"));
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
    void runsChainsAndNumbersTheFailingCommand() {
        // nope fails as command 1, so echo a is skipped and echo b runs; inside the group, echo c
        // succeeds and echo d is skipped.
        assertEquals(List.of("[1] Unknown or incomplete command, see below for error", "[1] <--[HERE]", "b", "c"),
                game.chat("/sh nope && echo a || echo b; (echo c || echo d)"));
    }

    @Test
    void rerunsAndListsTheHistory() {
        game.type("/sh echo a1");
        game.type("/sh echo a2");
        game.type("/sh echo first");
        assertEquals(List.of("first"), game.chat("/sh !!"));
        // !echo a picks the newest entry that starts with echo a; echo first does not match, so
        // echo a2 runs.
        assertEquals(List.of("a2"), game.chat("/sh !echo a"));
        assertEquals(List.of("BashCraft: no history matching zzz"), game.chat("/sh !zzz"));
        List<String> history = game.chat("/sh history");
        // The tail holds echo first, then its !! rerun as echo first, then !echo a as echo a2;
        // neither !zzz nor this history call appears after them.
        assertEquals(List.of("echo first", "echo first", "echo a2"), history.subList(history.size() - 3, history.size()));
    }

    @Test
    void keepsVariablesInCommandStorage() {
        game.type("/sh x=3");
        assertEquals(List.of("3"), game.chat("/sh echo $x"));
        // Variables are kept in the command storage bashcraft:vars, where /data can read them.
        assertTrue(game.chat("/data get storage bashcraft:vars").getFirst().contains("{x: \"3\"}"));
        game.type("/sh unset x");
        assertEquals(List.of("BashCraft: $x is not set"), game.chat("/sh echo $x"));
        assertEquals(List.of("got hi"), game.chat("/sh echo got $(echo hi)"));
    }

    @Test
    void passesArgumentsToAliases() {
        // $# gives the argument count and $2 the second argument.
        game.type("/sh alias two = echo $# $2");
        assertEquals(List.of("2 b"), game.chat("/sh two a b"));
        // A body without positionals gets the arguments appended.
        game.type("/sh alias said = echo said");
        assertEquals(List.of("said x y"), game.chat("/sh said x y"));
    }

    @Test
    void sleepsAndRunsJobsInTheBackground() throws InterruptedException {
        // sleep holds back echo late, so late only arrives later, which is checked at the end.
        assertFalse(game.chat("/sh sleep 2s && echo late").contains("late"));
        assertEquals(List.of("now"), game.chat("/sh sleep 10s & echo now"));
        List<String> jobs = game.chat("/sh jobs");
        // The job is listed as %2 with the player's name and its chain text.
        assertTrue(jobs.stream().anyMatch(job -> job.startsWith("%2 ") && job.endsWith("Steve: sleep 10s")), jobs.toString());
        assertEquals(List.of(), game.chat("/sh kill %2"));
        assertFalse(game.chat("/sh jobs").stream().anyMatch(job -> job.startsWith("%2 ")));
        // 2d is two game days, 48000 ticks, which is over the default 24000.
        assertEquals(List.of("BashCraft: sleep is limited to 24000 ticks"), game.chat("/sh sleep 2d"));
        assertTrue(game.chatReceives("late", 5));
    }
}
