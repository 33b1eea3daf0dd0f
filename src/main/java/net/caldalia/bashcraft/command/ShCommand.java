/*
 * Registers a `/sh` command whose greedy argument takes the whole rest of the line as one chain.
 * run swaps a leading `!` line for a history entry when the typist has a history, then parses it
 * in SH mode under the configured command limit. A syntax error is sent back and the chain is not
 * run. execute enters one DepthGuard level and builds a ShellContext from the source's storage
 * variables, aliases, history and jobs before handing the chain to a ChainExecutor.
 */
package net.caldalia.bashcraft.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.caldalia.bashcraft.chain.ChainSyntaxException;
import net.caldalia.bashcraft.chain.Node;
import net.caldalia.bashcraft.chain.NodeParser;
import net.caldalia.bashcraft.config.BashcraftConfig;
import net.caldalia.bashcraft.exec.ChainExecutor;
import net.caldalia.bashcraft.exec.DepthGuard;
import net.caldalia.bashcraft.exec.ExecResult;
import net.caldalia.bashcraft.exec.History;
import net.caldalia.bashcraft.exec.ShellContext;
import net.caldalia.bashcraft.mc.HistoryBook;
import net.caldalia.bashcraft.mc.MinecraftCommandRunner;
import net.caldalia.bashcraft.mc.ServerJobs;
import net.caldalia.bashcraft.mc.Sources;
import net.caldalia.bashcraft.mc.StorageAliases;
import net.caldalia.bashcraft.mc.StorageVariables;

/** {@code /sh <chain>}: parses the rest of the line as a chain and runs it for the source. */
public final class ShCommand {
    private ShCommand() {
    }

    public static void register() {
        // greedyString keeps every word after `sh`, spaces and operators included, so Brigadier
        // never splits the chain itself.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("sh").then(Commands.argument("chain", StringArgumentType.greedyString())
                        .executes(ShCommand::run))));
    }

    private static int run(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String line = StringArgumentType.getString(context, "chain");
        // Empty for a source with no typist, so for such a source a bang line is always refused
        // and nothing is recorded.
        Optional<History> history = Sources.typist(source).map(HistoryBook::of);
        // !! and !text rerun a line from the typist's history; other sources have none.
        if (line.strip().startsWith("!")) {
            String bang = line.strip();
            // The stripped bang text goes to the history's resolve; with no history the flatMap
            // leaves the Optional empty.
            Optional<String> found = history.flatMap(lines -> lines.resolve(bang));
            if (found.isEmpty()) {
                source.sendFailure(Component.literal("BashCraft: " + History.noMatch(bang)));
                return 0;
            }
            // From here on the resolved history entry is what gets parsed, run and recorded, not
            // the bang text.
            line = found.get();
        }
        // A final copy, because line may be reassigned above and the lambda below needs an
        // effectively final variable.
        String ran = line;
        Node chain;
        try {
            chain = NodeParser.parse(line, NodeParser.Mode.SH, BashcraftConfig.get().maxSegments);
        } catch (ChainSyntaxException e) {
            source.sendFailure(Component.literal("BashCraft: " + e.getMessage()));
            // The context is built from the line that was parsed, which after a bang is the
            // resolved entry.
            source.sendFailure(Component.literal(e.context(line)));
            return 0;
        }
        ExecResult result = execute(source, chain);
        // Only a line the player typed goes into the history, not one a chain or function ran.
        if (Sources.typedDirectly(source)) {
            // Recorded after the run, so a chain that failed still goes into the history; a syntax
            // error returned earlier and is not recorded.
            history.ifPresent(lines -> lines.record(ran));
        }
        // Brigadier takes this as the command's result count: the chain's result on success, 0
        // otherwise.
        return result.success() ? result.result() : 0;
    }

    /** Runs a parsed chain for the source, one nesting level deeper than whatever chain runs it. */
    public static ExecResult execute(CommandSourceStack source, Node chain) {
        BashcraftConfig config = BashcraftConfig.get();
        MinecraftCommandRunner runner = new MinecraftCommandRunner(source);
        // Empty once the thread already sits at maxDepth; an outermost entry also resets the
        // command budget to 0.
        Optional<DepthGuard.Scope> scope = DepthGuard.enter(config.maxDepth);
        if (scope.isEmpty()) {
            runner.reportError("chains nested deeper than " + config.maxDepth);
            return ExecResult.failure();
        }
        // try-with-resources lowers the thread's depth even if execution throws; a leaked level
        // would make later chains on this thread hit maxDepth sooner.
        try (DepthGuard.Scope ignored = scope.get()) {
            ShellContext shell = new ShellContext(StorageVariables.of(source), StorageAliases.of(source),
                    Sources.typist(source).map(HistoryBook::of).orElse(null), ServerJobs.forSource(source));
            return new ChainExecutor(runner, shell, config.swallowPipedOutput, config.maxTotalCommands,
                    config.maxDepth, config.maxSegments).execute(chain);
        }
    }
}
