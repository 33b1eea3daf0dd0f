package net.caldalia.bashcraft.exec;

import java.util.List;

/**
 * The words an alias was called with, the positionals of its body.
 *
 * @param words the words, quotes removed
 * @param untrusted for each word, whether untrusted expanded text overlaps it
 */
public record Arguments(List<String> words, List<Boolean> untrusted) {

    /** Whether any word holds untrusted text, which then guards {@code $@} as a whole. */
    public boolean anyUntrusted() {
        // contains compares by equals, so a boxed true matches; an empty list gives false.
        return untrusted.contains(true);
    }
}
