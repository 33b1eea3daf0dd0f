/*
 * Computes one Style per character of an input line from its ChainLayout. The parts between
 * commands are colored as syntax. Each command span is parsed with the Brigadier dispatcher, its
 * argument ranges get colors from a repeating cycle, and any remainder it could not read is marked
 * red. Placeholders and expander references are painted last, so they override the earlier colors.
 * format() renders any slice of the line by grouping runs of equal style.
 */
package net.caldalia.bashcraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.ParsedArgument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.caldalia.bashcraft.chain.ChainLayout;
import net.caldalia.bashcraft.exec.Builtins;
import net.caldalia.bashcraft.exec.Expander;
import net.caldalia.bashcraft.pipe.Placeholders;

public final class ChainStyles {

    private static final Style LITERAL = Style.EMPTY.withColor(ChatFormatting.GRAY);
    private static final Style UNPARSED = Style.EMPTY.withColor(ChatFormatting.RED);
    private static final Style SYNTAX = Style.EMPTY.withColor(ChatFormatting.DARK_AQUA);
    private static final Style PLACEHOLDER = Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE);
    /**
     * Argument colors are used in this order and repeat after the fifth.
     */
    private static final List<Style> ARGUMENTS = Stream.of(
                    ChatFormatting.AQUA,
                    ChatFormatting.YELLOW,
                    ChatFormatting.GREEN,
                    ChatFormatting.LIGHT_PURPLE,
                    ChatFormatting.GOLD
            )
            .map(Style.EMPTY::withColor)
            .toList();

    private final String value;
    /**
     * Holds one entry per character of value.
     */
    private final Style[] styles;
    private final boolean hasMessages;

    private ChainStyles(String value, Style[] styles, boolean hasMessages) {
        this.value = value;
        this.styles = styles;
        this.hasMessages = hasMessages;
    }

    public static <S> ChainStyles compute(
            String value,
            ChainLayout layout,
            CommandDispatcher<S> dispatcher,
            S source,
            Predicate<ParseResults<S>> isMessage
    ) {
        boolean hasMessages = false;
        Style[] styles = new Style[value.length()];
        Arrays.fill(styles, LITERAL);
        // Brigadier parses this masked copy, and its argument ranges are applied to value's styles
        // at the same indices.
        String masked = Placeholders.mask(Expander.mask(value));

        for (ChainLayout.Span span : layout.spans()) {
            if (span.kind() != ChainLayout.Kind.COMMAND) {
                fill(styles, span.start(), span.end(), SYNTAX);
                continue;
            }

            // The parse starts after the number of characters that Builtins.eachBody returns for
            // the span text.
            int start = span.start() + Builtins.eachBody(value.substring(span.start(), span.end()));
            // Commands that classify as BashCraft's own keep the default gray.
            if (ClientChains.isBashcraft(value.substring(start, span.end()))) {
                continue;
            }

            // Truncating at the span end stops the parser from reading into the next command.
            StringReader reader = new StringReader(masked.substring(0, span.end()));
            reader.setCursor(start);
            ParseResults<S> parse = dispatcher.parse(reader, source);
            // The flag is set if any one command span parses as a message.
            hasMessages |= isMessage.test(parse);
            int color = -1;

            for (ParsedArgument<S, ?> argument : parse.getContext().getLastChild().getArguments().values()) {
                // color starts at -1, so the first argument is AQUA and the sixth wraps back to
                // AQUA.
                if (++color >= ARGUMENTS.size()) {
                    color = 0;
                }
                fill(styles, argument.getRange().getStart(), argument.getRange().getEnd(), ARGUMENTS.get(color));
            }

            // Everything the parser left unread up to the span end is marked red.
            if (parse.getReader().canRead()) {
                fill(styles, parse.getReader().getCursor(), span.end(), UNPARSED);
            }
        }

        for (int[] range : Placeholders.ranges(value)) {
            fill(styles, range[0], range[1], PLACEHOLDER);
        }

        for (Expander.Reference reference : Expander.scan(value)) {
            if (reference.kind() != Expander.Kind.ESCAPED_DOLLAR && reference.kind() != Expander.Kind.BAD) {
                fill(styles, reference.start(), reference.end(), PLACEHOLDER);
            }
        }

        return new ChainStyles(value, styles, hasMessages);
    }

    public boolean hasMessages() {
        return hasMessages;
    }

    public boolean matches(String text) {
        return value.equals(text);
    }

    /**
     * offset maps index 0 of text to that index of value. Positions outside value render gray.
     * Styles GRAY, GRAY, AQUA give two parts.
     */
    public FormattedCharSequence format(String text, int offset) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        int i = 0;

        while (i < text.length()) {
            Style style = styleAt(offset + i);
            int next = i + 1;

            while (next < text.length() && styleAt(offset + next) == style) {
                next++;
            }

            parts.add(FormattedCharSequence.forward(text.substring(i, next), style));
            i = next;
        }

        return FormattedCharSequence.composite(parts);
    }

    private Style styleAt(int index) {
        return index >= 0 && index < styles.length ? styles[index] : LITERAL;
    }

    private static void fill(Style[] styles, int start, int end, Style style) {
        // Ranges are clamped to the array, and an end before the start gives an empty range. With
        // start -2 and end 3, indices 0 to 2 are filled.
        Arrays.fill(styles, Math.max(0, start), Math.min(styles.length, Math.max(start, end)), style);
    }
}
