// Stand-in for Minecraft's CommandBuildContext, handed to command registration; this stand-in has no registries.
package net.minecraft.commands;

public interface CommandBuildContext {
}
