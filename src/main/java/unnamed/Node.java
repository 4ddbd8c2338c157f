package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Abstract base class for the nodes of a parsed page tree.
public abstract class Node {
    public static byte defaultFlag;

    // Color palette.
    public static final int[][] palette = {
        {0xDAB46B, 0x9D6521, 0xFFD5A3, 0xEC931E, 0x593724,
         0x250000, 0xFF8C00, 0x1F5547, 0xF3E200, 0xA25000}
    };

    // Position fields; replaceChild carries posX and posY over to the new node.
    short posX = -0x8000;
    short posY = -0x8000;
    short width = -0x8000;
    short height = -0x8000;
    short scrollX = -0x8000;
    short scrollY = -0x8000;
    short lastX = -0x8000;
    short lastY = -0x8000;
    // Visibility flag.
    boolean visible = true;
    // Node name, read from the "nm" attribute.
    String name = null;
    // Parent node in the tree.
    Node parent = null;
    // Display label text.
    String label = null;
    String tooltip = null;
    boolean tooltipAlways = false;
    short[][] layout;
    public boolean enabled = true;
    public int index;

    // Render this node; takes and returns a TextStyle.
    public abstract TextStyle render(Graphics g, TextStyle style);

    public void onEnter() {}

    public void onExit() {}

    public void onPress(int x, int y) {}

    public void onRelease(int x, int y) {}

    // Returns true if the point (x, y) hits this node.
    public boolean hitTest(int x, int y) { return false; }

    // Parse node-specific content from the reader.
    public void parse(Attributes attrs) {}

    // Returns true if the node can receive focus.
    public boolean isFocusable() { return false; }

    // Helper: advance the reader until it reaches the end tag (event 3)
    // named `tag`.
    protected static void seekTag(Attributes attrs, String tag) {
        // Loops until the reader sits on an end tag (event 3) whose name equals tag; a matching
        // start tag does not stop it. If the tag never closes, the loop relies on next() failing
        // at end of input to exit.
        while (!tag.equals(attrs.getTagName()) || attrs.getEventType() != 3) {
            attrs.next();
        }
    }

    // Walk up the parent chain and return the root as a FormNode.
    public final FormNode getForm() {
        Node node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        // The cast throws ClassCastException when the topmost ancestor is not a FormNode, so this
        // is only valid on nodes attached under a form.
        return (FormNode) node;
    }

    // Set the display label for this node.
    public final void setLabel(String text) {
        this.label = text;
    }

    // Return the current display label.
    public final String getLabel() {
        return label;
    }

    public void setItemCode(String value) {}

    public int getItemId() {
        return -1;
    }

    // Return the name attribute.
    public final String getName() {
        return name;
    }

    // Set the visibility flag.
    public final void setVisible(boolean v) {
        visible = v;
    }

    // Return this node if its name matches (containers also search their children).
    public Node findByName(String name) {
        if (this.name != null && this.name.equals(name)) {
            return this;
        }
        return null;
    }

    // Delegates to the parent; null at the root.
    public Node findFrom(Node start, byte direction) {
        if (parent != null) {
            return parent.findFrom(start, direction);
        }
        return null;
    }

    // Read the "nm" (name) attribute from the current reader position.
    final void readName(Attributes attrs) {
        name = attrs.getAttribute((String) null, "nm");
    }

    // Parse a UTF-8 stream whose root element is `rootTag` into this node.
    public final void loadFrom(InputStream is, String rootTag) throws IOException, ParseException {
        Attributes attrs = new Attributes();
        attrs.open(is, "UTF-8");
        attrs.next();
        // Event 2 is a start tag and event 3 an end tag; parse() must leave the reader on this
        // root's end tag, or the second expect fails.
        attrs.expect(2, null, rootTag);
        parse(attrs);
        attrs.expect(3, null, rootTag);
        attrs.next();
        // Event 1 is treated as end of document; trailing content after the root element makes
        // loading fail.
        attrs.expect(1, null, null);
        // The stream is only closed on success; if any expect throws, it stays open for the
        // caller.
        is.close();
    }

    // Word-wrap `text` so no line exceeds `maxWidth` pixels using `font`.
    // A backtick forces a line break.
    public static String[] wrapText(String text, int maxWidth, Font font) {
        // Null and empty text both yield one empty line, so callers can always read element 0.
        if (text == null || "".equals(text)) {
            String[] result;
            return result = new String[]{""};
        }

        Vector lines = new Vector();
        int lineStart = 0;
        int textLen = text.length();
        String prevLine = null;
        int lineEnd;

        do {
            lineEnd = lineStart;
            int backtick = text.indexOf('`', lineEnd);

            while (true) {
                int nextLineEnd = lineEnd;
                // Keeps the last line that fitted, so an overflow can fall back to the text before
                // this break.
                String candidate = prevLine;
                lineEnd = nextBreak(text, lineEnd);

                // A backtick before the next break cuts the line there; the backtick itself is
                // skipped below.
                if (backtick >= 0 && backtick < lineEnd) {
                    lineEnd = backtick;
                }

                prevLine = text.substring(lineStart, lineEnd).trim();

                if (font.stringWidth(prevLine) > maxWidth) {
                    // No break fitted yet, so the first word alone is too wide and must be split
                    // by characters.
                    if (nextLineEnd == lineStart) {
                        // Fallback: break in the middle when no wrap chance fits.
                        for (int fallbackEnd = prevLine.length() - 1; fallbackEnd > 0; fallbackEnd--) {
                            String shortLine = prevLine.substring(0, fallbackEnd);
                            if (font.stringWidth(shortLine) < maxWidth) {
                                // The offset is counted from the trimmed text, so leading spaces
                                // that trim() dropped are added back.
                                lineEnd = nextLineEnd + text.substring(lineStart, lineEnd).indexOf(prevLine) + fallbackEnd;
                                prevLine = shortLine;
                                break;
                            }
                        }
                    } else {
                        lineEnd = nextLineEnd;
                        prevLine = candidate;
                    }
                    break;
                }

                if (lineEnd == backtick) {
                    // Steps past the backtick so the next line does not start with it.
                    lineEnd++;
                    break;
                }
                if (lineEnd >= textLen) {
                    break;
                }
            }

            lines.addElement(prevLine);
            // The next line starts at the break, and trim() drops the space there, so a line never
            // begins with the wrapping space.
            lineStart = lineEnd;
        } while (lineEnd < textLen);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Like wrapText, but measures a line as its character count times the
    // font height.
    public static String[] wrapTextByHeight(String text, int maxHeight, Font font, boolean trim) {
        Vector lines = new Vector();
        int lineStart = 0;
        // Unlike wrapText, null text throws here, and empty text throws in nextBreak's charAt(0).
        int textLen = text.length();
        String prevLine = null;
        int lineEnd;

        do {
            lineEnd = lineStart;
            int backtick = text.indexOf('`', lineEnd);

            while (true) {
                int nextLineEnd = lineEnd;
                String candidate = prevLine;
                lineEnd = nextBreak(text, lineEnd);

                if (backtick >= 0 && backtick < lineEnd) {
                    lineEnd = backtick;
                }

                prevLine = text.substring(lineStart, lineEnd).trim();

                // Width is estimated as characters times font height, e.g. 5 characters at height
                // 12 count as 60 pixels against maxHeight.
                if (prevLine.length() * font.getHeight() > maxHeight) {
                    if (nextLineEnd == lineStart) {
                        for (int fallbackEnd = prevLine.length() - 1; fallbackEnd > 0; fallbackEnd--) {
                            String shortLine = prevLine.substring(0, fallbackEnd);
                            if (shortLine.length() * font.getHeight() < maxHeight) {
                                lineEnd = nextLineEnd + text.substring(lineStart, lineEnd).indexOf(prevLine) + fallbackEnd;
                                prevLine = shortLine;
                                break;
                            }
                        }
                    } else {
                        lineEnd = nextLineEnd;
                        prevLine = candidate;
                    }
                    break;
                }

                if (lineEnd == backtick) {
                    lineEnd++;
                    break;
                }
                if (lineEnd >= textLen) {
                    break;
                }
            }

            lines.addElement(prevLine);
            lineStart = lineEnd;
        } while (lineEnd < textLen);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Find the next soft-wrap position after `start` in `text`.
    // Wide (CJK) characters always break on every character.
    private static int nextBreak(String text, int start) {
        // A wide character is a break chance by itself, so such text wraps after any character.
        if (isWide(text.charAt(start))) {
            return start + 1;
        }

        int spaceIdx;
        // Skips a space only when it is at index 0 of the whole text; spaces found elsewhere end
        // the loop at once.
        while ((spaceIdx = text.indexOf(' ', start)) == 0) {
            start++;
        }
        int end = spaceIdx;
        if (spaceIdx == -1) {
            end = text.length();
        } else {
            // The break goes just past the space, so the space stays on the current line and is
            // removed by trim().
            end++;
        }

        // A wide character after the first one breaks before it, so latin text runs are kept apart
        // from CJK runs.
        for (int i = start + 1; i < end; i++) {
            if (isWide(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    // Render a speech-bubble popup box with `lines` of text at (x, y).
    // `side` 0 puts the arrow under the bubble, any other value on its
    // right side.
    public static final void drawBubble(Graphics g, String[] lines,
            int width, int height, int x, int y, byte side) {
        // Side 0 puts the tip at the bottom centre; any other side puts it at the right edge,
        // vertically centred. The arrow is 7 pixels long.
        int tipX = (side == 0) ? x + (width >> 1) - 1 : x + width;
        int tipY = (side == 0) ? y + height + 1 : y + (height >> 1) - 1;
        int arrowX1 = (side == 0) ? tipX + 7 : tipX;
        int arrowY1 = (side == 0) ? tipY : tipY + 7;
        int arrowX2 = (side == 0) ? tipX : tipX + 7;
        int arrowY2 = (side == 0) ? tipY + 7 : tipY;

        // Speech-bubble with rounded corners and a directional arrow.
        g.setColor(0xFFD067);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(0);
        g.drawRoundRect(x, y, width, height, 10, 10);
        g.fillTriangle(tipX, tipY, arrowX1, arrowY1, arrowX2, arrowY2);

        // Refill the inside of the arrow with the bubble color, inset by 1px.
        g.setColor(0xFFD067);
        if (side == 0) {
            // The 1-pixel inset leaves the black triangle edge visible as the arrow's outline.
            g.fillTriangle(tipX + 1, tipY - 1, arrowX1 - 1, arrowY1 - 1, arrowX2 + 1, arrowY2 - 2);
        } else {
            g.fillTriangle(tipX - 1, tipY + 1, arrowX1 - 1, arrowY1 - 1, arrowX2 - 2, arrowY2 + 1);
        }

        // Text color.
        g.setColor(0x055664);

        for (int i = 0, count = lines.length; i < count; i++) {
            // Anchor 20 is TOP|LEFT; each line sits 2 pixels inside the bubble.
            g.drawString(lines[i], x + 2, y + 2 + i * TextStyle.lineHeight, 20);
        }
    }

    // CJK and fullwidth Unicode ranges that require per-character wrapping.
    private static boolean isWide(int ch) {
        // The upper bounds are exclusive: 0x2E80 up to 0xABFF, 0xF900 up to 0xFAFF, 0xFF00 up to
        // 0xFFDF. Hangul from 0xAC00 wraps like latin text.
        return (ch >= 0x2E80 && ch < 0xAC00)
                || (ch >= 0xF900 && ch < 0xFB00)
                || (ch >= 0xFF00 && ch < 0xFFE0);
    }

    // Linear blend between two RGB colors. Returns `a` at step=0, `b` at
    // step=total, and an interpolated value in between.
    public static final int blendColor(int a, int b, int step, int total) {
        // The early returns also keep total == 0 from dividing when step is 0; a nonzero step with
        // total 0 still throws.
        if (step == 0) return a;
        if (step == total) return b;

        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;

        // Multiplying before dividing keeps precision; for example, red 0 to 200 at step 1 of 4
        // gives 50. The clamps catch step outside 0..total.
        int r = ar + (br - ar) * step / total;
        if (r > 0xFF) r = 255;
        else if (r < 0) r = 0;
        int g = ag + (bg - ag) * step / total;
        if (g > 0xFF) g = 255;
        else if (g < 0) g = 0;
        int b2 = ab + (bb - ab) * step / total;
        if (b2 > 0xFF) b2 = 255;
        else if (b2 < 0) b2 = 0;
        return r << 16 | g << 8 | b2;
    }

    // Render a framed, gradient-filled label box at (x, y) with the given
    // `selected` state. Returns the number of text lines drawn.
    public static final int drawLabel(Graphics g, String text, int x, int y,
            boolean selected, int maxWidth) {
        String[] lines = wrapText(text,
                maxWidth == -1 ? Screen.defaultWrapWidth : maxWidth,
                TextStyle.font);
        // The box is as wide as the widest wrapped line, by measureText.
        int boxW = 0;
        for (int i = 0; i < lines.length; i++)
            boxW = Math.max(boxW, measureText(lines[i]) + 5);
        int boxH = TextStyle.lineHeight * lines.length + 2;

        // Outer border.
        g.setColor(0xFAD793);
        g.drawRoundRect(x, y, boxW, boxH, 6, 6);

        // Vertical gradient fill, one pixel row at a time.
        for (int i = 0; i < boxH - 3; i++) {
            // Selected boxes go from dark orange to amber; others go from teal to dark blue.
            g.setColor(blendColor(
                    selected ? 0xCA4F04 : 0x55B4B8, selected ? 0xFFB400 : 0x08344F,
                    i, boxH - 5));
            g.fillRect(x + 2, y + 2 + i, boxW - 4, 1);
        }

        // Foreground text: black when selected, near-white otherwise.
        g.setColor(selected ? 0 : 0xF9F9F7);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 0 on Graphics.drawString is the same as TOP|LEFT.
            g.drawString(lines[i], x + 3, y + i * TextStyle.lineHeight + 2, 0);
        }

        return lines.length;
    }

    // Return the pixel width of `text`; characters from 255 up count as
    // TextStyle.charWidth.
    public static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Code points from 255 up use a fixed width, so this can differ from Font.stringWidth
            // for the same text.
            if (ch < 255) {
                width += TextStyle.font.charWidth(ch);
            } else {
                width += TextStyle.charWidth;
            }
        }
        return width;
    }

    // Parse a node from a stream, choosing its type by the root element name.
    public static final Node parseNode(InputStream stream,
            Screen config, CommandHandler listener) {
        Node node = null;
        try {
            Attributes attrs = new Attributes();
            attrs.open(stream, "UTF-8");
            attrs.next();
            String tag = attrs.getTagName();
            // An unknown root tag leaves node null, so parse() throws a NullPointerException. It
            // is caught below and null is returned.
            if ("form".equals(tag)) {
                node = new FormNode(config, listener);
            } else if ("tb".equals(tag)) {
                node = new BoxItem(null);
            } else if ("tr".equals(tag)) {
                node = new TableRow(null);
            } else if ("td".equals(tag)) {
                node = new ContainerItem(null);
            } else if ("a".equals(tag)) {
                node = new ActionItem(null);
            } else if ("i".equals(tag)) {
                node = new InputField(null);
            } else if ("br".equals(tag)) {
                node = new LineBreak(null);
            }
            node.parse(attrs);
            attrs.next();
            attrs.expect(1, null, null);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                stream.close();
            } catch (IOException closing) {
            }
        }
        return node;
    }

    // Parse a node other than a form from a stream.
    public static final Node parseInlineNode(InputStream stream) {
        Node node = null;
        try {
            Attributes attrs = new Attributes();
            attrs.open(stream, "UTF-8");
            attrs.next();
            String tag = attrs.getTagName();
            if ("tb".equals(tag)) {
                node = new BoxItem(null);
            } else if ("tr".equals(tag)) {
                node = new TableRow(null);
            } else if ("td".equals(tag)) {
                node = new ContainerItem(null);
            } else if ("a".equals(tag)) {
                node = new ActionItem(null);
            } else if ("i".equals(tag)) {
                node = new InputField(null);
            } else if ("br".equals(tag)) {
                node = new LineBreak(null);
            }
            node.parse(attrs);
            attrs.next();
            attrs.expect(1, null, null);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // a fragment that did not parse whole is no node
            node = null;
            try {
                stream.close();
            } catch (IOException closing) {
            }
        }
        return node;
    }
}
