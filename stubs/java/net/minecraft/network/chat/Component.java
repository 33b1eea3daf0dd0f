// Stand-in for Minecraft's Component: chat text made of contents, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    ComponentContents getContents();

    List<Component> getSiblings();

    Style getStyle();

    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        getSiblings().forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        // Sibling styles are lost because the whole string takes this component's style, unlike
        // Minecraft, which keeps each part's own style.
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY);
    }
}
