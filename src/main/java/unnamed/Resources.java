package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image helpers and the icon atlas: one image cut into square cells, icon n drawn from cell n
 * (row by row), plus the window frames and numbers drawn over forms.
 */
public final class Resources {

    /** Cell size of the atlas in pixels. */
    public static final int CELL = 16;

    /** The medal strip: four 21x14 ARGB frames, a flat-colour placeholder each. */
    public static final int[] medalImage = new int[4 * 21 * 14];

    static {
        int[] colours = {0xff019e26, 0xffffe400, 0xffef3503, 0xfffa00fa};
        for (int i = 0; i < medalImage.length; i++) {
            // Frame f fills entries f * 294 to f * 294 + 293 (21 * 14 = 294) with colours[f].
            medalImage[i] = colours[i / (21 * 14)];
        }
    }

    private static String format;

    private final Image atlas;
    private final int columns;
    private final int cells;

    public Resources(Image atlas) {
        this.atlas = atlas;
        // Partial cells at the right or bottom edge are not counted. With no atlas, cells is 0 and
        // drawIcon draws nothing.
        columns = atlas == null ? 0 : atlas.getWidth() / CELL;
        cells = atlas == null ? 0 : columns * (atlas.getHeight() / CELL);
    }

    /** Loads an image from the jar; names without a path are taken from the root. Null if missing. */
    public static Image loadImage(String name) {
        // name must not be empty, because charAt(0) throws on it.
        if (name.charAt(0) != '/') {
            name = "/" + name;
        }
        // Only names with no dot anywhere get the suffix. After setFormat("png"), "a" becomes
        // "/a.png" and "a.gif" is left as it is.
        if (format != null && name.indexOf('.') < 0) {
            name = name + "." + format;
        }
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    /** Sets the file type of the images loaded until clearFormat(). */
    public static void setFormat(String type) {
        format = type;
    }

    public static void clearFormat() {
        format = null;
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Field i of a ':'-separated value ("t:form:item" field 1 is "form"); "" past the end. */
    public static String getField(String s, int i) {
        StringBuffer buf = new StringBuffer(s);
        String field = "";
        for (int j = 0; j <= i; j++) {
            field = ActionItem.readToken(buf, ':');
        }
        return field;
    }

    /** The value with field i replaced (missing fields are added empty). */
    public static String setField(String s, int i, String value) {
        StringBuffer buf = new StringBuffer(s);
        StringBuffer out = new StringBuffer();
        // The loop runs at least to field i and then on until the input is used up, so fields
        // after i are kept. setField("a", 2, "x") gives "a::x".
        for (int j = 0; j <= i || buf.length() > 0; j++) {
            String field = ActionItem.readToken(buf, ':');
            if (j > 0) {
                out.append(':');
            }
            out.append(j == i ? value : field);
        }
        return out.toString();
    }

    /** Draws icon n with its top-left corner at (x, y). */
    public final void drawIcon(Graphics g, int n, int x, int y, int transform) {
        // No atlas, an empty atlas or a negative number draws nothing.
        if (cells == 0 || n < 0) {
            return;
        }
        // Numbers past the last cell wrap round: with 40 cells, icon 42 draws cell 2.
        n %= cells;
        // With 8 columns, icon 10 is column 2, row 1, taken from source (32, 16).
        g.drawRegion(atlas, (n % columns) * CELL, (n / columns) * CELL, CELL, CELL, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Window frame: style 1 full screen, 2 a dialog. */
    public final void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        // Every style other than 1 gets the dialog colour.
        g.setColor(style == 1 ? 0xfad793 : 0xce6400);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x593724);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Draws n in the current colour with its top-left corner at (x, y). */
    public final void drawNumber(Graphics g, int n, int x, int y) {
        g.drawString(Integer.toString(n), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** An item is its icon, or the icons of its data bytes laid over each other (the last byte is its focus flag). */
    public final void drawItem(Graphics g, ItemCode code, int x, int y, int w, int h, int transform) {
        if (code.data == null) {
            drawIcon(g, code.itemId, x, y, transform);
            return;
        }
        // The last data byte is the focus flag, not an icon, so it is skipped. Data of a single
        // byte draws nothing.
        for (int i = 0; i < code.data.length - 1; i++) {
            drawIcon(g, code.data[i] & 0xff, x, y, transform);
        }
    }

    public final int getWidth(ItemCode code) {
        // Every item is one atlas cell, whatever its code.
        return CELL;
    }

    public final int getHeight(ItemCode code) {
        return CELL;
    }
}
