package net.caldalia.bashcraft.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Rewrites function lines that hold chain syntax into /sh commands. */
public final class FunctionLines {
    private FunctionLines() {
    }

    /**
     * Joins lines continued with a trailing backslash, then rewrites each joined line that holds
     * chain syntax to its /sh equivalent, emitting empty lines to keep the original line count.
     */
    public static List<String> rewrite(List<String> lines, int maxSegments) {
        List<String> out = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            int last = i;
            StringBuilder joined = new StringBuilder(line);
            // A trailing '\' joins the next stripped line onto this one, e.g. "a &&\" plus "b"
            // gives "a &&b".
            while (endsWithBackslash(joined) && last + 1 < lines.size()) {
                joined.setLength(joined.length() - 1); // strip the trailing '\'
                joined.append(lines.get(++last).strip());
            }
            // A backslash still trailing on the last line: keep these lines unchanged.
            String rewritten = endsWithBackslash(joined) ? null : rewriteLine(joined.toString(), maxSegments);
            if (rewritten == null) {
                // Lines that are not rewritten are copied in their original, unstripped form.
                out.addAll(lines.subList(i, last + 1));
            } else {
                out.add(rewritten);
                // One empty line is added for each joined continuation line, so later lines keep
                // their positions.
                for (int k = i; k < last; k++) {
                    out.add("");
                }
            }
            i = last;
        }
        return out;
    }

    /** Returns the /sh line, or null to leave the line untouched. */
    private static String rewriteLine(String line, int maxSegments) {
        // Empty lines, lines starting with '#', '/' or '$' are never rewritten.
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("/") || line.startsWith("$")) {
            return null;
        }
        Optional<Node> chain = TransparentChains.detect(line, maxSegments);
        return chain.map(c -> "sh " + ChainFormatter.toSh(c)).orElse(null);
    }

    private static boolean endsWithBackslash(CharSequence line) {
        return !line.isEmpty() && line.charAt(line.length() - 1) == '\\';
    }
}
