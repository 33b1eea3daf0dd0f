package net.caldalia.bashcraft.pipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Reduces a command's {@link Feedback} to the {@link PipeValue} a redirect pipes
 * into the next command.
 *
 * <p>Known vanilla keys are adapted structurally ({@link OutputAdapters}) — no
 * matching on the rendered text. Other feedback falls back to
 * {@link FeedbackExtractor}'s shape matching.
 */
public final class PipeResolver {
    private PipeResolver() {}

    /**
     * Resolves a command's recorded feedback (its last message) to one piped value, or
     * throws {@link PipeException} when there is no usable value.
     */
    public static PipeValue resolve(List<Feedback> output) throws PipeException {
        if (output.isEmpty()) {
            throw new PipeException("produced no output");
        }
        // Only the last message counts; earlier feedback from the same command is ignored.
        Feedback last = output.getLast();
        PipeValue value = OutputAdapters.adapt(last).orElseGet(() -> FeedbackExtractor.extract(last));
        // Blank text counts as no output, so a command whose reply is only whitespace fails the
        // redirect instead of splicing nothing.
        if (value instanceof PipeValue.Text text && text.text().isBlank()) {
            throw new PipeException("produced no output");
        }
        return value;
    }

    /**
     * Gathers the items of every feedback message, in order — each message is resolved
     * on its own and its items concatenated. A message with no value (blank text) is
     * skipped, not an error.
     */
    public static List<String> items(List<Feedback> output) {
        List<String> items = new ArrayList<>();
        for (Feedback message : output) {
            try {
                // Each message is resolved on its own, so one message's Items list and another's
                // scalar both add to a flat list in order.
                items.addAll(resolve(List.of(message)).items());
            } catch (PipeException ignored) {
                // this message has no value (blank) — contributes nothing
            }
        }
        return items;
    }
}
