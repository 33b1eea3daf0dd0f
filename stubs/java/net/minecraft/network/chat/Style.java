// Stand-in for Minecraft's Style: a text colour and the insertion (an entity's plain name).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, String insertion) {
    public static final Style EMPTY = new Style(null, null);

    public Style withColor(ChatFormatting color) {
        return new Style(color, insertion);
    }

    public Style withInsertion(String insertion) {
        return new Style(color, insertion);
    }

    public String getInsertion() {
        return insertion;
    }
}
