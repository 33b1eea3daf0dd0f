/*
 * Starts a game in transparent mode and checks through reflection that the client's chain state is
 * active and lays out a chain before closing, and does neither afterwards.
 */
package net.caldalia.bashcraft.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** What the client was told on joining, it forgets on leaving. */
class LeavingTest {
    @Test
    void clientForgetsTheProtocolAndTransparentModeOnLeaving() throws ReflectiveOperationException {
        Game game = Game.start(Map.of("config/bashcraft.json", "{\"transparentMode\": true}"));
        // The class is loaded by the game's class loader, which holds the client state, rather
        // than the test's loader.
        Class<?> chains = Class.forName("net.caldalia.bashcraft.client.ClientChains", true, game.loader());
        assertEquals(true, chains.getMethod("active").invoke(null));
        assertEquals(true, ((Optional<?>) chains.getMethod("layout", String.class).invoke(null, "/say a && /say b")).isPresent());
        game.close();
        assertEquals(false, chains.getMethod("active").invoke(null));
        assertEquals(Optional.empty(), chains.getMethod("layout", String.class).invoke(null, "/say a && /say b"));
    }
}
