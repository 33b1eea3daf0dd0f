/*
 * Runs command lines as the invoking source, routing feedback through a TeeSource so each line is
 * captured and converted into Feedback. A run builds a tee'd stack with a result callback and
 * parses the line. It refuses signable arguments typed by a player, notes whether the parse is
 * complete, and then performs the command with the current execution context cleared. The
 * ExecResult comes from the callback, or from completeness when the callback never fired. The
 * class also echoes text, looks up surface heights and reports errors straight to the invoker.
 */
package net.caldalia.bashcraft.mc;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.SignableCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.caldalia.bashcraft.exec.CommandRunner;
import net.caldalia.bashcraft.exec.ExecResult;
import net.caldalia.bashcraft.exec.RunOptions;
import net.caldalia.bashcraft.mixin.CommandSourceStackAccessor;
import net.caldalia.bashcraft.mixin.CommandsAccessor;
import net.caldalia.bashcraft.pipe.Feedback;

/** The Minecraft adapter: runs vanilla commands through a tee'd source so every line gets captured. */
public final class MinecraftCommandRunner implements CommandRunner {
    /**
     * Never modified; each run or echo wraps it in a new tee, so captured lines do not carry
     * between calls.
     */
    private final CommandSourceStack invoker;

    public MinecraftCommandRunner(CommandSourceStack invoker) {
        this.invoker = invoker;
    }

    @Override
    public ExecResult run(String command, RunOptions options) {
        TeeSource tee = new TeeSource(((CommandSourceStackAccessor) invoker).bashcraft$source(), options);
        // Single-element arrays because the callback lambda can only capture effectively final
        // locals.
        boolean[] reported = {false};
        boolean[] success = {false};
        int[] result = {0};
        // Record the command's outcome through a callback on the tee'd stack.
        CommandSourceStack stack = invoker.withSource(tee).withCallback((ok, value) -> {
            reported[0] = true;
            success[0] = ok;
            result[0] = value;
        });
        Commands commands = stack.getServer().getCommands();
        ParseResults<CommandSourceStack> parse = commands.getDispatcher().parse(command, stack);
        // Refused before anything runs, so such a line has no partial effect inside a typed chain.
        if (Sources.typist(invoker).isPresent() && SignableCommand.hasSignableArguments(parse)) {
            reportError(prefix(options)
                    + "chat commands like msg, me and say can't run inside /sh when a player types it");
            return ExecResult.failure();
        }
        // Checked before running, but used only when the callback never reports.
        boolean complete = isComplete(parse, command);
        runNow(commands, parse, command);
        List<Feedback> output = tee.captured().stream().map(ComponentFeedback::toFeedback).toList();
        // Without a reported result, success follows whether the command parsed completely.
        if (!reported[0]) return new ExecResult(complete, !complete, 0, output);
        // A command that reports ok with result 0 counts as unsuccessful, while the second flag is
        // set only when the callback reported failure.
        return new ExecResult(success[0] && result[0] > 0, !success[0], result[0], output);
    }

    @Override
    public ExecResult echo(String text, RunOptions options) {
        TeeSource tee = new TeeSource(((CommandSourceStackAccessor) invoker).bashcraft$source(), options);
        invoker.withSource(tee).sendSuccess(() -> Component.literal(text), false);
        List<Feedback> output = tee.captured().stream().map(ComponentFeedback::toFeedback).toList();
        // Succeeds with result 1 whatever the tee captured.
        return new ExecResult(true, 1, output);
    }

    @Override
    public OptionalInt surfaceY(int x, int z, RunOptions options) {
        String prefix = prefix(options);
        // Checked on the invoker itself, not on the tee'd stack.
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(invoker)) {
            reportError(prefix + "surface needs operator permission");
            return OptionalInt.empty();
        }
        ServerLevel level = invoker.getLevel();
        if (level.dimensionType().hasCeiling()) {
            reportError(prefix + "surface doesn't work in dimensions with a ceiling");
            return OptionalInt.empty();
        }
        // Tests the centre of the block column, e.g. x = 3 checks 3.5.
        if (!level.getWorldBorder().isWithinBounds(x + 0.5, z + 0.5)) {
            reportError(prefix + "surface: outside the world border");
            return OptionalInt.empty();
        }
        // Load the chunk before reading its heightmap.
        level.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // Returns the raw heightmap value for the column, with no further adjustment.
        return OptionalInt.of(level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
    }

    @Override
    public void reportError(String message) {
        // Sent on the invoker, not through a tee, so the message is never among captured output.
        invoker.sendFailure(Component.literal("BashCraft: " + message));
    }

    private static String prefix(RunOptions options) {
        // A null prefix becomes empty so messages don't start with "null".
        return options.failurePrefix() == null ? "" : options.failurePrefix();
    }

    /**
     * Whether the line parses into a complete, runnable command: {@code validateParseResults} rejects
     * unfinished parses, and {@code ContextChain.tryFlatten} rejects chains that cannot be flattened.
     */
    private static boolean isComplete(ParseResults<CommandSourceStack> parse, String command) {
        try {
            Commands.validateParseResults(parse);
        } catch (CommandSyntaxException e) {
            return false;
        }
        // Builds the context with the full command string; an empty flatten result marks the line
        // incomplete.
        return ContextChain.tryFlatten(parse.getContext().build(command)).isPresent();
    }

    // Clears the current execution context so the command runs immediately, then restores it.
    private static void runNow(Commands commands, ParseResults<CommandSourceStack> parse, String command) {
        var slot = CommandsAccessor.bashcraft$currentExecutionContext();
        ExecutionContext<CommandSourceStack> saved = slot.get();
        slot.set(null);
        try {
            commands.performCommand(parse, command);
        } finally {
            // Restored in finally so an enclosing execution keeps its context even if the command
            // throws.
            slot.set(saved);
        }
    }

}
