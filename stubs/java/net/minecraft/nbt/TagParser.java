// Stand-in for Minecraft's TagParser: reads SNBT compounds, lists, strings and numbers.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final StringReader reader;

    private TagParser(String text) {
        this.reader = new StringReader(text);
    }

    public static Tag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text.strip());
        Tag tag = parser.value();
        if (parser.reader.canRead()) {
            throw new CommandSyntaxException("Unexpected trailing data", parser.reader);
        }
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skipSpaces();
        if (!reader.canRead()) {
            throw new CommandSyntaxException("Expected value", reader);
        }
        char c = reader.peek();
        if (c == '{') {
            reader.skip();
            CompoundTag compound = new CompoundTag();
            while (!closes('}')) {
                if (!compound.isEmpty()) {
                    expect(',');
                }
                skipSpaces();
                String key = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'') ? quoted() : reader.readUnquotedString();
                expect(':');
                compound.put(key, value());
            }
            return compound;
        }
        // Typed arrays such as [I; 1, 2] are not understood here and fail at the ';', unlike
        // Minecraft, which reads them as byte, int or long arrays.
        if (c == '[') {
            reader.skip();
            List<Tag> elements = new ArrayList<>();
            while (!closes(']')) {
                if (!elements.isEmpty()) {
                    expect(',');
                }
                elements.add(value());
            }
            return new ListTag(elements);
        }
        if (c == '"' || c == '\'') {
            return new StringTag(quoted());
        }
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected value", reader);
        }
        if (word.matches("-?\\d+[bBsSlL]?")) {
            return new NumericTag(word);
        }
        if (word.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?[fFdD]?")) {
            return new NumericTag(word.matches(".*[fFdD]") ? word : word + "d");
        }
        // true and false end up here as strings, while Minecraft reads them as the bytes 1b and
        // 0b.
        return new StringTag(word);
    }

    /** Skips spaces; true once the closing bracket is read. */
    private boolean closes(char end) {
        skipSpaces();
        if (reader.canRead() && reader.peek() == end) {
            reader.skip();
            return true;
        }
        return false;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder out = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == quote) {
                return out.toString();
            }
            out.append(c == '\\' && reader.canRead() ? reader.read() : c);
        }
        throw new CommandSyntaxException("Unclosed quoted string", reader);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpaces();
        if (!reader.canRead() || reader.peek() != c) {
            throw new CommandSyntaxException("Expected '" + c + "'", reader);
        }
        reader.skip();
    }

    private void skipSpaces() {
        while (reader.canRead() && Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
    }
}
