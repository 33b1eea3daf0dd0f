package net.caldalia.bashcraft.exec;

/**
 * Everything builtins and pipelines need from the surrounding shell: the
 * variable store, the alias table, the history, and the waiting jobs.
 * of() gives no aliases, no history (null) and NONE jobs.
 */
public record ShellContext(Variables variables, Aliases aliases,
        History history, Jobs jobs) {

    /**
     * Everything except waiting jobs, which get NONE.
     *
     * @param variables the variable store
     * @param aliases the alias table
     * @param history the line history
     */
    public ShellContext(Variables variables, Aliases aliases, History history) {
        // Leaving out jobs gives NONE, so sleep refuses to run rather than failing on a missing
        // scheduler.
        this(variables, aliases, history, Jobs.NONE);
    }

    /**
     * Bare variables.
     *
     * @param variables the variable store
     * @return a context with no aliases, no history, no sleep
     */
    public static ShellContext of(Variables variables) {
        // History is null here, so callers must check for it before recording or resolving.
        return new ShellContext(variables, Aliases.NONE, null);
    }
}
