/*
 * Recursive-descent parser: parse tokenizes the input, and sequence calls pipeline, which calls
 * unit, which calls sequence again for each parenthesized group. An instance holds the token
 * cursor, the group depth, the last operator consumed and the column of each command built, and
 * serves a single parse. Once the tree is built, parse requires END as the next token and then
 * enforces the command limit.
 */
package net.caldalia.bashcraft.chain;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses tokens into a chain tree:
 *
 * <pre>
 * sequence := pipeline (("&&" | "||" | ";") pipeline | "&" pipeline?)*
 * pipeline := unit ("|" unit)*
 * unit     := TEXT | "(" sequence ")"
 * </pre>
 */
public final class NodeParser {
    /** Deepest allowed group nesting. */
    static final int MAX_GROUP_DEPTH = 16;

    /** SH parses the body of /sh; TRANSPARENT parses command lines typed without /sh. */
    public enum Mode {
        SH,
        TRANSPARENT
    }

    /**
     * Relies on the list ending with an END token, which is never consumed, so peek stays in
     * bounds.
     */
    private final List<Tokenizer.Token> tokens;
    private final List<Integer> commandColumns = new ArrayList<>();
    private int pos;
    private int depth;

    /**
     * Null until an operator is consumed; unit uses it to report either "empty command" or which
     * operator is left dangling.
     */
    private Tokenizer.Token lastOperator;

    private NodeParser(List<Tokenizer.Token> tokens) {
        this.tokens = tokens;
    }

    public static Node parse(String input, Mode mode, int maxSegments) throws ChainSyntaxException {
        NodeParser parser = new NodeParser(Tokenizer.tokenize(input, mode));
        Node node = parser.sequence();
        Tokenizer.Token end = parser.peek();
        // Catches leftovers after a complete sequence, e.g. in "a)" the ')' is reported as
        // unexpected.
        if (end.kind() != Tokenizer.Kind.END) {
            throw new ChainSyntaxException("unexpected '" + end.text() + "'", end.column());
        }
        // Each Command node adds exactly one column, so index maxSegments is the first command
        // over the limit: with maxSegments 2, "a; b; c" points at c.
        if (node.commandCount() > maxSegments) {
            throw new ChainSyntaxException("too many commands (max " + maxSegments + ")",
                    parser.commandColumns.get(maxSegments));
        }
        return node;
    }

    private Node sequence() throws ChainSyntaxException {
        List<Node> items = new ArrayList<>(List.of(pipeline()));
        List<Operator> joins = new ArrayList<>();
        // Marks where the current list starts so that a later '&' wraps only the items after the
        // last ';'.
        int listStart = 0; // index of the first item of the current ';'-delimited list
        while (true) {
            Tokenizer.Kind kind = peek().kind();
            // Example "a && b & c": '&' wraps a && b into one Background, then c is joined to it
            // with SEQ and starts a new list.
            if (kind == Tokenizer.Kind.BACKGROUND) {
                lastOperator = next();
                background(items, joins, listStart);
                // `&` finalizes its list; a following pipeline is joined with SEQ and opens the next one
                if (peek().kind() == Tokenizer.Kind.END || peek().kind() == Tokenizer.Kind.CLOSE) {
                    break;
                }
                joins.add(Operator.SEQ);
                items.add(pipeline());
                listStart = items.size() - 1;
                continue;
            }
            Operator operator = switch (kind) {
                case AND -> Operator.AND;
                case OR -> Operator.OR;
                case SEQ -> Operator.SEQ;
                default -> null;
            };
            if (operator == null) {
                break;
            }
            lastOperator = next();
            items.add(pipeline());
            joins.add(operator);
            if (operator == Operator.SEQ) {
                listStart = items.size() - 1; // a new ';' list starts here
            }
        }
        // A lone pipeline is returned unwrapped.
        return items.size() == 1 ? items.getFirst() : new Node.Sequence(items, joins);
    }

    /** Wraps from {@code listStart} so `&` backgrounds only what precedes it in its `;` list. */
    private static void background(List<Node> items, List<Operator> joins, int from) {
        // The copies are needed because clearing the backing lists would also empty these subList
        // views. Example "a ; b & c" with from 1: items become [a, Background(b)], and the ';'
        // join before b stays in place.
        List<Node> list = new ArrayList<>(items.subList(from, items.size()));
        List<Operator> listJoins = new ArrayList<>(joins.subList(from, joins.size()));
        items.subList(from, items.size()).clear();
        joins.subList(from, joins.size()).clear();
        items.add(new Node.Background(list.size() == 1 ? list.getFirst() : new Node.Sequence(list, listJoins)));
    }

    private Node pipeline() throws ChainSyntaxException {
        List<Node> stages = new ArrayList<>(List.of(unit()));
        while (peek().kind() == Tokenizer.Kind.PIPE) {
            lastOperator = next();
            stages.add(unit());
        }
        return stages.size() == 1 ? stages.getFirst() : new Node.Pipeline(stages);
    }

    private Node unit() throws ChainSyntaxException {
        Tokenizer.Token token = peek();
        return switch (token.kind()) {
            case TEXT -> {
                next();
                String command = clean(token.text());
                // clean strips whitespace and one leading slash, so text that is only "/" or blank
                // counts as missing.
                if (command.isEmpty()) {
                    throw new ChainSyntaxException("missing command", token.column());
                }
                commandColumns.add(token.column());
                yield new Node.Command(command);
            }
            case OPEN -> {
                next();
                if (++depth > MAX_GROUP_DEPTH) {
                    throw new ChainSyntaxException("groups nested deeper than " + MAX_GROUP_DEPTH, token.column());
                }
                if (peek().kind() == Tokenizer.Kind.CLOSE) {
                    throw new ChainSyntaxException("empty group", token.column());
                }
                Node body = sequence();
                if (peek().kind() != Tokenizer.Kind.CLOSE) {
                    throw new ChainSyntaxException("unclosed '('", token.column());
                }
                next();
                depth--;
                // Rejects text written directly after a group, such as "(a)b".
                if (peek().kind() == Tokenizer.Kind.TEXT) {
                    throw new ChainSyntaxException("unexpected text after ')'", peek().column());
                }
                yield new Node.Group(body);
            }
            // END where a command is due: at the very start it is an empty line, otherwise a
            // dangling operator like "a &&".
            case END -> throw lastOperator == null
                    ? new ChainSyntaxException("empty command", 1)
                    : new ChainSyntaxException("missing command after '" + lastOperator.text() + "'", token.column());
            // Reached for an operator or ')' where a command should start, e.g. "&& a".
            default -> throw new ChainSyntaxException("unexpected '" + token.text() + "'", token.column());
        };
    }

    private static String clean(String text) {
        text = text.strip();
        // drop a leading slash
        return text.startsWith("/") ? text.substring(1).strip() : text;
    }

    private Tokenizer.Token peek() {
        return tokens.get(pos);
    }

    private Tokenizer.Token next() {
        return tokens.get(pos++);
    }
}
