package net.caldalia.bashcraft.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.caldalia.bashcraft.config.BashcraftConfig;
import net.caldalia.bashcraft.mc.AliasSync;
import net.caldalia.bashcraft.mc.TransparentHooks;

/**
 * Registers the mod's custom-payload packets and announces Bashcraft on the
 * connection.
 *
 * <p>On join, a client that can receive {@link HelloPayload} is sent one, and
 * every player is sent the alias names. {@code ServerPlayNetworking.canSend}
 * tells whether a given player has Bashcraft.
 */
public final class BashcraftNetwork {
    private BashcraftNetwork() {
    }

    /** Registers payload codecs and the join-time Bashcraft announcement. */
    public static void register() {
        // Both payload types must be registered before JOIN fires, because sendPacket needs a
        // registered codec for the type.
        PayloadTypeRegistry.clientboundPlay().register(HelloPayload.TYPE, HelloPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AliasNamesPayload.TYPE, AliasNamesPayload.CODEC);

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Only a client that registered the hello channel gets the announcement, so vanilla
            // clients are not sent an unknown payload.
            if (ServerPlayNetworking.canSend(handler, HelloPayload.TYPE)) {
                // The flag is true only when the config enables transparent mode and the hooks
                // really applied, so the client is never told of a mode that is not active.
                boolean transparent = BashcraftConfig.get().transparentMode && TransparentHooks.applied();
                sender.sendPacket(new HelloPayload(HelloPayload.PROTOCOL, transparent));
            }
            // Alias names go to every player, with or without Bashcraft, unlike the hello packet.
            AliasSync.send(server, handler.getPlayer());
        });
    }
}
