// Stand-in for Minecraft's TagParser (not its code): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads SNBT text: compounds, lists, quoted or bare strings and suffixed numbers. */
public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag tag = parser.readValue();
        parser.skipSpace();
        if (!(tag instanceof CompoundTag compound) || parser.pos != text.length()) throw parser.error("Expected a compound");
        return compound;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() throws CommandSyntaxException {
        skipSpace();
        if (pos >= text.length()) throw error("Unexpected end");
        return text.charAt(pos);
    }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') {
            pos++;
            CompoundTag compound = new CompoundTag();
            if (peek() != '}') {
                // A trailing comma before the closing brace fails here, because a key must follow
                // each comma, while Minecraft's parser accepts one, and the list loop below
                // behaves the same way.
                do {
                    String key = readString();
                    expect(':');
                    compound.m_128365_(key, readValue());
                } while (tryComma());
            }
            expect('}');
            return compound;
        }
        if (c == '[') {
            pos++;
            ListTag list = new ListTag();
            if (peek() != ']') {
                // Elements of different tag types are accepted in one list here, while Minecraft's
                // parser rejects such a list and also reads [B;...], [I;...] and [L;...] arrays,
                // which this stub does not.
                do list.add(readValue()); while (tryComma());
            }
            expect(']');
            return list;
        }
        if (c == '"' || c == '\'') return StringTag.m_129297_(readString());
        return typed(readString());
    }

    private boolean tryComma() throws CommandSyntaxException {
        if (peek() == ',') {
            pos++;
            return true;
        }
        return false;
    }

    private String readString() throws CommandSyntaxException {
        char c = peek();
        StringBuilder out = new StringBuilder();
        if (c == '"' || c == '\'') {
            pos++;
            while (pos < text.length() && text.charAt(pos) != c) {
                char ch = text.charAt(pos++);
                if (ch == '\\' && pos < text.length()) ch = text.charAt(pos++);
                out.append(ch);
            }
            expect(c);
            return out.toString();
        }
        while (pos < text.length() && String.valueOf(text.charAt(pos)).matches("[A-Za-z0-9._+-]")) out.append(text.charAt(pos++));
        if (out.length() == 0) throw error("Expected a value");
        return out.toString();
    }

    private static Tag typed(String s) {
        try {
            char suffix = Character.toLowerCase(s.charAt(s.length() - 1));
            String digits = s.substring(0, s.length() - 1);
            switch (suffix) {
                case 'b': return new NumericTag((byte) 1, Byte.parseByte(digits));
                case 's': return new NumericTag((byte) 2, Short.parseShort(digits));
                case 'l': return new NumericTag((byte) 4, Long.parseLong(digits));
                case 'f': return new NumericTag((byte) 5, Float.parseFloat(digits));
                case 'd': return new NumericTag((byte) 6, Double.parseDouble(digits));
                default:
            }
            // Only digits with an optional minus sign become an int here, so "+5" and "1e3" stay
            // strings, while Minecraft's patterns also take a plus sign and exponents.
            if (s.matches("-?\\d+")) return new NumericTag((byte) 3, Integer.parseInt(s));
            if (s.matches("-?\\d*\\.\\d+")) return new NumericTag((byte) 6, Double.parseDouble(s));
        } catch (NumberFormatException ignored) {}
        if (s.equals("true") || s.equals("false")) return new NumericTag((byte) 1, (byte) (s.equals("true") ? 1 : 0));
        return StringTag.m_129297_(s);
    }
}
