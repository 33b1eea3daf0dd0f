// Stand-in for Brigadier's CommandContextBuilder: what a parse has read so far.
package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContextBuilder<S> {
    private final S source;
    private final int start;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source, int start) {
        this.source = source;
        this.start = start;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, start);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public S getSource() {
        return source;
    }

    public int getStart() {
        return start;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** This stand-in has no redirects, so a parse has one context level. */
    public CommandContextBuilder<S> getLastChild() {
        return this;
    }

    /**
     * These methods return nothing here, while Brigadier's withArgument, withNode and withCommand
     * return this builder for chaining.
     */
    public void withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
    }

    /**
     * Brigadier's withNode also widens the builder's range and takes the node's redirect modifier;
     * this one only records the node.
     */
    public void withNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
    }

    public void withCommand(Command<S> command) {
        this.command = command;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command);
    }
}
