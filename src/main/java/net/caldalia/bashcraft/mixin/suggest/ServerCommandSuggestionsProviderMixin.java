/*
 * Makes server-side completion requests for chained input suggest only for the last command of the
 * chain. The request text is laid out with ChainLayout.forInput, passing transparent as true only
 * when transparentMode is set in the config and TransparentHooks reports it applied. Text that
 * yields no layout is parsed exactly as vanilla would parse it.
 */
package net.caldalia.bashcraft.mixin.suggest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;

import net.minecraft.server.network.ServerCommandSuggestionsProvider;
import net.caldalia.bashcraft.chain.ChainLayout;
import net.caldalia.bashcraft.config.BashcraftConfig;
import net.caldalia.bashcraft.exec.Builtins;
import net.caldalia.bashcraft.mc.TransparentHooks;
import net.caldalia.bashcraft.pipe.Placeholders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerCommandSuggestionsProvider.class)
public abstract class ServerCommandSuggestionsProviderMixin {
    @WrapOperation(
            method = "tryProcessRequest",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/brigadier/CommandDispatcher;parse(Lcom/mojang/brigadier/StringReader;Ljava/lang/Object;)Lcom/mojang/brigadier/ParseResults;"
            )
    )
    private ParseResults bashcraft$suggestForLastCommand(
            CommandDispatcher dispatcher,
            StringReader reader,
            Object source,
            Operation<ParseResults> original
    ) {
        var request = reader.getString();
        var transparent = BashcraftConfig.get().transparentMode && TransparentHooks.applied();
        var layout = ChainLayout.forInput(request, transparent);
        if (layout.isEmpty()) {
            return original.call(dispatcher, reader, source);
        }

        // Parse only the last command of the chain, starting at its window, or at its body past an
        // each prefix
        var last = new StringReader(Placeholders.mask(request));
        // The window at the text's length is the one holding the end of the request, that is, the
        // last command.
        var window = layout.get().window(request.length());
        // Example: if the last window starts at 12 and eachBody gives 5 for its text, parsing
        // begins at 17, right after the prefix.
        last.setCursor(window.start() + Builtins.eachBody(request.substring(window.start(), window.end())));
        return original.call(dispatcher, last, source);
    }
}
