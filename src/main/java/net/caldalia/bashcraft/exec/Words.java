package net.caldalia.bashcraft.exec;

import java.util.ArrayList;
import java.util.List;

import net.caldalia.bashcraft.chain.Quotes;

/**
 * Quote-aware word splitter. Whitespace separates words except inside quotes; a quote opens only
 * where {@link Quotes} says it does, and an unterminated quote runs to the end of the text. Quote
 * characters are removed from the word text.
 */
public final class Words {
    private Words() {}

    /** A word with its quotes removed, and the span of the source text it came from. */
    public record Word(String text, int start, int end) {}

    public static List<String> split(String text) {
        return spans(text).stream().map(Word::text).toList();
    }

    /** Every word of {@code text} with its span; the span includes any quote characters. */
    public static List<Word> spans(String text) {
        List<Word> words = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Whitespace only ends a word outside quotes; quoted spans are skipped whole below.
            if (Character.isWhitespace(c)) {
                if (start >= 0) {
                    words.add(new Word(Builtins.unquote(text.substring(start, i)), start, i));
                    start = -1;
                }
                i++;
                continue;
            }
            if (start < 0) start = i;
            // A quote character that does not open a quote is kept as ordinary word text.
            if ((c == '"' || c == '\'') && Quotes.opensQuote(text, i)) {
                int close = Quotes.closingQuote(text, i);
                // An unterminated quote swallows the rest of the text into the current word.
                i = close < 0 ? text.length() : close + 1;
            } else i++;
        }
        if (start >= 0) {
            // The final word has no trailing whitespace to close it, so it is flushed here.
            words.add(new Word(Builtins.unquote(text.substring(start)), start, text.length()));
        }
        return words;
    }
}
