/*
 * Makes the client command box treat chained input as a series of commands, parsing, coloring and
 * completing only the command under the cursor. At the head of each updateCommandInfo call,
 * detectChain computes a ChainLayout and ChainStyles for the current text and stores them in the
 * two unique fields. The parse wrap, the suggestion wrap and the tail flag later in the same
 * update read those fields, as do the separate formatChat and updateUsageInfo hooks. When no chain
 * is found, both fields stay null and every hook defers to vanilla behavior. Runtime exceptions go
 * to ClientHooks.failed and also fall back to vanilla.
 */
package net.caldalia.bashcraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.caldalia.bashcraft.chain.ChainLayout;
import net.caldalia.bashcraft.client.ChainStyles;
import net.caldalia.bashcraft.client.ClientChains;
import net.caldalia.bashcraft.client.ClientHooks;
import net.caldalia.bashcraft.exec.Builtins;
import net.caldalia.bashcraft.exec.Expander;
import net.caldalia.bashcraft.pipe.Placeholders;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsMixin {
    @Shadow @Final private EditBox input;
    @Shadow @Final private boolean commandsOnly;
    @Shadow @Final private List<FormattedCharSequence> commandUsage;
    @Shadow private ParseResults<ClientSuggestionProvider> currentParse;
    @Shadow private boolean currentParseIsMessage;

    @Shadow private static boolean hasMessageArguments(ParseResults<ClientSuggestionProvider> parseResults) {
        throw new AssertionError();
    }

    @Shadow private void recomputeUsageBoxWidth() {
    }

    /**
     * Only detectChain sets these two fields, once per update; null means the current text is
     * handled as an ordinary command.
     */
    @Unique private ChainLayout bashcraft$layout;
    @Unique private ChainStyles bashcraft$styles;

    @Inject(method = "updateCommandInfo", at = @At("HEAD"))
    private void bashcraft$detectChain(CallbackInfo ci) {
        // Cleared first so that, on any early return, the layout and styles from a previous text
        // are not reused for this one.
        bashcraft$layout = null;
        bashcraft$styles = null;

        var input = this.input.getValue();
        // A chat box that is not command-only is handled only when the text starts with a slash.
        if (!this.commandsOnly && !input.startsWith("/")) {
            return;
        }

        try {
            ChainLayout layout = ClientChains.layout(input).orElse(null);
            var minecraft = Minecraft.getInstance();
            // Without a player there is no connection to read the command tree and suggestion
            // provider from.
            if (layout == null || minecraft.player == null) {
                return;
            }
            // The shadowed hasMessageArguments is passed in so styling can tell which chained
            // commands take message arguments.
            bashcraft$styles = ChainStyles.compute(
                    input,
                    layout,
                    minecraft.player.connection.getCommands(),
                    minecraft.player.connection.getSuggestionsProvider(),
                    CommandSuggestionsMixin::hasMessageArguments
            );
            bashcraft$layout = layout;
            // Clearing the cached parse makes the wrapped parse below run for this text and cursor
            // instead of reusing an earlier result.
            currentParse = null;
        } catch (RuntimeException e) {
            ClientHooks.failed(e);
            bashcraft$layout = null;
            bashcraft$styles = null;
        }
    }

    @WrapOperation(
            method = "updateCommandInfo",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/brigadier/CommandDispatcher;parse(Lcom/mojang/brigadier/StringReader;Ljava/lang/Object;)Lcom/mojang/brigadier/ParseResults;"
            )
    )
    private ParseResults bashcraft$parseCommandUnderCursor(
            CommandDispatcher dispatcher,
            StringReader reader,
            Object source,
            Operation<ParseResults> original
    ) {
        var layout = bashcraft$layout;
        if (layout == null) {
            return original.call(dispatcher, reader, source);
        }

        try {
            // The window is the span of the chained command that contains the cursor.
            var window = layout.window(this.input.getCursorPosition());
            int start = window.start();
            // Once the cursor is past a builtin prefix, parse only the wrapped command body
            int body = window.start() + Builtins.eachBody(bashcraft$text(window));
            if (this.input.getCursorPosition() >= body) {
                start = body;
            }
            // The text is cut at the window's end, so later commands in the chain are never
            // parsed, and it is masked by Expander and then Placeholders before parsing.
            var command = new StringReader(Placeholders.mask(Expander.mask(this.input.getValue().substring(0, window.end()))));
            command.setCursor(start);
            return original.call(dispatcher, command, source);
        } catch (RuntimeException e) {
            ClientHooks.failed(e);
            // On failure the untouched vanilla reader is parsed, so suggestions still work for the
            // whole line.
            return original.call(dispatcher, reader, source);
        }
    }

    @Inject(method = "formatChat", at = @At("HEAD"), cancellable = true)
    private void bashcraft$formatChain(
            String text,
            int offset,
            CallbackInfoReturnable<FormattedCharSequence> cir
    ) {
        var styles = bashcraft$styles;
        // matches guards against styles computed for a different text than the one now in the box;
        // vanilla coloring is used then.
        if (styles == null || !styles.matches(this.input.getValue())) {
            return;
        }
        try {
            // Setting a return value cancels vanilla formatting for this call.
            cir.setReturnValue(styles.format(text, offset));
        } catch (RuntimeException e) {
            ClientHooks.failed(e);
        }
    }

    @Inject(method = "updateCommandInfo", at = @At("TAIL"))
    private void bashcraft$messageFlag(CallbackInfo ci) {
        var styles = bashcraft$styles;
        // Runs after vanilla has set the flag and can only raise it to true when the chain's
        // styles report message arguments, never lower it.
        if (styles != null && styles.hasMessages()) {
            currentParseIsMessage = true;
        }
    }

    @WrapOperation(
            method = "updateCommandInfo",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/brigadier/CommandDispatcher;getCompletionSuggestions(Lcom/mojang/brigadier/ParseResults;I)Ljava/util/concurrent/CompletableFuture;"
            )
    )
    private CompletableFuture bashcraft$noSuggestionsAfterGroup(
            CommandDispatcher dispatcher,
            ParseResults parse,
            int cursor,
            Operation<CompletableFuture> original
    ) {
        var layout = bashcraft$layout;
        try {
            // Completion is suppressed where the layout says no command can start, or while the
            // cursor is in a builtin prefix or on a BashCraft command; an exception falls through
            // to vanilla suggestions.
            if (layout != null && (!layout.commandCanStartAt(cursor) || bashcraft$builtinAt(layout, cursor))) {
                return Suggestions.empty();
            }
        } catch (RuntimeException e) {
            ClientHooks.failed(e);
        }
        return original.call(dispatcher, parse, cursor);
    }

    @Inject(method = "updateUsageInfo", at = @At("TAIL"))
    private void bashcraft$chainError(ParseResults<ClientSuggestionProvider> parse, Suggestions suggestions, CallbackInfo ci) {
        var layout = bashcraft$layout;
        if (layout != null && bashcraft$builtinAt(layout, this.input.getCursorPosition())) {
            // Vanilla usage lines are dropped at builtin positions, since they would describe the
            // wrong command.
            this.commandUsage.clear();
        }
        if (layout == null || layout.error().isEmpty()) {
            return;
        }
        try {
            // The chain error is put first, above any remaining usage lines, and the box width is
            // recomputed so the longer line fits.
            this.commandUsage.addFirst(
                    Component.literal("BashCraft: " + layout.error().get().getMessage())
                            .withStyle(ChatFormatting.RED)
                            .getVisualOrderText()
            );
            this.recomputeUsageBoxWidth();
        } catch (RuntimeException e) {
            ClientHooks.failed(e);
        }
    }

    // True while the cursor is inside a builtin prefix or the command is handled by BashCraft itself
    @Unique
    private boolean bashcraft$builtinAt(ChainLayout layout, int cursor) {
        var window = layout.window(cursor);
        // An empty window holds no command, so there is nothing to treat as a builtin.
        if (window.start() >= window.end()) {
            return false;
        }

        String command = bashcraft$text(window);
        int body = Builtins.eachBody(command);
        // Example: with the window starting at 10 and eachBody giving 5, a cursor at 12 is inside
        // the prefix and yields true; a cursor at 16 yields whatever ClientChains.isBashcraft
        // reports for the text after the prefix.
        return cursor < window.start() + body || ClientChains.isBashcraft(command.substring(body));
    }

    @Unique
    private String bashcraft$text(ChainLayout.Window window) {
        String input = this.input.getValue();
        // Both ends are clamped to the text length so a window reaching past the current text
        // cannot throw from substring.
        int start = Math.min(window.start(), input.length());
        int end = Math.min(window.end(), input.length());
        return input.substring(start, end);
    }
}
