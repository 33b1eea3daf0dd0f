package net.caldalia.bashcraft.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.caldalia.bashcraft.exec.Builtins.Call;
import net.caldalia.bashcraft.exec.Builtins.Kind;

class BuiltinsTest {

    @Test
    void classifyReadsTheFirstWordOrAnAssignment() {
        assertEquals(new Call(Kind.ECHO, "hi  there", null), Builtins.classify("  echo   hi  there "));
        assertEquals(new Call(Kind.JOBS, "", null), Builtins.classify("jobs"));
        assertEquals(new Call(Kind.UNSET, "my.x", "my.x"), Builtins.classify("unset my.x"));
        assertEquals(new Call(Kind.ASSIGN, "5", "x"), Builtins.classify("x=5"));
        assertEquals(new Call(Kind.ASSIGN, "hello world", "my.x"), Builtins.classify("my.x=hello world"));
        assertEquals(new Call(Kind.ASSIGN, "", "_x1"), Builtins.classify("_x1="));
        // Anything else is a platform command, its text untouched.
        for (String text : new String[] {"echoes hi", "Echo hi", "say x=5", "a.b=1", "1x=2", " tp @s "}) {
            assertEquals(new Call(Kind.NONE, text, null), Builtins.classify(text), text);
        }
    }

    @Test
    void eachBodyPointsPastTheEachWord() {
        assertEquals(8, Builtins.eachBody("  each  say {value}"));
        assertEquals(4, Builtins.eachBody("each"));
        assertEquals(0, Builtins.eachBody("eachsay hi"));
        assertEquals(0, Builtins.eachBody("say each hi"));
        // Not recursive: the body of an each inside an each starts at the inner each.
        assertEquals(5, Builtins.eachBody("each each say"));
    }

    @Test
    void unquoteDropsOpeningQuotesOnly() {
        assertEquals("a b", Builtins.unquote("\"a b\""));
        assertEquals("x=a \"b\" $c", Builtins.unquote("x='a \"b\" $c'"));
        assertEquals("don't", Builtins.unquote("don't"));
        assertEquals("a\\\"b", Builtins.unquote("\"a\\\"b\""));
        assertEquals("open rest", Builtins.unquote("'open rest"));
        assertEquals("ab", Builtins.unquote("\"a\"'b'"));
    }
}
