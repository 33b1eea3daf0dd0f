// Stand-in for Brigadier's command nodes.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/**
 * One class for the root, literal nodes (no type) and argument nodes (with an ArgumentType), each
 * with its children, requirement and command.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;
    private SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
            SuggestionProvider<S> suggestions) {
        this(name, type);
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    /** The argument type, or null for a literal or the root. */
    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The argument's own completions, or null where the argument type completes itself. */
    public SuggestionProvider<S> getCustomSuggestions() {
        return suggestions;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds a child, merging it into an existing child of the same name. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        node.getChildren().forEach(existing::addChild);
    }

    /** A literal child named by the next word wins; otherwise every argument child is tried. */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        StringReader word = new StringReader(input);
        CommandNode<S> literal = children.get(word.readToken());
        if (literal != null && literal.type == null) {
            return List.of(literal);
        }
        return children.values().stream().filter(child -> child.type != null).toList();
    }

    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (type == null) {
            // Any input that starts with the name matches here, so "foobar" passes for literal
            // "foo"; Brigadier also needs a space or the end right after the literal.
            if (!reader.getRemaining().startsWith(name)) {
                throw new CommandSyntaxException("Expected literal " + name, reader);
            }
            reader.setCursor(start + name.length());
        } else {
            Object result = type.parse(reader);
            context.withArgument(name, new ParsedArgument<>(start, reader.getCursor(), result));
        }
        context.withNode(this, new StringRange(start, reader.getCursor()));
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (suggestions != null) {
            // A failing provider yields no suggestions here; Brigadier's argument node lets the
            // CommandSyntaxException propagate.
            try {
                return suggestions.getSuggestions(context, builder);
            } catch (CommandSyntaxException e) {
                return Suggestions.empty();
            }
        }
        if (type == null) {
            // The name is not lowercased here, so a literal such as "Foo" is never suggested for
            // "f"; Brigadier compares the lowercased literal.
            if (name.startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(name);
            }
            return builder.buildFuture();
        }
        return type.listSuggestions(context, builder);
    }

    public String getUsageText() {
        return type == null ? name : "<" + name + ">";
    }
}
