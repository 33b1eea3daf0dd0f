// Stand-in for Minecraft's ServerCommandSuggestionsProvider: completes a command a client sent.
package net.minecraft.server.network;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.Suggestions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class ServerCommandSuggestionsProvider {
    private final ServerPlayer player;

    public ServerCommandSuggestionsProvider(ServerPlayer player) {
        this.player = player;
    }

    public CompletableFuture<Suggestions> tryProcessRequest(String command) {
        StringReader reader = new StringReader(command);
        if (reader.canRead() && reader.peek() == '/') {
            reader.skip();
        }
        CommandDispatcher<CommandSourceStack> dispatcher = player.getServer().getCommands().getDispatcher();
        ParseResults<CommandSourceStack> parse = dispatcher.parse(reader, player.createCommandSourceStack());
        // The whole suggestion list goes back; Minecraft cuts what it sends the client to the
        // first 1000 suggestions.
        return dispatcher.getCompletionSuggestions(parse);
    }
}
