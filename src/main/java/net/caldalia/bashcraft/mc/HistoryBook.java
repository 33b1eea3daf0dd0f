/*
 * Keeps one History per player UUID in a concurrent map. of creates it on first use through
 * computeIfAbsent, so concurrent callers share one instance, and after forget the next call starts
 * an empty history.
 */
package net.caldalia.bashcraft.mc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.caldalia.bashcraft.exec.History;

/** Each player's command history, kept across dispatches until the player is forgotten. */
public final class HistoryBook {
    private static final Map<UUID, History> BOOK = new ConcurrentHashMap<>();

    private HistoryBook() {
    }

    public static History of(ServerPlayer player) {
        return BOOK.computeIfAbsent(player.getUUID(), id -> new History());
    }

    public static void forget(UUID player) {
        BOOK.remove(player);
    }
}
