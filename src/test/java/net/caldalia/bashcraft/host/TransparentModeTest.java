/*
 * Checks chains that run without /sh, both typed and from a datapack function file, the configured
 * caps on commands and waiting chains, and server completion of the last command.
 */
package net.caldalia.bashcraft.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Chains typed and in function files without /sh, with transparent mode on, at most two commands a
 * chain and one waiting chain a player.
 */
class TransparentModeTest {
    private static Game game;

    @BeforeAll
    static void start() {
        // The function file has two lines, each a chain joining time query to a say written with
        // one or two slashes.
        game = Game.start(Map.of(
                "config/bashcraft.json", "{\"transparentMode\": true, \"maxSegments\": 2, \"maxJobsPerPlayer\": 1}",
                "world/datapacks/demo/data/demo/function/done.mcfunction", "time query daytime && /say done\ntime query daytime && //say twice\n"));
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void runsATypedChain() {
        List<String> shown = game.type("/time query daytime && /tag @s add t");
        assertTrue(shown.getFirst().contains("[dark_aqua]&&"), shown.getFirst());
        assertEquals("chat: Added tag 't' to Steve", shown.getLast());
    }

    @Test
    void runsAChainFromAFunctionFile() {
        // The function counts its two lines, and both says reach the chat.
        assertEquals(List.of("Executed 2 command(s) from function demo:done", "[Steve] done", "[Steve] twice"),
                game.chat("/function demo:done"));
    }

    @Test
    void refusesChainsPastTheConfiguredLimits() {
        // Column 17, counting from 1, is where the third echo starts in the text after /sh.
        assertEquals(List.of("BashCraft: too many commands (max 2) at col 17", "...; echo b; <--[HERE]"),
                game.chat("/sh echo a; echo b; echo c"));
        // This waiting chain fills the one slot a player has, so the next one is refused.
        game.type("/sh sleep 1d &");
        assertEquals(List.of("BashCraft: too many waiting chains (max 1)"), game.chat("/sh sleep 1d &"));
    }

    @Test
    void asksTheServerToCompleteTheLastCommand() {
        assertTrue(game.type("/time query daytime && /function de").contains("suggest: demo:done"));
        assertTrue(game.type("/sh tag @s list | each function de").contains("suggest: demo:done"));
    }
}
