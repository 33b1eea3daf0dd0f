/*
 * Patches CommandSourceStack so that a TeeSource as its source changes output: sendSuccess first
 * hands the message to the tee, sendFailure with a failure prefix set is replaced by a red
 * prefixed system message, and broadcastToAdmins reads the innermost non-tee source.
 */
package net.caldalia.bashcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.caldalia.bashcraft.mc.TeeSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tee support: success messages are captured into a {@link TeeSource}, failures get the
 * tee's failure prefix, and broadcast-to-admins unwraps the tee chain to the real source.
 */
@Mixin(CommandSourceStack.class)
public abstract class CommandSourceStackMixin {

    @Shadow @Final private CommandSource source;
    @Shadow @Final private boolean silent;

    @Inject(method = "sendSuccess", at = @At("HEAD"))
    private void bashcraft$captureSuccess(final Supplier<Component> message, final boolean broadcast,
                                          final CallbackInfo ci) {
        if (this.source instanceof TeeSource tee) {
            // Runs at HEAD regardless of the broadcast flag or acceptsSuccess, so success output
            // that is swallowed is still recorded; message.get() evaluates the supplier here.
            tee.capture(message.get());
        }
    }

    @Inject(method = "sendFailure", at = @At("HEAD"), cancellable = true)
    private void bashcraft$prefixFailure(final Component message, final CallbackInfo ci) {
        if (this.source instanceof TeeSource tee && tee.options().failurePrefix() != null) {
            // Cancelling skips the original sendFailure body, so the unprefixed message is never
            // sent; with no prefix the original runs unchanged.
            ci.cancel();
            // The prefixed message is sent only when the tee accepts failures and the stack is not
            // silent.
            if (tee.acceptsFailure() && !this.silent) {
                tee.sendSystemMessage(Component.empty()
                        .append(tee.options().failurePrefix())
                        .append(message)
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    @ModifyExpressionValue(method = "broadcastToAdmins",
            at = @At(value = "FIELD", target = "Lnet/minecraft/commands/CommandSourceStack;source:Lnet/minecraft/commands/CommandSource;"))
    private CommandSource bashcraft$unwrapTee(final CommandSource original) {
        CommandSource real = original;
        // Loops because a tee may wrap another tee; a tee around a tee around a player resolves to
        // the player.
        while (real instanceof TeeSource tee) {
            real = tee.target();
        }
        return real;
    }
}
