// Stand-in for Minecraft's Language: the English renderings of the translation keys in use.
package net.minecraft.locale;

import java.util.Map;

public final class Language {
    /**
     * Only the keys listed here translate. Minecraft loads its full English table, so any other
     * key shows as the key itself in this stub.
     */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("chat.type.text", "<%s> %s"),
            Map.entry("chat.type.announcement", "[%s] %s"),
            Map.entry("chat.type.admin", "[%s: %s]"),
            Map.entry("chat.square_brackets", "[%s]"),
            Map.entry("commands.time.query", "The time is %s"),
            Map.entry("commands.scoreboard.objectives.add.success", "Created new objective %s"),
            Map.entry("commands.scoreboard.objectives.add.duplicate", "An objective already exists by that name"),
            Map.entry("arguments.objective.notFound", "Unknown scoreboard objective '%s'"),
            Map.entry("commands.scoreboard.players.set.success.single", "Set %s for %s to %s"),
            Map.entry("commands.scoreboard.players.get.success", "%s has %s %s"),
            Map.entry("commands.scoreboard.players.get.null", "Can't get value of %s for %s; none is set"),
            Map.entry("commands.scoreboard.players.list.success", "There are %s tracked entity/entities: %s"),
            Map.entry("commands.scoreboard.players.list.empty", "There are no tracked entities"),
            Map.entry("commands.data.storage.query", "Storage %s has the following contents: %s"),
            Map.entry("commands.data.storage.modified", "Modified storage %s"),
            Map.entry("arguments.nbtpath.nothing_found", "Found no elements matching %s"),
            Map.entry("commands.tag.add.success.single", "Added tag '%s' to %s"),
            Map.entry("commands.tag.add.failed", "Target either already has the tag or has too many tags"),
            Map.entry("commands.tag.list.single.success", "%s has %s tags: %s"),
            Map.entry("commands.tag.list.single.empty", "%s has no tags"),
            Map.entry("commands.list.players", "There are %s of a max of %s players online: %s"),
            Map.entry("commands.function.success.single", "Executed %s command(s) from function %s"),
            Map.entry("arguments.function.unknown", "Unknown function %s"),
            Map.entry("commands.op.success", "Made %s a server operator"),
            Map.entry("commands.op.failed", "Nothing changed. The player already is an operator"),
            Map.entry("commands.deop.success", "Made %s no longer a server operator"),
            Map.entry("commands.deop.failed", "Nothing changed. The player is not an operator"),
            Map.entry("argument.entity.notfound.player", "No player was found"));

    private Language() {
    }

    /** The English text for a key; an unknown key reads as itself. */
    public static String get(String key) {
        return ENGLISH.getOrDefault(key, key);
    }
}
