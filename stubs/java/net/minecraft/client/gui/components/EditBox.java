// Stand-in for Minecraft's EditBox: the chat box's text and cursor.
package net.minecraft.client.gui.components;

public class EditBox {
    private String value = "";
    private int cursor;

    public String getValue() {
        return value;
    }

    /** Sets the text with the cursor at its end, as typing leaves it. */
    public void setValue(String value) {
        // No length cap or filter here; Minecraft's EditBox applies both.
        this.value = value;
        this.cursor = value.length();
    }

    public int getCursorPosition() {
        return cursor;
    }
}
