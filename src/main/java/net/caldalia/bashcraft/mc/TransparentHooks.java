package net.caldalia.bashcraft.mc;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Registry of the transparent-execution injection points. Each mixin is reported with its
 * target class; a mixin that found its intended target leaves a trace in the patched
 * bytecode ({@code bashcraft$transparent*} invocations), and {@link #applied} tells
 * whether every one of them landed.
 */
public final class TransparentHooks {

    /** Fully-qualified names of the transparent mixins. */
    private static final List<String> MIXINS = List.of(
            "net.caldalia.bashcraft.mixin.transparent.CommandsTransparentMixin",
            "net.caldalia.bashcraft.mixin.transparent.ServerFunctionLibraryMixin");

    /**
     * Concurrent set, since mixin application may record from other threads than the one that
     * queries.
     */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    private TransparentHooks() { }

    /** True once every transparent mixin has been recorded as applied. */
    public static boolean applied() {
        // Stays false until both listed mixins are recorded; names missing from MIXINS have no
        // effect here.
        return APPLIED.containsAll(MIXINS);
    }

    /**
     * Records the mixin as applied if any method of the target calls a
     * {@code bashcraft$transparent*} handler, except methods that carry such a name
     * themselves.
     */
    public static void recordApply(final String mixinClassName, final ClassNode target) {
        // A mixin whose target shows no trace is never recorded, so applied() stays false.
        if (callsHandler(target)) {
            APPLIED.add(mixinClassName);
        }
    }

    static boolean callsHandler(final ClassNode target) {
        for (final MethodNode method : target.methods) {
            // Skips injected handler bodies, because their names alone would falsely prove the
            // hook applied.
            if (method.name.contains("bashcraft$transparent")) {
                continue;
            }
            for (final AbstractInsnNode insn : method.instructions) {
                // Any method call whose name contains the marker counts, regardless of owner or
                // descriptor.
                if (insn instanceof MethodInsnNode call && call.name.contains("bashcraft$transparent")) {
                    return true;
                }
            }
        }
        return false;
    }
}
