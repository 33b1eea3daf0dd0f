package net.caldalia.bashcraft.chain;

/**
 * The quote rules every scanner shares. A quote character opens a quoted span only where a word
 * could start, so the apostrophe in {@code say don't} stays plain text; inside double quotes a
 * backslash escapes the next character, inside single quotes nothing is escaped.
 */
public final class Quotes {
    private Quotes() {
    }

    /**
     * Whether the quote character at i opens a quoted span: it does unless a letter or digit comes
     * right before it.
     */
    public static boolean opensQuote(String text, int i) {
        // At i == 0 nothing comes before, so a leading quote always opens; in don't the apostrophe
        // follows n and stays text.
        return i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
    }

    /** The index of the quote character closing the one opened at i, or -1 when unclosed. */
    public static int closingQuote(String text, int i) {
        char quote = text.charAt(i);
        for (int j = i + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            // Only double quotes honour a backslash; inside single quotes a backslash is plain and
            // the next ' closes.
            if (c == '\\' && quote == '"') {
                j++; // the escaped character can't close the quotes
            } else if (c == quote) {
                return j;
            }
        }
        return -1;
    }

    /**
     * The index of the ')' matching the {@code $(} whose '$' is at i, or -1 when unclosed. Quoted
     * spans, backslash escapes and nested parentheses are skipped, so a ')' inside them does not
     * close the substitution.
     */
    public static int substitutionEnd(String text, int i) {
        // For $(a(b)) the '(' after '$' makes depth 1, the inner pair goes to 2 and back to 1, and
        // the final ')' returns at 0.
        int depth = 0;
        int j = i + 1;
        while (j < text.length()) {
            char c = text.charAt(j);
            if (c == '\\') {
                // Skips the backslash and the character after it, so \) never closes; j may pass
                // the end, which just ends the loop.
                j += 2;
                continue;
            }
            if ((c == '"' || c == '\'') && opensQuote(text, j)) {
                int close = closingQuote(text, j);
                // An unclosed quote runs to the end, so its ')' can't be found either.
                if (close < 0) {
                    return -1;
                }
                j = close + 1;
                continue;
            }
            // The '(' right after the '$' is the first one counted.
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return j;
            }
            j++;
        }
        return -1;
    }
}
