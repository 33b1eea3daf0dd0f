/*
 * Exposes the static CURRENT_EXECUTION_CONTEXT thread-local of Commands, for reading the execution
 * context active on the calling thread.
 */
package net.caldalia.bashcraft.mixin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.execution.ExecutionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the current execution context thread-local of {@link Commands}. */
@Mixin(Commands.class)
public interface CommandsAccessor {

    @Accessor("CURRENT_EXECUTION_CONTEXT")
    static ThreadLocal<ExecutionContext<CommandSourceStack>> bashcraft$currentExecutionContext() {
        // Mixin replaces this body when the accessor is applied, so the throw runs only if it was
        // not.
        throw new AssertionError();
    }
}
