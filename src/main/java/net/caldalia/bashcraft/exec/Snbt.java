package net.caldalia.bashcraft.exec;

import java.util.List;

import net.caldalia.bashcraft.pipe.PipeValue;

/**
 * A pipe value rendered as an SNBT literal.
 *
 * Numbers render bare, whole ones as ints and others as doubles with a d
 * suffix, and a list is ints unless one of its numbers needs doubles.
 */
public final class Snbt {

    /** A whole number; fitsInt also checks the int range. */
    private static final String INTEGER = "-?\\d+";

    /** A plain decimal number, as list items must be to render as numbers. */
    private static final String NUMBER = "-?(?:0|[1-9]\\d*)(\\.\\d+)?";

    private Snbt() {}

    /**
     * A pipe value as a literal: numbers bare, lists square, anything
     * else double-quoted.
     *
     * @param value what the pipeline produced
     * @return the SNBT literal
     */
    public static String of(PipeValue value) {
        return switch (value) {
            case PipeValue.Numeric n -> number(n.text(), false);
            case PipeValue.Items items -> list(items.items());
            default -> string(value.asArgument());
        };
    }

    private static String list(List<String> items) {
        // An empty list is not numeric and renders as []. A numeral like 01 or 1. fails NUMBER,
        // which makes the whole list strings.
        boolean numbers = !items.isEmpty()
                && items.stream().allMatch(i -> i.matches(NUMBER));
        // a list holds one element type, so the whole of it becomes doubles
        // if any number in it is not an int
        boolean doubles = numbers && items.stream().anyMatch(i -> !fitsInt(i));
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(numbers
                    ? number(items.get(i), doubles) : string(items.get(i)));
        }
        return out.append(']').toString();
    }

    /** A bare number as NBT spells it; a double carries its d. */
    private static String number(String numeral, boolean forceDouble) {
        if (!forceDouble && fitsInt(numeral)) {
            return Integer.toString(Integer.parseInt(numeral));
        }
        // Doubles use Java's own form, so 1 written as a double becomes 1.0d.
        return Double.toString(Double.parseDouble(numeral)) + "d";
    }

    /** Whether the text is a whole number within the int range. */
    private static boolean fitsInt(String numeral) {
        // A whole number outside the int range renders as a double, so 3000000000 becomes 3.0E9d.
        if (!numeral.matches(INTEGER)) {
            return false;
        }
        try {
            Integer.parseInt(numeral);
            return true;
        } catch (NumberFormatException overflow) {
            return false;
        }
    }

    /** A double-quoted SNBT string with backslashes and quotes escaped. */
    private static String string(String text) {
        return "\"" + text.replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\"";
    }
}
