package net.caldalia.bashcraft.exec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * An {@link Aliases} backed by two maps: the caller's own aliases and a global set. A personal
 * alias comes before a global one of the same name. Aliases never hide commands or builtins: such
 * names are refused when defined, and a command registered later wins over an alias of its name.
 */
public final class AliasTable implements Aliases {

    private final Map<String, String> mine;
    private final Map<String, String> global;
    private final boolean personal;
    private final boolean globalWritable;
    private final Predicate<String> isCommand;

    /**
     * A table over the two maps.
     *
     * @param mine the caller's own aliases; the global map itself when there is no personal side
     * @param global the global aliases
     * @param personal whether mine is a personal side at all
     * @param globalWritable whether the caller may change global aliases
     * @param isCommand whether a name is a command right now
     */
    public AliasTable(Map<String, String> mine, Map<String, String> global, boolean personal,
            boolean globalWritable, Predicate<String> isCommand) {
        this.mine = mine;
        this.global = global;
        this.personal = personal;
        this.globalWritable = globalWritable;
        this.isCommand = isCommand;
    }

    /**
     * The names a player can call as an alias: a builtin's word never reaches the alias lookup.
     *
     * @param names alias names, in the order to keep
     * @return the callable ones, in that order
     */
    public static List<String> callable(Collection<String> names) {
        // Keeps the input order and drops names that classify as a builtin, since classify claims
        // them before any alias lookup.
        return names.stream().filter(name -> !builtin(name)).toList();
    }

    @Override
    public Optional<String> body(String name) {
        // Checked on every lookup, so a command registered after the alias still wins.
        if (isCommand.test(name)) return Optional.empty();
        // With no personal side mine is the global map, so only global is asked.
        String body = personal ? mine.get(name) : null;
        // A personal alias shadows a global one of the same name.
        return Optional.ofNullable(body != null ? body : global.get(name));
    }

    @Override
    public void define(boolean global, String name, String body) throws ExpansionException {
        // Permission is checked first, so a refused global write reports permission.
        Map<String, String> target = writable(global);
        // Checked before builtin, so a name that is both reports the command.
        if (isCommand.test(name)) {
            throw new ExpansionException("alias " + name + " would be hidden by the command " + name);
        }
        if (builtin(name)) {
            throw new ExpansionException("alias " + name + " would be hidden by the builtin " + name);
        }
        // Replaces any existing body of the same name.
        target.put(name, body);
    }

    @Override
    public void remove(boolean global, String name) throws ExpansionException {
        // writable runs first, so a refused global removal reports permission rather than a
        // missing alias.
        if (writable(global).remove(name) == null) {
            throw new ExpansionException("no alias " + name);
        }
    }

    @Override
    public List<String> listing() {
        List<String> lines = new ArrayList<>();
        // TreeMap copies sort each side by name.
        if (personal) new TreeMap<>(mine).forEach((name, body) -> lines.add(name + " = " + body));
        new TreeMap<>(global).forEach((name, body) -> lines.add("global." + name + " = " + body));
        return lines;
    }

    private Map<String, String> writable(boolean toGlobal) throws ExpansionException {
        Map<String, String> target = toGlobal ? global : mine;
        // Compared by identity: with no personal side mine is the global map, so a plain write
        // needs the permission too.
        if (target == global && !globalWritable) {
            throw new ExpansionException("global aliases need operator permission");
        }
        return target;
    }

    private static boolean builtin(String name) {
        // The bare name is classified as a whole command, so a name of the form x=1 counts as a
        // builtin too, being an assignment.
        return Builtins.classify(name).kind() != Builtins.Kind.NONE;
    }
}
