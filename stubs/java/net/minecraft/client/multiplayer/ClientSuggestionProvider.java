// Stand-in for Minecraft's ClientSuggestionProvider.
package net.minecraft.client.multiplayer;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * The source of the client's command parses, which asks the server for completions.
 */
public class ClientSuggestionProvider {
    private final ClientPacketListener connection;

    public ClientSuggestionProvider(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** How an argument with the server's own completions completes: the server completes the text typed so far. */
    public static CompletableFuture<Suggestions> askServer(CommandContext<ClientSuggestionProvider> context,
            SuggestionsBuilder builder) {
        return context.getSource().customSuggestion(context);
    }

    public CompletableFuture<Suggestions> customSuggestion(CommandContext<?> context) {
        // Completes at once; Minecraft waits for the server's reply.
        return CompletableFuture.completedFuture(connection.requestSuggestions(context.getInput()));
    }
}
