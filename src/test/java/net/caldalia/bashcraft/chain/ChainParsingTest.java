/*
 * Checks NodeParser's tree building, errors and transparent mode, and ChainLayout's spans, windows
 * and errors. The sh helper parses in SH mode with no command limit, so only the explicit max-2
 * case hits the limit. Expected trees are built from Node records and compared with equals. In the
 * error cases a column is 1-based and points at the character at fault, or one past the end when a
 * command is missing.
 */
package net.caldalia.bashcraft.chain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChainParsingTest {

    private static Node sh(String input) throws ChainSyntaxException {
        return NodeParser.parse(input, NodeParser.Mode.SH, Integer.MAX_VALUE);
    }

    private static Node.Command cmd(String text) {
        return new Node.Command(text);
    }

    private static String error(String input) {
        return assertThrows(ChainSyntaxException.class, () -> sh(input)).getMessage();
    }

    @Test
    void operatorsBuildSequencesPipelinesAndBackgrounds() throws Exception {
        // "/d" parses to command "d", so the leading slash is dropped. The three operators sit in
        // order between the four commands.
        assertEquals(new Node.Sequence(List.of(cmd("a"), cmd("b"), cmd("c"), cmd("d")),
                List.of(Operator.AND, Operator.OR, Operator.SEQ)), sh("a && b || c ; /d"));
        // `|` binds tighter than `&&`: "a | b" is one pipeline operand of the sequence.
        assertEquals(new Node.Sequence(List.of(new Node.Pipeline(List.of(cmd("a"), cmd("b"))), cmd("c")),
                List.of(Operator.AND)), sh("a | b && c"));
        assertEquals(new Node.Sequence(List.of(new Node.Background(cmd("a")), cmd("b")),
                List.of(Operator.SEQ)), sh("a & b"));
        // & takes only its own ;-list.
        assertEquals(new Node.Sequence(List.of(cmd("a"), new Node.Background(new Node.Sequence(
                List.of(cmd("b"), cmd("c")), List.of(Operator.AND)))), List.of(Operator.SEQ)),
                sh("a; b && c &"));
        assertEquals(new Node.Sequence(List.of(new Node.Group(new Node.Sequence(
                List.of(cmd("a"), cmd("b")), List.of(Operator.OR))), cmd("c")), List.of(Operator.AND)),
                sh("(a || b) && c"));
    }

    @Test
    void escapesQuotesAndSubstitutionsStayInsideOneCommand() throws Exception {
        assertEquals(cmd("say a;b&&c|d"), sh("say a\\;b\\&&c\\|d"));
        assertEquals(cmd("echo \"a;b\" 'c && d'"), sh("echo \"a;b\" 'c && d'"));
        assertEquals(new Node.Sequence(List.of(cmd("echo $(a; b | c)"), cmd("d")), List.of(Operator.OR)),
                sh("echo $(a; b | c) || d"));
        // Without any group a stray ')' is text; parentheses inside a command are text too.
        assertEquals(cmd("say :)"), sh("say :)"));
        // The escaped `;` keeps "(a; b)" inside one command, so the parentheses stay text.
        assertEquals(cmd("say (a; b)"), sh("say (a\\; b)"));
    }

    @Test
    void syntaxErrorsNameTheProblemAndColumn() {
        // In "a &&" the `&&` ends at index 3, so col 5 is the place just past the end where a
        // command was expected.
        assertEquals("unclosed '(' at col 1", error("(a && b"));
        assertEquals("missing command after '&&' at col 5", error("a &&"));
        assertEquals("unexpected ';' at col 5", error("a | ; b"));
        assertEquals("empty command at col 1", error("  "));
        assertEquals("unclosed \" at col 6", error("echo \"a;b"));
        assertEquals("unclosed '$(' at col 6", error("echo $(a"));
        assertEquals("unexpected text after ')' at col 5", error("(a) b"));
        assertEquals("empty group at col 1", error("() && a"));
        // The stray `)` is at index 6, hence col 7; the group before it closed normally.
        assertEquals("unmatched ')', write \\) for a literal one at col 7", error("(a); b)"));
        // With max 2, "c" is the third command; it starts at index 6, so col 7.
        assertEquals("too many commands (max 2) at col 7", assertThrows(ChainSyntaxException.class,
                () -> NodeParser.parse("a; b; c", NodeParser.Mode.SH, 2)).getMessage());
    }

    @Test
    void transparentModeNeedsASlashCommandAfterAnOperator() throws Exception {
        // In transparent mode, text after an operator that does not start with `/` stays part of
        // the command, so the whole line is one command.
        assertEquals(cmd("say a & b || c"),
                NodeParser.parse("say a & b || c", NodeParser.Mode.TRANSPARENT, 10));
        assertEquals(2, NodeParser.parse("/say a && /say b", NodeParser.Mode.TRANSPARENT, 10)
                .commandCount());
    }

    @Test
    void layoutClassifiesSpansAndReportsErrorsWithoutThrowing() {
        // Span offsets are 0-based and half-open in the whole input: "/sh " takes 4 characters, so
        // "a" is 4..5. The command "/b" spans 11..12, its slash excluded.
        ChainLayout layout = ChainLayout.forInput("/sh a && (/b)", false).orElseThrow();
        assertEquals(List.of(new ChainLayout.Span(ChainLayout.Kind.COMMAND, 4, 5),
                new ChainLayout.Span(ChainLayout.Kind.OPERATOR, 6, 8),
                new ChainLayout.Span(ChainLayout.Kind.GROUP_OPEN, 9, 10),
                new ChainLayout.Span(ChainLayout.Kind.COMMAND, 11, 12),
                new ChainLayout.Span(ChainLayout.Kind.GROUP_CLOSE, 12, 13)), layout.spans());
        assertTrue(layout.error().isEmpty());
        assertEquals(new ChainLayout.Window(4, 5), layout.window(5));
        // Index 7 is inside "&&", where no command can begin; 8 is right after it.
        assertFalse(layout.commandCanStartAt(7));
        assertTrue(layout.commandCanStartAt(8));

        ChainLayout broken = ChainLayout.forInput("/sh a && \"b", false).orElseThrow();
        // Error columns count from the chain, not the input: the quote is at input index 9, chain
        // index 5, so col 6.
        assertEquals("unclosed \" at col 6", broken.error().orElseThrow().getMessage());
        assertEquals("missing command after '&&' at col 5",
                ChainLayout.forInput("sh a &&", false).orElseThrow().error().orElseThrow().getMessage());

        // With the second argument false, an input without "sh" gives no layout; with it true, a
        // layout needs a slash command after an operator, which "; there" lacks.
        assertTrue(ChainLayout.forInput("/say a && /say b", false).isEmpty());
        assertTrue(ChainLayout.forInput("/say hi; there", true).isEmpty());
        assertTrue(ChainLayout.forInput("/say a && /say b", true).isPresent());
    }
}
