package net.caldalia.bashcraft.mc;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * A live {@code Map<String, String>} view over a {@link CompoundTag}'s string entries:
 * the tables mutate the map, the view mutates the tag in place, and the holder
 * gets persisted with one save. Non-string entries are left alone.
 */
final class TagStrings extends AbstractMap<String, String> {

    private final CompoundTag tag;

    TagStrings(final CompoundTag tag) {
        this.tag = tag;
    }

    @Override
    public String get(final Object key) {
        // A non-string key, or a tag entry that is not a string, reads as absent (null).
        return key instanceof String k ? this.tag.getString(k).orElse(null) : null;
    }

    @Override
    public boolean containsKey(final Object key) {
        // Counts entries of any tag type, so a non-string entry is reported present while get
        // returns null for it.
        return key instanceof String k && this.tag.contains(k);
    }

    @Override
    public int size() {
        // Counts all tag entries, including non-string ones, so it can be larger than
        // entrySet().size().
        return this.tag.size();
    }

    @Override
    public String put(final String key, final String value) {
        final String previous = get(key);
        // Overwrites the key whatever its earlier type; the returned previous value is null if
        // that entry was not a string.
        this.tag.putString(key, value);
        return previous;
    }

    @Override
    public String remove(final Object key) {
        final String previous = get(key);
        if (key instanceof String k) {
            // Removes an entry of any type, but returns the old value only if it was a string.
            this.tag.remove(k);
        }
        return previous;
    }

    /** A filtered snapshot of the tag's string entries; changes to it don't reach the tag. */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        final Map<String, String> snapshot = new LinkedHashMap<>();
        for (final var key : this.tag.keySet()) {
            this.tag.getString(key).ifPresent(value -> snapshot.put(key, value));
        }
        return snapshot.entrySet();
    }
}
