package net.caldalia.bashcraft.pipe;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code {placeholder}} substitution for redirect input sources. The token names
 * are the fields of the typed value ({@link PipeValue}) — coordinates carry
 * {@code {x}}/{@code {y}}/{@code {z}}, and everything carries {@code {value}} as
 * its literal text — plus {@code {result}}, the result of the previous command.
 *
 * <p>A command using no placeholder gets the value appended at its end. A
 * backslash before a token ({@code \{result}}) is a literal escape.
 */
public final class Placeholders {

    /**
     * The optional leading backslash is matched too, so an escaped token is consumed whole and not
     * seen again as a plain token.
     */
    private static final Pattern TOKEN = Pattern.compile("\\\\?\\{(x|y|z|value|result)}");

    private Placeholders() {
    }

    /**
     * Substitutes {@code value}'s fields and {@code previousResult} into {@code command}.
     * If the command uses no placeholder, the value is appended at the end via
     * {@link PipeValue#asArgument()}.
     *
     * @throws PipeException if a placeholder needs a field the value lacks (e.g.
     *                       {@code {x}} from text)
     */
    public static String inject(String command, PipeValue value, int previousResult) throws PipeException {
        Matcher m = TOKEN.matcher(command);
        StringBuilder out = new StringBuilder();
        boolean substituted = false;
        while (m.find()) {
            String token = m.group();
            String replacement;
            if (token.startsWith("\\")) {
                // Only the backslash is dropped; an escaped token does not count as a
                // substitution, so the value may still be appended.
                replacement = token.substring(1); // \{result} -> literal {result}
            } else {
                substituted = true;
                String name = m.group(1);
                if (name.equals("result")) {
                    // {result} is valid for every value type and never throws.
                    replacement = Integer.toString(previousResult);
                } else {
                    replacement = value.placeholder(name).orElseThrow(() ->
                            new PipeException("{" + name + "} is not available from " + value.describe()));
                }
            }
            // quoteReplacement keeps a $ or \ in the value from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        String resolved = out.toString();
        // With no substitution, trailing space is trimmed before one separator; e.g. "say " with 5
        // gives "say 5".
        return substituted ? resolved : resolved.stripTrailing() + " " + value.asArgument();
    }

    /**
     * Replaces every character of each unescaped placeholder token with {@code 0},
     * keeping the command's length and positions unchanged.
     */
    public static String mask(String command) {
        StringBuilder out = new StringBuilder(command);
        for (int[] r : ranges(command)) {
            for (int i = r[0]; i < r[1]; i++) {
                // Using a digit keeps each token's width, so positions from ranges still line up
                // with the masked command.
                out.setCharAt(i, '0');
            }
        }
        return out.toString();
    }

    /**
     * The regions {@link #inject} will substitute, as half-open {@code [start,end)}
     * ranges over the original command, in order — the unescaped
     * {@code {x}/{y}/{z}/{value}/{result}} tokens; escaped {@code \{...}} tokens are
     * left out.
     */
    public static List<int[]> ranges(String command) {
        List<int[]> ranges = new ArrayList<>();
        Matcher m = TOKEN.matcher(command);
        while (m.find()) {
            // Escaped tokens are skipped exactly as in inject, so the two methods agree on which
            // spans change.
            if (!m.group().startsWith("\\")) {
                ranges.add(new int[] {m.start(), m.end()});
            }
        }
        return ranges;
    }

}
