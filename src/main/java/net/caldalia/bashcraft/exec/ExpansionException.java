package net.caldalia.bashcraft.exec;

/** A $ reference that cannot be expanded; the message reads like bash's. */
public class ExpansionException extends Exception {

    /**
     * A failure with a ready message.
     *
     * @param message the bash-style error text
     */
    public ExpansionException(String message) {
        super(message);
    }
}
