/*
 * Checks how the alias table looks up, writes, removes and lists aliases across a player's
 * personal map and the shared global map, and which names it refuses.
 */
package net.caldalia.bashcraft.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class AliasTableTest {

    /**
     * Mutable so that a test can register a new command after the tables are built.
     */
    private final Set<String> commands = new HashSet<>(Set.of("say", "tp"));
    private final Map<String, String> mine = new HashMap<>(Map.of("hi", "say mine", "b", "say b"));
    private final Map<String, String> global = new HashMap<>(Map.of("hi", "say global", "yo", "say yo",
            "a", "say a"));

    /**
     * The arguments are the personal map, the global map, whether the personal side is used,
     * whether the global map may be written, and the test for command names.
     */
    private AliasTable table(boolean personal, boolean globalWritable) {
        return new AliasTable(mine, global, personal, globalWritable, commands::contains);
    }

    private static String refusal(ThrowingAction action) {
        return assertThrows(ExpansionException.class, action::run).getMessage();
    }

    private interface ThrowingAction {
        void run() throws ExpansionException;
    }

    @Test
    void personalComesFirstAndCommandsAlwaysWin() {
        // hi is in both maps and the personal body wins; yo is only global, so the lookup falls
        // back to it.
        assertEquals(Optional.of("say mine"), table(true, false).body("hi"));
        assertEquals(Optional.of("say yo"), table(true, false).body("yo"));
        // With the personal side off, a name found only in the personal map is not found.
        assertEquals(Optional.empty(), table(false, false).body("b"));
        // A command registered after the alias was stored hides it from then on.
        commands.add("yo");
        assertEquals(Optional.empty(), table(true, false).body("yo"));
    }

    @Test
    void defineAndRemoveFollowTheirTargetAndPermission() throws ExpansionException {
        AliasTable table = table(true, false);
        table.define(false, "new", "say new");
        assertEquals("say new", mine.get("new"));
        table.remove(false, "new");
        assertFalse(mine.containsKey("new"));
        // yo exists only globally, so removing it from the personal side finds nothing.
        assertEquals("no alias yo", refusal(() -> table.remove(false, "yo")));
        assertEquals("global aliases need operator permission",
                refusal(() -> table.define(true, "new", "say new")));
        assertEquals("global aliases need operator permission",
                refusal(() -> table.remove(true, "yo")));
        // With no personal side, a plain define writes the global map and needs the permission.
        AliasTable shared = new AliasTable(global, global, false, false, commands::contains);
        assertEquals("global aliases need operator permission",
                refusal(() -> shared.define(false, "new", "say new")));
        AliasTable operator = table(true, true);
        operator.define(true, "new", "say new");
        assertEquals("say new", global.get("new"));
    }

    @Test
    void namesThatCouldNeverBeCalledAreRefused() {
        AliasTable table = table(true, true);
        assertEquals("alias say would be hidden by the command say",
                refusal(() -> table.define(false, "say", "tp @s ~ ~ ~")));
        assertEquals("alias echo would be hidden by the builtin echo",
                refusal(() -> table.define(true, "echo", "say")));
        // sleep and each are left out, and the TreeSet puts the remaining names in sorted order.
        assertEquals(List.of("a", "hi", "yo"),
                AliasTable.callable(new TreeSet<>(List.of("yo", "sleep", "hi", "each", "a"))));
    }

    @Test
    void listingShowsPersonalThenGlobalEachSorted() {
        // Personal entries come first as name = body, and global ones follow with a global.
        // prefix.
        assertEquals(List.of("b = say b", "hi = say mine", "global.a = say a",
                "global.hi = say global", "global.yo = say yo"), table(true, false).listing());
        assertEquals(List.of("global.a = say a", "global.hi = say global", "global.yo = say yo"),
                table(false, false).listing());
    }
}
