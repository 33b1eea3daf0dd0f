/*
 * Runs a parsed chain tree through a CommandRunner. execute numbers every command, then walks the
 * tree with an inner Run that dispatches commands, pipelines, sequences, groups and backgrounds
 * and handles the builtins itself (grep, store, surface, each, alias, kill and others). A sleep
 * returns a pause Halt that unwinds through continueSequence; each enclosing sequence appends a
 * Frame saying where it resumes. execute or background queues those frames as a Continuation, and
 * resume later walks them innermost first, reopening depth scopes to match each frame's level.
 * Aliases and $(…) run in nested Runs with their own RunState, limited by DepthGuard depth and
 * command budgets.
 */
package net.caldalia.bashcraft.exec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.caldalia.bashcraft.chain.ChainFormatter;
import net.caldalia.bashcraft.chain.ChainSyntaxException;
import net.caldalia.bashcraft.chain.Node;
import net.caldalia.bashcraft.chain.NodeParser;
import net.caldalia.bashcraft.chain.Operator;
import net.caldalia.bashcraft.pipe.PipeException;
import net.caldalia.bashcraft.pipe.PipeResolver;
import net.caldalia.bashcraft.pipe.PipeValue;

/**
 * Walks a parsed {@link Node} tree: pipes stage results into the next stage, honors
 * {@code &&}/{@code ||} between sequence items, numbers numbered-mode commands for error
 * attribution, and hands sleeps to the job queue. Platform behavior arrives through
 * {@link CommandRunner}.
 */
public final class ChainExecutor {

    /** Words that make a command run other commands. */
    private static final Pattern RUNS_COMMANDS =
            Pattern.compile("(?<!\\S)(?:sh|function|run)(?!\\S)");

    /**
     * Upper bound on the absolute x and z that surface accepts before it floors them and asks the
     * runner for a height.
     */
    private static final double WORLD_LIMIT = 2.9999984E7;

    /**
     * Group 1 is the optional global prefix, group 2 the name (a lowercase letter or underscore,
     * then up to 31 more, so at most 32 characters), and group 3 the body, which may span lines
     * because of DOTALL; "global.ll = ls -l" gives "global.", "ll" and "ls -l".
     */
    private static final Pattern ALIAS_DEF =
            Pattern.compile("(global\\.)?([a-z_][a-z0-9_-]{0,31})\\s*=\\s*(.*)", Pattern.DOTALL);

    private final CommandRunner runner;
    private final ShellContext context;
    private final Variables variables;
    /**
     * Combined with feedsPipe into RunOptions, so output is swallowed only for commands whose
     * result feeds a later pipe stage.
     */
    private final boolean swallowPipedOutput;
    /**
     * Handed to DepthGuard.spend for every command run and every alias call, across nested chains.
     */
    private final int maxTotalCommands;
    /**
     * Handed to DepthGuard.enter for each alias call, each $(…) and each level rebuilt by resume.
     */
    private final int maxDepth;
    /**
     * Handed to NodeParser.parse for $(…) chains and alias bodies, including the parse check done
     * when an alias is defined.
     */
    private final int maxSegments;

    /**
     * Integer.MAX_VALUE for each limit means no practical cap; the variables come from
     * Variables.NONE.
     */
    public ChainExecutor(CommandRunner runner, boolean swallowPipedOutput) {
        this(runner, Variables.NONE, swallowPipedOutput, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public ChainExecutor(CommandRunner runner, boolean swallowPipedOutput, int maxTotalCommands) {
        this(runner, Variables.NONE, swallowPipedOutput, maxTotalCommands, Integer.MAX_VALUE);
    }

    /**
     * Wraps the variables in a ShellContext, leaving aliases, jobs and history to whatever
     * ShellContext.of provides.
     */
    public ChainExecutor(CommandRunner runner, Variables variables, boolean swallowPipedOutput,
            int maxTotalCommands, int maxDepth) {
        this(runner, ShellContext.of(variables), swallowPipedOutput, maxTotalCommands, maxDepth);
    }

    public ChainExecutor(CommandRunner runner, ShellContext context, boolean swallowPipedOutput,
            int maxTotalCommands, int maxDepth) {
        this(runner, context, swallowPipedOutput, maxTotalCommands, maxDepth, Integer.MAX_VALUE);
    }

    public ChainExecutor(CommandRunner runner, ShellContext context, boolean swallowPipedOutput,
            int maxTotalCommands, int maxDepth, int maxSegments) {
        this.runner = runner;
        this.context = context;
        // Cached once, so every Run and every expansion reads and writes the same Variables
        // instance as the context.
        this.variables = context.variables();
        this.swallowPipedOutput = swallowPipedOutput;
        this.maxTotalCommands = maxTotalCommands;
        this.maxDepth = maxDepth;
        this.maxSegments = maxSegments;
    }

    /** Runs a parsed chain; if it sleeps, the rest is queued as a job. */
    public ExecResult execute(Node root) {
        // Keyed by identity, so two commands with equal text still get their own numbers.
        Map<Node.Command, Integer> numbers = new IdentityHashMap<>();
        number(root, numbers);
        // Labels are used only when the root counts more than one command, so a lone command
        // reports errors without a "[1] " prefix; top-level runs have no positionals and sit at
        // level 0.
        Run run = new Run(new RunState(numbers, root.commandCount() > 1, null, 0), null);
        Outcome outcome = run.node(root, null, false);
        Halt halt = outcome.halt();
        // A stop has nothing to resume, and a run without a halt is already complete.
        if (halt == null || halt.stopped()) return outcome.result();
        try {
            // The frames gathered while the halt unwound are queued for after the delay, together
            // with the whole chain rendered back to sh text.
            context.jobs().queue(new Continuation(halt.frames()), halt.delay(),
                    ChainFormatter.toSh(root));
        } catch (ExpansionException e) {
            // The label comes from the sleeping command, so a queueing error is attributed to that
            // sleep.
            runner.reportError(halt.label() + e.getMessage());
            return ExecResult.failure();
        }
        return outcome.result();
    }

    /** Resumes a queued continuation until it finishes or sleeps again. */
    public void resume(Continuation continuation) {
        // Frames are ordered innermost first, because the innermost sequence adds its frame first
        // while a halt unwinds.
        List<Frame> frames = continuation.frames;
        // Renumber only the levels present in the saved stack so they stay contiguous.
        List<Integer> levels = frames.stream().map(frame -> frame.state().level).distinct()
                .sorted().toList();
        // Each distinct state is copied once, so frames that shared a state still share the copy;
        // levels {0, 2, 3} become 0, 1, 2, and atLevel keeps the saved lastStatus.
        Map<RunState, RunState> renumbered = new IdentityHashMap<>();
        for (Frame frame : frames) {
            renumbered.computeIfAbsent(frame.state(),
                    state -> state.atLevel(levels.indexOf(state.level)));
        }
        // Null until the first frame seeds it from that frame's saved status and last command.
        Outcome outcome = null;
        RunState previous = null;
        Map<RunState, Run> runs = new IdentityHashMap<>();
        // One open DepthGuard scope per level above zero, so a level-2 frame runs with two scopes
        // open.
        Deque<DepthGuard.Scope> scopes = new ArrayDeque<>();
        try {
            outer:
            for (int f = 0; f < frames.size(); f++) {
                // Bring the depth scopes to this frame's level.
                Frame frame = frames.get(f);
                RunState state = renumbered.get(frame.state());
                while (scopes.size() > state.level) scopes.pop().close();
                while (scopes.size() < state.level) {
                    Optional<DepthGuard.Scope> scope = DepthGuard.enter(maxDepth);
                    if (scope.isEmpty()) {
                        // Leaving the loop here abandons the remaining frames; the finally block
                        // still closes every scope opened so far.
                        runner.reportError("aliases nested deeper than " + maxDepth);
                        break outer;
                    }
                    scopes.push(scope.get());
                }
                if (outcome == null) outcome = new Outcome(frame.status(), frame.lastCommand());
                else if (state != previous) {
                    // Entering a different state carries the inner status into it, so the next
                    // item's expansion sees the status of the alias call that just finished.
                    state.lastStatus = outcome.result().success() ? 0 : 1;
                }
                previous = state;
                // One Run per state, with no noPause reason, so sleep may pause again in the
                // resumed part.
                Run run = runs.computeIfAbsent(state, ignored -> new Run(state, null));
                // Carrying the outcome forward lets AND/OR joins in this sequence test the result
                // of the item that finished before the pause.
                outcome = run.continueSequence(frame.sequence(), frame.next(), outcome, false);
                Halt halt = outcome.halt();
                if (halt != null) {
                    if (!halt.stopped()) {
                        // The new halt's frames come first, then the outer frames not yet resumed.
                        List<Frame> rest = new ArrayList<>(halt.frames());
                        // Outer frames are mapped through renumbered, so they keep the same state
                        // objects as the Runs already used in this resume.
                        frames.subList(f + 1, frames.size()).forEach(outer ->
                                rest.add(outer.withState(renumbered.get(outer.state()))));
                        try {
                            context.jobs().requeue(new Continuation(rest), halt.delay());
                        } catch (ExpansionException e) {
                            runner.reportError(halt.label() + e.getMessage());
                        }
                    }
                    // Any halt ends this resume: a stop leaves nothing to do, and a pause has
                    // already requeued everything that remains.
                    break;
                }
            }
        } finally {
            while (!scopes.isEmpty()) scopes.pop().close();
        }
    }

    /** Copies the frames onto fresh states, keeping their levels. */
    private static List<Frame> detached(List<Frame> frames) {
        // Fresh copies keep the levels and last statuses, but the queued job no longer shares
        // lastStatus with the states still used by the run that continues in the foreground.
        Map<RunState, RunState> copies = new IdentityHashMap<>();
        return frames.stream().map(frame ->
                frame.withState(copies.computeIfAbsent(frame.state(),
                        state -> state.atLevel(state.level)))).toList();
    }

    /**
     * Numbers from 1 in depth-first, left-to-right order, so "a | b && c" gives a=1, b=2, c=3.
     */
    private static void number(Node node, Map<Node.Command, Integer> numbers) {
        switch (node) {
            case Node.Command command -> numbers.put(command, numbers.size() + 1);
            case Node.Pipeline pipeline -> pipeline.stages().forEach(stage -> number(stage, numbers));
            case Node.Sequence sequence -> sequence.items().forEach(item -> number(item, numbers));
            case Node.Group group -> number(group.body(), numbers);
            case Node.Background background -> number(background.body(), numbers);
        }
    }

    /**
     * Leftmost command of a subtree; pipeline uses it to label the stage that had nothing to
     * receive.
     */
    private static Node.Command firstCommand(Node node) {
        return switch (node) {
            case Node.Command command -> command;
            case Node.Pipeline pipeline -> firstCommand(pipeline.stages().getFirst());
            case Node.Sequence sequence -> firstCommand(sequence.items().getFirst());
            case Node.Group group -> firstCommand(group.body());
            case Node.Background background -> firstCommand(background.body());
        };
    }

    /** A point to resume in a sequence: the next item, the status so far, and the run state. */
    record Frame(Node.Sequence sequence, int next, ExecResult status, String lastCommand,
            RunState state) {
        /**
         * Keeps the resume point and saved status and swaps only the run state, as resume and
         * detached need.
         */
        Frame withState(RunState other) {
            return new Frame(sequence, next, status, lastCommand, other);
        }
    }

    /** Command numbers, positional arguments, nesting level and last status of one run. */
    static final class RunState {
        /**
         * The same map object is shared by copies made with atLevel, and each adds the body
         * command it creates.
         */
        final Map<Node.Command, Integer> numbers;
        /**
         * When set, label prefixes messages and RunOptions with the command's number in brackets.
         */
        final boolean numbered;
        /**
         * Words given to an alias call, with per-word untrusted flags; null for top-level runs.
         */
        final Arguments positionals;
        /**
         * Alias nesting depth: 0 at the top, one more per alias call; a $(…) keeps its caller's
         * level.
         */
        final int level;
        /** The command that got {@code $@} appended for alias arguments, or null. */
        final Node.Command appended;
        /**
         * 0 after a success and 1 after a failure, written by finish, by background and by resume;
         * it is fed to the expander.
         */
        int lastStatus;

        RunState(Map<Node.Command, Integer> numbers, boolean numbered, Arguments positionals, int level) {
            this(numbers, numbered, positionals, level, null);
        }

        RunState(Map<Node.Command, Integer> numbers, boolean numbered, Arguments positionals,
                int level, Node.Command appended) {
            this.numbers = numbers;
            this.numbered = numbered;
            this.positionals = positionals;
            this.level = level;
            this.appended = appended;
        }

        /**
         * Shares numbers, positionals and appended with the original and copies lastStatus, so
         * only the level differs.
         */
        RunState atLevel(int other) {
            RunState copy = new RunState(numbers, numbered, positionals, other, appended);
            copy.lastStatus = lastStatus;
            return copy;
        }
    }

    /**
     * Either a pause, whose collected frames are queued to run after the delay, or a stop that
     * ends the chain with nothing to resume.
     */
    private record Halt(boolean stopped, int delay, String label, List<Frame> frames) {
        /**
         * The frame list is mutable so each enclosing continueSequence can append to it while
         * unwinding.
         */
        static Halt pause(int delay, String label) { return new Halt(false, delay, label, new ArrayList<>()); }
        /**
         * A stop never collects frames, since continueSequence only adds frames to a pause.
         */
        static Halt stop() { return new Halt(true, 0, "", List.of()); }
    }

    /** Thrown when a chain inside {@code $(…)} halts. */
    private static final class ChainStopped extends ExpansionException {
        /**
         * Lets a halt inside $(…) escape through the expander as an ExpansionException; command
         * and callAlias turn it into a stop without printing a second message.
         */
        ChainStopped() { super("the chain stopped"); }
    }

    /**
     * Rightmost command of a subtree; after appendArguments it finds the command that received "
     * $@".
     */
    private static Node.Command lastCommand(Node node) {
        return switch (node) {
            case Node.Command command -> command;
            case Node.Pipeline pipeline -> lastCommand(pipeline.stages().getLast());
            case Node.Sequence sequence -> lastCommand(sequence.items().getLast());
            case Node.Group group -> lastCommand(group.body());
            case Node.Background background -> lastCommand(background.body());
        };
    }

    /**
     * Containers are always rebuilt, while commands are swapped only when they are the target
     * object itself, not merely equal in text.
     */
    private static Node replace(Node node, Node.Command target, Node.Command replacement) {
        return switch (node) {
            case Node.Command command -> command == target ? replacement : command;
            case Node.Pipeline pipeline -> new Node.Pipeline(pipeline.stages().stream()
                    .map(stage -> replace(stage, target, replacement)).toList());
            case Node.Sequence sequence -> new Node.Sequence(sequence.items().stream()
                    .map(item -> replace(item, target, replacement)).toList(), sequence.joins());
            case Node.Group group -> new Node.Group(replace(group.body(), target, replacement));
            case Node.Background background -> new Node.Background(replace(background.body(), target,
                    replacement));
        };
    }

    /**
     * items is the list grep and each walk, and result carries the previous stage's count into the
     * expander.
     */
    private record Piped(PipeValue value, int result, List<String> items) {}

    private record Outcome(ExecResult result, String lastCommand, Halt halt) {
        Outcome(ExecResult result, String lastCommand) { this(result, lastCommand, null); }
        /**
         * Keeps the result and last command and only attaches the halt.
         */
        Outcome halted(Halt other) { return new Outcome(result, lastCommand, other); }
    }

    /** Runs nodes against one run state. */
    private final class Run {
        private final RunState state;
        /** Why sleep can't run in the current part, or null if it can. */
        private String noPause;
        /**
         * Both describe only the latest command call, because command resets them at its start;
         * each reads them after every item to stop early.
         */
        private boolean budgetExceeded;
        private boolean expansionFailed;

        Run(RunState state, String noPause) {
            this.state = state;
            this.noPause = noPause;
        }

        Outcome node(Node node, Piped input, boolean feedsPipe) {
            return switch (node) {
                case Node.Command command -> command(command, input, feedsPipe);
                case Node.Pipeline pipeline -> pipeline(pipeline, input, feedsPipe);
                case Node.Sequence sequence -> sequence(sequence, input, feedsPipe);
                // A group adds nothing of its own; its body runs with the same input and pipe
                // flag.
                case Node.Group group -> node(group.body(), input, feedsPipe);
                case Node.Background background -> background(background, input, feedsPipe);
            };
        }

        private Outcome sequence(Node.Sequence sequence, Piped input, boolean feedsPipe) {
            // Only the first item gets the piped input; continueSequence runs later items with
            // none.
            Outcome status = node(sequence.items().getFirst(), input, feedsPipe);
            return continueSequence(sequence, 1, status, feedsPipe);
        }

        Outcome continueSequence(Node.Sequence sequence, int from, Outcome status, boolean feedsPipe) {
            // joins.get(i - 1) is the operator between item i - 1 and item i; a skipped item
            // leaves status unchanged, so in "a && b || c" with a failing, b is skipped and c
            // runs.
            for (int i = from; i < sequence.items().size(); i++) {
                if (status.halt() != null) {
                    // On a pause, remember where this sequence continues.
                    if (!status.halt().stopped() && i < sequence.items().size()) {
                        status.halt().frames().add(new Frame(sequence, i, status.result(),
                                status.lastCommand(), state));
                    }
                    return status;
                }
                boolean run = switch (sequence.joins().get(i - 1)) {
                    case AND -> status.result().success();
                    case OR -> !status.result().success();
                    case SEQ -> true;
                };
                if (run) status = node(sequence.items().get(i), null, feedsPipe);
            }
            return status;
        }

        private Outcome sleep(Node.Command command, String text) {
            int ticks;
            try {
                // Sleeping isn't allowed inside pipes, each or $(…).
                if (noPause != null) throw new ExpansionException("sleep can't run " + noPause);
                // A bad duration and a refused sleep take the same path, so either one is reported
                // once with the command's label.
                ticks = SleepTime.ticks(text);
            } catch (ExpansionException e) {
                runner.reportError(label(command) + e.getMessage());
                // A sleep that can't run stops the chain.
                return finish(ExecResult.failure(), command).halted(Halt.stop());
            }
            // Success whose count is the number of ticks, so a resumed sequence tests a successful
            // sleep.
            ExecResult result = new ExecResult(true, false, ticks, List.of());
            return finish(result, command).halted(Halt.pause(ticks, label(command)));
        }

        private Outcome background(Node.Background background, Piped input, boolean feedsPipe) {
            // The body runs synchronously until it finishes or reaches its first pause.
            Outcome body = node(background.body(), input, feedsPipe);
            Halt halt = body.halt();
            // A stop propagates unchanged, so a failed sleep or a stop inside $(…) still ends the
            // whole chain.
            if (halt != null && halt.stopped()) return body;
            // Launching in the background counts as success, like in a shell.
            state.lastStatus = 0;
            if (halt == null) {
                ExecResult result = body.result();
                // The count is the body's count only when the body succeeded with a positive
                // count, so a failed body still gives success with count 1; grep keeping 3 items
                // gives 3.
                int count = result.success() && result.result() > 0
                        ? result.result() : 1;
                return new Outcome(new ExecResult(true, false, count, result.output(), result.value()),
                        body.lastCommand());
            }
            try {
                // Only the remainder after the pause becomes a job; returning no halt lets the
                // enclosing sequence continue at once.
                context.jobs().queue(new Continuation(detached(halt.frames())), halt.delay(),
                        ChainFormatter.toSh(shown(background.body())));
            } catch (ExpansionException e) {
                runner.reportError(halt.label() + e.getMessage());
                return new Outcome(ExecResult.failure(), body.lastCommand(), Halt.stop());
            }
            return new Outcome(new ExecResult(true, 1, List.of()), body.lastCommand());
        }

        /**
         * Turns the command that got " $@" back into the typed words for display: "say hi $@" with
         * positionals [a, b] becomes "say hi a b".
         */
        private Node shown(Node node) {
            if (state.appended == null) return node;
            String text = state.appended.text();
            // Safe to cut because appended is set only by callAlias, right after appendArguments
            // added exactly " $@" to this command.
            String written = text.substring(0, text.length() - " $@".length());
            return replace(node, state.appended, new Node.Command(written + " "
                    + String.join(" ", state.positionals.words())));
        }

        /** Runs the stages in order, piping each result into the next. */
        private Outcome pipeline(Node.Pipeline pipeline, Piped input, boolean feedsPipe) {
            // Saves the outer reason, so a pipeline nested inside each or $(…) restores that
            // reason rather than clearing it.
            String outer = noPause;
            noPause = "inside a pipe";
            try {
            List<Node> stages = pipeline.stages();
            // Every stage except the last feeds a pipe; the last inherits the caller's flag, so
            // with three stages the flags are true, true, feedsPipe.
            Outcome previous = node(stages.getFirst(), input, true);
            for (int i = 1; i < stages.size(); i++) {
                // A halted or errored stage ends the pipeline.
                if (previous.halt() != null || previous.result().errored()) return previous;
                Node stage = stages.get(i);
                Piped piped;
                try {
                    piped = piped(previous.result());
                } catch (PipeException e) {
                    // The error is attributed to the stage that wanted input, and names the text
                    // of the command that produced nothing.
                    runner.reportError(label(firstCommand(stage)) + "nothing to pipe from /"
                            + previous.lastCommand());
                    return new Outcome(ExecResult.failure(), previous.lastCommand());
                }
                previous = node(stage, piped, i < stages.size() - 1 || feedsPipe);
            }
            return previous;
            } finally {
                noPause = outer;
            }
        }

        private Outcome command(Node.Command command, Piped input, boolean feedsPipe) {
            // Reset first so the flags describe only this call, including calls each makes for
            // every item.
            budgetExceeded = false;
            expansionFailed = false;
            Builtins.Call call = Builtins.classify(command.text());

            // Aliases are looked up by the literal first word of a plain command.
            if (call.kind() == Builtins.Kind.NONE) {
                // The split is on the raw text, so an alias name produced by expansion is never
                // looked up.
                String word = command.text().split("\\s", 2)[0];
                Optional<String> alias = context.aliases().body(word);
                if (alias.isPresent()) {
                    Outcome called = callAlias(command, word, alias.get(), input, feedsPipe);
                    // The alias outcome is relabeled with the calling command, and its status is
                    // recorded in this run's state, while any halt from the alias body is kept.
                    return finish(called.result(), command).halted(called.halt());
                }
            }

            String text = call.argument();
            // unset, each, alias and unalias take their arguments unexpanded.
            if (call.kind() != Builtins.Kind.UNSET
                    && call.kind() != Builtins.Kind.EACH
                    && call.kind() != Builtins.Kind.ALIAS
                    && call.kind() != Builtins.Kind.UNALIAS) {
                try {
                    // grep, store and surface read the pipe themselves, so it isn't expanded
                    // into their arguments.
                    boolean takesPipe = !(call.kind() == Builtins.Kind.GREP
                            || call.kind() == Builtins.Kind.STORE
                            || call.kind() == Builtins.Kind.SURFACE);
                    // Pipe input reaches the expander only when there is input and the builtin
                    // doesn't consume the pipe itself; lastStatus, $(…) substitution and
                    // positionals are always supplied.
                    var expansion = Expander.expandParts(text, variables, state.lastStatus,
                            this::substitute,
                            input == null || !takesPipe ? null
                                    : new Expander.PipeInput(input.value(), input.result()),
                            state.positionals);
                    text = finalText(call, command.text(), expansion);
                } catch (ExpansionException e) {
                    expansionFailed = true;
                    if (e instanceof ChainStopped) return finish(ExecResult.failure(), command)
                            .halted(Halt.stop());
                    runner.reportError(label(command) + e.getMessage());
                    return finish(ExecResult.failure(), command);
                }
            }

            // These four builtins require piped input; each returns here because it runs its body
            // once per item instead of running once.
            if (call.kind() == Builtins.Kind.GREP || call.kind() == Builtins.Kind.STORE
                    || call.kind() == Builtins.Kind.EACH
                    || call.kind() == Builtins.Kind.SURFACE) {
                if (input == null) {
                    runner.reportError(label(command)
                            + call.kind().name().toLowerCase(Locale.ROOT) + " needs piped input");
                    return finish(ExecResult.failure(), command);
                }
                if (call.kind() == Builtins.Kind.EACH) return each(command, text, input, feedsPipe);
            }

            // The budget is spent after expansion succeeds, so a command whose expansion fails
            // never uses a unit; sleep does spend one.
            if (!DepthGuard.spend(maxTotalCommands)) {
                budgetExceeded = true;
                runner.reportError(label(command) + "too many commands across nested chains (max "
                        + maxTotalCommands + ")");
                return finish(ExecResult.failure(), command);
            }

            if (call.kind() == Builtins.Kind.SLEEP) return sleep(command, text);

            String prefix = state.numbered ? label(command) : null;
            // Output is swallowed only when this result flows into a later stage and the executor
            // was built to swallow piped output.
            RunOptions options = new RunOptions(feedsPipe && swallowPipedOutput, prefix);

            ExecResult result = switch (call.kind()) {
                case NONE -> runner.run(text, options);
                case ECHO -> runner.echo(text, options);
                case ASSIGN -> assign(command, call.name(), Builtins.unquote(text.strip()));
                case UNSET -> unset(command, call.name());
                case GREP -> grep(command, text, input);
                case STORE -> store(command, text, input, options);
                case SURFACE -> surface(command, text, input, options);
                case ALIAS -> alias(command, text, options);
                case UNALIAS -> unalias(command, text);
                case HISTORY -> history(command, options);
                case JOBS -> jobs(command, text, options);
                case KILL -> kill(command, text);
                // Unreachable, because each and sleep return before this switch.
                case EACH, SLEEP -> throw new IllegalStateException(call.kind() + " is handled above");
            };
            return finish(result, command);
        }

        private String finalText(Builtins.Call call, String raw, Expander.Expansion expansion)
                throws ExpansionException {
            // Builtins always use the plain join; only plain commands are checked for keywords.
            String plain = expansion.join(false);
            if (call.kind() != Builtins.Kind.NONE) return plain;

            // A command counts as running commands if its raw text starts with "$" or its expanded
            // text contains sh, function or run as a whitespace-bounded word ("shout" doesn't
            // match).
            boolean runsCommands = raw.startsWith("$");
            Matcher keyword = RUNS_COMMANDS.matcher(plain);
            while (keyword.find()) {
                runsCommands = true;
                // A keyword whose span overlaps inserted text means a variable or substitution
                // chose it, so the command is refused.
                if (expansion.insertedOverlaps(keyword.start(), keyword.end())) {
                    throw new ExpansionException("a value can't decide which commands run");
                }
            }
            // Commands that run other commands get the join(true) form; all others get the plain
            // join.
            return runsCommands ? expansion.join(true) : plain;
        }

        private Piped piped(ExecResult result) throws PipeException {
            // A structured value from a builtin is reused as it is; otherwise runner output is
            // resolved, and a PipeException goes up to the caller.
            if (result.value() != null)
                return new Piped(result.value(), result.result(), result.value().items());
            List<String> items = PipeResolver.items(result.output());
            return new Piped(PipeResolver.resolve(result.output()), result.result(), items);
        }

        private ExecResult grep(Node.Command command, String arguments, Piped input) {
            boolean invert = false, exact = false;
            String rest = arguments.strip();
            // Accepts -v and -x in any order and any number of times, so "-v -x stone" sets both
            // and leaves "stone"; a combined "-vx" is not a flag and becomes the pattern.
            for (;;) {
                if (rest.startsWith("-v ") || rest.startsWith("-x ")
                        || rest.equals("-v") || rest.equals("-x")) {
                    invert |= rest.startsWith("-v");
                    exact |= rest.startsWith("-x");
                    // A bare "-v" or "-x" has length 2 and leaves nothing; otherwise the flag and
                    // the space after it are cut.
                    rest = rest.length() > 2 ? rest.substring(3).strip() : "";
                } else break;
            }
            if (rest.isEmpty()) {
                runner.reportError(label(command) + "grep needs a pattern");
                return ExecResult.failure();
            }
            // Both sides are lowercased with Locale.ROOT, so matching ignores case the same way in
            // every locale.
            String pattern = rest.toLowerCase(Locale.ROOT);
            List<String> kept = new ArrayList<>();
            for (String item : input.items()) {
                String lower = item.toLowerCase(Locale.ROOT);
                // Comparing the match against invert keeps matches normally and non-matches when
                // inverted.
                if ((exact ? lower.equals(pattern) : lower.contains(pattern)) != invert)
                    kept.add(item);
            }
            // Succeeds only if something was kept, with the kept count as the result and the kept
            // items as the next pipe value.
            return new ExecResult(!kept.isEmpty(), false, kept.size(), List.of(),
                    new PipeValue.Items(kept));
        }

        private ExecResult store(Node.Command command, String arguments, Piped input,
                RunOptions options) {
            String text = arguments.strip();
            String vanilla;
            // "score @s points" gives holder "@s" (text between "score " and the last space) and
            // objective "points"; requiring the last space past index 6 ensures a holder exists.
            if (text.startsWith("score ") && text.lastIndexOf(' ') > 6) {
                String holder = text.substring(6, text.lastIndexOf(' ')).strip();
                String objective = text.substring(text.lastIndexOf(' ') + 1);
                OptionalLong number = scoreNumber(input.value());
                if (number.isEmpty()) {
                    runner.reportError(label(command) + "store score needs a number");
                    return ExecResult.failure();
                }
                // scoreNumber floors the single piped number, so "3.7" stores 3 and "-2.5" stores
                // -3.
                vanilla = "scoreboard players set " + holder + " " + objective + " "
                        + number.getAsLong();
            } else if (text.startsWith("storage ") && text.indexOf(' ', 8) > 8) {
                String id = text.substring(8, text.indexOf(' ', 8));
                String path = text.substring(text.indexOf(' ', 8) + 1).strip();
                vanilla = "data modify storage " + id + " " + path + " set value "
                        + Snbt.of(input.value());
            } else {
                runner.reportError(label(command)
                        + "store needs score HOLDER OBJECTIVE or storage ID PATH");
                return ExecResult.failure();
            }
            ExecResult result = runner.run(vanilla, options);
            // The piped value passes through unchanged, so later stages see what was stored, with
            // the runner's success, errored flag and count.
            return new ExecResult(result.success(), result.errored(), result.result(),
                    List.of(), input.value());
        }

        private ExecResult surface(Node.Command command, String arguments, Piped input, RunOptions options) {
            if (!arguments.isBlank()) {
                runner.reportError(label(command) + "surface takes no arguments");
                return ExecResult.failure();
            }
            List<String> xyz;
            switch (input.value()) {
                case PipeValue.Coordinates c -> xyz = List.of(c.x(), c.y(), c.z());
                // Three plain items count as coordinates just like a Coordinates value.
                case PipeValue.Items items when items.items().size() == 3 ->
                        xyz = items.items();
                default -> {
                    runner.reportError(label(command) + "surface needs coordinates");
                    return ExecResult.failure();
                }
            }
            String number = "-?\\d+(\\.\\d+)?";
            // Only x and z must be plain decimal numbers, so relative forms such as "~" fail here;
            // y may be anything, since it gets replaced.
            if (!xyz.get(0).matches(number) || !xyz.get(2).matches(number)) {
                runner.reportError(label(command) + "surface needs absolute x and z");
                return ExecResult.failure();
            }
            double exactX = Double.parseDouble(xyz.get(0));
            double exactZ = Double.parseDouble(xyz.get(2));
            if (Math.abs(exactX) > WORLD_LIMIT || Math.abs(exactZ) > WORLD_LIMIT) {
                runner.reportError(label(command) + "surface: outside the world");
                return ExecResult.failure();
            }
            // Flooring picks the containing column, so -0.5 becomes -1, not 0.
            int x = (int) Math.floor(exactX), z = (int) Math.floor(exactZ);
            // The runner looks up the column's surface height.
            OptionalInt y = runner.surfaceY(x, z, options);
            // An empty height fails without a message of its own.
            if (y.isEmpty()) return ExecResult.failure();
            // x and z keep their original strings; only y is replaced by the surface height, which
            // is also the count.
            return new ExecResult(true, false, y.getAsInt(), List.of(),
                    new PipeValue.Coordinates(xyz.get(0), Integer.toString(y.getAsInt()), xyz.get(2)));
        }

        private static OptionalLong scoreNumber(PipeValue value) {
            List<String> items = value.items();
            // Exactly one item, a plain decimal number, is accepted; a list or non-numeric text
            // gives empty.
            if (items.size() != 1 || !items.get(0).matches("-?\\d+(\\.\\d+)?")) return OptionalLong.empty();
            return OptionalLong.of((long) Math.floor(Double.parseDouble(items.get(0))));
        }

        private Outcome each(Node.Command command, String body, Piped input, boolean feedsPipe) {
            if (body.isBlank()) {
                runner.reportError(label(command) + "each needs a command");
                return finish(ExecResult.failure(), command);
            }
            // No items means failure with count 0 and an empty list as the pipe value.
            if (input.items().isEmpty())
                return finish(new ExecResult(false, false, 0, List.of(),
                        new PipeValue.Items(List.of())), command);
            // Parsed once as a single command, not as a chain, and reused for every item.
            Node.Command run = new Node.Command(body.strip());
            // Shares the each command's number, so errors from the body carry the each command's
            // label.
            state.numbers.put(run, state.numbers.get(command));
            boolean allSucceeded = true;
            int succeeded = 0;
            List<String> collected = new ArrayList<>();
            String outer = noPause;
            noPause = "inside each";
            try {
                for (String item : input.items()) {
                    // Each item is piped alone as its own value, with the original count still
                    // available to the expander.
                    Outcome outcome = command(run, new Piped(PipeValue.of(item),
                            input.result(), List.of(item)), feedsPipe);
                    // Sleep is refused here, so this halt is a stop; it ends the loop and
                    // propagates.
                    if (outcome.halt() != null) return finish(ExecResult.failure(), command)
                            .halted(outcome.halt());
                    ExecResult result = outcome.result();
                    if (result.success()) succeeded++;
                    else allSucceeded = false;
                    if (!result.errored()) {
                        try {
                            // The value each item produced is collected in argument form, so the
                            // output list parallels the items that ran without error.
                            collected.add(piped(result).value().asArgument());
                        } catch (PipeException ignored) {
                            // A result with no pipe value adds nothing to the collection.
                        }
                    }
                    // Stop after a budget or expansion failure instead of repeating it per item.
                    if (budgetExceeded || expansionFailed) break;
                }
            } finally {
                noPause = outer;
            }
            // Succeeds only if every item ran successfully and there was at least one; the count
            // is the number of successes.
            return finish(new ExecResult(allSucceeded && succeeded > 0, false, succeeded, List.of(),
                    new PipeValue.Items(collected)), command);
        }

        private Outcome finish(ExecResult result, Node.Command command) {
            // Every path through command passes through here, so lastStatus always reflects the
            // most recent command.
            state.lastStatus = result.success() ? 0 : 1;
            return new Outcome(result, command.text());
        }

        private ExecResult assign(Node.Command command, String name, String value) {
            // Scope.ANY lets the name's own prefix decide the scope; the value was already
            // unquoted and stripped by the caller.
            Variables.Ref ref = Variables.ref(name, Variables.Scope.ANY);
            try {
                variables.set(ref.scope(), ref.name(), value);
                return new ExecResult(true, 1, List.of());
            } catch (ExpansionException e) {
                runner.reportError(label(command) + e.getMessage());
                return ExecResult.failure();
            }
        }

        private ExecResult unset(Node.Command command, String name) {
            // An optional my. or global. prefix, then a letter or underscore and then word
            // characters; anything else fails before Variables is touched.
            if (!name.matches("(?:(?:my|global)\\.)?[A-Za-z_][A-Za-z0-9_]*")) {
                runner.reportError(label(command) + "unset: bad name " + name);
                return ExecResult.failure();
            }
            Variables.Ref ref = Variables.ref(name, Variables.Scope.ANY);
            try {
                variables.unset(ref.scope(), ref.name());
                return new ExecResult(true, 1, List.of());
            } catch (ExpansionException e) {
                runner.reportError(label(command) + e.getMessage());
                return ExecResult.failure();
            }
        }

        /** Runs a {@code $(…)} chain one depth level deeper and returns its value. */
        private String substitute(String chain) throws ExpansionException {
            // Each $(…) takes one depth level for as long as its chain runs; try-with-resources
            // releases it on every exit.
            Optional<DepthGuard.Scope> scope = DepthGuard.enter(maxDepth);
            if (scope.isEmpty()) throw new ExpansionException("$(…) nested deeper than " + maxDepth);
            try (DepthGuard.Scope ignored = scope.get()) {
                Node node;
                try {
                    node = NodeParser.parse(chain, NodeParser.Mode.SH, maxSegments);
                } catch (ChainSyntaxException e) {
                    throw new ExpansionException("$(…): " + e.getMessage());
                }
                Map<Node.Command, Integer> innerNumbers = new IdentityHashMap<>();
                number(node, innerNumbers);
                // Same positionals and level as the caller; sleeping is not allowed inside.
                RunState inner = new RunState(innerNumbers, false, state.positionals, state.level);
                Outcome outcome = new Run(inner, "inside $(…)").node(node, null, true);
                // A halt can't become a value, so it is sent through the expander as ChainStopped.
                if (outcome.halt() != null) throw new ChainStopped();
                ExecResult result = outcome.result();
                if (result.errored()) throw new ExpansionException("$(…) produced no value");
                try {
                    return piped(result).value().asArgument();
                } catch (PipeException e) {
                    throw new ExpansionException("$(…) produced no value");
                }
            }
        }

        private Outcome callAlias(Node.Command command, String name, String body, Piped input,
                boolean feedsPipe) {
            // Starts right after the alias name, so its leading space is kept and the expander
            // sees only the call's arguments.
            String rest = command.text().substring(name.length());
            // A placeholder in the call's arguments takes the pipe; otherwise the alias body gets it.
            boolean placesInput = input != null
                    && Expander.scan(rest, true).stream().anyMatch(
                            reference -> reference.kind() == Expander.Kind.PLACEHOLDER);
            Arguments words;
            try {
                var expansion = Expander.expandParts(rest, variables, state.lastStatus,
                        this::substitute, placesInput
                                ? new Expander.PipeInput(input.value(), input.result()) : null,
                        state.positionals);
                List<Words.Word> spans = Words.spans(expansion.join(false));
                // Each argument word keeps a flag telling whether its span overlaps untrusted
                // inserted text, in the same order as the words.
                words = new Arguments(spans.stream().map(Words.Word::text).toList(),
                        spans.stream()
                                .map(word -> expansion.untrustedOverlaps(word.start(), word.end()))
                                .toList());
            } catch (ExpansionException e) {
                expansionFailed = true;
                if (e instanceof ChainStopped) return new Outcome(ExecResult.failure(), command.text(), Halt.stop());
                runner.reportError(label(command) + e.getMessage());
                return new Outcome(ExecResult.failure(), command.text());
            }

            Node node;
            try {
                node = NodeParser.parse(body, NodeParser.Mode.SH, maxSegments);
            } catch (ChainSyntaxException e) {
                runner.reportError(label(command) + "alias " + name + ": " + e.getMessage());
                return new Outcome(ExecResult.failure(), command.text());
            }
            Node.Command appended = null;
            // If the body never refers to positionals and there are arguments, " $@" is added to
            // its last command: alias ll = "ls -l" called as "ll foo" runs "ls -l $@" with
            // positionals [foo].
            if (!words.words().isEmpty() && !Expander.hasPositionals(body)) {
                node = appendArguments(node);
                appended = lastCommand(node);
            }

            // The depth scope wraps the whole body run, so aliases calling aliases eventually hit
            // maxDepth.
            Optional<DepthGuard.Scope> scope = DepthGuard.enter(maxDepth);
            if (scope.isEmpty()) {
                runner.reportError(label(command) + "aliases nested deeper than " + maxDepth);
                return new Outcome(ExecResult.failure(), command.text());
            }
            try (DepthGuard.Scope ignored = scope.get()) {
                // The alias call itself costs one unit of budget, before any command in its body
                // does.
                if (!DepthGuard.spend(maxTotalCommands)) {
                    budgetExceeded = true;
                    runner.reportError(label(command) + "too many commands across nested chains (max "
                            + maxTotalCommands + ")");
                    return new Outcome(ExecResult.failure(), command.text());
                }
                Map<Node.Command, Integer> innerNumbers = new IdentityHashMap<>();
                number(node, innerNumbers);
                // The body runs one level deeper with fresh numbering and no labels; it keeps the
                // caller's noPause reason, so an alias inside a pipe still can't sleep.
                RunState inner = new RunState(innerNumbers, false, words,
                        state.level + 1, appended);
                return new Run(inner, noPause).node(node, placesInput ? null : input, feedsPipe);
            }
        }

        /**
         * Only the rightmost command gets " $@": the sequence "a; b" becomes "a; b $@", and
         * earlier items and stages stay as they are.
         */
        private static Node appendArguments(Node node) {
            return switch (node) {
                case Node.Command command -> new Node.Command(command.text() + " $@");
                case Node.Pipeline pipeline -> new Node.Pipeline(replaceLast(pipeline.stages()));
                case Node.Sequence sequence -> new Node.Sequence(replaceLast(sequence.items()),
                        sequence.joins());
                case Node.Group group -> new Node.Group(appendArguments(group.body()));
                case Node.Background background -> new Node.Background(appendArguments(background.body()));
            };
        }

        private static List<Node> replaceLast(List<Node> nodes) {
            // Copies the list rather than changing the parsed node's own list.
            List<Node> copy = new ArrayList<>(nodes);
            copy.set(copy.size() - 1, appendArguments(copy.getLast()));
            return copy;
        }

        private ExecResult alias(Node.Command command, String arguments, RunOptions options) {
            String text = arguments.strip();
            if (text.isEmpty()) {
                // With no arguments, every listed alias is echoed and also returned as items for a
                // later stage.
                List<String> lines = context.aliases().listing();
                lines.forEach(line -> runner.echo(line, options));
                return new ExecResult(true, false, lines.size(), List.of(),
                        new PipeValue.Items(lines));
            }
            Matcher m = ALIAS_DEF.matcher(text);
            if (!m.matches()) {
                runner.reportError(label(command) + "alias needs NAME = BODY");
                return ExecResult.failure();
            }
            String body = Builtins.unquote(m.group(3).strip());
            // Check that the body parses before storing it.
            try {
                // Parsing with the same segment limit used at call time means a body that is
                // stored can also be parsed when called.
                NodeParser.parse(body, NodeParser.Mode.SH, maxSegments);
            } catch (ChainSyntaxException e) {
                runner.reportError(label(command) + "alias body: " + e.getMessage());
                return ExecResult.failure();
            }
            try {
                // A matched global. prefix picks the global table; the name is group 2 without
                // that prefix.
                context.aliases().define(m.group(1) != null, m.group(2), body);
                return new ExecResult(true, 1, List.of());
            } catch (ExpansionException e) {
                runner.reportError(label(command) + e.getMessage());
                return ExecResult.failure();
            }
        }

        private ExecResult unalias(Node.Command command, String arguments) {
            String name = arguments.strip();
            boolean global = name.startsWith("global.");
            // Cuts the seven characters of "global."; the bare "global." leaves an empty name and
            // fails below.
            if (global) name = name.substring(7);
            if (name.isEmpty()) {
                runner.reportError(label(command) + "unalias needs NAME");
                return ExecResult.failure();
            }
            try {
                context.aliases().remove(global, name);
                return new ExecResult(true, 1, List.of());
            } catch (ExpansionException e) {
                runner.reportError(label(command) + e.getMessage());
                return ExecResult.failure();
            }
        }

        private ExecResult history(Node.Command command, RunOptions options) {
            // Only contexts built with a history can list one; other chains get this error.
            if (context.history() == null) {
                runner.reportError(label(command) + "history is only for chains you type");
                return ExecResult.failure();
            }
            List<String> lines = context.history().lines();
            lines.forEach(line -> runner.echo(line, options));
            return new ExecResult(true, false, lines.size(), List.of(),
                    new PipeValue.Items(lines));
        }

        private ExecResult jobs(Node.Command command, String arguments, RunOptions options) {
            if (!arguments.isBlank()) {
                runner.reportError(label(command) + "jobs takes no arguments");
                return ExecResult.failure();
            }
            // Like history, the lines are echoed and also returned as pipe items, with their count
            // as the result.
            List<String> lines = context.jobs().listing();
            lines.forEach(line -> runner.echo(line, options));
            return new ExecResult(true, false, lines.size(), List.of(),
                    new PipeValue.Items(lines));
        }

        private ExecResult kill(Node.Command command, String arguments) {
            // Every operand is tried; the status is whether they all succeeded.
            int killed = 0, failed = 0;
            // Empty arguments split into one empty word, so a bare "kill" reports the usage
            // message once.
            for (String word : arguments.strip().split("\\s+")) {
                // Only %N with at most 9 digits, so the number always fits in an int.
                if (!word.matches("%\\d{1,9}")) {
                    runner.reportError(label(command) + "kill needs %N, e.g. kill %1");
                    failed++;
                    continue;
                }
                try {
                    context.jobs().kill(Integer.parseInt(word.substring(1)));
                    killed++;
                } catch (ExpansionException e) {
                    runner.reportError(label(command) + e.getMessage());
                    failed++;
                }
            }
            // "kill %1 foo" with %1 killed gives success false, errored true and count 1.
            return new ExecResult(failed == 0, failed > 0, killed, List.of());
        }

        private String label(Node.Command command) {
            // In numbered mode the prefix is the command's number, such as "[3] "; otherwise
            // messages get no prefix.
            return state.numbered ? "[" + state.numbers.get(command) + "] " : "";
        }
    }
}
