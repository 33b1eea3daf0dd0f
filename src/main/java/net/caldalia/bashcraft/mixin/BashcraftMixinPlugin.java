/*
 * Implements the Mixin config-plugin hooks so that every mixin applies and none are added. After
 * each mixin is merged into its target, the mixin's name and the changed target class are passed
 * to TransparentHooks.recordApply. The other hooks do nothing.
 */
package net.caldalia.bashcraft.mixin;

import java.util.List;
import java.util.Set;

import net.caldalia.bashcraft.mc.TransparentHooks;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies every mixin as listed, and tells {@link TransparentHooks} what each one left in its target. */
public final class BashcraftMixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Unconditional, so every mixin listed in the config applies to its target.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // postApply runs after the merge, so targetClass already holds what the mixin added.
        TransparentHooks.recordApply(mixinClassName, targetClass);
    }
}
