package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A table cell (&lt;td&gt;): its row gives it its place; w (px or N%) fixes its width, h its
 * height (unset: -32768, the items then sit on the cell's top line), al='c' centres an icon.
 */
public final class ContainerItem extends ContainerNode {

    private String widthSpec;
    private short heightSpec = -32768;
    private byte align;

    public ContainerItem(Node parent) {
        this.parent = parent;
    }

    public final int getAlign() {
        return this.align;
    }

    /** The width w asks for within a row that wide, or -1 for none. */
    final int widthIn(int rowWidth) {
        if (this.widthSpec == null) {
            return -1;
        }
        int percent = this.widthSpec.indexOf('%');
        // A w of "50%" in a 200 px row gives 100, and "80" gives 80. A w that is not a number
        // makes parseInt throw NumberFormatException.
        return percent < 0 ? Integer.parseInt(this.widthSpec) : rowWidth * Integer.parseInt(this.widthSpec.substring(0, percent)) / 100;
    }

    public final TextStyle render(Graphics g, TextStyle style) {
        if (!this.visible) {
            return style;
        }
        // While the children render, height and lastY hold the set height, or -32768 when none is
        // set.
        this.lastY = this.height = this.heightSpec;
        for (int i = 0; i < this.getChildCount(); i++) {
            style = this.getChild(i).render(g, style);
        }
        // A set height only stretches the line so it ends at least heightSpec below scrollY. It
        // never shrinks a taller line.
        if (this.heightSpec != -32768 && style.y + style.rowHeight < this.scrollY + this.heightSpec) {
            style.rowHeight = (short) (this.scrollY + this.heightSpec - style.y);
        }
        return style;
    }

    public final void parse(Attributes parser) {
        this.readName(parser);
        this.widthSpec = parser.getAttribute(null, "w");
        String h = parser.getAttribute(null, "h");
        if (h != null) {
            // parseShort throws on text that is not a number or lies outside -32768 to 32767.
            this.heightSpec = Short.parseShort(h);
        }
        // Any al other than "c" leaves align at 0.
        if ("c".equals(parser.getAttribute(null, "al"))) {
            this.align = 1;
        }
        TableRow.parseCells(this, parser, "td");
    }
}
