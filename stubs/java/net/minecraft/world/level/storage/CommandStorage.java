// Stand-in for Minecraft's CommandStorage: the compounds /data storage reads and writes, by id.
package net.minecraft.world.level.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public class CommandStorage {
    private final Map<Identifier, CompoundTag> storage = new ConcurrentHashMap<>();

    /** The stored compound itself, or a new empty one. */
    public CompoundTag get(Identifier id) {
        CompoundTag tag = storage.get(id);
        return tag != null ? tag : new CompoundTag();
    }

    public void set(Identifier id, CompoundTag tag) {
        // Minecraft removes the id when the tag is empty.
        storage.put(id, tag);
    }
}
