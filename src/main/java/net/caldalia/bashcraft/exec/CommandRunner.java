package net.caldalia.bashcraft.exec;

import java.util.OptionalInt;

/** What the executor needs from the platform: running commands, echoing and reporting errors. */
public interface CommandRunner {

    /**
     * Runs one command as it is typed, after expansion.
     *
     * @param command the command text, without a leading slash
     * @param options how to treat its output
     * @return what the command did and sent back
     */
    ExecResult run(String command, RunOptions options);

    /**
     * Sends text back as a command's output.
     *
     * @param text the text to show
     * @param options how to treat the output
     * @return a success carrying the text as output
     */
    ExecResult echo(String text, RunOptions options);

    /**
     * The height of a column's surface.
     *
     * @param x the block column's x
     * @param z the block column's z
     * @param options where a failure is prefixed
     * @return the surface y, or empty when the lookup is refused; the runner reports why
     */
    OptionalInt surfaceY(int x, int z, RunOptions options);

    /**
     * Shows an error to whoever ran the chain.
     *
     * @param message the error text, already labelled
     */
    void reportError(String message);
}
