// Stand-in for Minecraft's CommandSuggestions.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.SignableCommand;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The chat box's command help. It parses the typed command against the client's command tree, asks
 * for completions at the cursor, fills the usage lines, formats the typed text, and draws all of
 * it as lines of text.
 */
public class CommandSuggestions {
    private final Minecraft minecraft;
    private final EditBox input;
    private final boolean commandsOnly;
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();
    private int commandUsageWidth;
    private ParseResults<ClientSuggestionProvider> currentParse;
    private boolean currentParseIsMessage;
    private Suggestions suggestions;

    public CommandSuggestions(Minecraft minecraft, EditBox input, boolean commandsOnly) {
        this.minecraft = minecraft;
        this.input = input;
        this.commandsOnly = commandsOnly;
    }

    public void updateCommandInfo() {
        String value = this.input.getValue();
        if (this.currentParse != null && !this.currentParse.getReader().getString().equals(value)) {
            this.currentParse = null;
        }
        this.suggestions = null;
        this.commandUsage.clear();
        StringReader reader = new StringReader(value);
        boolean slash = reader.canRead() && reader.peek() == '/';
        if (slash) {
            reader.skip();
        }
        // For chat that is not a command, Minecraft offers custom completions such as player
        // names; this stub returns with no suggestions or usage.
        if (!this.commandsOnly && !slash) {
            return;
        }
        CommandDispatcher<ClientSuggestionProvider> dispatcher = this.minecraft.player.connection.getCommands();
        if (this.currentParse == null) {
            this.currentParse = dispatcher.parse(reader, this.minecraft.player.connection.getSuggestionsProvider());
            this.currentParseIsMessage = hasMessageArguments(this.currentParse);
        }
        int cursor = this.input.getCursorPosition();
        if (cursor >= (this.commandsOnly ? reader.getCursor() : 1)) {
            // Minecraft keeps the completion future and updates the usage when it completes; this
            // stub waits for it here with join.
            this.suggestions = dispatcher.getCompletionSuggestions(this.currentParse, cursor).join();
            this.updateUsageInfo(this.currentParse, this.suggestions);
        }
    }

    private static boolean hasMessageArguments(ParseResults<ClientSuggestionProvider> parse) {
        return parse != null && SignableCommand.hasSignableArguments(parse);
    }

    /** An unparsed rest shows the parse error; a finished parse with nothing to complete shows what may follow. */
    private void updateUsageInfo(ParseResults<ClientSuggestionProvider> parse, Suggestions suggestions) {
        this.commandUsage.clear();
        if (parse.getReader().canRead()) {
            String error = parse.getExceptions().size() == 1
                    ? parse.getExceptions().values().iterator().next().getRawMessage() : "Unknown or incomplete command";
            this.commandUsage.add(Component.literal(error).withStyle(ChatFormatting.RED).getVisualOrderText());
        } else if (suggestions.isEmpty() && !parse.getContext().getNodes().isEmpty()) {
            ParsedCommandNode<ClientSuggestionProvider> last = parse.getContext().getNodes().getLast();
            last.node().getChildren().forEach(child ->
                    this.commandUsage.add(Component.literal(child.getUsageText()).withStyle(ChatFormatting.GRAY).getVisualOrderText()));
        }
        this.recomputeUsageBoxWidth();
    }

    private void recomputeUsageBoxWidth() {
        // The width counts characters, bracketed colour names included, where Minecraft measures
        // each line with the font.
        this.commandUsageWidth = this.commandUsage.stream().mapToInt(line -> text(line).length()).max().orElse(0);
    }

    private FormattedCharSequence formatChat(String text, int offset) {
        // The offset and the parse are ignored, so the line is never coloured; Minecraft colours
        // the arguments of the current parse.
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    /** Draws the box: the typed line as formatted, the usage lines, and the completions offered. */
    public void render() {
        this.minecraft.show("box: " + text(this.formatChat(this.input.getValue(), 0)));
        this.commandUsage.forEach(line -> this.minecraft.show("usage: " + text(line)));
        if (this.suggestions != null && !this.suggestions.isEmpty()) {
            this.minecraft.show("suggest: " + this.suggestions.getList().stream().map(Suggestion::text)
                    .collect(Collectors.joining(", ")));
        }
    }

    /** The runs of a line, each coloured one led by its colour's name in brackets. */
    private static String text(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        line.accept((text, style) -> out.append(style.color() == null ? "" : "[" + style.color().getName() + "]").append(text));
        return out.toString();
    }
}
