/*
 * Keeps named string variables in the server's command storage under bashcraft:vars, split into a
 * "global" holder and per-player holders under "players" keyed by UUID string. Each operation
 * loads the root tag afresh, wraps the relevant holders in TagStrings views and hands them to a
 * VariableTable, which does scope lookup, trust and permission checks. Writes create missing
 * holders, mutate them through the views, then a save in a finally block prunes empty holders and
 * stores the root back. The player key, whether personal variables are preferred, and global write
 * permission are fixed once in of.
 */
package net.caldalia.bashcraft.mc;

import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.CommandStorage;
import net.caldalia.bashcraft.exec.ExpansionException;
import net.caldalia.bashcraft.exec.VariableTable;
import net.caldalia.bashcraft.exec.Variables;

/** Variables in the backing {@link CommandStorage} under {@code bashcraft:vars}. */
public final class StorageVariables implements Variables {

    private static final Identifier ID = Identifier.fromNamespaceAndPath("bashcraft", "vars");

    private final CommandStorage storage;
    /**
     * UUID string of the source entity when it is a ServerPlayer, otherwise null; it is the key
     * under "players".
     */
    private final String player;
    /**
     * True when Sources.typist finds a typist; passed to VariableTable and inverted by elevated.
     */
    private final boolean preferMine;
    private final boolean globalWritable;

    private StorageVariables(final CommandStorage storage,
                             final String player,
                             final boolean preferMine,
                             final boolean globalWritable) {
        this.storage = storage;
        this.player = player;
        this.preferMine = preferMine;
        this.globalWritable = globalWritable;
    }

    public static StorageVariables of(final CommandSourceStack source) {
        // The player key comes from the source entity, while preferMine comes from Sources.typist,
        // so the two are computed independently of each other.
        final var player = source.getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        return new StorageVariables(source.getServer().getCommandStorage(),
                player == null ? null : player.getUUID().toString(),
                Sources.typist(source).isPresent(),
                Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source));
    }

    @Override
    public Optional<String> get(final Variables.Scope scope, final String name) {
        return table(this.storage.get(ID), false).get(scope, name);
    }

    /** Sources without a typing player count as elevated. */
    @Override
    public boolean elevated() {
        return !this.preferMine;
    }

    @Override
    public boolean trusted(final Variables.Scope scope, final String name) {
        return table(this.storage.get(ID), false).trusted(scope, name);
    }

    @Override
    public void set(final Variables.Scope scope, final String name, final String value)
            throws ExpansionException {
        final var root = this.storage.get(ID);
        try {
            // With forWrite true, table creates "global" and this player's holder if absent, so
            // the views have an attached tag to write into.
            table(root, true).set(scope, name, value);
        } finally {
            // Save even when validation aborts, so auto-created empty holders get pruned.
            save(root);
        }
    }

    @Override
    public void unset(final Variables.Scope scope, final String name) throws ExpansionException {
        final var root = this.storage.get(ID);
        try {
            table(root, true).unset(scope, name);
        } finally {
            save(root);
        }
    }

    /**
     * For writes, auto-create the scope holders. The handles are live views, mutated in
     * place and persisted by {@link #save}. Reads use the non-creating variant.
     */
    private VariableTable table(final CompoundTag root, final boolean forWrite) {
        final var global = forWrite ? child(root, "global") : root.getCompoundOrEmpty("global");
        final Map<String, String> globalSet = new TagStrings(global);
        // Without a player, the global view is passed as both the personal and the global map.
        if (this.player == null) {
            return new VariableTable(globalSet, globalSet, this.preferMine, this.globalWritable);
        }
        // Reads use getCompoundOrEmpty, so a missing holder yields an empty tag that is never
        // attached to root; reading an absent player's variable leaves the stored structure
        // unchanged.
        final var mine = forWrite
                ? child(child(root, "players"), this.player)
                : root.getCompoundOrEmpty("players").getCompoundOrEmpty(this.player);
        return new VariableTable(new TagStrings(mine), globalSet, this.preferMine, this.globalWritable);
    }

    private void save(final CompoundTag root) {
        // Prune the empty holders that writes may have auto-created.
        root.getCompound("global").filter(CompoundTag::isEmpty).ifPresent(tag -> root.remove("global"));
        if (this.player != null) {
            root.getCompound("players").ifPresent(players -> {
                // For example, after unsetting a player's only variable their UUID entry is
                // removed, and if no other player has one, "players" goes too.
                if (players.getCompoundOrEmpty(this.player).isEmpty()) {
                    players.remove(this.player);
                }
                if (players.isEmpty()) {
                    root.remove("players");
                }
            });
        }
        this.storage.set(ID, root);
    }

    /**
     * Returns the existing compound under key, or creates, attaches and returns an empty one, so
     * puts through the returned tag reach root.
     */
    private static CompoundTag child(final CompoundTag parent, final String key) {
        return parent.getCompound(key).orElseGet(() -> {
            final var child = new CompoundTag();
            parent.put(key, child);
            return child;
        });
    }
}
