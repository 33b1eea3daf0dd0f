/*
 * Checked parse error that carries a one-based column, which is also appended to its message.
 */
package net.caldalia.bashcraft.chain;

public class ChainSyntaxException extends Exception {
    private final int column;

    public ChainSyntaxException(String message, int column) {
        super(message + " at col " + column);
        this.column = column;
    }

    /** One-based column of the offending token. */
    public int column() {
        return column;
    }

    public String context(String input) {
        // Shows up to ten characters before the column, e.g. column 15 gives "..." plus characters
        // 4 to 13 and the marker; a column at or below 1 gives only the marker.
        int cursor = Math.min(input.length(), Math.max(0, column - 1));
        return (cursor > 10 ? "..." : "")
                + input.substring(Math.max(0, cursor - 10), cursor)
                + "<--[HERE]";
    }
}
