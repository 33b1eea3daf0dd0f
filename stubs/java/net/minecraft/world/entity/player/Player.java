// Stand-in for Minecraft's Player: an entity with a profile.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final NameAndId profile;

    protected Player(NameAndId profile) {
        super(profile.id());
        this.profile = profile;
    }

    public NameAndId nameAndId() {
        return profile;
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }
}
