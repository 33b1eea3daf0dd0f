// Stand-in for Minecraft's SignableCommand: whether a parsed command carries a chat message a player signs.
package net.minecraft.network.chat;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.arguments.MessageArgument;

public final class SignableCommand {
    private SignableCommand() {
    }

    public static boolean hasSignableArguments(ParseResults<?> parse) {
        return parse.getContext().getNodes().stream().anyMatch(node -> node.node().getType() instanceof MessageArgument);
    }
}
