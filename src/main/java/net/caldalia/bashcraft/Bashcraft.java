/*
 * Server-side entry point. It loads the config, registers the /sh command and networking, then
 * hooks per-player cleanup on disconnect and runs ServerJobs on every server tick. Job state is
 * cleared at server start and stop, and a warning is logged at start if transparent mode is on but
 * its hooks report they did not apply.
 */
package net.caldalia.bashcraft;

import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.caldalia.bashcraft.command.ShCommand;
import net.caldalia.bashcraft.config.BashcraftConfig;
import net.caldalia.bashcraft.mc.HistoryBook;
import net.caldalia.bashcraft.mc.ServerJobs;
import net.caldalia.bashcraft.mc.TransparentHooks;
import net.caldalia.bashcraft.network.BashcraftNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bashcraft implements ModInitializer {
    public static final String MOD_ID = "bashcraft";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Loaded first so that the later registrations and the SERVER_STARTING check can read
        // BashcraftConfig.get().
        BashcraftConfig.load(FabricLoader.getInstance().getConfigDir().resolve("bashcraft.json"));
        ShCommand.register();
        BashcraftNetwork.register();

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID player = handler.getPlayer().getUUID();
            HistoryBook.forget(player);
            // server.execute runs this on the server thread, the same thread that drives
            // ServerJobs.tick, while HistoryBook.forget runs directly on the calling thread.
            server.execute(() -> ServerJobs.forget(player));
        });
        ServerTickEvents.END_SERVER_TICK.register(ServerJobs::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerJobs.clear());
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Clearing at start as well as at stop drops any jobs left from an earlier server run
            // in the same process.
            ServerJobs.clear();
            if (BashcraftConfig.get().transparentMode && !TransparentHooks.applied()) {
                LOGGER.warn("BashCraft: transparent mode hooks did not apply to this Minecraft version; use /sh instead");
            }
        });

        LOGGER.info("BashCraft loaded");
    }
}
