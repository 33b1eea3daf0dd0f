// Stand-in for Minecraft's PlayerList: who is online and who is an operator.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private static final int OP_LEVEL = 4;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Connects a player whose client listens on the other end, sends the command tree and announces the join. */
    public void placeNewPlayer(ServerPlayer player, ClientPacketListener client) {
        player.connection = new ServerGamePacketListenerImpl(server, player, client);
        client.connect(player.connection);
        players.add(player);
        server.getCommands().sendCommands(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, player.connection, server);
    }

    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.setRemoved();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public int getMaxPlayers() {
        // Always 8 in this stub, unlike Minecraft, which returns the server's configured maximum.
        return 8;
    }

    public boolean isOp(NameAndId profile) {
        return ops.containsKey(profile.id());
    }

    public int getOpLevel(NameAndId profile) {
        return ops.getOrDefault(profile.id(), 0);
    }

    /** Makes a player an operator; false when they already were one. */
    public boolean op(NameAndId profile) {
        return ops.putIfAbsent(profile.id(), OP_LEVEL) == null;
    }

    /** Takes operator rights away; false when the player had none. */
    public boolean deop(NameAndId profile) {
        return ops.remove(profile.id()) != null;
    }

    public void broadcastSystemMessage(Component message) {
        players.forEach(player -> player.sendSystemMessage(message));
    }
}
