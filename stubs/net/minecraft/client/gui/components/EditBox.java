// Stand-in for Minecraft's EditBox (not its code): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typing, Backspace, Delete, arrows, Home and End, and Ctrl+A/C/V/X through the game's clipboard. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private int frame;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValueInternal(value.substring(0, maxLength));
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94144_(String text) {
        setValueInternal(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = value.length();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94120_() {
        frame++;
    }

    private void setValueInternal(String text) {
        value = text;
        cursor = Math.min(cursor, value.length());
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        String filtered = text.replaceAll("[\\p{Cntrl}§]", "");
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (filtered.length() > room) filtered = filtered.substring(0, room);
        String next = value.substring(0, cursor) + filtered + value.substring(cursor);
        cursor += filtered.length();
        setValueInternal(next);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        // Puts the cursor at the end, where the game moves it to the clicked character.
        if (inside) cursor = value.length();
        return inside;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_) return false;
        boolean ctrl = (modifiers & 2) != 0;
        Minecraft mc = Minecraft.m_91087_();
        // With no selection here, Ctrl+A only moves the cursor to the end, and Ctrl+C and Ctrl+X
        // take the whole value, where the game selects all and copies or cuts the selection.
        if (ctrl && keyCode == 65) {
            cursor = value.length();
        } else if (ctrl && keyCode == 67 && mc != null) {
            mc.f_91068_.m_90911_(value);
        } else if (ctrl && keyCode == 86 && mc != null) {
            insert(mc.f_91068_.m_90876_());
        } else if (ctrl && keyCode == 88 && mc != null) {
            mc.f_91068_.m_90911_(value);
            cursor = 0;
            setValueInternal("");
        } else if (keyCode == 259 && cursor > 0) {
            // Removes one character even with Ctrl held, where the game's Ctrl+Backspace removes a
            // word.
            String next = value.substring(0, cursor - 1) + value.substring(cursor);
            cursor--;
            setValueInternal(next);
        } else if (keyCode == 261 && cursor < value.length()) {
            setValueInternal(value.substring(0, cursor) + value.substring(cursor + 1));
        } else if (keyCode == 263) {
            // Moves one character, with no Shift selection or Ctrl word jump, both of which the
            // game has.
            cursor = Math.max(0, cursor - 1);
        } else if (keyCode == 262) {
            cursor = Math.min(value.length(), cursor + 1);
        } else if (keyCode == 268) {
            cursor = 0;
        } else if (keyCode == 269) {
            cursor = value.length();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        if (bordered) {
            graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (f_93619_ - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280056_(font, hint.getString(), textX, textY, 0xFF707070, false);
        } else {
            // Shows the prefix that fits and never scrolls, where the game scrolls to keep the
            // cursor in view.
            String shown = font.m_92834_(value, f_93618_ - 8);
            graphics.m_280056_(font, shown, textX, textY, 0xFFE0E0E0, true);
            if (m_93696_() && frame / 6 % 2 == 0) {
                int cx = textX + font.m_92895_(value.substring(0, Math.min(cursor, shown.length())));
                graphics.m_280509_(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
            }
        }
    }
}
