/*
 * Runs chained commands entered without an explicit shell command, at the point where the server
 * would perform a command. When transparentMode is on and TransparentChains.detect finds a chain
 * within maxSegments, vanilla execution is cancelled, the typist's history records the raw
 * command, and ShCommand executes the chain. Sources that wrap a TeeSource are skipped so commands
 * a chain issues are not detected again.
 */
package net.caldalia.bashcraft.mixin.transparent;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.caldalia.bashcraft.chain.TransparentChains;
import net.caldalia.bashcraft.command.ShCommand;
import net.caldalia.bashcraft.config.BashcraftConfig;
import net.caldalia.bashcraft.mc.HistoryBook;
import net.caldalia.bashcraft.mc.Sources;
import net.caldalia.bashcraft.mc.TeeSource;
import net.caldalia.bashcraft.mixin.CommandSourceStackAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Commands.class)
public abstract class CommandsTransparentMixin {
    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void bashcraft$transparentChain(
            ParseResults<CommandSourceStack> parse,
            String command,
            CallbackInfo ci
    ) {
        var config = BashcraftConfig.get();
        CommandSourceStack source = parse.getContext().getSource();
        // Commands issued from a tee source are already part of a chain
        if (!config.transparentMode || ((CommandSourceStackAccessor) source).bashcraft$source() instanceof TeeSource) {
            return;
        }

        TransparentChains.detect(command, config.maxSegments)
                .ifPresent(chain -> {
                    // Cancelling first stops vanilla performCommand from also running the whole
                    // text as one command.
                    ci.cancel();
                    Sources.typist(source)
                            .ifPresent(player -> HistoryBook.of(player).record(command));
                    var result = ShCommand.execute(source, chain);
                    // A failed run reports 0 as its result, whatever value the result holds.
                    source.callback().onResult(result.success(), result.success() ? result.result() : 0);
                });
    }
}
