package net.caldalia.bashcraft.exec;

import java.util.List;
import java.util.Optional;

/**
 * The alias table as the executor sees it. A name may be defined personally or globally;
 * {@link #NONE} where there are no aliases.
 */
public interface Aliases {

    /** No alias table on this surface: nothing is found, and defining is refused. */
    Aliases NONE = new Aliases() {
        @Override
        public Optional<String> body(String name) {
            // No name is ever an alias here.
            return Optional.empty();
        }

        @Override
        public void define(boolean global, String name, String body) throws ExpansionException {
            // Refused the same way for personal and global writes.
            throw new ExpansionException("aliases are not available here");
        }

        @Override
        public void remove(boolean global, String name) throws ExpansionException {
            // Refused even for a name that was never defined, with the same message as define.
            throw new ExpansionException("aliases are not available here");
        }

        @Override
        public List<String> listing() {
            // An immutable empty list.
            return List.of();
        }
    };

    /**
     * The body a call of this name runs.
     *
     * @param name the command's first word
     * @return the body, or empty when no callable alias has that name
     */
    Optional<String> body(String name);

    /**
     * Stores an alias, replacing one of the same name.
     *
     * @param global whether it goes to the global set rather than the caller's own
     * @param name the alias name
     * @param body the chain it runs
     * @throws ExpansionException if the write is refused, for the reason
     */
    void define(boolean global, String name, String body) throws ExpansionException;

    /**
     * Deletes an alias.
     *
     * @param global whether it is removed from the global set rather than the caller's own
     * @param name the alias name
     * @throws ExpansionException if there is no such alias or the write is refused
     */
    void remove(boolean global, String name) throws ExpansionException;

    /**
     * The aliases the caller sees.
     *
     * @return one {@code name = body} line per alias
     */
    List<String> listing();
}
