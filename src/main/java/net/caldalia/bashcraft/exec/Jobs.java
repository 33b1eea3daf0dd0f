package net.caldalia.bashcraft.exec;

import java.util.List;

/**
 * What sleep needs from the scheduler: a place to park a continuation, and
 * its listing and kill. NONE where there is nowhere to park it.
 */
public interface Jobs {

    /** Refuses everything cleanly, for chains outside a shell. */
    Jobs NONE = new Jobs() {
        // Every operation is refused except listing, which is empty, so a sleep outside a shell
        // fails with a message instead of hanging.
        @Override
        public void queue(Continuation next, int delay, String text)
                throws ExpansionException {
            throw new ExpansionException("sleep is not available here");
        }

        @Override
        public void requeue(Continuation next, int delay)
                throws ExpansionException {
            throw new ExpansionException("sleep is not available here");
        }

        @Override
        public List<String> listing() {
            return List.of();
        }

        @Override
        public void kill(int number) throws ExpansionException {
            throw new ExpansionException("no job %" + number);
        }
    };

    /**
     * Parks a continuation to resume after delay ticks.
     *
     * @param next the rest of the chain
     * @param delay ticks to wait
     * @param text the words the job ran, for listing
     * @throws ExpansionException if parking is refused, for the reason
     */
    void queue(Continuation next, int delay, String text)
            throws ExpansionException;

    /**
     * Parks another sleep on the running chain, its new tail re-captured
     * here.
     *
     * @param next the rest of the chain at the new sleep
     * @param delay ticks to wait
     * @throws ExpansionException if parking is refused
     */
    void requeue(Continuation next, int delay) throws ExpansionException;

    /**
     * The waiting jobs this caller may see.
     *
     * @return one line per job
     */
    List<String> listing();

    /**
     * Cancels a job this caller may touch.
     *
     * @param number the job
     * @throws ExpansionException if there is no such job the caller may touch
     */
    void kill(int number) throws ExpansionException;
}
