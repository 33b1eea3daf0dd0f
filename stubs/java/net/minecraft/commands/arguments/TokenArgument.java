// Stand-in for Minecraft's selector, id, NBT path and score holder arguments: one space-free token.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TokenArgument implements ArgumentType<String> {
    public static TokenArgument token() {
        return new TokenArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String token = reader.readToken();
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected a value", reader);
        }
        return token;
    }
}
