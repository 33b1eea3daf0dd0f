// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public record ListTag(List<Tag> elements) implements Tag {
    public ListTag {
        elements = new ArrayList<>(elements);
    }

    @Override
    public String toString() {
        return elements.stream().map(Tag::toString).collect(Collectors.joining(", ", "[", "]"));
    }
}
