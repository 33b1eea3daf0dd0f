package net.caldalia.bashcraft.pipe;

/** Thrown when a redirect cannot run, carrying the message to show the player. */
public class PipeException extends Exception {
    /**
     * The message is shown to the player as it is.
     */
    public PipeException(String message) {
        super(message);
    }
}
