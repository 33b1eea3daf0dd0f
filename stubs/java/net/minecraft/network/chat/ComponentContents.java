// Stand-in for Minecraft's ComponentContents: what a component itself says.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The English text of these contents. */
    String text();
}
