// Stand-in for Minecraft's Entity: an id, a removed flag and the tags of /tag.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Entity {
    private final UUID uuid;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean removed;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    public Set<String> getTags() {
        return tags;
    }

    public abstract Component getName();

    /** The name, carrying the plain name as its insertion, as chat shows an entity. */
    public Component getDisplayName() {
        // No team format or hover event here, unlike Minecraft.
        return Component.literal(getName().getString()).withStyle(getName().getStyle().withInsertion(getName().getString()));
    }
}
