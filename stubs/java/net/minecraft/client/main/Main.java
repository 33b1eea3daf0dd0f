// Stand-in for Minecraft's client with its integrated server.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.game.GameSession;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * One player, an operator, joins the server; what they type is shown in the chat box and then
 * sent.
 */
public final class Main implements GameSession {
    private static final String PLAYER = "Steve";

    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final ServerPlayer player;

    /**
     * Minecraft's Main is a static entry point; this stub is a session Knot constructs, which
     * starts the server and joins the player itself.
     */
    public Main(Path gameDir, Consumer<String> screen) {
        server = new MinecraftServer(gameDir);
        server.start();
        minecraft = new Minecraft(screen);
        connection = new ClientPacketListener(minecraft);
        minecraft.player = new LocalPlayer(connection);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, minecraft);
        player = new ServerPlayer(server, new NameAndId(UUID.nameUUIDFromBytes(PLAYER.getBytes(StandardCharsets.UTF_8)), PLAYER));
        server.submit(() -> {
            server.getPlayerList().op(player.nameAndId());
            server.getPlayerList().placeNewPlayer(player, connection);
        }).join();
    }

    @Override
    public void type(String line) {
        EditBox input = new EditBox();
        input.setValue(line);
        CommandSuggestions chatBox = new CommandSuggestions(minecraft, input, false);
        chatBox.updateCommandInfo();
        chatBox.render();
        if (line.startsWith("/")) {
            // No packet is sent; the server end's handler is called directly.
            connection.getConnection().handleChatCommand(line.substring(1));
        } else if (!line.isBlank()) {
            connection.getConnection().handleChat(line);
        }
    }

    @Override
    public void close() {
        server.submit(() -> server.getPlayerList().remove(player)).join();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
        server.stop();
    }
}
