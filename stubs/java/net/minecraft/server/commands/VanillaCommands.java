// Stand-in for the vanilla commands the jobs use.
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.commands.arguments.TokenArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

/**
 * Each answers as vanilla does, with vanilla's translation key and arguments and vanilla's result
 * number.
 */
public final class VanillaCommands {
    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("say").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("message", MessageArgument.message()).executes(VanillaCommands::say)));
        dispatcher.register(literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("query")
                        .then(literal("daytime").executes(c -> time(c, c.getSource().getLevel().getDayTime() % 24000)))
                        .then(literal("gametime").executes(c -> time(c, c.getSource().getLevel().getGameTime())))
                        .then(literal("day").executes(c -> time(c, c.getSource().getLevel().getDayTime() / 24000)))));
        dispatcher.register(literal("scoreboard").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("objectives").then(literal("add").then(argument("objective", StringArgumentType.word())
                        .then(argument("criteria", StringArgumentType.word()).executes(VanillaCommands::addObjective)))))
                .then(literal("players")
                        .then(literal("set").then(argument("targets", TokenArgument.token())
                                .then(argument("objective", StringArgumentType.word())
                                        .then(argument("score", IntegerArgumentType.integer()).executes(VanillaCommands::setScore)))))
                        .then(literal("get").then(argument("target", TokenArgument.token())
                                .then(argument("objective", StringArgumentType.word()).executes(VanillaCommands::getScore))))
                        .then(literal("list").executes(VanillaCommands::listScores))));
        dispatcher.register(literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("get").then(literal("storage").then(argument("target", TokenArgument.token())
                        .executes(c -> getData(c, ""))
                        .then(argument("path", TokenArgument.token()).executes(c -> getData(c, c.getArgument("path", String.class)))))))
                .then(literal("modify").then(literal("storage").then(argument("target", TokenArgument.token())
                        .then(argument("path", TokenArgument.token()).then(literal("set").then(literal("value")
                                .then(argument("value", StringArgumentType.greedyString()).executes(VanillaCommands::setData)))))))));
        dispatcher.register(literal("tag").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("targets", TokenArgument.token())
                        .then(literal("add").then(argument("name", StringArgumentType.word()).executes(VanillaCommands::addTag)))
                        .then(literal("list").executes(VanillaCommands::listTags))));
        dispatcher.register(literal("list").executes(VanillaCommands::listPlayers));
        dispatcher.register(literal("function").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("name", TokenArgument.token()).suggests(VanillaCommands::suggestFunctions)
                        .executes(VanillaCommands::function)));
        // Here op and deop are registered on every dispatcher; Minecraft registers them only for a
        // dedicated server, so they are missing from its integrated-server command tree.
        dispatcher.register(literal("op").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(argument("targets", TokenArgument.token()).executes(c -> op(c, true))));
        dispatcher.register(literal("deop").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(argument("targets", TokenArgument.token()).executes(c -> op(c, false))));
    }

    private static int say(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.getServer().getPlayerList().broadcastSystemMessage(Component.translatable("chat.type.announcement",
                source.getDisplayName(), context.getArgument("message", String.class)));
        return 1;
    }

    private static int time(CommandContext<CommandSourceStack> context, long value) {
        int time = (int) value;
        context.getSource().sendSuccess(() -> Component.translatable("commands.time.query", time), false);
        return time;
    }

    /**
     * The criteria argument is never read here; Minecraft checks it against the known criteria and
     * fails on an unknown one.
     */
    private static int addObjective(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = context.getArgument("objective", String.class);
        MinecraftServer server = context.getSource().getServer();
        if (!server.getScoreboard().addObjective(name)) {
            throw failure("commands.scoreboard.objectives.add.duplicate");
        }
        context.getSource().sendSuccess(() -> Component.translatable("commands.scoreboard.objectives.add.success", objective(name)), true);
        return server.getScoreboard().getObjectiveCount();
    }

    private static int setScore(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String holder = holder(context.getSource(), context.getArgument("targets", String.class));
        String name = context.getArgument("objective", String.class);
        int score = context.getArgument("score", Integer.class);
        scores(context.getSource(), name).put(holder, score);
        context.getSource().sendSuccess(() -> Component.translatable("commands.scoreboard.players.set.success.single",
                objective(name), holder, score), true);
        return score;
    }

    private static int getScore(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String holder = holder(context.getSource(), context.getArgument("target", String.class));
        String name = context.getArgument("objective", String.class);
        Integer score = scores(context.getSource(), name).get(holder);
        if (score == null) {
            throw failure("commands.scoreboard.players.get.null", name, holder);
        }
        context.getSource().sendSuccess(() -> Component.translatable("commands.scoreboard.players.get.success",
                holder, score, objective(name)), false);
        return score;
    }

    private static int listScores(CommandContext<CommandSourceStack> context) {
        List<String> holders = new ArrayList<>(context.getSource().getServer().getScoreboard().getTrackedPlayers());
        context.getSource().sendSuccess(() -> holders.isEmpty()
                ? Component.translatable("commands.scoreboard.players.list.empty")
                : Component.translatable("commands.scoreboard.players.list.success", holders.size(), String.join(", ", holders)), false);
        return holders.size();
    }

    private static int getData(CommandContext<CommandSourceStack> context, String path) throws CommandSyntaxException {
        Identifier id = Identifier.parse(context.getArgument("target", String.class));
        Tag tag = context.getSource().getServer().getCommandStorage().get(id);
        // The path is split on dots and walks compound keys only; Minecraft's NBT paths also take
        // list indexes, quoted keys and compound filters.
        for (String key : path.isEmpty() ? new String[0] : path.split("\\.")) {
            tag = tag instanceof CompoundTag compound ? compound.get(key) : null;
            if (tag == null) {
                throw failure("arguments.nbtpath.nothing_found", path);
            }
        }
        Tag found = tag;
        context.getSource().sendSuccess(() -> Component.translatable("commands.data.storage.query", id,
                Component.literal(found.toString())), false);
        return switch (found) {
            case NumericTag number -> (int) Math.floor(number.value());
            case ListTag list -> list.elements().size();
            case CompoundTag compound -> compound.size();
            case StringTag string -> string.value().length();
            default -> 0;
        };
    }

    private static int setData(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Identifier id = Identifier.parse(context.getArgument("target", String.class));
        Tag value = TagParser.parseTag(context.getArgument("value", String.class));
        MinecraftServer server = context.getSource().getServer();
        CompoundTag root = server.getCommandStorage().get(id);
        String[] keys = context.getArgument("path", String.class).split("\\.");
        CompoundTag parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(parent.get(keys[i]) instanceof CompoundTag child)) {
                CompoundTag created = new CompoundTag();
                parent.put(keys[i], created);
                parent = created;
            } else {
                parent = child;
            }
        }
        parent.put(keys[keys.length - 1], value);
        server.getCommandStorage().set(id, root);
        context.getSource().sendSuccess(() -> Component.translatable("commands.data.storage.modified", id), true);
        return 1;
    }

    private static int addTag(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = context.getArgument("name", String.class);
        List<ServerPlayer> targets = players(context.getSource(), context.getArgument("targets", String.class));
        int added = 0;
        for (ServerPlayer target : targets) {
            added += target.getTags().add(name) ? 1 : 0;
        }
        if (added == 0) {
            throw failure("commands.tag.add.failed");
        }
        // The single-target message always names the first target, even when several targets were
        // tagged; Minecraft switches to commands.tag.add.success.multiple with a count when there
        // is more than one target.
        context.getSource().sendSuccess(() -> Component.translatable("commands.tag.add.success.single", name,
                targets.getFirst().getDisplayName()), true);
        return added;
    }

    private static int listTags(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Only the first target's tags are listed; with several targets, Minecraft lists the tags
        // of all of them under commands.tag.list.multiple keys.
        Entity target = players(context.getSource(), context.getArgument("targets", String.class)).getFirst();
        List<String> tags = List.copyOf(target.getTags());
        context.getSource().sendSuccess(() -> tags.isEmpty()
                ? Component.translatable("commands.tag.list.single.empty", target.getDisplayName())
                : Component.translatable("commands.tag.list.single.success", target.getDisplayName(), tags.size(),
                        String.join(", ", tags)), false);
        return tags.size();
    }

    private static int listPlayers(CommandContext<CommandSourceStack> context) {
        List<ServerPlayer> players = context.getSource().getServer().getPlayerList().getPlayers();
        List<String> names = players.stream().map(player -> player.nameAndId().name()).toList();
        context.getSource().sendSuccess(() -> Component.translatable("commands.list.players", names.size(),
                context.getSource().getServer().getPlayerList().getMaxPlayers(), String.join(", ", names)), false);
        return names.size();
    }

    /** The ids of the loaded functions that start with the text typed. */
    private static CompletableFuture<Suggestions> suggestFunctions(CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        for (Identifier id : context.getSource().getServer().getFunctions().getFunctionNames()) {
            if (id.toString().startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    /** Queues the function's lines behind this command, with the output of each line kept out of chat. */
    private static int function(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        Identifier id = Identifier.parse(context.getArgument("name", String.class));
        // Each stripped line counts as one command here; Minecraft's function files also join
        // lines that end in a backslash and treat lines starting with $ as macros.
        List<String> lines = source.getServer().getFunctions().getFunction(id)
                .orElseThrow(() -> failure("arguments.function.unknown", id)).stream()
                .map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList();
        lines.forEach(line -> source.getServer().getCommands().performPrefixedCommand(source.withSuppressedOutput(), line));
        source.sendSuccess(() -> Component.translatable("commands.function.success.single", lines.size(), id), true);
        return lines.size();
    }

    private static int op(CommandContext<CommandSourceStack> context, boolean op) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        int changed = 0;
        for (ServerPlayer player : players(source, context.getArgument("targets", String.class))) {
            if (op ? source.getServer().getPlayerList().op(player.nameAndId())
                    : source.getServer().getPlayerList().deop(player.nameAndId())) {
                changed++;
                source.sendSuccess(() -> Component.translatable(op ? "commands.op.success" : "commands.deop.success",
                        player.getDisplayName()), true);
            }
        }
        if (changed == 0) {
            throw failure(op ? "commands.op.failed" : "commands.deop.failed");
        }
        return changed;
    }

    private static Map<String, Integer> scores(CommandSourceStack source, String objective) throws CommandSyntaxException {
        Map<String, Integer> scores = source.getServer().getScoreboard().getObjective(objective);
        if (scores == null) {
            throw failure("arguments.objective.notFound", objective);
        }
        return scores;
    }

    private static Component objective(String name) {
        return Component.translatable("chat.square_brackets", name);
    }

    /** @s is the running player; any other holder is a name. */
    private static String holder(CommandSourceStack source, String selector) throws CommandSyntaxException {
        // Any text starting with @ resolves to exactly one online player's name here; Minecraft's
        // score holder argument also takes * and selectors that match several entities or entities
        // that are not players.
        return selector.startsWith("@") ? players(source, selector).getFirst().nameAndId().name() : selector;
    }

    /** The players a selector picks: @s the running player, @a and @p everyone online, else one by name. */
    private static List<ServerPlayer> players(CommandSourceStack source, String selector) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = switch (selector) {
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case "@a" -> online;
            // Here @p is the first online player; in Minecraft it is the player nearest to the
            // command's position.
            case "@p" -> online.isEmpty() ? List.of() : List.of(online.getFirst());
            // Selectors such as @r, @e or ones with brackets fall through to this name lookup and
            // find nobody; in Minecraft they resolve to entities.
            default -> online.stream().filter(player -> player.nameAndId().name().equals(selector)).toList();
        };
        if (found.isEmpty()) {
            throw failure("argument.entity.notfound.player");
        }
        return found;
    }

    private static CommandSyntaxException failure(String key, Object... args) {
        return new CommandSyntaxException(Component.translatable(key, args).getString());
    }
}
