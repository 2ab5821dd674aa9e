import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font of the menus: draws texts of the table (Strings) by id, and plain strings, in one of
 * three colour styles (0 normal, 1 yellow, 2 highlight). Wrapped text is cut into lines once and
 * kept until reset() or another string comes.
 */
final class TextRenderer {

    static final int[] COLORS = {0xFFFFFF, 0xFFE040, 0xFF9020};

    int size;
    int fontStyle;
    int style;
    Font font;
    String wrappedText;
    int wrappedWidth;
    Vector lines;

    TextRenderer(int size, int fontStyle) {
        this.size = size;
        this.fontStyle = fontStyle;
    }

    /**
     * Built on first use and then kept, so size and fontStyle must be set before any drawing.
     */
    Font getFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, size);
        }
        return font;
    }

    /**
     * Forces the next drawWrapped to split its text again.
     */
    void reset() {
        wrappedText = null;
        lines = null;
    }

    void setStyle(int style) {
        this.style = style;
    }

    void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, Strings.get(id), x, y, anchor);
    }

    void drawTextStyled(Graphics g, int id, int x, int y, int anchor, int style) {
        drawStringStyled(g, Strings.get(id), x, y, anchor, style);
    }

    /** A frame of 0 or more (the highlight animation runs) draws the label in the highlight style. */
    void drawTextHighlighted(Graphics g, int id, int x, int y, int anchor, int frame) {
        // A negative frame draws in the yellow style 1.
        drawStringStyled(g, Strings.get(id), x, y, anchor, frame >= 0 ? 2 : 1);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawStringStyled(g, s, x, y, anchor, style);
    }

    void drawStringStyled(Graphics g, String s, int x, int y, int anchor, int style) {
        if (s == null) {
            return;
        }
        // A leading "^" and digit is markup, not text: it asks for that style (the results' "^1").
        if (s.length() > 1 && s.charAt(0) == '^') {
            // A non-digit after '^' gives a style out of range, which falls back to style 0 below.
            // "^x" gives 72, drawn white.
            style = s.charAt(1) - '0';
            s = s.substring(2);
        }
        // MIDP text takes no VCENTER; it is turned into a top anchor half a line higher.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            // With a 16 pixel font, y moves up 8.
            y -= getFont().getHeight() >> 1;
        }
        // Graphics.drawString rejects an anchor that has a bit on only one axis, so the missing
        // axis is filled in.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(getFont());
        g.setColor(COLORS[style < 0 || style >= COLORS.length ? 0 : style]);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws s cut into lines of at most w pixels (at "\n" and spaces), from y down, no more lines
     * than fit in h; a VCENTER anchor centres the block on y. The flag is unused (every caller
     * passes false).
     */
    void drawWrapped(Graphics g, String s, int x, int y, int w, int h, int anchor, boolean unused) {
        if (s == null) {
            return;
        }
        // The cache is keyed by text and width only; reset() is the way to force a new split.
        if (lines == null || !s.equals(wrappedText) || w != wrappedWidth) {
            lines = split(s, w);
            wrappedText = s;
            wrappedWidth = w;
        }
        int lineHeight = getFont().getHeight();
        int count = lines.size();
        if (h > 0 && count * lineHeight > h) {
            // Draws as many lines as fit, but at least one: h 40 and a line height of 16 give 2
            // lines.
            count = Math.max(1, h / lineHeight);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Three lines of 16 pixels move y up 24.
            y -= count * lineHeight >> 1;
        }
        // Each line is drawn top-anchored at its own row.
        anchor = (anchor & ~(Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) | Graphics.TOP;
        for (int i = 0; i < count; i++) {
            drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight, anchor);
        }
    }

    Vector split(String s, int w) {
        Font f = getFont();
        Vector result = new Vector();
        int start = 0;
        // <= makes a trailing '\n' give a last empty line, and an empty s gives one empty line.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String para = s.substring(start, end);
            // length > 1 keeps a single character wider than w whole instead of looping forever.
            while (f.stringWidth(para) > w && para.length() > 1) {
                int cut = para.length();
                // cut ends as the longest prefix that fits, but never less than one character.
                while (cut > 1 && f.substringWidth(para, 0, cut) > w) {
                    cut--;
                }
                // Breaks at the last space at or before cut; with none, the word is cut mid-way.
                // The trim drops that space from the next line.
                int space = para.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                result.addElement(para.substring(0, cut));
                para = para.substring(cut).trim();
            }
            result.addElement(para);
            start = end + 1;
        }
        return result;
    }

    int stringWidth(String s) {
        return getFont().stringWidth(s);
    }

    int getHeight() {
        return getFont().getHeight();
    }

    int textWidth(int id) {
        return stringWidth(Strings.get(id));
    }

    void drawGlyph(Graphics g, int glyph, int x, int y, int anchor) {
        drawString(g, String.valueOf((char) glyph), x, y, anchor);
    }
}
