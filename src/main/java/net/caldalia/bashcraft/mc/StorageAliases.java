package net.caldalia.bashcraft.mc;

import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.CommandStorage;
import net.caldalia.bashcraft.exec.AliasTable;
import net.caldalia.bashcraft.exec.Aliases;
import net.caldalia.bashcraft.exec.ExpansionException;

/**
 * Aliases in the backing {@link CommandStorage} under {@code bashcraft:aliases}, shaped
 * {@code {global: {...alias: body}, players: {<uuid>: {...}}}}. Read through an
 * {@link AliasTable} built on a fresh load per operation; the typist is captured once
 * when the resolver is created, and without a typist only the global aliases are seen.
 */
public final class StorageAliases implements Aliases {

    /**
     * Storage key shared by every resolver; the stored root holds the optional "global" and
     * "players" compounds.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("bashcraft", "aliases");

    private final MinecraftServer server;
    private final CommandStorage storage;
    private final ServerPlayer typist;
    private final boolean globalWritable;
    private final Predicate<String> isCommand;

    private StorageAliases(final MinecraftServer server,
                           final ServerPlayer typist,
                           final boolean globalWritable) {
        this.server = server;
        this.storage = server.getCommandStorage();
        this.typist = typist;
        this.globalWritable = globalWritable;
        // A name counts as a command when the live dispatcher root has a child with that name, so
        // commands registered later are seen too.
        this.isCommand = name -> server.getCommands().getDispatcher().getRoot().getChild(name) != null;
    }

    /**
     * The typist is null for sources with no typing player, which restricts the table to global
     * aliases. Global writes need gamemaster permission, checked once here.
     */
    public static StorageAliases of(final CommandSourceStack source) {
        return new StorageAliases(source.getServer(),
                Sources.typist(source).orElse(null),
                Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source));
    }

    @Override
    public Optional<String> body(final String name) {
        // Reads never create holders, so looking up an alias leaves the stored NBT unchanged.
        return table(this.storage.get(ID), false).body(name);
    }

    @Override
    public void define(final boolean global, final String name, final String body) throws ExpansionException {
        // The loaded root is mutated in place through TagStrings views and then written back by
        // save.
        final var root = this.storage.get(ID);
        try {
            table(root, true).define(global, name, body);
        } finally {
            // Saves even when define throws, so holders created by the write pass get pruned
            // rather than left empty.
            save(root);
        }
        // Global aliases change every player's typeable surface; personal ones only mine.
        AliasSync.changed(this.server, global ? null : this.typist);
    }

    @Override
    public void remove(final boolean global, final String name) throws ExpansionException {
        final var root = this.storage.get(ID);
        try {
            table(root, true).remove(global, name);
        } finally {
            save(root);
        }
        // A personal removal resyncs only the typist; a global one resyncs all players.
        AliasSync.changed(this.server, global ? null : this.typist);
    }

    @Override
    public List<String> listing() {
        return table(this.storage.get(ID), false).listing();
    }

    /**
     * The player's typeable surface — global plus their personal aliases, filtered
     * through {@link AliasTable#callable}. For {@link AliasSync}; recomputed per call.
     */
    public static List<String> names(final MinecraftServer server, final ServerPlayer player) {
        // Reads the same stored root as the resolvers but never creates holders, so a player with
        // no personal aliases sees only the global ones.
        final var root = server.getCommandStorage().get(ID);
        // TreeSet sorts the names and merges a personal alias that shares a global name into one
        // entry.
        final TreeSet<String> names = new TreeSet<>(
                root.getCompoundOrEmpty("global").keySet());
        names.addAll(root.getCompoundOrEmpty("players")
                .getCompoundOrEmpty(player.getUUID().toString()).keySet());
        return AliasTable.callable(names);
    }

    /**
     * Builds the table over the global and the typist's personal holders; writes
     * auto-create missing holders, reads don't.
     */
    private AliasTable table(final CompoundTag root, final boolean forWrite) {
        final var global = forWrite ? child(root, "global") : root.getCompoundOrEmpty("global");
        final TagStrings globalSet = new TagStrings(global);
        if (this.typist == null) {
            // With no typist, the global holder serves as both the personal and the global side,
            // and the false flag marks that no personal holder exists.
            return new AliasTable(globalSet, globalSet, false, this.globalWritable, this.isCommand);
        }
        final var uuid = this.typist.getUUID().toString();
        final var mine = forWrite
                ? child(child(root, "players"), uuid)
                : root.getCompoundOrEmpty("players").getCompoundOrEmpty(uuid);
        return new AliasTable(new TagStrings(mine), globalSet, true, this.globalWritable, this.isCommand);
    }

    private void save(final CompoundTag root) {
        // Drop empty holders so the stored NBT stays minimal.
        root.getCompound("global").filter(CompoundTag::isEmpty).ifPresent(tag -> root.remove("global"));
        if (this.typist != null) {
            final var uuid = this.typist.getUUID().toString();
            root.getCompound("players").ifPresent(players -> {
                // Only the typist's own holder is pruned; other players' empty holders stay
                // untouched.
                if (players.getCompoundOrEmpty(uuid).isEmpty()) {
                    players.remove(uuid);
                }
                if (players.isEmpty()) {
                    root.remove("players");
                }
            });
        }
        this.storage.set(ID, root);
    }

    private static CompoundTag child(final CompoundTag parent, final String key) {
        // Returns the existing compound or attaches a new empty one, so later writes land inside
        // the root.
        return parent.getCompound(key).orElseGet(() -> {
            final var child = new CompoundTag();
            parent.put(key, child);
            return child;
        });
    }
}
