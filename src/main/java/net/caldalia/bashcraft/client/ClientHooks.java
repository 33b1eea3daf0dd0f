/*
 * Logs only the first chat-highlighting failure, and LOGGED is never reset. compareAndSet lets
 * exactly one caller log, even across threads.
 */
package net.caldalia.bashcraft.client;

import java.util.concurrent.atomic.AtomicBoolean;

import net.caldalia.bashcraft.Bashcraft;

public final class ClientHooks {

    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private ClientHooks() {}

    public static void failed(RuntimeException e) {
        if (LOGGED.compareAndSet(false, true)) {
            Bashcraft.LOGGER.error("BashCraft: chat highlighting failed, falling back to vanilla for this line", e);
        }
    }
}
