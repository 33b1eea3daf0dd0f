// Stand-in for Minecraft's ChatFormatting: the text colours the mod and the stand-in use.
package net.minecraft;

import java.util.Locale;

/**
 * Only eight of Minecraft's colours; the real enum has more.
 */
public enum ChatFormatting {
    DARK_AQUA,
    GOLD,
    GRAY,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
