package net.caldalia.bashcraft.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A forgiving pass over possibly mid-typing chain input. Unlike {@link NodeParser} it never
 * throws: it classifies the text into spans, finds the command text the cursor is editing, and
 * reports the current syntax error if there is one.
 */
public record ChainLayout(List<Span> spans, Optional<ChainSyntaxException> error) {
    public enum Kind {
        COMMAND,
        OPERATOR,
        GROUP_OPEN,
        GROUP_CLOSE
    }

    public record Span(Kind kind, int start, int end) {
    }

    /** The command text under the cursor; empty (start == end) when no command is being edited. */
    public record Window(int start, int end) {
    }

    public ChainLayout {
        // The span list is copied, so the layout does not change if the caller's list does.
        spans = List.copyOf(spans);
    }

    /** {@code from} is where the chain body starts; spans carry full-line offsets. */
    public static ChainLayout of(String line, int from, NodeParser.Mode mode) {
        String text = line.substring(from);
        Tokenizer.Result result = Tokenizer.tokenizeLenient(text, mode);
        List<Span> spans = new ArrayList<>();
        for (Tokenizer.Token token : result.tokens()) {
            Kind spanKind = switch (token.kind()) {
                case TEXT -> Kind.COMMAND;
                case OPEN -> Kind.GROUP_OPEN;
                case CLOSE -> Kind.GROUP_CLOSE;
                case AND, OR, PIPE, SEQ, BACKGROUND -> Kind.OPERATOR;
                // END carries no text and makes no span.
                case END -> null;
            };
            if (spanKind == null) {
                continue;
            }
            int start = token.start();
            int end = token.end();
            // For a command starting with '/', the slash and the whitespace after it are skipped;
            // a command that is only "/" then has start == end and gets no span.
            if (spanKind == Kind.COMMAND && text.charAt(start) == '/') {
                start++; // `/` is not part of the command text
                while (start < end && Character.isWhitespace(text.charAt(start))) {
                    start++;
                }
            }
            if (start < end) {
                // Offsets are shifted by from, so spans index the full line and not just the chain
                // body.
                spans.add(new Span(spanKind, from + start, from + end));
            }
        }
        ChainSyntaxException error = result.error();
        // The lenient tokenizer may report no error; a strict parse then finds grammar errors such
        // as a missing command. Integer.MAX_VALUE turns off the command-count limit here.
        if (error == null) {
            try {
                NodeParser.parse(text, mode, Integer.MAX_VALUE);
            } catch (ChainSyntaxException e) {
                error = e;
            }
        }
        return new ChainLayout(spans, Optional.ofNullable(error));
    }

    /**
     * Analyzes chat input: an /sh body always, anything else only in transparent mode and only
     * when it has chain syntax.
     */
    public static Optional<ChainLayout> forInput(String value, boolean transparentMode) {
        // Both "/sh x" and "sh x" select SH mode; the body starts after "sh ", at offset 4 or 3.
        int start = value.startsWith("/") ? 1 : 0;
        if (value.startsWith("sh ", start)) {
            return Optional.of(ChainLayout.of(value, start + 3, NodeParser.Mode.SH));
        }
        if (!transparentMode) {
            return Optional.empty();
        }
        ChainLayout layout = ChainLayout.of(value, start, NodeParser.Mode.TRANSPARENT);
        // In transparent mode, plain text with no operators or groups is not treated as a chain.
        return layout.hasChainSyntax() ? Optional.of(layout) : Optional.empty();
    }

    /** Whether the line holds any chain syntax (operators, pipes, backgrounds, or groups). */
    public boolean hasChainSyntax() {
        return spans.stream().anyMatch(span -> span.kind() != Kind.COMMAND);
    }

    /**
     * The command text under the cursor: the command span whose region (up to the next span)
     * contains it, extended to the cursor if the cursor lies past the span's end.
     */
    public Window window(int cursor) {
        for (int i = 0; i < spans.size(); i++) {
            Span span = spans.get(i);
            if (span.kind() != Kind.COMMAND) {
                continue;
            }
            // A command's region runs to the start of the next span, or without limit for the last
            // span. This lets a cursor in trailing whitespace still count as editing that command.
            int regionEnd = i + 1 < spans.size() ? spans.get(i + 1).start() : Integer.MAX_VALUE;
            if (cursor >= span.start() && cursor <= regionEnd) {
                // A cursor past the span's end widens the window, e.g. span 4..7 with cursor 9
                // gives 4..9.
                return new Window(span.start(), Math.max(span.end(), cursor));
            }
        }
        return new Window(cursor, cursor);
    }

    /**
     * Whether a command could be edited at the cursor: inside a command, with no span before it,
     * at or after the end of a preceding operator, or after a group opening; never right after a
     * group close.
     */
    public boolean commandCanStartAt(int cursor) {
        Window window = window(cursor);
        // A non-empty window means the cursor is already inside a command.
        if (window.start() != window.end()) {
            return true;
        }
        Span before = null;
        for (Span span : spans) {
            // This finds the last span that starts before the cursor.
            if (span.start() < cursor) {
                before = span;
            }
        }
        if (before == null) {
            return true;
        }
        return switch (before.kind()) {
            // A cursor inside an operator (such as between the two '&' of "&&") cannot start a
            // command.
            case OPERATOR -> cursor >= before.end();
            case GROUP_CLOSE -> false;
            default -> true;
        };
    }
}
