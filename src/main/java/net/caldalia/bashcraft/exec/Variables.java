package net.caldalia.bashcraft.exec;

import java.util.Optional;

/**
 * Chain variables as exposed to the language. A name may be qualified with {@code my.} (own scope)
 * or {@code global.} (global scope); an unqualified name uses whatever scope the caller picks.
 */
public interface Variables {
    enum Scope {OWN, GLOBAL, ANY}

    /** A qualified name resolved: its scope and the bare name within. */
    record Ref(Scope scope, String name) {}

    Optional<String> get(Scope scope, String name);

    void set(Scope scope, String name, String value) throws ExpansionException;

    void unset(Scope scope, String name) throws ExpansionException;

    /** Whether bare names resolve to the global store rather than the caller's own. */
    default boolean elevated() {
        return false;
    }

    /** Whether a value found for this read can be trusted as coming from a permitted writer. */
    default boolean trusted(Scope scope, String name) {
        return true;
    }

    /** Strip an optional scope qualifier; an unknown qualifier leaves the name bare. */
    static Ref ref(String qualified, Scope unscoped) {
        // The prefix is matched literally: "my.x" yields OWN "x", and "my." alone yields OWN with
        // an empty name.
        if (qualified.startsWith("my.")) {
            return new Ref(Scope.OWN, qualified.substring(3));
        }
        if (qualified.startsWith("global.")) {
            // Seven characters, the length of "global.", are dropped: "global.count" yields GLOBAL
            // "count".
            return new Ref(Scope.GLOBAL, qualified.substring(7));
        }
        // Any other dotted name, such as "foo.bar", stays whole in the caller's chosen scope.
        return new Ref(unscoped, qualified);
    }

    /** No variable store on this surface: reads are empty, writes refused. */
    Variables NONE = new Variables() {
        @Override
        public Optional<String> get(Scope scope, String name) {
            return Optional.empty();
        }

        @Override
        public void set(Scope scope, String name, String value) throws ExpansionException {
            throw new ExpansionException("variables are not available here");
        }

        @Override
        public void unset(Scope scope, String name) {
        }
    };
}
