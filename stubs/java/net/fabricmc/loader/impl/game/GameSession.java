// The stand-in game as the launcher drives it: one player at the chat box of a running server.
package net.fabricmc.loader.impl.game;

public interface GameSession extends AutoCloseable {
    /** The player types the line into the chat box, which is shown, then sends it; returns once the server handled it. */
    void type(String line);

    /** The player leaves and the server stops. */
    @Override
    void close();
}
