// Stand-in for Minecraft's FormattedCharSequence: styled runs of text, as the chat box draws them.
package net.minecraft.util;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Hands each run of equally styled text to the sink, in order. */
    void accept(BiConsumer<String, Style> sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> sink.accept(text, style);
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> parts.forEach(part -> part.accept(sink));
    }
}
