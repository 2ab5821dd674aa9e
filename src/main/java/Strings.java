/*
 * Maps numeric ids to texts and offers helpers that fill, wrap and substitute them. load installs
 * an empty table before reading, so after any failure get keeps whatever was stored and never
 * reloads; unknown ids come back as an empty string.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The text table: the plain file /res/texts.txt, one text per line as "id=text", where "\n" stands
 * for a line break. Read once on the first get.
 */
final class Strings {

    static Hashtable texts;

    static String get(int id) {
        if (texts == null) {
            load();
        }
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    static void load() {
        texts = new Hashtable();
        try {
            InputStream in = Strings.class.getResourceAsStream("/res/texts.txt");
            StringBuffer all = new StringBuffer();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                all.append(new String(buf, 0, n, "UTF-8"));
            }
            in.close();
            String data = all.toString();
            int start = 0;
            while (start < data.length()) {
                int end = data.indexOf('\n', start);
                if (end < 0) {
                    end = data.length();
                }
                String line = data.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Lines with no key before '=', or starting with '#', are skipped; a key that is
                // not a number throws, which ends loading there with earlier texts kept.
                if (eq > 0 && !line.startsWith("#")) {
                    texts.put(Integer.valueOf(line.substring(0, eq).trim()), replace(line.substring(eq + 1), "\\n", "\n"));
                }
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fills the "{0}" of pattern with arg. */
    static String format(String pattern, String arg) {
        return replace(pattern, "{0}", arg);
    }

    /** Breaks s into lines no wider than width pixels of the body font. */
    static String wrap(String s, int width) {
        Font f = Display.font.getFont();
        StringBuffer out = new StringBuffer();
        int lineWidth = 0;
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            int w = f.stringWidth(word);
            // The first word of a line is placed even when wider than width. Example: width 100,
            // line at 70, space 4, word 30 gives 104, so the word starts a new line.
            if (lineWidth > 0 && lineWidth + f.charWidth(' ') + w > width) {
                out.append('\n');
                lineWidth = 0;
            } else if (lineWidth > 0) {
                out.append(' ');
                lineWidth += f.charWidth(' ');
            }
            out.append(word);
            // A word carrying a line break from the text restarts the measure at the width of its
            // part after the last break.
            lineWidth = word.indexOf('\n') >= 0 ? f.stringWidth(word.substring(word.lastIndexOf('\n') + 1)) : lineWidth + w;
            start = end + 1;
        }
        return out.toString();
    }

    /**
     * Matches are replaced left to right without overlap; scanning resumes after each match, so
     * inserted text is never rescanned.
     */
    static String replace(String s, String what, String with) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        while ((at = s.indexOf(what, start)) >= 0) {
            out.append(s.substring(start, at)).append(with);
            start = at + what.length();
        }
        return out.append(s.substring(start)).toString();
    }
}
