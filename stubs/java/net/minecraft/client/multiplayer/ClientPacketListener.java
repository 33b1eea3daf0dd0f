// Stand-in for Minecraft's ClientPacketListener.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import io.netty.buffer.ByteBuf;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * The client end of the connection. It keeps the client's copy of the server's command tree,
 * decodes custom payloads and shows chat messages.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider(this);
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private ServerGamePacketListenerImpl server;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Joins the connection's server end. */
    public void connect(ServerGamePacketListenerImpl server) {
        this.server = server;
    }

    public ServerGamePacketListenerImpl getConnection() {
        return server;
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    public boolean canReceive(Identifier channel) {
        return ClientPlayNetworking.hasReceiver(channel);
    }

    public void handleCustomPayload(Identifier id, ByteBuf buffer) {
        // An unregistered id throws here; Minecraft reads an unknown payload as a discarded one.
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().codec(id).decode(buffer);
        ClientPlayNetworking.receive(payload);
    }

    public void handleSystemChat(Component message) {
        minecraft.show("chat: " + message.getString());
    }

    /**
     * The server's tree as sent to this player: names and argument types of the nodes they may use.
     * A literal completes from its own name and an argument from its type, here on the client; only
     * an argument with its own completions on the server asks the server.
     */
    public void handleCommands(CommandNode<CommandSourceStack> root, CommandSourceStack player) {
        CommandNode<ClientSuggestionProvider> copy = new CommandNode<>("", null);
        copy(root, copy, player);
        commands = new CommandDispatcher<>(copy);
    }

    private static void copy(CommandNode<CommandSourceStack> from, CommandNode<ClientSuggestionProvider> to,
            CommandSourceStack player) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            if (child.canUse(player)) {
                CommandNode<ClientSuggestionProvider> node = new CommandNode<>(child.getName(), child.getType(),
                        child.getCommand() == null ? null : context -> 0, source -> true,
                        child.getCustomSuggestions() == null ? null : ClientSuggestionProvider::askServer);
                copy(child, node, player);
                to.addChild(node);
            }
        }
    }

    public Suggestions requestSuggestions(String command) {
        // A direct call answers at once; Minecraft sends a request packet and waits for the reply.
        return server.handleCustomCommandSuggestions(command);
    }
}
