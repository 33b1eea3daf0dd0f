/*
 * Wraps a CommandSource and collects success messages passed to capture in a list, while
 * forwarding system messages and the failure, admin and always-accepts checks to the wrapped
 * source. The RunOptions given at construction decide, through swallowSuccess, whether success
 * output is accepted at all.
 */
package net.caldalia.bashcraft.mc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.caldalia.bashcraft.exec.RunOptions;

/**
 * Captures a command line's output while delegating identity and behavior to the real
 * source.
 */
public final class TeeSource implements CommandSource {

    private final CommandSource target;
    private final RunOptions options;
    /**
     * Mutable and returned directly by captured; messages are appended in call order and never
     * cleared here.
     */
    private final List<Component> captured = new ArrayList<>();

    public TeeSource(final CommandSource target, final RunOptions options) {
        this.target = target;
        this.options = options;
    }

    public CommandSource target() {
        return this.target;
    }

    public RunOptions options() {
        return this.options;
    }

    public List<Component> captured() {
        return this.captured;
    }

    /** Called by the CommandSourceStackMixin's {@code sendSuccess} hook. */
    public void capture(final Component message) {
        this.captured.add(message);
    }

    @Override
    public void sendSystemMessage(final Component message) {
        this.target.sendSystemMessage(message);
    }

    /** Success output is dropped when the run options swallow it. */
    @Override
    public boolean acceptsSuccess() {
        // For example, with swallowSuccess true this returns false even when the target accepts
        // success output.
        return !this.options.swallowSuccess() && this.target.acceptsSuccess();
    }

    @Override
    public boolean acceptsFailure() {
        return this.target.acceptsFailure();
    }

    @Override
    public boolean shouldInformAdmins() {
        return this.target.shouldInformAdmins();
    }

    @Override
    public boolean alwaysAccepts() {
        return this.target.alwaysAccepts();
    }
}
