package net.caldalia.bashcraft.pipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One chat message a command sent back to the issuing player.
 *
 * <p>A localisable vanilla message carries the {@link #key()} it was sent with
 * (e.g. {@code commands.data.block.query}) and its {@code %s} args, plus its
 * rendered plain-English {@link #text()}. The key makes command output
 * machine-readable without matching prose, and the text remains for human display
 * and as a fallback.
 *
 * <p>Messages with no vanilla analog have a {@code null} key and are literal text.
 *
 * @param key  the vanilla translation key, or {@code null} for literal text
 * @param args structured args in order: {@link String}s for scalar/literal args,
 *             nested {@link Feedback} for translatable-component args (e.g. the
 *             coordinate triple)
 * @param text the rendered plain-English form (the fallback)
 */
public record Feedback(String key, List<Object> args, String text) {

    /**
     * The copy makes args immutable and rejects a null list or null elements, so plain and
     * translatable must never pass nulls in.
     */
    public Feedback {
        args = List.copyOf(args);
    }

    /** Literal text with no vanilla translation. */
    public static Feedback plain(String text) {
        return new Feedback(null, List.of(), text);
    }

    /**
     * A vanilla translatable message: {@code key} identifies the message, {@code args}
     * are its {@code %s} arguments (nested {@link Feedback} kept as-is, anything else
     * as its string form), and {@code text} is the already-rendered plain-English form.
     */
    public static Feedback translatable(String key, String text, Object... args) {
        List<Object> list = new ArrayList<>();
        for (Object a : args) {
            // Non-Feedback args are stored by their string form, so argText's cast to String
            // holds; a null arg becomes the text "null".
            list.add(a instanceof Feedback ? a : String.valueOf(a));
        }
        return new Feedback(key, list, text);
    }

    /** The rendered text of the {@code i}-th structured arg, if present. */
    public Optional<String> argText(int i) {
        // An out-of-range index gives empty rather than throwing, so adapters reading a fixed arg
        // degrade to the fallback.
        if (i < 0 || i >= args.size()) return Optional.empty();
        Object value = args.get(i);
        return Optional.of(value instanceof Feedback f ? f.text() : (String) value);
    }

    /**
     * Finds the first message (this one, or one nested within its args) with the given
     * vanilla {@code key}, so a nested {@code chat.coordinates} is located by its key
     * wherever it sits.
     */
    public Optional<Feedback> find(String wantedKey) {
        // Calling equals on wantedKey keeps a null key (literal text) from throwing; the search is
        // depth-first in arg order.
        if (wantedKey.equals(key)) return Optional.of(this);
        for (Object a : args) {
            if (a instanceof Feedback f) {
                Optional<Feedback> hit = f.find(wantedKey);
                if (hit.isPresent()) return hit;
            }
        }
        return Optional.empty();
    }
}
