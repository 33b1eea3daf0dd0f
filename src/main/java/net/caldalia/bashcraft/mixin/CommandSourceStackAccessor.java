/*
 * Exposes the private source field of CommandSourceStack as bashcraft$source, so the underlying
 * CommandSource can be read without reflection.
 */
package net.caldalia.bashcraft.mixin;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Raw read of the stack's underlying source. */
@Mixin(CommandSourceStack.class)
public interface CommandSourceStackAccessor {

    @Accessor("source")
    CommandSource bashcraft$source();
}
