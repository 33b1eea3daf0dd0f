// Stand-in for Brigadier's CommandDispatcher.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Registers a node tree, parses input against it by walking the nodes, runs the parsed command and
 * lists completions at a cursor.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root;

    public CommandDispatcher() {
        this(new CommandNode<>("", null));
    }

    public CommandDispatcher(CommandNode<S> root) {
        this.root = root;
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, command.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            CommandContextBuilder<S> childContext = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            childContext.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, childContext);
            } else {
                result = new ParseResults<>(childContext, reader, Map.of());
            }
            if (best == null || better(result, best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    /**
     * When the first two checks tie, the result whose reader went further wins; Brigadier's own
     * ordering stops at those checks and keeps the earlier child.
     */
    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) {
            return !a.getReader().canRead();
        }
        if (a.getExceptions().isEmpty() != b.getExceptions().isEmpty()) {
            return a.getExceptions().isEmpty();
        }
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw new CommandSyntaxException(parse.getContext().getNodes().isEmpty()
                    ? "Unknown command" : "Incorrect argument for command", reader);
        }
        if (parse.getContext().getCommand() == null) {
            // Brigadier reports a parse with no command as Unknown command; this stub uses other
            // text.
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        return parse.getContext().getCommand().run(parse.getContext().build(reader.getString()));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /** The children of the node before the cursor complete the word the cursor is in. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        CommandNode<S> parent = root;
        int start = context.getStart();
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (parsed.range().getStart() <= cursor && cursor <= parsed.range().getEnd()) {
                start = parsed.range().getStart();
                break;
            }
            parent = parsed.node();
            start = parsed.range().getEnd() + 1;
        }
        String input = parse.getReader().getString();
        if (cursor < start || cursor > input.length()) {
            return Suggestions.empty();
        }
        String truncated = input.substring(0, cursor);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child.canUse(context.getSource())) {
                // join waits for each child in turn here, whereas Brigadier combines the futures
                // and turns a child that throws into empty suggestions.
                all.add(child.listSuggestions(context.build(truncated), new SuggestionsBuilder(truncated, start)).join());
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(truncated, all));
    }
}
