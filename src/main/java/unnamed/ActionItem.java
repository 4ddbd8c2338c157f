/*
 * Renders one item of a parsed form: an optional item image (ItemCode), an optional text label, or
 * both, placed into a flowing layout by moving the shared TextStyle cursor (x, y, rowHeight) that
 * sibling nodes also advance. When pointer input is enabled, render also records hit rectangles
 * into layout, which hitTest then checks, so hitTest only matches after at least one render. parse
 * fills kind, labelMode, command, scripts and colours, and render and dispatch read them.
 * Activation through onEnter or onExit goes to dispatch, which builds a colon-separated command
 * from command, the form's input fields and label2, then opens a child form, completes a
 * selection, or notifies the form's listener, and finally runs any attached scripts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Game;

public final class ActionItem extends Node {

    /**
     * Number drawn at the top-left of the parent container when positive and the parent is a
     * ContainerItem; set from "num" or setBadge.
     */
    private byte badge = 0;
    /**
     * Drawing variant: 0 plain, 1 "menu", 2 "cell", 3 "but", 4 "chat", 6 "gd", taken from the
     * "type" attribute; any other type leaves 0.
     */
    private byte kind = 0;
    /**
     * 0 draws the label character by character with wrapping, 1 ("pl"="min") draws wrapped lines
     * centred, 2 ("pl"="s") scrolls the label horizontally.
     */
    private byte labelMode = 0;
    /**
     * -1 means no cover; any other value makes render draw icon 0x10a over the item.
     */
    private byte coverIndex = -1;
    /**
     * When set, parse prepends this character to the label text.
     */
    char hotkey = 0;
    /**
     * Label colour when unfocused; if a command is set and this still equals the default palette
     * entry, palette[defaultFlag][8] is used instead.
     */
    int color;
    /**
     * Colon-separated action string; a non-null value is what makes the item focusable.
     */
    String command = null;
    /**
     * Script run in the form's dialog after dispatch handles the command, with the remaining
     * command text bound to "cmd".
     */
    private String onCommand = null;
    /**
     * Script run in the owner form's dialog, only when the owner is a FormNode.
     */
    private String onTap = null;
    /**
     * Script run instead of any other handling when the item id is 0x2710.
     */
    private String onFail = null;
    String value = null;
    public ItemCode itemCode = null;
    private boolean epicFrame = false;
    /**
     * Frame counter: it alternates the focus outline size on odd and even frames and picks the
     * menu animation frame.
     */
    private byte tick;
    /**
     * Pixel shift of a scrolling label, decremented once per render; scrollLoops counts completed
     * passes.
     */
    private short scrollOffset;
    private byte scrollLoops;

    public ActionItem(Node parent) {
        this.color = palette[defaultFlag][2];
        this.parent = parent;
    }

    public final TextStyle render(Graphics g, TextStyle style) {
        // Resetting at 127 keeps the byte from wrapping negative, so tick % 2 and tick / 2 % 3
        // stay non-negative.
        if (++tick >= Byte.MAX_VALUE) {
            tick = 0;
        }
        // An item with no image and a null or empty label draws nothing and leaves the cursor
        // where it was.
        if (this.itemCode == null)
            if ("".equals(this.label) || this.label == null) {
                return style;
            }
        // The origin and width come from the parent, so all wrapping below measures against the
        // parent's right edge, scrollX + lastX.
        this.scrollX = this.posX = this.parent.scrollX;
        this.scrollY = this.posY = this.parent.scrollY;
        this.lastX = this.width = this.parent.lastX;
        Vector v = null;
        StringBuffer buf = null;
        // v stays null when there is no pointer, so every later use of v is guarded by
        // Screen.pointerEnabled.
        if (Screen.pointerEnabled) {
            v = new Vector();
        }
        // Clearing layout stops last frame's rectangles from being hit-tested if this frame
        // records none.
        this.layout = null;
        // posY holds the starting row; at the end it is compared with the cursor to decide the
        // trailing 3-pixel gap.
        this.posY = style.y;
        boolean focused = getForm().getFocused() == this;
        if (this.itemCode != null) {

            if (this.parent instanceof ContainerItem) {

                ContainerItem c = (ContainerItem) this.parent;
                // Centring: x = parent left + half parent width - half image width, e.g. scrollX
                // 10, lastX 60, image 20 gives 10 + 30 - 10 = 30.
                if (c.getAlign() == 1 && this.label == null) {
                    // center
                    style.x = (short) (this.parent.scrollX + (this.parent.lastX >> 1) - (itemWidth(style) >> 1));
                    // Vertical centring is skipped when the parent's lastY equals Short.MIN_VALUE.
                    if (this.parent.lastY != 0xffff8000) //-32768
                    {
                        style.y = (short) (this.parent.scrollY + (this.parent.lastY >> 1) - (itemHeight(style) >> 1));
                    }
                } else if (style.x + itemWidth(style) > this.parent.scrollX + this.parent.lastX) {
                    style.y += style.rowHeight;
                    style.x = this.parent.scrollX;
                }

                if (Screen.pointerEnabled) {
                    // Inside a container, the hit area spans the parent's full width and height
                    // from the image position, not just the image.
                    v.addElement(new short[]{
                            style.x, style.y, (short) (style.x + this.parent.lastX), (short) (style.y + this.parent.lastY)
                    });
                }
                // The frame is drawn one pixel up and left of the image and before it, so the
                // image covers its centre.
                if (epicFrame && this.itemCode.itemId != 0x2722) {
                    style.icons.drawIcon(g, 10010, style.x - 1, style.y - 1, 0);
                    // 0x2722	10010
                }
                // Index 1 to 4 adds a marker: in compact mode a 2x2 dot coloured medalRgb[index],
                // otherwise a 21x14 image from medalImage centred across the container; index 0 or
                // 5 and up draws none.
                if (this.index != 0 && this.index < 5) {
                    if (Game.compactMode) {
                        final int medalRgb[] = {0, 0x019e26, 0xffe400, 0xef3503, 0xfa00fa};
                        g.setColor(medalRgb[this.index]);
                        g.fillRect(c.scrollX + 2, style.y, 2, 2);
                    } else {
                        Effect.drawTransformed(g, Resources.medalImage, 21 * 14 * (this.index - 1), 21,
                                c.scrollX + (c.width - 21 >> 1),
                                style.y, 21, 14, 0);
                    }
                }
            } else {
                if (style.x + itemWidth(style) > this.parent.scrollX + this.parent.lastX) {
                    style.y += style.rowHeight;
                    style.x = this.parent.scrollX;
                }

                if (Screen.pointerEnabled) {
                    v.addElement(new short[]{
                            style.x, style.y, (short) (style.x + itemWidth(style)), (short)(style.y + itemHeight(style))
                    });
                }
            }

            // rowHeight grows to the tallest image on the row, so the next wrap clears it.
            if (style.rowHeight < itemHeight(style)) {
                style.rowHeight = (short) itemHeight(style);
            }
            // The cursor still moves when the item is not visible, so offscreen items keep the
            // same positions as onscreen ones.
            if (style.isVisible()) {
                if (focused && this.kind == 6) {
                    g.setColor(0x9d5d3a);
                    g.fillRect(this.parent.scrollX, this.parent.scrollY, this.parent.lastX, this.parent.lastY - 2);
                }
                ItemCode code = this.itemCode;
                boolean flag1 = focused;
                if (code.data != null) {
                    // The last data byte carries focus: it is reduced modulo 80 every frame and
                    // raised by 80 while focused, e.g. 5 becomes 85 when focused and returns to 5
                    // on the next unfocused frame.
                    code.data[code.data.length - 1] %= 80;
                    if (flag1) {
                        code.data[code.data.length - 1] += 80;
                    }
                }
                if (this.kind == 0) {
                    drawItem(g, style, style.x, style.y);
                    // The focus outline alternates each frame between one pixel outside the image
                    // and exactly on its edge.
                    if (focused) {
                        g.setColor(0xff00);
                        if (tick % 2 == 0) {
                            g.drawRect(style.x - 1, style.y - 1, itemWidth(style) + 2, itemHeight(style) + 2);
                        } else {
                            g.drawRect(style.x, style.y, itemWidth(style), itemHeight(style));
                        }
                    }
                } else if (this.kind == 1) {
                    if (focused) {
                        // tick / 2 % 3 cycles icons 0, 1, 2, changing every two frames: ticks 0 to
                        // 1 give 0, 2 to 3 give 1, 4 to 5 give 2.
                        style.icons.drawIcon(g, tick / 2 % 3, style.x, style.y + 3, 0);
                    }
                } else if (this.kind == 4) {
                    // Chat items draw the icon chosen directly by itemId rather than through
                    // drawItem.
                    style.icons.drawIcon(g, this.itemCode.itemId, style.x, style.y + 3, 0);
                } else if (this.kind == 2 || this.kind == 6) {
                    drawItem(g, style, style.x, style.y);
                }

                if (this.coverIndex != -1) {
                    style.icons.drawIcon(g, 0x10a, style.x, style.y, 0);
                }
                if (this.badge > 0 && this.parent instanceof ContainerItem) {
                    g.setColor(0xffffff);
                    ContainerItem c = (ContainerItem) this.parent;
                    style.icons.drawNumber(g, this.badge, c.scrollX, c.scrollY);
                }
            }

            // A "but" item does not advance past its image, so its label starts at the image's x;
            // every other kind moves image width + 2.
            if (this.kind != 3) {
                style.x += itemWidth(style) + 2;
            }
        }

        if (this.label != null) {
            if (style.rowHeight < TextStyle.lineHeight)
                style.rowHeight = (short) TextStyle.lineHeight;
            int labelLength = this.label.length();
            // Focus colour wins; otherwise a command item still using the default colour gets the
            // alternate palette entry.
            int labelColor = focused ? 0xa9ff00
                    : (this.command != null && this.color == palette[defaultFlag][2]) ? palette[defaultFlag][8] : this.color;
            buf = new StringBuffer();
            g.setColor(labelColor);
            // The label shifts one pixel left per frame; once it has moved fully past its start
            // (offset below minus its width), it restarts at 0 and counts one loop.
            if (this.labelMode == 2) {
                scrollOffset--;
                if (scrollOffset < -TextStyle.font.stringWidth(this.label)) {
                    scrollOffset = 0;
                    scrollLoops++;
                }
                if (style.isVisible()) {
                    g.drawString(this.label, style.x + scrollOffset, style.y, 0);
                }
            } else if (this.labelMode == 1) {
                // Each wrapped line is drawn with anchor 17 (HCENTER | TOP), centred in the item's
                // width.
                String[] labels = wrapText(this.label, this.width, TextStyle.font);
                if (Screen.pointerEnabled) {
                    v.addElement(new short[]{
                            style.x, style.y, (short) (style.x + this.width), (short) (style.y + TextStyle.lineHeight)
                    });
                }
                short labelY = style.y;
                if (focused) {
                    // The focus box width comes from the first line only, while its height covers
                    // all lines.
                    final short labelWidth = (short) measureText(labels[0]);
                    drawRoundBox(g, style.x + (width - labelWidth >> 1), labelY, labelWidth, labels.length * TextStyle.lineHeight);
                }
                g.setColor(labelColor);
                for (int j = 0; j < labels.length; j++) {
                    if (style.isVisible()) {
                        g.drawString(labels[j], style.x + (this.width >> 1), style.y, 17);
                    }
                    // The cursor moves down only between lines, not after the last, and later
                    // lines use lineHeight + 4 as the row height.
                    if (j < labels.length - 1) {
                        style.y += style.rowHeight;
                        style.rowHeight = (byte) (TextStyle.lineHeight + 4);
                        if (Screen.pointerEnabled) {
                            v.addElement(new short[]{
                                    style.x, style.y, (short) (style.x + this.width), (short) (style.y + TextStyle.lineHeight)
                            });
                        }
                    }
                }
            } else {
                short[] layout = null;
                // A focusable button is laid out as one unit: it wraps to a new row first if it
                // does not fit, unless the cursor is already at the row's start.
                if (this.isFocusable() && this.kind == 3) {

                    if (style.x + measureText(this.label) + 4 > this.scrollX + this.width && style.x != this.scrollX) {
                        style.x = (short) this.scrollX;
                        style.y += style.rowHeight;
                        style.rowHeight = (byte) (TextStyle.lineHeight + 4);
                    }

                    final int rows = drawLabel(g, this.label, style.x, style.y, focused, width);

                    if (Screen.pointerEnabled) {
                        // The hit width is estimated as character count × TextStyle.charWidth, and
                        // the height as the rows drawLabel reports × lineHeight.
                        v.addElement(new short[]{
                                style.x,
                                style.y,
                                (short) (style.x + (this.label.length() * TextStyle.charWidth)),
                                (short) (style.y + (rows * TextStyle.lineHeight))
                        });
                    }

                    // After the button, the cursor moves by the label width + 4, and wraps when it
                    // passes the right edge so the next sibling starts a new row.
                    style.x += measureText(this.label) + 4;
                    if (style.x > scrollX + width) {
                        style.y += style.rowHeight;
                        style.rowHeight = (byte) (TextStyle.lineHeight + 4);
                        style.x = (short) this.scrollX;
                    }
                } else {
                    // When focused, a first pass repeats the drawing pass's line breaks without
                    // drawing text, collecting one rectangle per line segment for highlight boxes;
                    // the cursor is then restored so the text is drawn on top.
                    if (focused) {
                        final Vector vector = new Vector();
                        final short x = style.x;
                        final short y = style.y;
                        for (int j = 0; j < labelLength; j++) {
                            final char c = this.label.charAt(j);

                            // A break happens when one more fixed-width character would pass the
                            // right edge, or at '`', which forces a break and is not drawn.
                            if (style.x + TextStyle.charWidth > this.scrollX + this.width || c == '`') {
                                style.y += style.rowHeight;
                                if (layout != null) {
                                    layout[2] = style.x;
                                    layout[3] = style.y;
                                    vector.addElement(layout);
                                    layout = null;
                                }
                                style.x = (short) this.scrollX;
                                style.rowHeight = (short) TextStyle.lineHeight;
                                if (c == '`') {
                                    continue;
                                }
                            }
                            if (layout == null) {
                                layout = new short[4];
                                layout[0] = style.x;
                                layout[1] = style.y;
                            }
                            // Characters below 255 use the font's width; others use the fixed
                            // TextStyle.charWidth.
                            if (c < 255) {
                                style.x += TextStyle.font.charWidth(c);
                            } else {
                                style.x += TextStyle.charWidth;
                            }
                        }
                        if (layout != null) {
                            layout[2] = style.x;
                            layout[3] = (short) (style.y + style.rowHeight);
                            vector.addElement(layout);
                            layout = null;
                        }
                        final int size = vector.size();
                        for (int j = 0; j < size; j++) {
                            final short[] layout2 = (short[]) vector.elementAt(j);
                            drawRoundBox(g, layout2[0], layout2[1], layout2[2] - layout2[0], layout2[3] - layout2[1]);
                        }
                        style.x = x;
                        style.y = y;
                        g.setColor(labelColor);
                    }
                    // Drawing pass: the characters of each line collect in buf, and each break
                    // flushes them with one drawString; the segment's rectangle also becomes a hit
                    // rectangle.
                    for (int j = 0; j < labelLength; j++) {
                        final char c = this.label.charAt(j);
                        if (style.x + TextStyle.charWidth > scrollX + width || c == '`') {
                            style.y += style.rowHeight;
                            if (layout != null) {
                                layout[2] = style.x;
                                layout[3] = style.y;
                                if (Screen.pointerEnabled) {
                                    v.addElement(layout);
                                }
                                g.drawString(buf.toString(), layout[0], layout[1], 0);
                                layout = null;
                                buf = new StringBuffer();
                            }
                            style.x = scrollX;
                            style.rowHeight = (short) TextStyle.lineHeight;
                            if (c == '`') {
                                continue;
                            }
                        }
                        if (null == layout) {
                            layout = new short[4];
                            layout[0] = style.x;
                            layout[1] = style.y;
                        }
                        // When not visible, buf stays empty, but the positions still advance so
                        // the layout matches.
                        if (style.isVisible()) {
                            buf.append(c);
                        }
                        if (c < 255) {
                            style.x += TextStyle.font.charWidth(c);
                        } else {
                            style.x += TextStyle.charWidth;
                        }
                    }
                }
                // Flushes the last segment, whose bottom is y + rowHeight rather than the next
                // row's y.
                if (layout != null) {
                    layout[2] = style.x;
                    layout[3] = (short) (style.y + style.rowHeight);
                    g.drawString(buf.toString(), layout[0], layout[1], 0);
                    if (Screen.pointerEnabled) {
                        v.addElement(layout);
                    }
                }
            }
        }
        // A focused "cell" gets a blinking outline around the whole parent rather than the image.
        if (style.isVisible() && focused && this.kind == 2) {
            g.setColor(0xff00);
            if (tick % 2 == 0) {
                g.drawRect(this.parent.scrollX - 1, this.parent.scrollY - 1, this.parent.lastX + 2, this.parent.lastY);
            } else {
                g.drawRect(this.parent.scrollX, this.parent.scrollY, this.parent.lastX, this.parent.lastY - 2);
            }
        }
        // The collected rectangles become layout for hitTest, and posX/posY move to the top-left
        // of the first one.
        if (Screen.pointerEnabled && this.layout == null && v.size() > 0) {
            this.layout = new short[v.size()][4];
            v.copyInto(this.layout);
            this.posX = this.layout[0][0];
            this.posY = this.layout[0][1];
        }

        // The 3-pixel gap is added only when the item ends on the row it started.
        if (this.posY == style.y) {
            style.x += 3;
        }
        // After the scrolling label completes two loops, the form's command runs once, on the frame
        // the second loop ends.
        if (scrollLoops == 2 && scrollOffset == 0) {
            getForm().executeCommand();
        }
        return style;
    }

    /**
     * Fills two vertical gradients, each half the height minus two, one row at a time, then a
     * rounded border; e.g. height 16 gives half 7, so 14 gradient rows and a 14-pixel-tall border.
     */
    private static void drawRoundBox(Graphics g, int x, int y, int width, int height) {
        y--;
        int half = height - 2 >> 1;
        for (int j = 0; j < half; j++) {
            g.setColor(blendColor(0x55b4b8, 0x08344f, j, half));
            g.fillRect(x, y + 2 + j, width - 1, 1);
            g.setColor(blendColor(0x08344f, 0x117fca, j, half));
            g.fillRect(x, y + 2 + j + half, width - 1, 1);
        }
        g.setColor(0xfad793);
        g.drawRoundRect(x - 2, y, width + 2, half << 1, 6, 6);
    }

    @Override
    public final boolean hitTest(int x, int y) {
        if (this.layout != null) {
            for (int j = 0; j < this.layout.length; j++) {
                if (x > this.layout[j][0] && y > this.layout[j][1] && x < this.layout[j][2] && y < this.layout[j][3]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean isFocusable() {
        return this.command != null;
    }

    @Override
    public final void onEnter() {
        FormNode form = getForm();
        // Dispatches only when the form has a navigator and action 14 or 17 is down; keys are
        // cleared first so the same press is not handled again.
        if (form.navigator == null || !form.navigator.isActionDown((byte) 14) && !form.navigator.isActionDown((byte) 17)) {
            return;
        }
        form.navigator.clearKeys();
        dispatch();
    }

    public final void onExit() {
        // Unlike onEnter, this dispatches with no key check.
        dispatch();
    }

    @Override
    public final void parse(Attributes attributes) {
        String attr = attributes.getAttribute((String) null, "pic");
        // "pic" fills value unless it is "-1" or empty, but "val" is read later and overwrites
        // value, even with null.
        if (attr != null && !"-1".equals(attr) && !"".equals(attr)) {
            setValue(attr);
        }
        attr = attributes.getAttribute((String) null, "epic");
        if (attr != null && !"".equals(attr)) {
            this.epicFrame = true;
        }
        // A bad "c" or "qc" is printed and parsing goes on; since both share one try, a failing
        // "c" leaves "qc" unread.
        try {
            attr = attributes.getAttribute((String) null, "c");
            if (attr != null && !"".equals(attr)) {
                // Colours are hex, e.g. "ff0000" gives 0xff0000.
                color = Integer.parseInt(attr, 16);
            }
            attr = attributes.getAttribute((String) null, "qc");
            if (attr != null && !"".equals(attr)) {
                this.index = Integer.parseInt(attr, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        readName(attributes);

        attr = attributes.getAttribute((String) null, "pl");
        if (attr != null && attr.equals("min")) {
            this.labelMode = 1;
        }
        if (attr != null && attr.equals("s")) {
            this.labelMode = 2;
        }

        this.command = attributes.getAttribute((String) null, "cmd");
        attr = attributes.getAttribute((String) null, "num");
        if (attr != null && !"".equals(attr)) {
            // This parse sits outside the try, so a non-numeric or out-of-range "num" throws out
            // of parse.
            this.badge = Byte.parseByte(attr);
        }

        attr = attributes.getAttribute((String) null, "type");
        if (attr != null) {
            if (attr.equals("menu")) {
                this.kind = 1;
            } else if (attr.equals("cell")) {
                this.kind = 2;
            } else if (attr.equals("but")) {
                this.kind = 3;
            } else if (attr.equals("chat")) {
                this.kind = 4;
            } else if (attr.equals("gd")) {
                this.kind = 6;
            }
        }

        this.tooltip = attributes.getAttribute(null, "alt");
        attr = attributes.getAttribute((String) null, "isa");
        if (attr != null) {
            // Any "isa" attribute turns this on, even an empty one.
            tooltipAlways = true;
        }

        attr = attributes.getAttribute((String) null, "hk");
        if (attr != null && attr.length() > 0) {
            this.hotkey = attr.charAt(0);
        }
        onCommand = attributes.getAttribute((String) null, "oc");
        onTap = attributes.getAttribute((String) null, "ot");
        onFail = attributes.getAttribute((String) null, "of");
        value = attributes.getAttribute((String) null, "val");
        attr = attributes.getAttribute((String) null, "cov");
        if (attr != null && !"".equals(attr)) {
            this.coverIndex = Byte.parseByte(attr);
        }

        String label = attributes.nextText();
        if (this.hotkey != 0) {
            label = this.hotkey + label;
        }
        // A label of only whitespace is not set, so an item without an image then draws nothing.
        if (label.trim().length() != 0) {
            setLabel(label);
        }

        // Moves the reader past this element's closing "a" tag so the next sibling starts cleanly.
        seekTag(attributes, "a");
    }

    public final void setColor(int rgb) {
        this.color = rgb;
    }

    final void dispatch() {
        // Item id 0x2722 never dispatches.
        if (this.itemCode != null && this.itemCode.itemId == 0x2722)
            return;
        FormNode form = getForm();
        StringBuffer command = new StringBuffer(this.command);
        getInputValues:
        {
            // Appends ":name=value" for each InputField among the form's focusable nodes, then
            // ":label2"; e.g. command "m:shop" with field qty=3 becomes "m:shop:qty=3".
            Vector inputFields = FormNode.collectFocusable((ContainerNode) form, (Vector) null);
            for (int i = 0; i < inputFields.size(); i++) {
                final Node node = (Node) inputFields.elementAt(i);
                if (node instanceof InputField) {
                    final InputField input = (InputField) node;
                    command.append(':');
                    command.append(input.name);
                    command.append('=');
                    command.append(input.value);
                }
            }
            if (form.label2 != null) {
                command.append(':');
                command.append(form.label2);
            }
        }

        // Item id 0x2710 only runs onFail with the full command in "cmd"; nothing else happens.
        if (this.itemCode != null && this.itemCode.itemId == 0x2710) {
            if (this.onFail != null) {
                form.getDialog().setVariable("cmd", new StringValue(command.toString()));
                form.getDialog().runScript(this.onFail);
            }
            return;
        }
        fireEvents:
        {
            // readToken removes the first token and its colon from the buffer, so later branches
            // see only the rest.
            final String name = readToken(command, ':');
            // "m:shop:qty=3" gives child "shop" and label2 "qty=3"; label2 is only set when text
            // remains, and a missing child does nothing.
            if (name.equals("m")) {
                final FormNode child = form.findChild(readToken(command, ':'));
                if (child != null) {
                    if (command.length() > 0) {
                        child.label2 = command.toString();
                    }
                    form.setNext(child);
                    child.running = true;
                }
            } else if (name.equals("s")) {
                // "s" runs the form's command, then, if the owner form's focused node is an
                // InputField, copies this label into its label3 and the next token into its value.
                form.executeCommand();
                final FormOwner browser = form.getOwner();
                if (browser instanceof FormNode) {
                    final FormNode formNode = (FormNode) browser;
                    if (formNode != null && formNode.getFocused() instanceof InputField) {
                        final InputField input2;
                        (input2 = (InputField) formNode.getFocused()).label3 = this.getLabel();
                        input2.value = readToken(command, ':');
                    }
                }
            } else {
                // Any other first token is put back with its colon, so the listener gets the full
                // string.
                command.insert(0, ':');
                command.insert(0, name);
                form.notifyListener(this, command.toString());
            }
            if (this.onCommand != null) {
                // For "m" and "s" the script sees only what the earlier reads left; for other
                // actions it sees the full string.
                form.getDialog().setVariable("cmd", new StringValue(command.toString()));
                form.getDialog().runScript(this.onCommand);
            }
            if (this.onTap != null) {
                final FormOwner browser = form.getOwner();
                if (browser instanceof FormNode) {

                    ((FormNode) browser).getDialog().runScript(this.onTap);
                }
            }
        }
    }

    /**
     * Removes characters from the front of buffer up to and including the first ':', and returns
     * those before it; e.g. "a:b:c" returns "a" and leaves "b:c". With no ':' the whole buffer is
     * returned and emptied, and an empty buffer gives "".
     */
    public static String readToken(StringBuffer buffer, char ender) {
        final StringBuffer buf = new StringBuffer();
        String string = "";
        // always splits at ':', whatever separator is passed
        while (buffer.length() > 0) {
            final char c = buffer.charAt(0);
            buffer.deleteCharAt(0);
            if (c == ':') {
                break;
            }
            buf.append(c);
        }
        string = buf.toString();
        return string;
    }

    public final void setCommand(String s) {
        command = s;
    }

    public final void setBadge(int i) {
        // Truncated to a byte, e.g. 300 becomes 44.
        badge = (byte) i;
    }

    public final int getBadge() {
        return badge;
    }

    public final void setCoverIndex(int i) {
        // Truncated to a byte; -1 removes the cover.
        coverIndex = (byte) i;
    }

    public final void setValue(String s) {
        value = s;
    }

    public final void setItemCode(String s) {
        // The ItemCode is created once and reused, so a long code keeps any earlier itemId and a
        // short code keeps earlier data.
        if (itemCode == null) {
            itemCode = new ItemCode(this);
        }
        if (s.length() > 10) {
            // long values are a sequence of two-digit decimal bytes
            int length = s.length();
            // An odd-length long string leaves data as it was; e.g. "010203040506" gives {1, 2, 3,
            // 4, 5, 6}.
            if (length % 2 == 0) {
                itemCode.data = new byte[length / 2];
                int length1 = itemCode.data.length;
                for (int j = 0; j < length1; j++) {
                    itemCode.data[j] = Byte.parseByte(s.substring(j << 1, (j << 1) + 2), 10);
                }

            }
        } else {
            // Codes up to 10 characters must parse as a short, e.g. "10010"; anything else throws
            // NumberFormatException.
            itemCode.itemId = Short.parseShort(s);
        }
    }

    public final int getItemId() {
        if (this.itemCode != null) {
            return this.itemCode.itemId;
        }
        // -1 matches the itemId a fresh ItemCode starts with.
        return -1;
    }

    private int itemWidth(TextStyle style) {
        // Zero without an image, so label-only items add no width or height from the image logic.
        if (this.itemCode != null) {
            return style.icons.getWidth(this.itemCode);
        }
        return 0;
    }

    private int itemHeight(TextStyle style) {
        if (this.itemCode != null) {
            return style.icons.getHeight(this.itemCode);
        }
        return 0;
    }

    private void drawItem(Graphics g, TextStyle style, int x, int y) {
        if (this.itemCode != null) {

            style.icons.drawItem(g, this.itemCode, x, y, this.parent.lastX, this.parent.lastY, 0);

            // Item ids 4 to 9 get three nested frames, 26, 28 and 30 pixels wide, stepping one
            // pixel outward each.
            if (this.itemCode.itemId > 3 && this.itemCode.itemId < 10) {
                g.setColor(0xffda7b);
                g.drawRect(x, y, 26, 26);
                g.setColor(0xce6400);
                g.drawRect(x - 1, y - 1, 28, 28);
                g.setColor(0xa85201);
                g.drawRect(x - 2, y - 2, 30, 30);
            }
        }
    }
}
