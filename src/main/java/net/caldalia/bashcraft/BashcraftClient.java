/*
 * Client entry point. It forwards the alias names and hello data (protocol and transparent-mode
 * flag) that the server sends into ClientChains, and resets ClientChains when a connection is set
 * up or closed.
 */
package net.caldalia.bashcraft;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.caldalia.bashcraft.client.ClientChains;
import net.caldalia.bashcraft.network.AliasNamesPayload;
import net.caldalia.bashcraft.network.HelloPayload;

public class BashcraftClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(AliasNamesPayload.TYPE, (payload, context) -> ClientChains.acceptAliases(payload.names()));
        ClientPlayNetworking.registerGlobalReceiver(HelloPayload.TYPE, (payload, context) -> ClientChains.accept(payload.protocol(), payload.transparentMode()));
        // Clearing on INIT as well as DISCONNECT drops anything received from the previous server
        // before the new one's payloads arrive.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> ClientChains.clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientChains.clear());
    }
}
