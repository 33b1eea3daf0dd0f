package net.caldalia.bashcraft.pipe;

import java.util.List;
import java.util.Optional;

/**
 * The typed value a redirect pipes into the command after it.
 *
 * <p>{@link Items} carries a list (possibly empty), {@link Coordinates} three raw
 * coordinate values, {@link Numeric} a single number and {@link Text} anything else.
 * {@link PipeResolver} rejects blank text, and {@link Placeholders#inject} rejects a
 * {@code {placeholder}} the value cannot supply.
 */
public sealed interface PipeValue permits PipeValue.Items, PipeValue.Coordinates, PipeValue.Numeric, PipeValue.Text {

    /** The value as literal argument text — what a bare redirect splices in. */
    String asArgument();

    /** The {@code {name}} placeholder this value supplies, if any. */
    Optional<String> placeholder(String name);

    /** Human description, for error messages. */
    String describe();

    /**
     * The values a multi-value result contributes: one per element for {@link Items},
     * the single value otherwise.
     */
    default List<String> items() {
        return List.of(asArgument());
    }

    /**
     * Wraps one item of a {@link Items} list into a single piped value — a signed
     * number if it parses as one, otherwise text.
     */
    static PipeValue of(String item) {
        // The number form here has no exponent or suffix, so "1e3" or "5b" stay as text.
        return item.matches("-?\\d+(\\.\\d+)?") ? new Numeric(item) : new Text(item);
    }

    /**
     * A several-value result. Zero or one values is a valid, empty/singular list,
     * not an error.
     */
    record Items(List<String> items) implements PipeValue {
        /**
         * The list is copied immutably, and a null element throws.
         */
        public Items { items = List.copyOf(items); }
        /**
         * The elements are joined with spaces, e.g. [a, b] gives "a b"; an empty list gives an
         * empty string.
         */
        @Override public String asArgument() { return String.join(" ", items); }
        // a list has no scalar field — {value} is its literal text; other names are unknown here
        @Override public Optional<String> placeholder(String name) {
            return name.equals("value") ? Optional.of(asArgument()) : Optional.empty();
        }
        @Override public String describe() { return "a list"; }
    }

    /** Three coordinate values, kept raw (may be relative like {@code ~ ~5 ~}). */
    record Coordinates(String x, String y, String z) implements PipeValue {
        /**
         * The components keep any ~ or ^ prefix, so relative positions pass through unresolved.
         */
        @Override public String asArgument() { return x + " " + y + " " + z; }
        @Override public Optional<String> placeholder(String name) {
            return switch (name) {
                case "x" -> Optional.of(x);
                case "y" -> Optional.of(y);
                case "z" -> Optional.of(z);
                case "value" -> Optional.of(asArgument());
                default -> Optional.empty();
            };
        }
        @Override public String describe() { return "coordinates"; }
    }

    /** A single number. */
    record Numeric(String text) implements PipeValue {
        @Override public String asArgument() { return text; }
        @Override public Optional<String> placeholder(String name) {
            return name.equals("value") ? Optional.of(text) : Optional.empty();
        }
        @Override public String describe() { return "a number"; }
    }

    /** Anything else, passed through as text. */
    record Text(String text) implements PipeValue {
        @Override public String asArgument() { return text; }
        @Override public Optional<String> placeholder(String name) {
            return name.equals("value") ? Optional.of(text) : Optional.empty();
        }
        @Override public String describe() { return "text"; }
    }
}
