// Stand-in for Minecraft's numeric tags: the number as SNBT writes it, type suffix included.
package net.minecraft.nbt;

public record NumericTag(String text) implements Tag {
    /** The number without its type suffix. */
    public double value() {
        String digits = text.replaceAll("[bBsSlLfFdD]$", "");
        return Double.parseDouble(digits);
    }

    @Override
    public String toString() {
        return text;
    }
}
