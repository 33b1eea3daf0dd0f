package net.caldalia.bashcraft.pipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an SNBT list or typed array, as /data prints it, into its elements: strings lose their
 * quotes, numbers their type suffix, and nested lists and compounds stay whole.
 */
final class NbtList {
    private NbtList() {}

    /** The {@code B;}, {@code I;} or {@code L;} that opens a typed array. */
    private static final Pattern ARRAY_TYPE = Pattern.compile("[BIL];");
    /** A number with its type suffix, e.g. "1.5d" or "3b". */
    private static final Pattern SUFFIXED = Pattern.compile("(-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?)[bBsSlLfFdD]");

    /**
     * The elements of an SNBT list, or empty when the text is not one: it must open with '[' and
     * close with the matching ']'.
     */
    static Optional<List<String>> elements(String text) {
        if (!text.startsWith("[")) return Optional.empty();
        int start = 1;
        // The region starts at 1 so the type prefix must follow '[' directly; [I;1,2] starts the
        // elements at index 3.
        Matcher type = ARRAY_TYPE.matcher(text).region(1, text.length());
        if (type.lookingAt()) start = type.end();
        List<String> elements = new ArrayList<>();
        // Depth 1 is inside the outer list, the only level where commas split: [[1,2],3] gives
        // [1,2] and 3.
        int depth = 1;
        int from = start;
        int i = start;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                // i lands on the closing quote and the i++ below steps past it, so brackets and
                // commas inside strings are not counted.
                i = closingQuote(text, i);
                // An unclosed string leaves the list unbalanced.
                if (i < 0) return Optional.empty();
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                // The outer ']' breaks with i still on it, which the check below relies on.
                if (--depth == 0) break;
            } else if (c == ',' && depth == 1) {
                elements.add(element(text.substring(from, i)));
                from = i + 1;
            }
            i++;
        }
        // The ']' that closes the list must be the last character, so "[1] [2]" is not a list.
        if (i != text.length() - 1) return Optional.empty();
        String last = text.substring(from, i);
        // An empty list has no element; only a comma-separated one has a last element.
        if (!last.isBlank() || !elements.isEmpty()) elements.add(element(last));
        return Optional.of(elements);
    }

    private static String element(String raw) {
        String text = raw.strip();
        if (!text.isEmpty() && (text.charAt(0) == '"' || text.charAt(0) == '\'')) {
            StringBuilder out = new StringBuilder();
            // The quotes were matched by elements, so the closing one is the last character.
            for (int i = 1; i < text.length() - 1; i++) {
                // A backslash is dropped and the character after it kept, so \" becomes ".
                if (text.charAt(i) == '\\') i++;
                out.append(text.charAt(i));
            }
            return out.toString();
        }
        Matcher number = SUFFIXED.matcher(text);
        // Example: 1.5d gives 1.5 and 3b gives 3; any other element is returned stripped as it is.
        return number.matches() ? number.group(1) : text;
    }

    /** The index of the quote closing the one at i, skipping backslash escapes, or -1. */
    private static int closingQuote(String text, int i) {
        char quote = text.charAt(i);
        for (int j = i + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            // Unlike Quotes.closingQuote, both quote kinds honour backslash escapes here.
            if (c == '\\') j++;
            else if (c == quote) return j;
        }
        return -1;
    }
}
