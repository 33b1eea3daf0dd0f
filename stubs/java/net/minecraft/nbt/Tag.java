// Stand-in for Minecraft's NBT Tag: a stored value; toString gives its SNBT.
package net.minecraft.nbt;

public interface Tag {
}
