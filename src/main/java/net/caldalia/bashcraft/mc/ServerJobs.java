package net.caldalia.bashcraft.mc;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.caldalia.bashcraft.Bashcraft;
import net.caldalia.bashcraft.config.BashcraftConfig;
import net.caldalia.bashcraft.exec.ChainExecutor;
import net.caldalia.bashcraft.exec.Continuation;
import net.caldalia.bashcraft.exec.DepthGuard;
import net.caldalia.bashcraft.exec.ExpansionException;
import net.caldalia.bashcraft.exec.JobTable;
import net.caldalia.bashcraft.exec.Jobs;
import net.caldalia.bashcraft.exec.ShellContext;

/**
 * The server's waiting chains: continuations queued by a chain, woken when due on server ticks and
 * resumed with the owner's remaining run budget ({@link JobTable}).
 */
public final class ServerJobs {
    private record Waiting(Continuation continuation, UUID typist,
                           CommandSourceStack saved, NameAndId starter) {}

    /**
     * Not final: clear swaps in a new table, which rereads the config limits.
     */
    private static JobTable<Waiting> table = newTable();
    /** The starter of the job being woken, used as the starter of jobs it queues. */
    private static NameAndId wakingStarter;

    private ServerJobs() {
    }

    /** A {@link Jobs} view for one dispatch. */
    public static Jobs forSource(CommandSourceStack source) {
        return new View(source, null);
    }

    /** Advances one tick and wakes every job that is due. */
    public static void tick(MinecraftServer server) {
        // A frozen or stepping server does not advance the jobs.
        if (!server.tickRateManager().runsNormally()) return;
        table.tick();
        // Jobs queued or requeued during a wake can become due in the same loop if their delay
        // allows.
        for (var due = table.nextDue(); due.isPresent(); due = table.nextDue()) wake(server, due.get());
    }

    /** Cancels a player's jobs and the player-less jobs whose saved source is that player's entity. */
    public static void forget(UUID player) {
        table.cancelOwner(player.toString());
        // Player-less jobs have no owner, so they are matched by the saved source's entity
        // instead.
        table.cancelIf(waiting -> waiting.saved() != null && waiting.saved().getEntity() != null
                && waiting.saved().getEntity().getUUID().equals(player));
    }

    public static int waiting() {
        return table.size();
    }

    public static void clear() {
        table = newTable();
    }

    private static JobTable<Waiting> newTable() {
        BashcraftConfig config = BashcraftConfig.get();
        return new JobTable<>(config.maxJobs, config.maxJobsPerPlayer, config.maxServerJobs,
                config.maxSleepTicks);
    }

    private static void wake(MinecraftServer server, JobTable.Due<Waiting> due) {
        Optional<CommandSourceStack> source = sourceOf(server, due.payload());
        View jobs = new View(source.orElse(null), due);
        wakingStarter = due.payload().starter();
        try {
            // Without a source the job is finished without running.
            source.ifPresent(stack -> resume(stack, jobs, due.payload()));
        } catch (RuntimeException e) {
            // A failing chain is logged and dropped; finally still finishes it unless it was
            // requeued.
            Bashcraft.LOGGER.error("BashCraft: waiting chain %{} failed", due.number(), e);
            return;
        } finally {
            wakingStarter = null;
            // A requeued job keeps its number in the table; every other outcome, including no
            // source, ends it.
            if (!jobs.requeued) table.finish(due.number());
        }
    }

    // Resumes within the depth guard, starting from the owner's spent budget and storing what
    // is spent afterwards.
    private static void resume(CommandSourceStack source, View jobs, Waiting waiting) {
        BashcraftConfig config = BashcraftConfig.get();
        String owner = waiting.typist() == null ? null : waiting.typist().toString();
        // The depth guard starts from the budget already spent by this owner, so waiting does not
        // reset the command cap.
        Optional<DepthGuard.Scope> scope = DepthGuard.enter(
                config.maxDepth, table.budgetSpent(owner));
        // When the guard refuses entry, the job is dropped without running.
        if (scope.isEmpty()) return;
        try (DepthGuard.Scope ignored = scope.get()) {
            ShellContext shell = new ShellContext(StorageVariables.of(source), StorageAliases.of(source),
                    Sources.typist(source).map(HistoryBook::of).orElse(null), jobs);
            try {
                new ChainExecutor(new MinecraftCommandRunner(source), shell, config.swallowPipedOutput,
                        config.maxTotalCommands, config.maxDepth, config.maxSegments)
                        .resume(waiting.continuation());
            } finally {
                // The spent budget is stored even if the chain throws, so failures still count
                // against the owner.
                table.setBudgetSpent(owner, DepthGuard.spent());
            }
        }
    }

    // Typist jobs resume only while the typist is online, with a fresh source. Player-less jobs use
    // the saved source, skipped if its entity is gone, and capped at the starter's permissions.
    private static Optional<CommandSourceStack> sourceOf(MinecraftServer server, Waiting waiting) {
        if (waiting.typist() != null) {
            return Optional.ofNullable(server.getPlayerList().getPlayer(waiting.typist()))
                    .map(ServerPlayer::createCommandSourceStack);
        }
        CommandSourceStack saved = waiting.saved();
        // A saved source whose entity was removed is skipped, and the job then finishes.
        if (saved.getEntity() != null && saved.getEntity().isRemoved()) return Optional.empty();
        // Capping at the starter's current permissions means a demoted starter's waiting jobs lose
        // rights too.
        return Optional.of(waiting.starter() == null ? saved
                : saved.withMaximumPermission(server.getProfilePermissions(waiting.starter())));
    }

    /** Strips tee wrappers and the result callback from a source before it is saved. */
    private static CommandSourceStack saved(CommandSourceStack source) {
        // Tees from the queueing dispatch and its callback belong to that run and would misroute
        // output if kept.
        return source.withSource(Sources.origin(source))
                .withCallback(CommandResultCallback.EMPTY);
    }

    /** The player who started a player-less chain, or the waking job's starter when none is found. */
    private static NameAndId starter(CommandSourceStack source) {
        return Sources.starter(source).map(Player::nameAndId)
                .orElse(wakingStarter);
    }

    private static final class View implements Jobs {
        private final CommandSourceStack source;
        private final JobTable.Due<Waiting> resuming;
        private boolean requeued;

        View(CommandSourceStack source, JobTable.Due<Waiting> resuming) {
            this.source = source;
            this.resuming = resuming;
        }

        @Override
        public void queue(Continuation continuation, int delay, String text) throws ExpansionException {
            Optional<ServerPlayer> typist = Sources.typist(source);
            // Typist jobs store only the player's UUID, and player-less jobs store the stripped
            // source with its starter.
            table.add(owner(),
                    typist.map(player -> player.getName().getString()).orElse(source.getTextName()),
                    text, delay, typist.isPresent()
                    ? new Waiting(continuation, typist.get().getUUID(), null, null)
                    : new Waiting(continuation, null, saved(source), starter(source)));
        }

        @Override
        public void requeue(Continuation continuation, int delay) throws ExpansionException {
            Waiting waiting = resuming.payload();
            // The requeued job keeps its typist, saved source and starter, so its identity and
            // permission cap carry over.
            table.requeue(resuming.number(), delay,
                    new Waiting(continuation, waiting.typist(), waiting.saved(), waiting.starter()));
            requeued = true;
        }

        @Override
        public List<String> listing() {
            return table.listing(owner(), operator());
        }

        @Override
        public void kill(int number) throws ExpansionException {
            if (!table.kill(number, owner(), operator())) {
                throw new ExpansionException("no job %" + number);
            }
        }

        private String owner() {
            // Player-less sources have a null owner, so they share one owner bucket in the table.
            return Sources.typist(source).map(player -> player.getUUID().toString()).orElse(null);
        }

        private boolean operator() {
            return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source);
        }
    }
}
