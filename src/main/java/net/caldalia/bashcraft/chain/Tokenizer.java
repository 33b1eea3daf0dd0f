/*
 * Splits a chain input line into TEXT, operator, OPEN, CLOSE and END tokens in one left-to-right
 * pass in run(). Plain characters collect in a text buffer, which is flushed as a single TEXT
 * token before each non-text token, so tokens stay in input order. The commandStart flag marks
 * where a group may open. Quoted strings and $( ) substitutions are copied whole into text, so
 * operators inside them never split it. Outside SH mode, an operator counts only when the next
 * command starts with '/'.
 */
package net.caldalia.bashcraft.chain;

import java.util.ArrayList;
import java.util.List;

final class Tokenizer {

    enum Kind { TEXT, AND, OR, PIPE, SEQ, BACKGROUND, OPEN, CLOSE, END }

    /** Offsets are raw slice offsets into the tokenized input (text tokens may span raw escapes). */
    record Token(Kind kind, String text, int start, int end) {
        /**
         * Columns are 1-based: a token starting at offset 0 reports column 1, the same numbering
         * the thrown exceptions use with i + 1.
         */
        int column() {
            return start + 1;
        }
    }

    /**
     * error is null when tokenizing succeeded.
     */
    record Result(List<Token> tokens, ChainSyntaxException error) {}

    /**
     * A backslash before any of these characters makes that character literal text.
     */
    private static final String ESCAPABLE = "&|;\\()";

    private final String input;
    private final NodeParser.Mode mode;
    private final List<Token> tokens = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    /**
     * Both stay -1 while the buffer holds no non-blank text.
     */
    private int textStart = -1;
    private int textEnd = -1;
    /**
     * Counts '(' in the current text that are still open, so the matching ')' stays text. Every
     * emit resets it.
     */
    private int textParens;
    /**
     * Depth of open groups. usedGroups records that any group opened, which turns a stray ')' into
     * an error.
     */
    private int groups;
    private boolean usedGroups;
    /**
     * True at the start and after every emitted token except CLOSE.
     */
    private boolean commandStart = true;

    private Tokenizer(String input, NodeParser.Mode mode) {
        this.input = input;
        this.mode = mode;
    }

    static List<Token> tokenize(String input, NodeParser.Mode mode) throws ChainSyntaxException {
        return new Tokenizer(input, mode).run();
    }

    /** Like {@link #tokenize}, but on a syntax error returns the tokens read so far together with the error. */
    static Result tokenizeLenient(String input, NodeParser.Mode mode) {
        Tokenizer tokenizer = new Tokenizer(input, mode);
        try {
            return new Result(tokenizer.run(), null);
        } catch (ChainSyntaxException e) {
            // Flushes first so text read before the error is kept. The returned list has no END
            // token.
            tokenizer.flushText();
            return new Result(List.copyOf(tokenizer.tokens), e);
        }
    }

    private List<Token> run() throws ChainSyntaxException {
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);

            if (commandStart) {
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }

                // At a command start, a '(' or a "/(" opens a group. Any other character ends the
                // command start.
                int open = groupOpenAt(i);
                if (open >= 0) {
                    emit(Kind.OPEN, "(", open, 1);
                    i = open + 1;
                    continue;
                }

                commandStart = false;
            }

            // An escaped dollar is kept with its backslash, as two characters.
            if (c == '\\' && i + 1 < input.length() && input.charAt(i + 1) == '$') {
                appendText("\\$", i, i + 2);
                i += 2;
                continue;
            }

            // The whole substitution, up to its closing index, becomes text. An unclosed one
            // reports the column of its '$'.
            if (c == '$' && i + 1 < input.length() && input.charAt(i + 1) == '(') {
                int close = Quotes.substitutionEnd(input, i);
                if (close < 0) {
                    throw new ChainSyntaxException("unclosed '$('", i + 1);
                }
                appendText(input.substring(i, close + 1), i, close + 1);
                i = close + 1;
                continue;
            }

            if ((c == '"' || c == '\'') && Quotes.opensQuote(input, i)) {
                int close = Quotes.closingQuote(input, i);
                if (close < 0) {
                    throw new ChainSyntaxException("unclosed " + c, i + 1);
                }
                appendText(input.substring(i, close + 1), i, close + 1);
                i = close + 1;
                continue;
            }

            // Turns "\&&" into literal "&&" spanning three raw characters. For "\&&&", the next
            // rule yields "&", and the remaining "&&" is then checked as an operator.
            if (c == '\\' && input.startsWith("&&", i + 1) && !input.startsWith("&&&", i + 1)) {
                appendText("&&", i, i + 3);
                i += 3;
                continue;
            }

            if (c == '\\' && i + 1 < input.length() && ESCAPABLE.indexOf(input.charAt(i + 1)) >= 0) {
                appendText(String.valueOf(input.charAt(i + 1)), i, i + 2);
                i += 2;
                continue;
            }

            if (c == '(') {
                textParens++;
                appendText("(", i, i + 1);
                i++;
                continue;
            }

            // A ')' is resolved in this order: it closes a text paren, else a group, else it is an
            // error once groups were used, else it is text.
            if (c == ')') {
                if (textParens > 0) {
                    textParens--;
                    appendText(")", i, i + 1);
                } else if (groups > 0) {
                    emit(Kind.CLOSE, ")", i, 1);
                } else if (usedGroups) {
                    throw new ChainSyntaxException("unmatched ')', write \\) for a literal one", i + 1);
                } else {
                    // No groups anywhere: a stray ')' is kept as literal text.
                    appendText(")", i, i + 1);
                }
                i++;
                continue;
            }

            Kind op = operatorAt(i);
            if (op != null) {
                int length = (op == Kind.AND || op == Kind.OR) ? 2 : 1;
                // In SH mode every operator counts. Otherwise it counts only if '/' follows. In
                // "say a && b", the first '&' becomes text, and the second is then checked again
                // as BACKGROUND and also becomes text.
                boolean isOperator = mode == NodeParser.Mode.SH || nextIsCommandStart(i + length);
                if (isOperator) {
                    emit(op, input.substring(i, i + length), i, length);
                    i += length;
                } else {
                    appendText(String.valueOf(c), i, i + 1);
                    i++;
                }
                continue;
            }

            appendText(String.valueOf(c), i, i + 1);
            i++;
        }

        flushText();
        // END always comes last and sits at input.length().
        tokens.add(new Token(Kind.END, "", input.length(), input.length()));
        return tokens;
    }

    private int groupOpenAt(int i) {
        if (input.charAt(i) == '(') {
            return i;
        }
        // For "/(" the returned index is the '(' itself, so the slash gets no token.
        if (input.charAt(i) == '/' && i + 1 < input.length() && input.charAt(i + 1) == '(') {
            return i + 1;
        }
        return -1;
    }

    private Kind operatorAt(int i) {
        if (input.startsWith("&&", i)) {
            return Kind.AND;
        }
        if (input.startsWith("||", i)) {
            return Kind.OR;
        }
        char c = input.charAt(i);
        if (c == '|') {
            return Kind.PIPE;
        }
        if (c == ';') {
            return Kind.SEQ;
        }
        if (c == '&') {
            return Kind.BACKGROUND;
        }
        return null;
    }

    private boolean nextIsCommandStart(int from) {
        int i = from;
        // Skips '(' too, so in "&& (/cmd" the operator counts.
        while (i < input.length() && (Character.isWhitespace(input.charAt(i)) || input.charAt(i) == '(')) {
            i++;
        }
        return i < input.length() && input.charAt(i) == '/';
    }

    /** Blank text is appended but does not move the current text token's start and end offsets. */
    private void appendText(String s, int start, int rawEnd) {
        // Blank pieces are kept in the text but excluded from its range, so for "ab  " the range
        // ends after "b".
        if (!s.isBlank()) {
            if (textStart < 0) {
                textStart = start;
            }
            textEnd = rawEnd;
        }
        text.append(s);
    }

    private void emit(Kind kind, String tokenText, int index, int length) {
        flushText();
        tokens.add(new Token(kind, tokenText, index, index + length));
        textParens = 0;
        if (kind == Kind.OPEN) {
            groups++;
            usedGroups = true;
        } else if (kind == Kind.CLOSE) {
            groups--;
        }
        // After CLOSE, the following characters go through normal handling instead of group-open
        // detection.
        commandStart = kind != Kind.CLOSE;
    }

    private void flushText() {
        // Text that is only whitespace yields no token.
        if (!text.toString().isBlank()) {
            tokens.add(new Token(Kind.TEXT, text.toString(), textStart, textEnd));
        }
        text.setLength(0);
        textStart = -1;
        textEnd = -1;
    }
}
