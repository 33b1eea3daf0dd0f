// Stand-in for Brigadier's ContextChain: a parsed command ready to run.
package com.mojang.brigadier.context;

import java.util.Optional;

public class ContextChain<S> {
    private ContextChain() {
    }

    /** Empty when the parse ended on a node that runs nothing. */
    public static <S> Optional<ContextChain<S>> tryFlatten(CommandContext<S> context) {
        return context.getCommand() == null ? Optional.empty() : Optional.of(new ContextChain<>());
    }
}
