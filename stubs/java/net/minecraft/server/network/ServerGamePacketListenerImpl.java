// Stand-in for Minecraft's ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server end of one player's connection. The client end listens in the same process, so
 * packets are handed over directly; custom payloads still go through their registered codec and a
 * byte buffer.
 */
public class ServerGamePacketListenerImpl implements PacketSender {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ClientPacketListener client;
    private final ServerCommandSuggestionsProvider suggestions;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, ClientPacketListener client) {
        this.server = server;
        this.player = player;
        this.client = client;
        this.suggestions = new ServerCommandSuggestionsProvider(player);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Whether the player's client listens on the channel. */
    public boolean canSend(Identifier channel) {
        return client.canReceive(channel);
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        ByteBuf buffer = Unpooled.buffer();
        PayloadTypeRegistry.clientboundPlay().<CustomPacketPayload>codec(id).encode(buffer, payload);
        client.handleCustomPayload(id, buffer);
    }

    public void sendSystemMessage(Component message) {
        client.handleSystemChat(message);
    }

    public void sendCommands(CommandNode<CommandSourceStack> root) {
        client.handleCommands(root, player.createCommandSourceStack());
    }

    /** A command typed in chat, without its slash; handled on the server thread, like every packet from the client. */
    public void handleChatCommand(String command) {
        // The caller waits until the server thread has run it, unlike Minecraft, whose network
        // thread hands packets over without waiting.
        server.submit(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command)).join();
    }

    /** A plain chat message, shown to everyone. */
    public void handleChat(String message) {
        server.submit(() -> server.getPlayerList().broadcastSystemMessage(
                Component.translatable("chat.type.text", player.getDisplayName(), message))).join();
    }

    /** The client asks the server to complete a typed command. */
    public Suggestions handleCustomCommandSuggestions(String command) {
        return server.submit(() -> suggestions.tryProcessRequest(command).join()).join();
    }
}
