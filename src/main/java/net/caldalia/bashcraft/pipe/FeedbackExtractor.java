package net.caldalia.bashcraft.pipe;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a {@link PipeValue} from recorded feedback by scanning its rendered text
 * for value shapes — the fallback where no known {@link OutputAdapters vanilla key}
 * applies.
 *
 * <p>It is best-effort: a value with no recognisable shape (a plain sentence) simply
 * arrives as {@link PipeValue.Text}.
 */
final class FeedbackExtractor {
    private FeedbackExtractor() {}

    // A number: optional sign, optional fraction.
    private static final String NUM = "-?\\d+(?:\\.\\d+)?";
    // A coordinate component: a number, optionally prefixed by ~ or ^, or a bare ~ or ^.
    private static final String COORD = "[~^]?(?:" + NUM + ")?";

    private static final Pattern SPACED = Pattern.compile(
            "\\s*(" + COORD + ") (" + COORD + ") (" + COORD + ")\\s*");
    // Lenient comma form: "1, ~, -2".
    private static final Pattern TRIPLE = Pattern.compile(
            "(" + NUM + "|~)\\s*,\\s*(" + NUM + "|~)\\s*,\\s*(" + NUM + "|~)");
    // A standalone number; a type suffix is consumed and ignored ("10d" -> 10).
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![\\w.:-])(" + NUM + ")[bBsSlLfFdD]?(?![\\w:]|\\.\\d)");

    /** Extracts a value from rendered feedback text; falls back to {@link PipeValue.Text}. */
    static PipeValue extract(Feedback feedback) {
        // A nested chat.coordinates is tried before any text match, so structured coordinates win
        // over shapes in the prose.
        Optional<PipeValue> adapted = OutputAdapters.coordinates(feedback);
        if (adapted.isPresent()) return adapted.get();

        String text = feedback.text();
        Matcher coords = SPACED.matcher(text);
        // SPACED lets every component be empty, so each group is checked; otherwise whitespace
        // alone such as "  " would match as empty coordinates.
        if (coords.matches() && !coords.group(1).isEmpty()
                && !coords.group(2).isEmpty() && !coords.group(3).isEmpty()) {
            return new PipeValue.Coordinates(coords.group(1), coords.group(2), coords.group(3));
        }
        // With find, the first comma triple anywhere in the text is taken, e.g. "at 1, ~, -2"
        // gives 1, ~, -2.
        Matcher triple = TRIPLE.matcher(text);
        if (triple.find()) {
            return new PipeValue.Coordinates(triple.group(1), triple.group(2), triple.group(3));
        }
        // last, not first: the result usually comes at the end of the sentence
        Matcher number = NUMBER.matcher(text);
        String found = null;
        while (number.find()) {
            found = number.group(1);
        }
        return found != null ? new PipeValue.Numeric(found) : new PipeValue.Text(text.strip());
    }
}
