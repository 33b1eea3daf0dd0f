package net.caldalia.bashcraft.exec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * The last 50 lines the shell ran: !! reruns the last one, and !text reruns
 * the most recent line starting with text.
 */
public final class History {

    /** How many lines are kept; older ones fall off. */
    public static final int MAX = 50;

    private final Deque<String> lines = new ArrayDeque<>();

    /**
     * Records a line after it ran; blank lines are not kept.
     *
     * @param line the line that just ran
     */
    public synchronized void record(String line) {
        if (line.isBlank()) {
            return;
        }
        // The line is stored stripped, so !text matches against the line without its leading
        // whitespace.
        lines.addLast(line.strip());
        while (lines.size() > MAX) {
            lines.removeFirst();
        }
    }

    /**
     * The line a ! reference picks: !! is the last line, !text the most recent
     * line starting with text.
     *
     * @param bang the reference, starting with !
     * @return the line to rerun, or empty if nothing matches
     */
    public synchronized Optional<String> resolve(String bang) {
        if (bang.equals("!!")) {
            return Optional.ofNullable(lines.peekLast());
        }
        // Anything after the ! counts as the prefix, spaces included.
        String prefix = bang.substring(1);
        if (prefix.isEmpty()) {
            // a lone ! has no prefix to match
            return Optional.empty();
        }
        // The search runs newest to oldest, so the most recent matching line wins.
        Iterator<String> newest = lines.descendingIterator();
        while (newest.hasNext()) {
            String line = newest.next();
            if (line.startsWith(prefix)) {
                return Optional.of(line);
            }
        }
        return Optional.empty();
    }

    /** The error !! and !text give when nothing matches, naming the prefix. */
    public static String noMatch(String bang) {
        // The prefix is stripped only for the message; matching uses it unstripped.
        String prefix = bang.substring(1).strip();
        return prefix.isEmpty()
                ? "! needs a prefix (!! reruns your last line)"
                : "no history matching " + prefix;
    }

    /**
     * The kept lines, oldest first.
     *
     * @return a snapshot of the history
     */
    public synchronized List<String> lines() {
        return List.copyOf(lines);
    }
}
