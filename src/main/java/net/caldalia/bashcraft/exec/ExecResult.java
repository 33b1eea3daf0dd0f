package net.caldalia.bashcraft.exec;

import java.util.List;

import net.caldalia.bashcraft.pipe.Feedback;
import net.caldalia.bashcraft.pipe.PipeValue;

/**
 * One command's outcome.
 *
 * @param success whether the command succeeded
 * @param errored whether it reported an error, which stops a pipeline and refuses a $(…)
 * @param result the count the command returned
 * @param output the feedback it sent back
 * @param value what a builtin pipes on instead of its output, or null
 */
public record ExecResult(boolean success, boolean errored, int result, List<Feedback> output,
        PipeValue value) {

    /** An outcome whose output is what gets piped on. */
    public ExecResult(boolean success, boolean errored, int result, List<Feedback> output) {
        // A null value means the output itself is what gets piped on.
        this(success, errored, result, output, null);
    }

    /** An outcome that reported no error. */
    public ExecResult(boolean success, int result, List<Feedback> output) {
        // errored false.
        this(success, false, result, output);
    }

    /** A command that reported an error: nothing returned, nothing sent back. */
    public static ExecResult failure() {
        // errored true, so it stops a pipeline; result 0 and no output.
        return new ExecResult(false, true, 0, List.of());
    }
}
