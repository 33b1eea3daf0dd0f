package net.caldalia.bashcraft.exec;

import java.util.List;

/**
 * The saved frames of a paused chain, innermost first. Opaque outside the executor: the job queue
 * only parks it and hands it back to {@link ChainExecutor#resume}.
 */
public final class Continuation {
    /**
     * Package-private, so only the exec package can read or build one.
     */
    final List<ChainExecutor.Frame> frames;

    Continuation(List<ChainExecutor.Frame> frames) {
        this.frames = frames;
    }
}
