// Stand-in for Minecraft's MessageArgument: the rest of the line as a chat message, which a player signs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

public final class MessageArgument implements ArgumentType<String> {
    public static MessageArgument message() {
        return new MessageArgument();
    }

    @Override
    public String parse(StringReader reader) {
        return StringArgumentType.greedyString().parse(reader);
    }
}
