package net.caldalia.bashcraft.mc;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.caldalia.bashcraft.network.AliasNamesPayload;

/** Sends the alias names to clients that can receive them. */
public final class AliasSync {
    private AliasSync() {
    }

    /** After aliases change: resends to one player, or to everyone online when player is null. */
    public static void changed(MinecraftServer server, ServerPlayer player) {
        // A null player means the change affects everyone, so all online players are resent.
        if (player != null) {
            send(server, player);
        } else {
            server.getPlayerList().getPlayers().forEach(online -> send(server, online));
        }
    }

    public static void send(MinecraftServer server, ServerPlayer player) {
        // Clients without the payload channel are skipped instead of being sent a packet they
        // cannot handle.
        if (ServerPlayNetworking.canSend(player, AliasNamesPayload.TYPE)) {
            ServerPlayNetworking.send(player, new AliasNamesPayload(StorageAliases.names(server, player)));
        }
    }
}
