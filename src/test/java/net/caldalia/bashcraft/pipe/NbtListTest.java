/*
 * Checks splitting NBT list text into element strings, and empty results for text that is not one
 * whole list.
 */
package net.caldalia.bashcraft.pipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class NbtListTest {

    @Test
    void elementsLoseQuotesAndSuffixesButNestingStaysWhole() {
        assertEquals(Optional.of(List.of("1", "2")), NbtList.elements("[1, 2]"));
        assertEquals(Optional.of(List.of("1", "2")), NbtList.elements("[I; 1, 2]"));
        // The B; prefix and the b, B, d, L and f suffixes are dropped, so 1.0E10f gives 1.0E10.
        assertEquals(Optional.of(List.of("1", "-2", "1.5", "3", "1.0E10")),
                NbtList.elements("[B;1b,-2B, 1.5d, 3L, 1.0E10f]"));
        assertEquals(Optional.of(List.of("a, b", "it's", "say \"hi\"")),
                NbtList.elements("[\"a, b\", \"it's\", 'say \\\"hi\\\"']"));
        // The ] inside the quoted value does not end the list, and nested compounds and lists stay
        // whole.
        assertEquals(Optional.of(List.of("{a:1,b:\"x],y\"}", "[2, [3]]", "abc")),
                NbtList.elements("[ {a:1,b:\"x],y\"} , [2, [3]], abc ]"));
        assertEquals(Optional.of(List.of()), NbtList.elements("[]"));
        assertEquals(Optional.of(List.of()), NbtList.elements("[I;]"));
    }

    @Test
    void textThatIsNotOneWholeListGivesNothing() {
        // These are a bare number, a quoted string, a missing ], two lists, an unclosed string and
        // a mismatched brace.
        for (String text : new String[] {"5", "\"[1]\"", "[1, 2", "[1] [2]", "[\"a]", "[1}]"}) {
            assertTrue(NbtList.elements(text).isEmpty(), text);
        }
    }
}
