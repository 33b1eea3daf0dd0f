// Stand-in for Minecraft's ExecutionContext.
package net.minecraft.commands.execution;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The running command batch; commands issued while it runs are queued behind it.
 */
public class ExecutionContext<T> {
    private final Deque<Runnable> queue = new ArrayDeque<>();

    public void queue(Runnable command) {
        queue.add(command);
    }

    public void runQueued() {
        for (Runnable next = queue.poll(); next != null; next = queue.poll()) {
            next.run();
        }
    }
}
