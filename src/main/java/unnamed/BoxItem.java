/*
 * Lays out a box of rows inside its parent node and moves focus between those rows. render sizes
 * the box from the "w" attribute, starts a new line in the shared TextStyle metrics, then passes
 * those metrics through each child in order. findFrom searches the same column of earlier or later
 * rows for a focusable item. parse reads attributes and child elements up to the closing "tb".
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoxItem extends ContainerNode {

    String linkName;
    private String widthSpec;

	public BoxItem(Node parent) {
        this.parent = parent;
    }

    public final TextStyle render(Graphics graphics, TextStyle metrics) {
        if (!this.visible) {
            return metrics;
        }
        if (this.parent != null) {
            int offset;
            // A width without '%' is absolute and the box is centred: parent lastX 200 with "120"
            // gives posX at parent scrollX + 40. "50%" of 200 gives width 100 and offset 50.
            if (this.widthSpec != null) {
                if (this.widthSpec.indexOf('%') < 0) {
                    this.lastX = this.width = Short.parseShort(this.widthSpec);
                    offset = (this.parent.lastX - this.lastX) / 2;
                    this.scrollX = this.posX = (short) (this.parent.scrollX + offset);
                } else {
                    this.lastX = this.width = (short) (this.parent.lastX * Integer.parseInt(this.widthSpec.substring(0, this.widthSpec.indexOf('%'))) / 100);
                    offset = (this.parent.lastX - this.lastX) / 2;
                    this.scrollX = this.posX = (short) (this.parent.scrollX + offset);
                }
            } else {
                // Without "w" the box takes the parent's full width and left edge.
                this.lastX = this.width = this.parent.lastX;
                this.scrollX = this.posX = this.parent.scrollX;
            }
        }
        metrics.x = this.parent.scrollX;
        // Adding the previous rowHeight plus 3 and zeroing rowHeight starts a fresh line, which
        // children grow again.
        metrics.y += metrics.rowHeight + 3;
        metrics.rowHeight = 0;
        for (int i = 0; i < this.getChildCount(); ++i) {
            final Node node = this.getChild(i);
            metrics = node.render(graphics, metrics);
        }
        return metrics;
    }

    public final Node findFrom(Node item, byte direction) {
        int origin;
        // item.parent is the cell holding the item and its parent the row, so origin is the column
        // and child is the row's index here.
        ContainerNode parent = (ContainerNode) ((ContainerNode) (item = item.parent)).parent;
        origin = parent.indexOfChild(item);
        int child = this.indexOfChild(parent);

        ContainerNode target;
        // Direction 0 scans earlier rows, direction 1 later ones, taking a cell's first child only
        // if it is focusable.
        if (direction == 0) {
            while (child >= 0) {
                if (child >= 0 && this.getChildCount() > 0) {
                    --child;
                    ContainerNode parentItem = (ContainerNode) this.getChild(child);
                    if (parentItem != null && parentItem.getChild(origin) != null) {
                        target = (ContainerNode) parentItem.getChild(origin);
                        if (target != null && target.getChildCount() > 0 && target.getChild(0).isFocusable()) {
                            return target.getChild(0);
                        }
                    }
                }
            }
        } else if (direction == 1) {
            while (child < this.getChildCount()) {
                ++child;
                if (child < this.getChildCount() && this.getChildCount() > 0) {
                    ContainerNode parentItem = (ContainerNode) this.getChild(child);
                    if (parentItem != null && parentItem.getChild(origin) != null) {
                        target = (ContainerNode) parentItem.getChild(origin);
                        if (target != null && target.getChildCount() > 0 && target.getChild(0).isFocusable()) {
                            return target.getChild(0);
                        }
                    }
                }
            }
        }
        // No row here qualified, so the search moves up one level with this box as the starting
        // item.
        return this.parent.findFrom(this, direction);
    }

    public final void parse(Attributes parser) {
        this.startDepth = parser.getDepth();
        this.linkName = parser.getAttribute(null, "ln");
        this.widthSpec = parser.getAttribute(null, "w");
        "true".equals(parser.getAttribute(null, "lc"));
        String isEnable;
        // Only an "ic" attribute that is present and empty disables the box.
        if ((isEnable = parser.getAttribute(null, "ic")) != null && "".equals(isEnable)) {
            this.enabled = false;
        }
        this.readName(parser);

        String tagName;
        // Event 2 goes to parseChild, then seeks past its end; the loop ends only at event 3 for
        // "tb" at the entry depth, so a nested "tb" does not stop it.
        do {
            parser.nextTag();
            tagName = parser.getTagName();
            if (parser.getEventType() == 2) {
                this.parseChild(parser);
                parser.seek(3, null, tagName);
            }
        } while (parser.getEventType() != 3 || !parser.getTagName().equals("tb") || this.startDepth != parser.getDepth());
    }
}
