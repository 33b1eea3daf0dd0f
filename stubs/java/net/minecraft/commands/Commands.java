// Stand-in for Minecraft's Commands.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.VanillaCommands;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server's command dispatcher, and running a parsed command in an execution context (commands
 * issued while one runs wait behind it).
 */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;

    private static final ThreadLocal<ExecutionContext<CommandSourceStack>> CURRENT_EXECUTION_CONTEXT = new ThreadLocal<>();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Minecraft's constructor also takes a CommandBuildContext; this stub builds an empty one on
     * the spot and hands it to the Fabric callback.
     */
    public Commands(CommandSelection selection) {
        VanillaCommands.register(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { }, selection);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    /**
     * Unlike Minecraft, there is no maxCommandChainLength cap on queued commands, and an exception
     * other than CommandSyntaxException is not caught and reported as a failed command.
     */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        ExecutionContext<CommandSourceStack> running = CURRENT_EXECUTION_CONTEXT.get();
        if (running != null) {
            running.queue(() -> run(parse));
            return;
        }
        ExecutionContext<CommandSourceStack> context = new ExecutionContext<>();
        CURRENT_EXECUTION_CONTEXT.set(context);
        try {
            run(parse);
            context.runQueued();
        } finally {
            CURRENT_EXECUTION_CONTEXT.set(null);
        }
    }

    /** A parse error is only reported; a command that ran tells the source's callback how it ended. */
    private void run(ParseResults<CommandSourceStack> parse) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            validateParseResults(parse);
        } catch (CommandSyntaxException e) {
            report(source, e);
            return;
        }
        try {
            source.callback().onResult(true, dispatcher.execute(parse));
        } catch (CommandSyntaxException e) {
            report(source, e);
            source.callback().onResult(false, 0);
        }
    }

    private static void report(CommandSourceStack source, CommandSyntaxException e) {
        source.sendFailure(Component.literal(e.getRawMessage()));
        if (e.getContext() != null) {
            source.sendFailure(Component.literal(e.getContext()));
        }
    }

    public static <S> void validateParseResults(ParseResults<S> parse) throws CommandSyntaxException {
        if (!parse.getReader().canRead()) {
            return;
        }
        if (parse.getExceptions().size() == 1) {
            throw parse.getExceptions().values().iterator().next();
        }
        throw new CommandSyntaxException(parse.getContext().getNodes().isEmpty()
                ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", parse.getReader());
    }

    /** Sends the player the command tree; the client keeps a copy of the nodes they may use. */
    public void sendCommands(ServerPlayer player) {
        player.connection.sendCommands(dispatcher.getRoot());
    }

    /**
     * Minecraft's enum also has ALL and DEDICATED; this stub has only INTEGRATED.
     */
    public enum CommandSelection {
        INTEGRATED
    }
}
