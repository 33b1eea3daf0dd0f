package net.caldalia.bashcraft.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chains typed and in function files without /sh, with transparent mode on and at most two commands a chain. */
class TransparentModeTest {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static Game game;

    @BeforeAll
    static void start() {
        PrintStream err = System.err;
        System.setErr(new PrintStream(LOG, true));
        try {
            game = Game.start(Map.of(
                    "config/bashcraft.json", "{\"transparentMode\": true, \"maxSegments\": 2}",
                    "world/datapacks/demo/data/demo/function/done.mcfunction", "time query daytime && /say done\n"));
        } finally {
            System.setErr(err);
        }
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void appliesItsHooks() {
        assertTrue(LOG.toString().contains("BashCraft loaded"), LOG::toString);
        assertFalse(LOG.toString().contains("transparent mode hooks did not apply"), LOG::toString);
    }

    @Test
    void runsATypedChain() {
        List<String> shown = game.type("/time query daytime && /tag @s add t");
        assertTrue(shown.getFirst().contains("[dark_aqua]&&"), shown.getFirst());
        assertEquals("chat: Added tag 't' to Steve", shown.getLast());
    }

    @Test
    void runsAChainFromAFunctionFile() {
        assertEquals(List.of("Executed 1 command(s) from function demo:done", "[Steve] done"), game.chat("/function demo:done"));
    }

    @Test
    void refusesChainsPastTheConfiguredLimit() {
        assertEquals(List.of("BashCraft: too many commands (max 2) at col 17", "...; echo b; <--[HERE]"),
                game.chat("/sh echo a; echo b; echo c"));
    }

    @Test
    void asksTheServerToCompleteTheLastCommand() {
        assertTrue(game.type("/time query daytime && /function de").contains("suggest: demo:done"));
        assertTrue(game.type("/sh tag @s list | each function de").contains("suggest: demo:done"));
    }
}
