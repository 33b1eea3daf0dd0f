/*
 * Keeps the client-side state sent by the server: whether chains are active, whether transparent
 * mode is on, and the known alias names. The fields are static volatile, so a write on one thread
 * is seen by readers on others. Alias lookups and layouts respond only while active is set.
 * clear() resets everything.
 */
package net.caldalia.bashcraft.client;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.caldalia.bashcraft.chain.ChainLayout;
import net.caldalia.bashcraft.exec.Builtins;
import net.caldalia.bashcraft.network.HelloPayload;

public final class ClientChains {

    private static volatile boolean active;
    private static volatile boolean transparentMode;
    private static volatile Set<String> aliasNames = Set.of();

    private ClientChains() {}

    public static void accept(int protocol, boolean transparent) {
        // Active only when the server's protocol equals HelloPayload.PROTOCOL exactly.
        active = protocol == HelloPayload.PROTOCOL;
        transparentMode = transparent;
    }

    public static void clear() {
        active = false;
        transparentMode = false;
        aliasNames = Set.of();
    }

    public static void acceptAliases(List<String> names) {
        // Copies the names, so later changes to the passed list do not show here.
        aliasNames = Set.copyOf(names);
    }

    public static boolean isAlias(String word) {
        return active && aliasNames.contains(word);
    }

    public static boolean isBashcraft(String command) {
        String text = command.strip();
        // True for any builtin kind, or when the first whitespace-separated word is a known alias.
        return Builtins.classify(text).kind() != Builtins.Kind.NONE
                || isAlias(text.split("\\s", 2)[0]);
    }

    public static boolean active() {
        return active;
    }

    public static Optional<ChainLayout> layout(String value) {
        return active ? ChainLayout.forInput(value, transparentMode) : Optional.empty();
    }
}
