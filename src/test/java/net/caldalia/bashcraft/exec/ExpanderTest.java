/*
 * Checks expansion of variables, $?, escapes, $( substitutions and pipe placeholders against a
 * personal and a global variable map.
 */
package net.caldalia.bashcraft.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.caldalia.bashcraft.pipe.PipeValue;

class ExpanderTest {

    private final Variables variables = new VariableTable(new HashMap<>(Map.of("x", "5")),
            new HashMap<>(Map.of("x", "global", "g", "7")));
    /**
     * Substitution bodies come back upper-cased, which shows what text each $( handed over.
     */
    private final Expander.Substituter upper = body -> body.toUpperCase();

    private String expand(String line, int status) throws ExpansionException {
        return Expander.expand(line, variables, status, upper);
    }

    private String piped(String line, PipeValue value) throws ExpansionException {
        return Expander.expandParts(line, variables, 0, upper, new Expander.PipeInput(value, 9))
                .join(false);
    }

    @Test
    void variablesStatusAndSubstitutionsExpand() throws ExpansionException {
        // Plain $x reads the personal 5, and global.x reads the global value; g exists only
        // globally, so the plain name falls back to it; my.x is the personal x; braces end a name
        // before the x.
        assertEquals("say 5 global 7 5 7x", expand("say $x $global.x ${g} $my.x ${g}x", 0));
        assertEquals("status 3, $? stays", expand("status $?, \\$? stays", 3));
        // The outer body reaches the substituter once, with the inner $(hi) still in it.
        assertEquals("say ECHO $(HI) | B", expand("say $(echo $(hi) | b)", 0));
        assertEquals("$nope is not set",
                assertThrows(ExpansionException.class, () -> expand("say $nope", 0)).getMessage());
        assertEquals("unclosed $(",
                assertThrows(ExpansionException.class, () -> expand("say $(a", 0)).getMessage());
    }

    @Test
    void singleQuotesFreezeDollarButDoubleQuotesDoNot() throws ExpansionException {
        assertEquals("say '$x $(a)' \"5 A\"", expand("say '$x $(a)' \"$x $(a)\"", 0));
    }

    @Test
    void placeholdersReadThePipeOrItIsAppended() throws ExpansionException {
        PipeValue here = new PipeValue.Coordinates("1", "~2", "-3");
        // The coordinates fill {x}, {y} and {z}, and {result} takes the 9 passed with the value.
        assertEquals("tp -3 ~2 1 9", piped("tp {z} {y} {x} {result}", here));
        // With no placeholder, the trailing spaces go and the value is appended after one space.
        assertEquals("say at 1 ~2 -3", piped("say at  ", here));
        assertEquals("say {x} 4", piped("say \\{x}", new PipeValue.Numeric("4")));
        assertEquals("{x} is not available from text", assertThrows(ExpansionException.class,
                () -> piped("tp {x}", new PipeValue.Text("hi"))).getMessage());
        // Without a pipe, braces are plain text.
        assertEquals("say {x}", expand("say {x}", 0));
    }
}
