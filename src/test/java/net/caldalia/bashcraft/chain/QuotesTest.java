/*
 * Checks where quotes open and close and where a $( substitution ends in a chain's text, with -1
 * meaning it never closes.
 */
package net.caldalia.bashcraft.chain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuotesTest {

    @Test
    void aQuoteOpensOnlyWhereNoLetterOrDigitPrecedesIt() {
        assertFalse(Quotes.opensQuote("say don't", 7));
        assertFalse(Quotes.opensQuote("a1\"", 2));
        assertTrue(Quotes.opensQuote("'it'", 0));
        assertTrue(Quotes.opensQuote("x=\"a b\"", 2));
        assertTrue(Quotes.opensQuote("{a:\"b\"}", 3));
    }

    @Test
    void backslashEscapesOnlyInsideDoubleQuotes() {
        // The backslash at index 2 escapes the quote at 3, so index 5 closes; inside single quotes
        // the backslash is plain, so index 3 closes.
        assertEquals(5, Quotes.closingQuote("\"a\\\"b\" c", 0));
        assertEquals(3, Quotes.closingQuote("'a\\'b'", 0));
        assertEquals(-1, Quotes.closingQuote("say \"abc", 4));
    }

    @Test
    void substitutionEndSkipsQuotesEscapesAndNesting() {
        String nested = "$(a (b) \")\" $(c)) d";
        // Index 16 is the last ')': the ')' of (b), the quoted ")" and the one ending $(c) are all
        // passed over.
        assertEquals(nested.indexOf(" d") - 1, Quotes.substitutionEnd(nested, 0));
        assertEquals(8, Quotes.substitutionEnd("$(a \\) b)", 0));
        assertEquals(-1, Quotes.substitutionEnd("$(a \"b)", 0));
        assertEquals(-1, Quotes.substitutionEnd("$(a (b)", 0));
    }
}
