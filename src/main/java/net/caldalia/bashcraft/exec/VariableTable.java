/*
 * Stores chain variables in two caller-supplied maps, one for the caller and one global, and picks
 * a map for each read or write from the requested scope and two construction flags. Reads under
 * ANY fall back from the own map to the global one only when the own map is preferred. Every write
 * and unset first resolves its target map through writable, which refuses the global map when it
 * was built read-only. Only then does set apply the length and count limits.
 */
package net.caldalia.bashcraft.exec;

import java.util.Map;
import java.util.Optional;

/**
 * An in-memory {@link Variables} backed by two maps: the caller's own variables and a global set.
 * Bare names resolve to the own map first (falling back to the global one) unless the table was
 * built to prefer the global map, in which case bare names read and write only the global map.
 */
public final class VariableTable implements Variables {
    /**
     * These limits are checked only in set, per target map; values already in a supplied map are
     * never checked.
     */
    public static final int MAX_VARIABLES = 256;
    public static final int MAX_LENGTH = 1024;
    public static final int MAX_NAME = 64;

    private final Map<String, String> mine;
    private final Map<String, String> global;
    /**
     * When false, ANY reads and writes go only to the global map, and elevated() reports true.
     */
    private final boolean preferMine;
    /**
     * When false, any write resolving to the global map throws, including ANY writes when
     * preferMine is false.
     */
    private final boolean globalWritable;

    /**
     * Prefers the own map and allows global writes.
     */
    public VariableTable(Map<String, String> mine, Map<String, String> global) {
        this(mine, global, true, true);
    }

    public VariableTable(Map<String, String> mine, Map<String, String> global,
                         boolean preferMine, boolean globalWritable) {
        this.mine = mine;
        this.global = global;
        this.preferMine = preferMine;
        this.globalWritable = globalWritable;
    }

    @Override
    public Optional<String> get(Scope scope, String name) {
        return switch (scope) {
            case OWN -> Optional.ofNullable(mine.get(name));
            case GLOBAL -> Optional.ofNullable(global.get(name));
            // A name held in both maps returns the own value; the global one is read only when the
            // own map lacks the name.
            case ANY -> preferMine
                    ? Optional.ofNullable(mine.get(name)).or(() -> Optional.ofNullable(global.get(name)))
                    : Optional.ofNullable(global.get(name));
        };
    }

    @Override
    public boolean elevated() {
        return !preferMine;
    }

    @Override
    public boolean trusted(Scope scope, String name) {
        Map<String, String> source = switch (scope) {
            case OWN -> mine;
            case GLOBAL -> global;
            case ANY -> preferMine && mine.containsKey(name) ? mine : global;
        };
        // Always true when preferMine holds; otherwise true for GLOBAL and ANY reads, false for
        // OWN.
        return source == global || preferMine;
    }

    @Override
    public void set(Scope scope, String name, String value) throws ExpansionException {
        // Resolved first, so a permission refusal wins over any length or count error.
        Map<String, String> target = writable(scope);
        if (name.length() > MAX_NAME) {
            throw new ExpansionException("variable name longer than " + MAX_NAME + " characters");
        }
        if (value.length() > MAX_LENGTH) {
            throw new ExpansionException("value longer than " + MAX_LENGTH + " characters");
        }
        // A full map of 256 entries can still overwrite an existing name, but refuses a new one.
        if (!target.containsKey(name) && target.size() >= MAX_VARIABLES) {
            throw new ExpansionException("too many variables (max " + MAX_VARIABLES + ")");
        }
        target.put(name, value);
    }

    @Override
    public void unset(Scope scope, String name) throws ExpansionException {
        // Throws on a read-only global map even when the name is absent.
        writable(scope).remove(name);
    }

    private Map<String, String> writable(Scope scope) throws ExpansionException {
        Map<String, String> target = switch (scope) {
            case OWN -> mine;
            case GLOBAL -> global;
            case ANY -> preferMine ? mine : global;
        };
        if (target == global && !globalWritable) {
            throw new ExpansionException("global variables need operator permission");
        }
        return target;
    }
}
