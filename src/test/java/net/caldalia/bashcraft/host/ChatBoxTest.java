/*
 * Types chains at a live game's chat box and checks the colours, error and usage lines and
 * completions the client shows, and that the client learns aliases defined during the session.
 */
package net.caldalia.bashcraft.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chat box as the client shows a chain while it is typed: colours, errors and completions. */
class ChatBoxTest {
    /**
     * One game serves the class because the config is read once per JVM, so the tests share its
     * aliases.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start(Map.of());
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static String box(String line) {
        return game.type(line).getFirst();
    }

    @Test
    void coloursOperatorsArgumentsAndReferences() {
        assertEquals("box: [gray]/sh time query daytime [dark_aqua]&&[gray] tag [aqua]@s[gray] add [yellow]x",
                box("/sh time query daytime && tag @s add x"));
        assertTrue(box("/sh echo {x} $y").endsWith("[light_purple]$y"));
    }

    @Test
    void showsTheChainErrorAboveTheUsage() {
        // These are the second and third shown lines: the chain error in red, then the usage.
        assertEquals(List.of("usage: [red]BashCraft: unclosed '(' at col 1", "usage: [gray]daytime"),
                game.type("/sh (time query").subList(1, 3));
    }

    @Test
    void completesTheCommandUnderTheCursorOnly() {
        assertTrue(game.type("/sh tag @s list | each ta").contains("suggest: tag"));
        // No completion line appears when the cursor ends past a closing parenthesis.
        assertFalse(game.type("/sh (time query daytime)").stream().anyMatch(line -> line.startsWith("suggest: ")));
    }

    @Test
    void knowsTheAliasesItIsSent() {
        // Before the alias exists, hey shows in red; afterwards it is plain gray.
        assertTrue(box("/sh hey").contains("[red]hey"));
        game.type("/sh alias hey = echo hi");
        assertEquals("box: [gray]/sh hey", box("/sh hey"));
    }
}
