package net.caldalia.bashcraft.mc;

import java.util.Optional;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.caldalia.bashcraft.mixin.CommandSourceStackAccessor;

/** Source-stack introspection the adapter needs to find who typed what. */
public final class Sources {
    private Sources() {
    }

    /**
     * The player who typed the command, if any: the source's entity must be a player, the source must
     * not be silent, and the source must unwrap to that player's own command source.
     */
    public static Optional<ServerPlayer> typist(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player && !source.isSilent()) {
            // Identity with the player's own command source tells a direct typist apart from a
            // player-run execute or function.
            return origin(source) == player.commandSource() ? Optional.of(player) : Optional.empty();
        }
        return Optional.empty();
    }

    /** Unwraps tee wrappers to the true command source, whatever sat innermost. */
    public static CommandSource origin(CommandSourceStack source) {
        CommandSource origin = ((CommandSourceStackAccessor) source).bashcraft$source();
        while (origin instanceof TeeSource tee) origin = tee.target();
        return origin;
    }

    /** The online player whose own command source this source unwraps to, by identity. */
    public static Optional<ServerPlayer> starter(CommandSourceStack source) {
        CommandSource origin = origin(source);
        // Matching is by identity, so a source built from a player's own command source maps back
        // to that player.
        return source.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player.commandSource() == origin)
                .findFirst();
    }

    /** Whether a player typed this directly, with no tee wrapper on the source. */
    public static boolean typedDirectly(CommandSourceStack source) {
        // A player's chain output is already teed, so this is true only at the outermost dispatch.
        return !(((CommandSourceStackAccessor) source).bashcraft$source() instanceof TeeSource)
                && typist(source).isPresent();
    }
}
