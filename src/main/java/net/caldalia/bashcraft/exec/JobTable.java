package net.caldalia.bashcraft.exec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Chains parked by sleep, each resumed once its wake tick arrives. A job
 * handed out to run is marked running so it is not handed out twice, until
 * it is finished or requeued.
 *
 * The payload is opaque: the shell parks whatever it needs to resume the
 * chain, and this class never looks inside.
 *
 * @param <T> the shell's parked continuation
 */
public final class JobTable<T> {

    /**
     * A parked job handed out to run.
     *
     * @param number the waiting chain to finish or requeue
     * @param payload where the continuation resumes
     */
    public record Due<T>(int number, T payload) {}

    private static final class Job<T> {
        final int number;

        /** The owner's uuid, or null for server jobs. */
        final String owner;

        final String ownerName;
        final String text;
        long wakeTick;

        /** Where the continuation resumes: the command after the sleep. */
        T payload;

        /** Handed out by nextDue and not yet finished or requeued. */
        boolean running;

        /** Killed while running: drop on return rather than re-park. */
        boolean cancelled;

        Job(int number, String owner, String ownerName, String text,
            long wakeTick, T payload) {
            this.number = number;
            this.owner = owner;
            this.ownerName = ownerName;
            this.text = text;
            this.wakeTick = wakeTick;
            this.payload = payload;
        }
    }

    private final TreeMap<Integer, Job<T>> jobs = new TreeMap<>();

    /** Commands run under each owner in the current 20-tick window. */
    private final Map<String, Integer> budgets = new HashMap<>();

    /** Live jobs across all owners. */
    private final int maxJobs;

    /** Live jobs per owner. */
    private final int maxPerOwner;

    /** Live jobs for server jobs, which have no owner. */
    private final int maxServer;

    /** The longest one sleep will wait, in ticks. */
    private final int maxDelay;

    private long now;

    /**
     * Limits with server jobs capped at the whole table's size.
     *
     * @param maxJobs live jobs across all owners
     * @param maxPerOwner live jobs per owner
     * @param maxDelay the longest one sleep will wait, in ticks
     */
    public JobTable(int maxJobs, int maxPerOwner, int maxDelay) {
        this(maxJobs, maxPerOwner, maxJobs, maxDelay);
    }

    /**
     * Limits with the server's own room.
     *
     * @param maxJobs live jobs across all owners
     * @param maxPerOwner live jobs per owner
     * @param maxServer live jobs for server jobs
     * @param maxDelay the longest one sleep will wait, in ticks
     */
    public JobTable(int maxJobs, int maxPerOwner, int maxServer,
            int maxDelay) {
        this.maxJobs = maxJobs;
        this.maxPerOwner = maxPerOwner;
        this.maxServer = maxServer;
        this.maxDelay = maxDelay;
    }

    /**
     * Parks a continuation to resume after delay ticks.
     *
     * @param owner the uuid, or null for a server job
     * @param ownerName who to name in listings
     * @param text what the job ran, for listing
     * @param delay ticks to wait
     * @param payload where the continuation resumes
     * @return the job's number
     * @throws ExpansionException if a limit or the delay cap is hit
     */
    public int add(String owner, String ownerName, String text, int delay,
            T payload) throws ExpansionException {
        checkDelay(delay);
        if (jobs.size() >= maxJobs) {
            throw new ExpansionException("too many waiting chains (max " + maxJobs + ")");
        }
        int ownerLimit = owner == null ? maxServer : maxPerOwner;
        // Jobs that are cancelled but still running keep counting against the limits until their
        // run returns.
        long owned = jobs.values().stream().filter(j -> Objects.equals(owner, j.owner)).count();
        if (owned >= ownerLimit) {
            throw new ExpansionException("too many waiting chains (max " + ownerLimit + ")");
        }
        // The lowest free number is reused, so numbers stay small; for example, with 1 and 3
        // taken, the next job gets 2.
        int number = 1;
        while (jobs.containsKey(number)) {
            number++;
        }
        jobs.put(number, new Job<>(number, owner, ownerName, text,
                now + delay, payload));
        return number;
    }

    /** Advances the clock one tick; every 20 ticks clears the budgets. */
    public void tick() {
        now++;
        // The budget resets on the second's boundary, not continuously.
        if (now % 20 == 0) {
            budgets.clear();
        }
    }

    /**
     * Returns the commands this window has run for an owner.
     *
     * @param owner the uuid, or null for server jobs, which are unmetered
     * @return commands run this window
     */
    public int budgetSpent(String owner) {
        return owner == null ? 0 : budgets.getOrDefault(owner, 0);
    }

    /**
     * Records an owner's window count.
     *
     * @param owner the uuid, or null for server jobs, which are unmetered
     * @param commands commands run this window
     */
    public void setBudgetSpent(String owner, int commands) {
        if (owner != null) {
            budgets.put(owner, commands);
        }
    }

    /**
     * Takes the due job with the earliest wake tick, leaving it running until
     * finish or requeue says what became of it.
     *
     * @return the job and its payload, or empty
     */
    public Optional<Due<T>> nextDue() {
        return jobs.values().stream()
                .filter(j -> !j.running && j.wakeTick <= now)
                .min(Comparator.comparingLong((Job<T> j) -> j.wakeTick)
                        .thenComparingInt(j -> j.number))
                .map(j -> {
                    // Marking the job running keeps nextDue from handing it out again before
                    // finish or requeue.
                    j.running = true;
                    return new Due<>(j.number, j.payload);
                });
    }

    /**
     * Parks another sleep on the same chain instead of finishing it.
     *
     * @param number the job
     * @param delay ticks to wait
     * @param payload the rest of the chain, re-captured at the sleep
     * @throws ExpansionException if the delay cap is hit
     */
    public void requeue(int number, int delay, T payload) throws ExpansionException {
        Job<T> j = jobs.get(number);
        // A job killed while it was running is dropped here instead of being parked again.
        if (j == null || j.cancelled) {
            jobs.remove(number);
            return;
        }
        // The delay check comes after the cancelled case, so a cancelled job is dropped even when
        // the delay is too long.
        checkDelay(delay);
        j.wakeTick = now + delay;
        j.payload = payload;
        j.running = false;
    }

    /**
     * Drops a job whose chain ran to its end.
     *
     * @param number the job
     */
    public void finish(int number) {
        jobs.remove(number);
    }

    /**
     * The waiting jobs a viewer may see: their own, or everyone's.
     *
     * @param viewer the viewer's uuid
     * @param all whether the viewer may see every owner's jobs
     * @return one line per job, oldest number first
     */
    public List<String> listing(String viewer, boolean all) {
        List<String> lines = new ArrayList<>();
        for (Job<T> j : jobs.values()) {
            if (j.cancelled || !all && !Objects.equals(j.owner, viewer)) {
                continue;
            }
            // A running job shows 0 ticks left.
            long left = j.running ? 0 : j.wakeTick - now;
            lines.add("%" + j.number + "  " + left + "t  "
                    + (all ? j.ownerName + ": " : "") + j.text);
        }
        return lines;
    }

    /**
     * Cancels a job a viewer may touch; another owner's job reads as absent.
     *
     * @param number the job
     * @param viewer the viewer's uuid
     * @param all whether the viewer may touch every owner's jobs
     * @return whether a job was cancelled
     */
    public boolean kill(int number, String viewer, boolean all) {
        Job<T> j = jobs.get(number);
        if (j == null || j.cancelled || !all && !Objects.equals(j.owner, viewer)) {
            return false;
        }
        cancel(j);
        return true;
    }

    /**
     * Cancels everything an owner had waiting.
     *
     * @param owner the uuid
     */
    public void cancelOwner(String owner) {
        // The loop runs over a copy because cancel may remove jobs from the map during the loop.
        for (Job<T> j : List.copyOf(jobs.values())) {
            // This throws on a null owner, so server jobs cannot be cancelled this way.
            if (owner.equals(j.owner)) {
                cancel(j);
            }
        }
    }

    /**
     * Cancels jobs whose payload matches.
     *
     * @param matches the payload test
     */
    public void cancelIf(Predicate<T> matches) {
        for (Job<T> j : List.copyOf(jobs.values())) {
            if (matches.test(j.payload)) {
                cancel(j);
            }
        }
    }

    /**
     * Returns how many jobs are waiting.
     *
     * @return the live job count
     */
    public int size() {
        return jobs.size();
    }

    private void cancel(Job<T> j) {
        if (j.running) {
            j.cancelled = true; // dropped when its run finishes or requeues
        } else {
            jobs.remove(j.number);
        }
    }

    private void checkDelay(int delay) throws ExpansionException {
        if (delay > maxDelay) {
            throw new ExpansionException("sleep is limited to " + maxDelay + " ticks");
        }
    }
}
