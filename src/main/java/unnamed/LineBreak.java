/*
 * A node that ends the current row: render moves the cursor to the parent's left edge, one pixel
 * below the row, and resets rowHeight so the next row starts with height zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBreak extends Node {

    public LineBreak(Node node1) {
        parent = node1;
    }

    public final TextStyle render(Graphics g, TextStyle style) {
        style.x = this.parent.scrollX;
        style.y += style.rowHeight + 1;
        style.rowHeight = 0;
        return style;
    }

    public final void parse(Attributes attributes) {
        seekTag(attributes, "br");
    }
}
