/*
 * Implements a one-line text field drawn inside a form, whose behaviour depends on a mode letter
 * taken from the "t" attribute. Keypad input is typed in place by onEnter, handleKey and
 * appendChar, with multi-tap letters, a numeric bound and password masking. Some modes hand
 * editing to an LCDUI TextBox instead, and commandAction copies the result back. Four strings are
 * kept in step: text is the real edit buffer, maskedText is the password display, label3 is what
 * render draws, and value is the committed content. Link mode instead opens a named child form
 * positioned next to the field.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import main.Game;

public final class InputField extends Node implements CommandListener {

    /**
     * Indexed by keypad digit; each repeated press within multiTapTimeout moves letterIndex one
     * place along that key's string, wrapping to the start.
     */
    private static String[] mTapLetters = {"0", "1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    /**
     * Mode letters are compared with the first character of the "t" attribute.
     */
    public static final byte INPUT_STANDARD = 'l';
    public static final byte INPUT_NUMERIC = 'n';
    public static final byte INPUT_CHINESE = 'c';
    public static final byte INPUT_SYMBOL = 's';
    public static final byte INPUT_ENGLISH = 'e';
    public static final byte INPUT_PASSWORD = 'p';
    public static final byte INPUT_LINK = 't';
    public static final byte INPUT_NONE = 'a';
    private byte mode = 'c';
    public boolean allowInput = true;
    public int color = 0x0;
    private StringBuffer text = null;
    /**
     * In password mode every character is masked except the last one typed, which stays visible
     * until maskCountdown reaches zero.
     */
    private StringBuffer maskedText = null;
    /**
     * Counts render frames from 0 to 5; the cursor shows while the count is below 3, so on 3 of
     * every 6 frames.
     */
    private int cursorBlink = 0;
    private int maxLength = 30;
    private int lastKey = -1;
    private int letterIndex = 0;
    private long multiTapTimeout = 1000L;
    private long lastKeyTime = 0L;
    private static char maskChar = '*';
    private static String digits = "0123456789";
    /**
     * Set to 10 on each password keystroke and lowered once per render, so the last character
     * shows for 10 frames.
     */
    private byte maskCountdown = 0;
    /**
     * -1 means no numeric bound; parse sets a bound for numeric mode or when "len" is given.
     */
    private long maxValue = -1L;
    private long pendingValue = 0L;
    public TextBox textBox;
    private Alert alert;
    private Command okCommand;
    private Command backCommand;
    private Displayable previous = null;
    String value = "";
    String label3 = "";
    /**
     * Where the box was drawn after any line wrap, which hitTest uses.
     */
    private int itemX = 0;
    private int itemY = 0;
    private String modeLabel = "Sở";
    private String targetName = null;
    private String subTarget = null;
    private boolean phoneOnly = false;
    private boolean actionPending = false;
    private boolean ignoreConstraints = false;
    private boolean clearable = false;

    public InputField(Node parent) {
        this.parent = parent;
    }

    public final TextStyle render(Graphics graphics, TextStyle metrics) {
        if (!visible) {
            return metrics;
        }
        // Short.MIN_VALUE marks a width never set by "w", which defaults to 80.
        if (this.width == Short.MIN_VALUE) {
            this.width = 80;
        }
        if (this.parent != null && this.width > this.parent.lastX) {
            this.width = this.parent.lastX;
        }
        // posX and posY keep the position before wrapping, while itemX and itemY keep the position
        // after it.
        this.posX = metrics.x;
        this.posY = metrics.y;
        // If the field would reach the parent's right edge, it moves to the start of the next row.
        if (this.parent != null && metrics.x + this.width >= this.parent.scrollX + this.parent.lastX) {
            metrics.y += metrics.rowHeight;
            metrics.x = this.parent.scrollX;
        }
        this.itemY = metrics.y;
        this.itemX = metrics.x;

        int clippedWidth = this.width;
        if (metrics.isVisible() || this.parent != null) {
            if (this.getForm().getFocused() == this) {
                graphics.setColor(16775888);
            } else {
                graphics.setColor(16765031);
            }
            graphics.fillRect(metrics.x, metrics.y, this.width, TextStyle.lineHeight + 1);

            // Draw link drop-down arrow.
            if (this.mode == INPUT_LINK) {
                graphics.setColor(15241216);
                graphics.fillRect(metrics.x + this.width - 13, metrics.y, 13, TextStyle.lineHeight + 1);
                graphics.setColor(0);
                graphics.fillTriangle(metrics.x + this.width - 10, metrics.y + (TextStyle.lineHeight >> 1) - 4, metrics.x + this.width - 2, metrics.y + (TextStyle.lineHeight >> 1) - 4, metrics.x + this.width - 6, metrics.y + (TextStyle.lineHeight >> 1) + 6);
                graphics.setColor(9982208);
                graphics.fillTriangle(metrics.x + this.width - 11, metrics.y + (TextStyle.lineHeight >> 1) - 5, metrics.x + this.width - 3, metrics.y + (TextStyle.lineHeight >> 1) - 5, metrics.x + this.width - 7, metrics.y + (TextStyle.lineHeight >> 1) + 5);
                clippedWidth = this.width - 14;
            }
            // The caller's clip is saved here and restored after drawing, so the narrowed clip
            // does not leak to later nodes.
            int clipY = graphics.getClipY();
            int clipX = graphics.getClipX();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();

            short top;
            // The clip is trimmed to the form's visible band: with scrollY 0, lastY 100, y 90 and
            // lineHeight 15, 106 exceeds 100, so the height becomes 10.
            if (metrics.y < ((FormNode) this.getForm()).scrollY) {
                top = ((FormNode) this.getForm()).scrollY;
            }else{
                top = metrics.y;
            }
            int visibleHeight;
            if (metrics.y + TextStyle.lineHeight + 1 > ((FormNode) this.getForm()).scrollY + ((FormNode) this.getForm()).lastY) {
                visibleHeight = (((FormNode) this.getForm()).scrollY + ((FormNode) this.getForm()).lastY) - metrics.y;
            }else{
                visibleHeight = TextStyle.lineHeight + 1;
            }
            graphics.clipRect(metrics.x, top, clippedWidth + 1, visibleHeight + 1);
            graphics.setColor(this.color);
            if (this.label3 != null) {
                int offsetX = metrics.x + 2;
                int offsetY = metrics.y;
                // The render loop drives the password reveal: when the countdown ends, the shown
                // last character is replaced by the mask character.
                if (this.mode == INPUT_PASSWORD && this.maskCountdown > 0) {
                    --this.maskCountdown;
                    if (this.maskCountdown == 0 && this.maskedText.length() > 0) {
                        this.maskedText.setCharAt(this.maskedText.length() - 1, maskChar);
                        this.setText(this.maskedText.toString());
                    }
                }
                // When focused and too wide for the box, the text is drawn with anchor 24
                // (TOP|RIGHT) against the right edge, so its tail stays visible.
                if (((this.mode == INPUT_NUMERIC || this.mode == INPUT_ENGLISH || this.mode == INPUT_STANDARD || this.mode == INPUT_CHINESE || this.mode == INPUT_SYMBOL) && this.getForm().getFocused() == this && textWidth(this.label3) > clippedWidth - TextStyle.charWidth - 2)) {
                    offsetX += clippedWidth - 11 - TextStyle.charWidth;
                    graphics.drawString(this.label3, offsetX, offsetY + 2, 24);
                } else if (this.mode == INPUT_PASSWORD && textWidth(this.label3) > clippedWidth - 4 && this.getForm().getFocused() == this) {
                    offsetX += clippedWidth - 10;
                    graphics.drawString(this.label3, offsetX, offsetY + 2, 24);
                } else {
                    // Otherwise characters are drawn one by one with anchor 20 (TOP|LEFT),
                    // measured the same way as in textWidth, and offsetX ends where the cursor
                    // goes.
                    for (int i = 0; i < this.label3.length(); ++i) {
                        final char ch = this.label3.charAt(i);
                        graphics.drawChar(ch, offsetX, offsetY + 2, 20);
                        if (ch < 255) {
                            offsetX += TextStyle.font.charWidth(ch);
                        } else {
                            offsetX += TextStyle.charWidth;
                        }
                    }
                }
                // Link and none fields show a cursor only if they are clearable.
                if (this.getForm().getFocused() == this && (this.mode != INPUT_LINK && this.mode != INPUT_NONE || this.clearable)) {
                    this.drawCursor(graphics, offsetX + 2, metrics.y);
                }
            } else if (this.getForm().getFocused() == this && (this.mode != INPUT_LINK && this.mode != INPUT_NONE || this.clearable)) {
                this.drawCursor(graphics, metrics.x + 2, metrics.y);
            }

            // Draw Mode.
            if ((this.mode == INPUT_STANDARD || this.mode == INPUT_NUMERIC || this.mode == INPUT_ENGLISH || this.mode == INPUT_CHINESE || this.mode == INPUT_SYMBOL) && this.getForm().getFocused() == this) {
                graphics.setColor(15241216);
                graphics.fillRect(metrics.x + clippedWidth - TextStyle.charWidth, metrics.y, TextStyle.charWidth, TextStyle.lineHeight + 1);
                graphics.setColor(0);
                graphics.drawString(this.modeLabel, metrics.x + clippedWidth - TextStyle.charWidth, metrics.y + 1, Graphics.TOP | Graphics.LEFT);
            }

            // Draw Border.
            graphics.setColor(0);
            graphics.drawRect(metrics.x, metrics.y, this.width, TextStyle.lineHeight + 1);
            graphics.setColor(9064960);
            graphics.drawRect(metrics.x, metrics.y, this.width - 1, TextStyle.lineHeight);
            // Raising rowHeight to at least lineHeight+3 makes the next row clear this field.
            if (metrics.rowHeight < TextStyle.lineHeight + 3) {
                metrics.rowHeight = (short) (TextStyle.lineHeight + 3);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        this.height = metrics.rowHeight;
        // The next item on the row starts 3 pixels after this field.
        metrics.x = (short) (metrics.x + this.width + 3);
        return metrics;
    }

    /**
     * Characters below 255 use the font's own width and all others the fixed TextStyle.charWidth,
     * so an empty string measures 0.
     */
    private static int textWidth(String x) {
        int i = 0;
        char ch;

        for (int j = 0; j < x.length(); ++j) {
            if ((ch = x.charAt(j)) < 255) {
                i += TextStyle.font.charWidth(ch);
            } else {
                i += TextStyle.charWidth;
            }
        }
        return i;
    }

    private void drawCursor(Graphics graphics, int x, int y) {
        graphics.setColor(0);

        ++this.cursorBlink;
        if (this.cursorBlink > 5) {
            this.cursorBlink = 0;
        }
        if (this.cursorBlink < 3) {
            graphics.drawLine(x, y + 3, x, y + TextStyle.lineHeight - 3);
        }
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void setValue(String value) {
        this.value = value;
        // A new buffer is built only when the content differs; text must already exist, as parse
        // creates it.
        if (!this.text.toString().equals(value)) {
            this.text = new StringBuffer(value);
        }
    }

    public final boolean hitTest(int pX, int pY) {
        // Strict comparisons leave the border pixels outside the hit area.
        if (pX > this.itemX && pY > this.itemY && pX < this.itemX + this.width && pY < this.itemY + TextStyle.lineHeight + 1) {
            return true;
        }
        return false;
    }

    public final void setText(String text) {
        this.label3 = text;
        // Password mode keeps text as the real characters and stores the displayed masks in
        // maskedText.
        if (this.mode != INPUT_PASSWORD) {
            this.text = new StringBuffer(text);
        } else {
            this.maskedText = new StringBuffer(text);
        }
    }

    /**
     * Gives one mask character per input character, so an empty input yields an empty string.
     */
    public static String maskText(String input) {
        StringBuffer masked = new StringBuffer();
        int length = input.length();

        for (int i = 0; i < length; ++i) {
            masked.append(maskChar);
        }
        return masked.toString();
    }

    /**
     * Does nothing without a MIDlet or when the TextBox is already showing; the shown screen is
     * kept in previous so commandAction can return to it.
     */
    public final void open(FormNode form, boolean updateContent) {
        if (form.navigator.midlet != null) {
            Display display = Display.getDisplay(form.navigator.midlet);
            if (this.textBox == null) {
                this.createCommands();
            }
            if (this.textBox != display.getCurrent()) {
                form.navigator.clearKeys();
                // ignoreConstraints fields get a rebuilt box instead of the current text.
                if (updateContent) {
                    if (this.ignoreConstraints) {
                        this.rebuildTextBox();
                    } else if (this.text != null) {
                        this.textBox.setString(this.text.toString());
                    }
                }
                this.previous = display.getCurrent();
                display.setCurrent(this.textBox);
            }
        }
    }

    /**
     * Keeps the old box's constraints and max size. The OK and back commands and the listener must
     * be added again, or the new box's commands would never reach commandAction.
     */
    private void rebuildTextBox() {
        int constraints = this.textBox.getConstraints();
        int maxLength = this.textBox.getMaxSize();
        if (Game.ignoreConstraints) {
            this.textBox.setString("");
        } else {
            this.textBox = null;
            this.textBox = new TextBox("", "", 200, 0);
            this.textBox.setConstraints(constraints);
            this.textBox.setMaxSize(maxLength);
            this.textBox.addCommand(this.okCommand);
            this.textBox.addCommand(this.backCommand);
            this.textBox.setCommandListener(this);
        }
    }

    /**
     * Every call replaces the TextBox with a new empty one of size 200 and constraints 0, so
     * earlier content and max size are lost.
     */
    private void createCommands() {
        this.okCommand = new Command("OK", Command.OK, 0);
        this.backCommand = new Command("Quay trở lại thời gian", Command.BACK, 5);
        this.textBox = null;
        this.alert = new Alert("");
        this.textBox = new TextBox("", "", 200, 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
    }

    public final void onEnter() {
        FormNode form = this.getForm();
        if (this.mode == INPUT_LINK) {
            FormNode child;
            // Action 14 or 17, or a pending action, opens the child form named by targetName.
            if ((form.navigator.isActionDown((byte) 14) || form.navigator.isActionDown((byte) 17) || this.actionPending) && (child = form.findChild(this.targetName)) != null) {
                form.navigator.clearKeys();
                int y;

                // The child is placed below the field if it fits above the form's lastY, otherwise
                // above it. Example: posY 80, height 18, child 40, lastY 120 gives 138 > 120, so y
                // becomes 40.
                if ((y = this.posY + this.height) + child.height > ((FormNode) this.getForm()).lastY) {
                    y = this.posY - child.height;
                }
                if (y < ((FormNode) this.getForm()).scrollY) {
                    // Above scrollY the child is centred instead: shift binds looser than minus,
                    // giving (lastY - child.height) / 2.
                    y = ((FormNode) this.getForm()).lastY - child.height >> 1;
                }

                if (this.subTarget != null && this.subTarget.length() != 0) {
                    Node subTarget = child.findByName(this.subTarget);
                    if (subTarget != null) {
                        child.setFocused(subTarget);
                    }
                }
                child.setPosition(this.posX, y);
                form.setNext(child);
            }
        } else if (form.getFocused() == this && form.navigator != null && this.allowInput) {
            if (form.navigator.isActionDown((byte) 17) && this.clearable) {
                // With action 17 a clearable field cycles c→n→e→c, and l goes to n; other modes
                // give -1, which setMode ignores.
                int mode = -1;
                switch (this.mode) {
                    case INPUT_CHINESE:
                        mode = INPUT_NUMERIC;
                        break;
                    case INPUT_ENGLISH:
                        mode = INPUT_CHINESE;
                        break;
                    case INPUT_STANDARD:
                        mode = INPUT_NUMERIC;
                        break;
                    case INPUT_NUMERIC:
                        mode = INPUT_ENGLISH;
                        break;
                }
                this.setMode((byte) mode);
            }
            if (this.mode == INPUT_CHINESE) {
                // Chinese input goes through the TextBox, which opens on action 14, a pending
                // action, or while the navigator reports busy.
                if (form.navigator.isActionDown((byte) 14) || this.actionPending || form.navigator.isBusy()) {
                    open(form, true);
                }
            } else if (this.mode == INPUT_SYMBOL) {
                if (form.navigator.isActionDown((byte) 14) || this.actionPending) {
                    open(form, true);
                }
            } else if (this.mode == INPUT_STANDARD) {
                if (form.navigator.isActionDown((byte) 12) || form.navigator.isActionDown((byte) 19)) {
                    if (this.text.length() > 0) {
                        this.text.deleteCharAt(this.text.length() - 1);
                        this.setValue(this.text.toString());
                        this.setText(this.text.toString());
                    }
                }
            } else if (this.actionPending) {
                open(form, true);
            } else {
                if (form.navigator.hasKeyInput()) {
                    if (form.navigator.isActionDown((byte) 12) || form.navigator.isActionDown((byte) 19)) {
                        // Clearing keys stops the same delete being handled again on the next
                        // call.
                        form.navigator.clearKeys();
                        if (this.text.length() > 0) {
                            this.text.deleteCharAt(this.text.length() - 1);
                            if (this.mode == INPUT_PASSWORD) {
                                this.maskedText.deleteCharAt(this.maskedText.length() - 1);
                            } else if (this.mode == INPUT_NUMERIC) {
                                // An emptied numeric field, or one that reads as a negative
                                // number, is reset to "0".
                                if (this.text.length() == 0 || this.getNumericValue() < 0L) {
                                    setContent(0L + "");
                                }
                            }
                        }
                        // Resetting the multi-tap state makes the next press start a new letter
                        // instead of cycling the deleted one.
                        this.cursorBlink = 0;
                        this.lastKey = -1;
                        this.letterIndex = 0;
                    } else {
                        this.handleKey(form.navigator.getLowestKeyBit(), form.navigator);
                        form.navigator.clearKeys();
                    }
                }
                // value and label3 are resynced on every call, so render shows the latest buffer,
                // masked in password mode.
                if (this.mode == INPUT_PASSWORD) {
                    this.setValue(this.text.toString());
                    this.setText(this.maskedText.toString());
                } else {
                    this.setValue(this.text.toString());
                    this.setText(this.text.toString());
                }
            }
        }
        // actionPending is cleared after one call, so onExit triggers exactly one open.
        this.actionPending = false;
    }

    /**
     * Letter-capable input appends the reported key code, except numeric mode, which appends the
     * digit at the key-bit index. Plain keypads map key bits 0 to 9, and any other key adds
     * nothing.
     */
    private void handleKey(int key, Screen config) {
        if (config.hasLetterInput()) {
            int keyCode;
            // Key code 9313 delivers a whole string instead of a single character.
            if ((keyCode = config.getLastKey()) != 9313) {
                if (keyCode > 32) {
                    if (this.mode == INPUT_NUMERIC) {
                        this.appendChar(digits.charAt(key));
                    } else {
                        this.appendChar((char) keyCode);
                    }
                }
            } else {
                String o;
                if ((o = config.getLabel()) != null) {
                    for (int i = 0; i < o.length(); ++i) {
                        this.appendChar(o.charAt(i));
                    }
                }
            }
        } else {
            for (int i = 0; i < 10; ++i) {
                if (i == key) {
                    // Modes other than english, password and symbol type the digit itself.
                    if (this.mode != INPUT_ENGLISH && this.mode != INPUT_PASSWORD && this.mode != INPUT_SYMBOL) {
                        this.appendChar(digits.charAt(i));
                    } else {
                        // Pressing 2 twice within 1000 ms gives "a", then "b" in its place; the
                        // fourth press gives "2" and the fifth wraps back to "a".
                        if (this.lastKey == key && System.currentTimeMillis() - this.lastKeyTime <= this.multiTapTimeout) {
                            if (this.text.length() > 0) {
                                this.text.deleteCharAt(this.text.length() - 1);
                            }
                            ++this.letterIndex;
                            if (this.letterIndex >= mTapLetters[i].length()) {
                                this.letterIndex = 0;
                            }
                            this.appendChar(mTapLetters[i].charAt(this.letterIndex));
                        } else {
                            this.letterIndex = 0;
                            // A full buffer sets lastKey to -1, so a repeat of the same key cannot
                            // overwrite the last character.
                            if (this.text.length() < this.maxLength) {
                                this.appendChar(mTapLetters[i].charAt(this.letterIndex));
                                this.lastKey = key;
                            } else {
                                this.lastKey = -1;
                            }
                        }
                        this.lastKeyTime = System.currentTimeMillis();
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing at maxLength. In numeric mode a lone "0" is replaced, so typing 5 gives "5"
     * rather than "05".
     */
    private void appendChar(char text) {
        if (this.text.length() < this.maxLength) {
            if (this.mode == INPUT_NUMERIC && this.text.length() == 1 && "0".equals(this.text.toString())) {
                this.text.deleteCharAt(0);
            }
            this.text.append(text);
            if (this.mode == INPUT_PASSWORD) {
                // The mask is rebuilt from text each time, so deleting a character in multi-tap
                // cannot leave the two buffers different lengths.
                this.maskedText.delete(0, this.maskedText.length());

                int len = this.text.length();

                for (int i = 0; i < len - 1; ++i) {
                    this.maskedText.append(maskChar);
                }
                if (len > 0) {
                    this.maskedText.append(this.text.charAt(this.text.length() - 1));
                }
                this.maskCountdown = 10;
            } else if (this.mode == INPUT_NUMERIC && !this.clearable) {
                // The value is clamped to maxValue; a character that leaves no number that fits a
                // long (a non-digit, or a digit past it) is taken back.
                long curValue = 0L;
                // With "len" 3 the bound is 999: "99" plus '9' is kept, and a fourth digit making
                // 9990 is cut back to "999".
                if (this.maxValue >= 0L) {
                    try {
                        if ((curValue = Long.parseLong(this.text.toString())) > this.maxValue) {
                            this.setContent(Long.toString(this.maxValue));
                        } else {
                            this.setContent(Long.toString(curValue));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        this.text.deleteCharAt(this.text.length() - 1);
                    }
                }
                // A number parsed as negative is replaced by "0".
                if (curValue < 0L) {
                    this.setContent(0L + "");
                }
            }
        }
    }

    /**
     * Null or empty content clears the buffers. In numeric mode any non-digit rejects the whole
     * string and leaves text unchanged, so "-5" is ignored.
     */
    private void setContent(String content) {
        if (content == null || content.length() == 0) {
            this.text.delete(0, this.text.length());
            if (this.mode == INPUT_PASSWORD) {
                this.maskedText.delete(0, this.maskedText.length());
            }
        } else {
            if (this.mode == INPUT_NUMERIC) {
                int len = content.length();

                for (int i = 0; i < len; ++i) {
                    if (!Character.isDigit(content.charAt(i))) {
                        return;
                    }
                }
            }
            this.text.delete(0, this.text.length());
            this.text.append(content);
        }
    }

    /**
     * Blank text counts as 0, and so does anything Integer.parseInt rejects, including values
     * beyond int range.
     */
    private int getNumericValue() {
        try {
            if (this.text.toString().trim().equals("")) {
                return 0;
            }
            return Integer.parseInt(this.text.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Leaving the field sets actionPending so that onEnter opens the TextBox or link target once;
     * createCommands first replaces the TextBox with a fresh one of the same maximum size.
     */
    public final void onExit() {
        this.actionPending = true;
        // The new TextBox keeps the old maximum size, or 200 when none existed.
        int maxSize = this.textBox != null ? this.textBox.getMaxSize() : 200;

        this.createCommands();
        this.textBox.setMaxSize(maxSize);

        this.onEnter();
    }

    public final void commandAction(Command command, Displayable displayable) {
        Display display = Display.getDisplay(this.getForm().navigator.midlet);
        if (command == this.okCommand) {
            String textBoxContent = this.textBox.getString().trim();
            String textBoxContentNoSpace = textBoxContent;
            final int len = textBoxContentNoSpace.length();
            final StringBuffer index = new StringBuffer(textBoxContentNoSpace);
            char checkChar = ' ';
            // checkChar holds the first disallowed character. Because a space is disallowed but
            // equals the initial value, spaces pass the check.
            for (int i = 0; i < len; ++i) {
                if (!isAllowedChar(index.charAt(i))) {
                    checkChar = index.charAt(i);
                    break;
                }
            }
            // Only phone-only fields reject input; the alert shows for 2000 ms, then returns to
            // the TextBox so the user can edit again.
            if (checkChar != ' ' && this.phoneOnly) {
                this.alert.setTitle("Chữ cái và các ký tự Trung Quốc chỉ có thể nhập số điện thoại");
                this.alert.setString("Các nội dung bạn nhập ký tự bất hợp pháp" + checkChar + "\"Vui lòng nhập lại");
                this.alert.setTimeout(2000);
                display.setCurrent(this.alert, displayable);
            } else {
                if (this.mode == INPUT_PASSWORD) {
                    // Colons are stored as full-width colons, and a password field shows only
                    // masks of the same length.
                    this.value = textBoxContent.replace(':', '：');
                    this.label3 = maskText(this.value);
                    this.maskedText = new StringBuffer(this.label3);
                } else {
                    this.value = textBoxContent.replace(':', '：');
                    this.label3 = this.value;
                }
                // The edit buffer follows, or the next frame copies the old text back.
                this.text = new StringBuffer(this.value);
                display.setCurrent(this.previous);
                this.previous = null;
            }
        } else {
            // Back returns to the previous screen and leaves the field's content unchanged.
            if (command == this.backCommand) {
                display.setCurrent(this.previous);
                this.previous = null;
            }
        }
    }

    public final void parse(Attributes parser) {
        String o;
        // Link mode takes fields 1 and 2 of the same attribute as the target form name and the
        // name of the item to focus in it.
        if ((o = parser.getAttribute(null, "t")) != null) {
            this.setMode((byte) o.charAt(0));
            switch (this.mode) {
                case INPUT_LINK:
                    this.targetName = Resources.getField(o, 1);
                    this.subTarget = Resources.getField(o, 2);
                    break;
                case INPUT_NONE:
                    allowInput = false;
                    break;
            }
        }
        String lenString;
        // The max size applies only if setMode already created a TextBox, which happens for c and
        // l modes.
        if ((lenString = parser.getAttribute(null, "len")) != null && this.textBox != null) {
            this.textBox.setMaxSize(Integer.parseInt(lenString));
        }
        this.readName(parser);
        String isNo;
        // isno, ic and cc act on presence alone; their values are never read.
        if ((isNo = parser.getAttribute(null, "isno")) != null) {
            this.phoneOnly = true;
        }
        if ((isNo = parser.getAttribute(null, "ic")) != null) {
            this.ignoreConstraints = true;
        }
        if ((isNo = parser.getAttribute(null, "cc")) != null) {
            this.clearable = true;
            this.tooltip = "Bấm phím mềm trái clear";
        }
        if ((isNo = parser.getAttribute(null, "w")) != null) {
            this.width = Short.parseShort(isNo);
        }
        if ((isNo = parser.getAttribute(null, "v")) != null) {
            this.value = isNo;
        }
        if ((isNo = parser.getAttribute(null, "s")) != null) {
            this.label3 = isNo;
        }
        if ((isNo = parser.getAttribute(null, "c")) != null) {
            // The colour is hexadecimal, so "FF0000" gives 0xFF0000.
            this.color = Integer.parseInt(isNo, 16);
        }
        isNo = parser.getAttribute(null, "oc");
        // The edit buffer starts from the displayed string; password mode replaces it with value
        // and shows one mask per character.
        this.text = new StringBuffer(label3);
        if (this.mode == INPUT_PASSWORD) {
            this.text = new StringBuffer(this.value);
            this.maskedText = new StringBuffer();

            int len = this.text.length();
            for (int i = 0; i < len; ++i) {
                this.maskedText.append(maskChar);
                this.label3 = this.maskedText.toString();
            }
        } else if (this.mode == INPUT_NUMERIC) {
            this.maxValue = 0L;

            // With maxLength 30 this would give thirty 9s, which is more than a long holds, so the
            // bound stops at eighteen 9s.
            for (int i = 0; i < this.maxLength && i < 18; ++i) {
                // Builds 18 ones, which times 9 gives eighteen 9s.
                this.maxValue = this.maxValue * 10L + 1L;
            }
            this.maxValue *= 9L;
        }
        // A "len" attribute also bounds a number to that many digits: "6" allows up to 999999.
        if (lenString != null) {
            this.maxValue = 0L;
            // This also applies outside numeric mode, and the digit count is capped at 18.
            for (int i = Math.min(Integer.parseInt(lenString), 18); i > 0; --i) {
                this.maxValue = this.maxValue * 10L + 9L;
            }
        }
        // Skips the parser to the end of this "i" element.
        this.seekTag(parser, "i");
    }

    /**
     * Rejects the listed characters, then accepts only CJK unified ideographs, digits, A–Z, and
     * the range from '_' to 'z'; anything else, including space and accented letters, is refused.
     */
    private static boolean isAllowedChar(char keyCode) {
        final char[] denied = {'<', '>', 96, '/', '\\', 39, '\"'};
        for (char aDenied : denied) {
            if (keyCode == aDenied) {
                return false;
            }
        }
        if ((keyCode >= 19968 && keyCode <= 40868) || (keyCode >= 95 && keyCode <= 122) || (keyCode >= 48 && keyCode <= 57) || (keyCode >= 65 && keyCode <= 90)) {
            return true;
        }
        return false;
    }

    /**
     * A value of -1 is ignored. Standard mode is stored as chinese, and both create the TextBox
     * they rely on. Modes without a case keep the previous label.
     */
    private void setMode(byte mode) {
        if (mode != -1) {
            this.mode = mode;
            switch (this.mode) {
                case INPUT_CHINESE:
                    this.modeLabel = "Sở";
                    if (this.textBox == null) {
                        this.createCommands();
                    }
                    break;
                case INPUT_STANDARD:
                    this.mode = INPUT_CHINESE;
                    this.modeLabel = "Sở";
                    if (this.textBox == null) {
                        this.createCommands();
                    }
                    break;
                case INPUT_ENGLISH:
                    this.modeLabel = "Tiếng Anh";
                    break;
                case INPUT_NUMERIC:
                    this.modeLabel = "Số";
                    break;
            }
        }
    }

    public final boolean isEmpty() {
        // Tests the displayed string, so a password field showing masks is not empty.
        if (this.label3 != null && this.label3.length() != 0) {
            return false;
        }
        return true;
    }
}
