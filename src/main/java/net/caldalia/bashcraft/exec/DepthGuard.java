package net.caldalia.bashcraft.exec;

import java.util.Optional;

/**
 * Per-thread nesting depth and command budget shared by nested chains: aliases, {@code $(…)} and
 * a /sh run from inside a chain. Each nested executor is a new object, so the count lives with the
 * thread instead.
 */
public final class DepthGuard {

    /** The thread's depth and the commands spent since its outermost entry. */
    private static final class State {
        int depth;
        int spent;
    }

    /**
     * One State per thread; nested executors on that thread share it.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private DepthGuard() {}

    /** One level of nesting, given back by closing it. */
    public static final class Scope implements AutoCloseable {
        private final State state;

        private Scope(State state) {
            this.state = state;
        }

        /** Lowers the thread's depth again. */
        @Override
        public void close() {
            // Only depth goes down; spent stays until the next outermost entry resets it.
            state.depth--;
        }
    }

    /**
     * Goes one level deeper; the outermost entry starts a fresh budget.
     *
     * @param maxDepth the deepest the thread may go
     * @return the level to close, or empty when the thread is already at maxDepth
     */
    public static Optional<Scope> enter(int maxDepth) {
        return enter(maxDepth, 0);
    }

    /**
     * Goes one level deeper; the outermost entry starts the budget at spent, so a woken job keeps
     * what it spent before it waited.
     *
     * @param maxDepth the deepest the thread may go
     * @param spent the commands already spent, used only by an outermost entry
     * @return the level to close, or empty when the thread is already at maxDepth
     */
    public static Optional<Scope> enter(int maxDepth, int spent) {
        State state = STATE.get();
        // With maxDepth 8, entries at depths 0 to 7 succeed and a ninth nested one is refused.
        if (state.depth >= maxDepth) return Optional.empty();
        // Only the outermost entry resets the budget, so nested chains add to their parent's
        // count.
        if (state.depth == 0) state.spent = spent;
        state.depth++;
        return Optional.of(new Scope(state));
    }

    /**
     * Takes one command from the budget.
     *
     * @param max the most commands the budget allows
     * @return false, taking nothing, when max are already spent
     */
    public static boolean spend(int max) {
        State state = STATE.get();
        // With max 512 the 512th call still succeeds and the 513th returns false.
        if (state.spent >= max) return false;
        state.spent++;
        return true;
    }

    /**
     * The commands spent since the outermost entry.
     *
     * @return the count
     */
    public static int spent() {
        return STATE.get().spent;
    }
}
