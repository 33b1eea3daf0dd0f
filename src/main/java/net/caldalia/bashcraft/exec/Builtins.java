package net.caldalia.bashcraft.exec;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.caldalia.bashcraft.chain.Quotes;

/**
 * The commands the shell runs itself, told apart by their first word, and the quote removal
 * they share.
 */
public final class Builtins {

    /** Which builtin a command is; NONE for a command the platform runs, or an alias call. */
    public enum Kind {
        NONE, ECHO, ASSIGN, UNSET, GREP, STORE, SURFACE, EACH, ALIAS, UNALIAS, HISTORY, JOBS, KILL,
        SLEEP
    }

    /**
     * A classified command.
     *
     * @param kind which builtin it is
     * @param argument the text after the builtin's word, the value of an assignment, or the
     *                 whole text for NONE
     * @param name the variable an assignment or unset names, or null
     */
    public record Call(Kind kind, String argument, String name) {}

    /** NAME=VALUE with the same names $ expansion reads; the value may hold anything. */
    private static final Pattern ASSIGNMENT =
            Pattern.compile("((?:(?:my|global)\\.)?[A-Za-z_][A-Za-z0-9_]*)=(.*)", Pattern.DOTALL);

    /**
     * ASSIGN has no word here: assignments are found by ASSIGNMENT in classify.
     */
    private static final Map<String, Kind> WORDS = Map.ofEntries(
            Map.entry("echo", Kind.ECHO),
            Map.entry("unset", Kind.UNSET),
            Map.entry("grep", Kind.GREP),
            Map.entry("store", Kind.STORE),
            Map.entry("surface", Kind.SURFACE),
            Map.entry("each", Kind.EACH),
            Map.entry("alias", Kind.ALIAS),
            Map.entry("unalias", Kind.UNALIAS),
            Map.entry("history", Kind.HISTORY),
            Map.entry("jobs", Kind.JOBS),
            Map.entry("kill", Kind.KILL),
            Map.entry("sleep", Kind.SLEEP));

    private Builtins() {}

    /**
     * Classifies a command by its first word.
     *
     * @param text one command's text
     * @return the builtin and its argument; NONE with the text unchanged for anything else
     */
    public static Call classify(String text) {
        String stripped = text.strip();
        Matcher assignment = ASSIGNMENT.matcher(stripped);
        // Tried first, so echo=1 sets a variable named echo instead of running echo. DOTALL lets
        // the value span lines; my.x=a b gives name my.x and argument a b.
        if (assignment.matches()) return new Call(Kind.ASSIGN, assignment.group(2), assignment.group(1));
        // Splits once at the first whitespace run: "echo  a b" gives echo and "a b".
        String[] words = stripped.split("\\s+", 2);
        // Only the exact lowercase word counts, so "echoes" or "Echo" goes to the platform.
        Kind kind = WORDS.get(words[0]);
        // NONE keeps the original, unstripped text.
        if (kind == null) return new Call(Kind.NONE, text, null);
        String argument = words.length > 1 ? words[1].strip() : "";
        // Only unset carries a name, the whole stripped argument.
        return new Call(kind, argument, kind == Kind.UNSET ? argument : null);
    }

    /**
     * Where the command an {@code each} wraps begins, so completion and styling can treat it as
     * a command of its own.
     *
     * @param command one command's text, possibly with leading whitespace
     * @return the offset of the wrapped command in command, the end when nothing follows, or 0
     *         when command is not an each
     */
    public static int eachBody(String command) {
        // EACH means the stripped text begins with the word each, so the whitespace scan below
        // stops before the end.
        if (classify(command).kind() != Kind.EACH) return 0;
        int i = 0;
        while (Character.isWhitespace(command.charAt(i))) i++;
        // Past the word "each" and the whitespace after it.
        i += "each".length();
        while (i < command.length() && Character.isWhitespace(command.charAt(i))) i++;
        // Example: "  each say hi" gives 7, where say starts; "each" alone gives 4, the end.
        return i;
    }

    /**
     * Drops the quote characters of the quotes that open and keeps what they hold verbatim. A
     * quote character that does not open, as in {@code don't}, is kept; an unclosed quote is
     * dropped and the rest kept.
     *
     * @param text the text to unquote
     * @return the text without its quotes
     */
    public static String unquote(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if ((c == '"' || c == '\'') && Quotes.opensQuote(text, i)) {
                int close = Quotes.closingQuote(text, i);
                int end = close < 0 ? text.length() : close;
                out.append(text, i + 1, end);
                // An unclosed quote copies to the end and stops; a closed one skips past its
                // closing quote. Backslashes inside double quotes are kept, as only the closing
                // search skips them.
                i = close < 0 ? end : end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
