/*
 * Checks how command text is sorted into a builtin call with its argument text and name, where an
 * each body starts, and how opening quotes are removed.
 */
package net.caldalia.bashcraft.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.caldalia.bashcraft.exec.Builtins.Call;
import net.caldalia.bashcraft.exec.Builtins.Kind;

class BuiltinsTest {

    @Test
    void classifyReadsTheFirstWordOrAnAssignment() {
        // The surrounding spaces are dropped and the inner double space of the argument stays; the
        // name field is null here.
        assertEquals(new Call(Kind.ECHO, "hi  there", null), Builtins.classify("  echo   hi  there "));
        assertEquals(new Call(Kind.JOBS, "", null), Builtins.classify("jobs"));
        assertEquals(new Call(Kind.UNSET, "my.x", "my.x"), Builtins.classify("unset my.x"));
        assertEquals(new Call(Kind.ASSIGN, "hello world", "my.x"), Builtins.classify("my.x=hello world"));
        // Anything else is a platform command, its text untouched.
        for (String text : new String[] {"Echo hi", "say x=5"}) {
            assertEquals(new Call(Kind.NONE, text, null), Builtins.classify(text), text);
        }
    }

    @Test
    void eachBodyPointsPastTheEachWord() {
        // Two leading spaces, the four letters and two more spaces put the body at index 8.
        assertEquals(8, Builtins.eachBody("  each  say {value}"));
        assertEquals(4, Builtins.eachBody("each"));
        assertEquals(0, Builtins.eachBody("eachsay hi"));
    }

    @Test
    void unquoteDropsOpeningQuotesOnly() {
        assertEquals("x=a \"b\" $c", Builtins.unquote("x='a \"b\" $c'"));
        assertEquals("open rest", Builtins.unquote("'open rest"));
    }
}
