package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A table row (&lt;tr&gt;): starts a new line and lays its cells out side by side; cells with no
 * width share what is left of the row.
 */
public final class TableRow extends ContainerNode {

    public TableRow(Node parent) {
        this.parent = parent;
    }

    public final TextStyle render(Graphics g, TextStyle style) {
        if (!this.visible) {
            return style;
        }
        if (this.parent != null) {
            // The row spans its parent's left edge and its full width (lastX).
            this.scrollX = this.posX = this.parent.scrollX;
            this.lastX = this.width = this.parent.lastX;
        }
        // The row starts below the line before it, at that line's y plus its height.
        short top = this.scrollY = this.posY = (short) (style.y + style.rowHeight);
        int bottom = top;
        int x = this.scrollX;
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            Node cell = this.getChild(i);
            int w = cell instanceof ContainerItem ? ((ContainerItem) cell).widthIn(this.lastX) : -1;
            if (w < 0) {
                // Cells without a width split what is left evenly, counting every remaining cell,
                // fixed-width ones included. 300 px left with 3 cells to go gives 100.
                w = (this.scrollX + this.lastX - x) / (count - i);
            }
            cell.scrollX = cell.posX = (short) x;
            cell.scrollY = cell.posY = top;
            cell.lastX = cell.width = (short) w;
            style.x = (short) x;
            style.y = top;
            // Each cell starts a fresh line at the row's top, so the cells sit side by side.
            style.rowHeight = 0;
            style = cell.render(g, style);
            // The row ends up as tall as its tallest cell.
            if (style.y + style.rowHeight > bottom) {
                bottom = style.y + style.rowHeight;
            }
            x += w;
        }
        // The row ends at the right edge, so an item after it wraps to a new line.
        style.x = (short) (this.scrollX + this.lastX);
        style.y = top;
        style.rowHeight = (short) (bottom - top);
        this.lastY = this.height = style.rowHeight;
        return style;
    }

    public final void parse(Attributes parser) {
        this.readName(parser);
        parseCells(this, parser, "tr");
    }

    /** Reads the children of a row or cell up to its end tag (as BoxItem does for tb). */
    static void parseCells(ContainerNode node, Attributes parser, String tag) {
        node.startDepth = parser.getDepth();
        String tagName;
        // The loop stops only at an end tag of this name at the starting depth, so a nested tag of
        // the same name does not end it.
        do {
            parser.nextTag();
            tagName = parser.getTagName();
            if (parser.getEventType() == 2) {
                node.parseChild(parser);
                parser.seek(3, null, tagName);
            }
        } while (parser.getEventType() != 3 || !parser.getTagName().equals(tag) || node.startDepth != parser.getDepth());
    }
}
