package net.caldalia.bashcraft.chain;

import java.util.stream.Collectors;

/** Renders a parsed chain as /sh arguments. */
public final class ChainFormatter {
    private ChainFormatter() {
    }

    public static String toSh(Node node) {
        return switch (node) {
            case Node.Command command -> command(command.text());
            // Pipeline stages are joined with " | "; each stage is rendered recursively, so groups
            // inside a pipeline keep their parens.
            case Node.Pipeline pipeline -> pipeline.stages().stream().map(ChainFormatter::toSh).collect(Collectors.joining(" | "));
            case Node.Sequence sequence -> {
                // The Sequence constructor guarantees at least one item, since joins.size() must
                // equal items.size() - 1.
                StringBuilder out = new StringBuilder(toSh(sequence.items().getFirst()));
                for (int i = 1; i < sequence.items().size(); i++) {
                    boolean afterBackground = sequence.items().get(i - 1) instanceof Node.Background;
                    out.append(switch (sequence.joins().get(i - 1)) {
                        case AND -> " && ";
                        case OR -> " || ";
                        // After a Background item only a space is emitted, because `&` already
                        // ends that list; `a & b` parses back to the same tree.
                        case SEQ -> afterBackground ? " " : " ; ";
                    }).append(toSh(sequence.items().get(i)));
                }
                yield out.toString();
            }
            case Node.Group group -> "(" + toSh(group.body()) + ")";
            case Node.Background background -> toSh(background.body()) + " &";
        };
    }

    private static String command(String text) {
        // A leading slash is kept unescaped (escape copies it as is) so the command stays a
        // command, e.g. "/say a;b" becomes "/say a\;b".
        return escape(text);
    }

    /**
     * Backslash-escapes the characters /sh treats as operators, escapes, or parens, while copying
     * escaped dollars, {@code $(...)} substitutions and quoted text verbatim.
     */
    private static String escape(String command) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < command.length()) {
            char c = command.charAt(i);
            // "\$" is copied as two characters, so the backslash is not escaped into "\\".
            if (c == '\\' && i + 1 < command.length() && command.charAt(i + 1) == '$') {
                out.append("\\$");
                i += 2;
            } else if (c == '$' && i + 1 < command.length() && command.charAt(i + 1) == '(') {
                int close = Quotes.substitutionEnd(command, i); // substitutions are copied verbatim
                // An unclosed substitution or quote is copied to the end of the text unescaped.
                int end = close < 0 ? command.length() : close + 1;
                out.append(command, i, end);
                i = end;
            } else if ((c == '"' || c == '\'') && Quotes.opensQuote(command, i)) {
                int close = Quotes.closingQuote(command, i);
                int end = close < 0 ? command.length() : close + 1;
                out.append(command, i, end);
                i = end;
            } else if ("&|;\\()".indexOf(c) >= 0) {
                out.append('\\').append(c);
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
