/*
 * When transparentMode is on, the lines read for each function file are passed through
 * FunctionLines.rewrite with maxSegments before use; otherwise they are returned unchanged.
 */
package net.caldalia.bashcraft.mixin.transparent;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.List;

import net.minecraft.server.ServerFunctionLibrary;
import net.caldalia.bashcraft.chain.FunctionLines;
import net.caldalia.bashcraft.config.BashcraftConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerFunctionLibrary.class)
public abstract class ServerFunctionLibraryMixin {
    @ModifyReturnValue(method = "readLines", at = @At("RETURN"))
    private static List<String> bashcraft$transparentFunctionLines(List<String> lines) {
        var config = BashcraftConfig.get();
        return config.transparentMode ? FunctionLines.rewrite(lines, config.maxSegments) : lines;
    }
}
