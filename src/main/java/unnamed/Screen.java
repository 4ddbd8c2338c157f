/*
 * Abstract full-screen canvas that paints each frame in a fixed order (subclass content, the form
 * chain, the overlay, then an optional on-screen keypad) and turns key and pointer input into a
 * bitmask of held keys that game code polls. keyPressed sets bits in keyMask and copies it into
 * prevKeyMask; keyReleased clears only keyMask, and paint zeroes prevKeyMask after drawing, so a
 * press released before it is polled still counts until that paint finishes. Pointer events go to
 * the virtual keypad first, which replays them as keyPressed/keyReleased calls, and otherwise to
 * the current FormNode. Static fields share screen size, frame time and suspension with other
 * classes.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import main.Game;
import main.Loader;

public abstract class Screen extends FullCanvas implements FormOwner
{

    /**
     * Root of the form chain; getCurrentForm returns its last node, and setNext replaces it.
     */
    FormNode currentScreen;

    /**
     * Set by setSuspended and setResumed; paint clears it once forms have been unable to show for
     * 120 frames.
     */
    private static boolean suspended = false;

    private Resources overlay = null;

    /**
     * Defaults only: the constructor and every paint overwrite both sizes, and screenHeight
     * excludes the keypad strip.
     */
    public static int screenWidth = 176;

    public static int screenHeight = 220;

    /**
     * Stamped at the start of each paint, so key timestamps and the 400 ms and 500 ms windows
     * advance once per frame, not in real time.
     */
    public static long frameTime = 0L;

    /**
     * Set on any pointer release not taken by the keypad; nothing here clears it.
     */
    public static boolean pointerUp;

    public static boolean virtualKeypad = false;

    public static boolean pointerEnabled;

    /** Width drawLabel wraps at when it is given none. */
    public static int defaultWrapWidth;
	
	public boolean leftKeyHeld;

    public MIDlet midlet;

    private Graphics graphics;

    private int defaultWidth = 240;

    private int defaultHeight = 320;

    private boolean ready = false;

    public static boolean active;

    /**
     * One bit per key: bits 0-9 are digits 0-9, bits 10-14 are UP, DOWN, LEFT, RIGHT and FIRE, 15
     * is '*', 16 is '#', 17 and 18 are the left and right soft keys, 19 is backspace/clear, and 20
     * is any other key.
     */
    private int keyMask = 0;

    private long lastKeyTime;

    private boolean firstKey = true;

    /**
     * Copy of keyMask taken at each press; releases leave it alone until paint or clearKeys zeroes
     * it.
     */
    private int prevKeyMask = 0;

    /**
     * Number of presses since firstKeyTime; wasActionTapped uses it to spot a double press.
     */
    private int keyPressCount = 0;

    private int lastKeyMask = 0;

    private long firstKeyTime;

    /**
     * Sticky: set by any letter key or code 9312 and never cleared here, after which isTextKey
     * treats every printable lastKey as text.
     */
    private boolean letterInput = false;

    private int lastKey;

    /**
     * Labels of the 6-by-4 keypad grid, indexed row * 6 + column as getKeypadCell computes; the
     * cases in pressSoftKey use the same indices, and blank cells have no action.
     */
    private static final char keyLabels[] = {
        32, '\u2191', ' ', '1', '2', '3', '\u2190', 'F',
        '\u2192', '4', '5', '6', ' ', '\u2193', ' ', '7',
        '8', '9', 'L', ' ', 'R', '*', '0', '#'
    };

    /**
     * Keypad cell under the pointer, or -1; paint draws that cell's label in green.
     */
    private int pressedSoftKey = -1;

    public Screen(MIDlet _midlet)
    {
        midlet = _midlet;
        // The on-screen keypad is a setting: the MIDlet's "keypad" property, else the system's.
        String keypad = midlet.getAppProperty("keypad");
        virtualKeypad = "true".equals(keypad != null ? keypad : System.getProperty("keypad"));
        pointerEnabled = hasPointerEvents();
        setFullScreenMode(true);
        screenWidth = getWidth();
        // Must come after virtualKeypad is set, because getViewHeight subtracts the keypad strip
        // only when it is on.
        screenHeight = getViewHeight();
        defaultWrapWidth = screenWidth;
    }

    /**
     * The keypad takes the bottom quarter, so a 320-pixel-high display leaves a 240-pixel view.
     */
    public final int getViewHeight()
    {
        if(virtualKeypad)
            return (3 * super.getHeight()) / 4;
        else
            return super.getHeight();
    }

    public final void paint(Graphics g)
    {
        try
        {
            graphics = g;
            screenWidth = getWidth();
            screenHeight = getViewHeight();
            frameTime = System.currentTimeMillis();
            // The subclass draws first so forms and the overlay sit on top of it.
            renderContent(graphics);
            if(currentScreen != null && active)
            {
                currentScreen.render(graphics, overlay);
                // When the top form is full-screen the subclass draws again with overForm true, on
                // top of that form.
                if(getCurrentForm() != null && getCurrentForm().isFullScreen())
                    renderScreen(graphics, true);
            }
            paintOverlay(graphics);
            // Ends the one-frame life of a press; isActionDown and hasKeyInput stop seeing it
            // after this frame unless the key is still in keyMask.
            prevKeyMask = 0;
            if(currentScreen != null)
                if(!FormNode.canShowForms())
                {
                    // The counter is static on FormNode; after 120 frames in a row without forms,
                    // full mode is forced and suspension lifted, and a frame where forms can show
                    // resets it.
                    if(++FormNode.tickCount >= 120)
                    {
                        FormNode.setFullMode(true);
                        suspended = false;
                    }
                } else
                {
                    FormNode.tickCount = 0;
                }
            if(virtualKeypad)
            {
                // on-screen keypad drawn in the bottom quarter of the display
                int y2 = super.getHeight() / 4;
                // Example: on a 240x320 display, y2 = 80, y1 = 240, stepX = 40 and stepY1 = 20,
                // giving six 40x20 cells per row in four rows.
                graphics.setClip(0, getViewHeight(), screenWidth, y2);
                int y1 = getViewHeight();
                int x1 = screenWidth;
                int stepX = x1 / 6;
                int stepY1 = y2 >> 2;
                int halfStepX1 = stepX >> 1;
                int textY1 = (stepY1 >> 1) - (Font.getDefaultFont().getHeight() >> 1);
                graphics.setColor(0);
                graphics.fillRect(0, y1, x1, y2);
                // Light and dark one-pixel lines give each cell a bevel, then black lines draw the
                // grid over them.
                graphics.setColor(0x537f9f);
                for(int i = 0; i < 4; i++)
                    graphics.drawRect(0, y1 + i * stepY1 + 1, x1, 1);
                graphics.setColor(0x395c74);
                for(int i = 0; i < 6; i++)
                    graphics.drawRect(i * stepX, y1 + 1, 1, y2);
                graphics.setColor(0x1e3643);
                for(int i = 0; i < 6; i++)
                    graphics.drawRect((i + 1) * stepX - 2, y1 + 1, 1, y2);
                graphics.setColor(0);
                for(int i = 0; i < 5; i++)
                    graphics.drawRect(0, y1 + i * stepY1, x1, 1);
                for(int i = 0; i < 7; i++)
                    graphics.drawRect(i * stepX - 1, y1, 1, y2);

                for(int i = 0; i < keyLabels.length; i++)
                {
                    if(i == pressedSoftKey)
                        graphics.setColor(0xff00);
                    else
                        graphics.setColor(0xffffff);
                    // Anchor 17 is HCENTER | TOP, so each label is centered in its column and
                    // vertically centered by textY1.
                    graphics.drawChar(keyLabels[i], (i % 6) * stepX + halfStepX1, y1 + (i / 6) * stepY1 + textY1, 17);
                }
            }
        }
        catch(Exception e)
        {
            // The exception ends this frame's drawing here instead of reaching the platform.
            e.printStackTrace();
        }
    }

    public static void setSuspended(boolean state)
    {
        suspended = state;
    }

    public static boolean isSuspended()
    {
        return suspended;
    }

    /**
     * Walks from the top form up the owner chain, unlinking each node and collecting the
     * uncancellable FormNodes, top first. The reverse loop calls this Screen's setNext for each,
     * and each call replaces currentScreen, so the last one, the flagged form nearest the top,
     * becomes the root with nothing after it. If the walk reaches this Screen, its setNext(null)
     * clears currentScreen before the flagged forms are put back.
     */
    public final void removeFlaggedScreens()
    {
        FormOwner n2 = getCurrentForm();
        Vector v = new Vector();
        for(; n2 != null; n2 = n2.getOwner())
        {
            if((n2 instanceof FormNode) && ((FormNode)n2).uncancellable)
                v.addElement(n2);
            n2.setNext(null);
        }

        int i = v.size();
        while(--i >= 0) 
            setNext((FormNode)v.elementAt(i));
    }

    public final boolean isIdle()
    {
        // False in Game.state 8, while suspended, or while there are forms that cannot be shown.
        return Game.state != 8 && !suspended && (currentScreen == null || FormNode.canShowForms());
    }

    public abstract void renderContent(Graphics g);

    public abstract void update();

    public abstract void renderScreen(Graphics g, boolean overForm);

    public void paintOverlay(Graphics g)
    {
    }

    public final void pointerPressed(int x, int y)
    {
        // pressSoftKey always returns true, so any hit on a keypad cell consumes the press;
        // touches above the strip reach the form.
        if(virtualKeypad && (pressedSoftKey = getKeypadCell(x, y)) != -1 && pressSoftKey(pressedSoftKey))
            return;
        if(Game.state != 8 && currentScreen != null)
            currentScreen.onPointerDown();
    }

    public final void pointerReleased(int x, int y)
    {
        if(virtualKeypad)
        {
            int i = getKeypadCell(x, y);
            pressedSoftKey = -1;
            // The highlight is cleared even when the release lands outside the keypad.
            if(i != -1 && releaseSoftKey(i))
                return;
        }
        pointerUp = true;
        // In Game.state 8 the subclass handler gets the release even if a form is open.
        if(Game.state != 8 && currentScreen != null)
            currentScreen.onPress(x, y);
        else
            handleRelease(x, y);
    }

    public void handleRelease(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
        if(virtualKeypad)
        {
            int i = getKeypadCell(x, y);
            // Sliding onto another cell releases the old key and presses the new one; leaving the
            // strip gives -1, which both helpers ignore.
            if(i != pressedSoftKey)
            {
                releaseSoftKey(pressedSoftKey);
                pressedSoftKey = i;
                pressSoftKey(i);
            }
            if(i != -1)
                return;
        }
        // Drags outside the keypad reach the form's onRelease whatever the Game.state.
        if(currentScreen != null)
            currentScreen.onRelease(x, y);
        else
            handleDrag(x, y);
    }

    public void handleDrag(int x, int y)
    {
    }

    public final boolean hasLetterInput()
    {
        return letterInput;
    }

    public final int getLastKey()
    {
        return lastKey;
    }

    public final synchronized String getLabel()
    {
        return null;
    }

    /**
     * Turns a scan code into a letter that keyPressed groups with the right key: '1' (49) becomes
     * 'r' (114), which sets bit 1 like '1'. 127 maps to 'j', the '#' group; any other code is
     * shifted by 32, so 'A' (65) becomes 'a' (97).
     */
    private static int mapScanCode(int scanCode)
    {
        switch(scanCode)
        {
        case 42: // '*'
            return 117;

        case 48: // '0'
            return 109;

        case 49: // '1'
            return 114;

        case 50: // '2'
            return 116;

        case 51: // '3'
            return 121;

        case 52: // '4'
            return 102;

        case 53: // '5'
            return 103;

        case 54: // '6'
            return 104;

        case 55: // '7'
            return 118;

        case 56: // '8'
            return 98;

        case 57: // '9'
            return 110;

        case 127:
            return 106;
        }
        return scanCode + 32;
    }

    public void keyPressed(int keyCode)
    {
        lastKeyTime = frameTime;
        firstKey = true;
        if(keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90)
            letterInput = true;
        // If the scancode property is missing or not a number, parseInt throws and keyCode stays
        // 9312, which maps to 9344 and lands in the default bit 20.
        if(keyCode == 9312)
        {
            letterInput = true;
            try
            {
                keyCode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
            }
            catch(NumberFormatException numberformatexception) { }
            keyCode = mapScanCode(keyCode);
        }
        lastKey = keyCode;
        // Each digit shares a bit with two letters so a QWERTY keypad drives the same bits; any
        // unlisted code sets bit 20.
        switch(keyCode)
        {
        case 48: // '0'
        case 77: // 'M'
        case 109: // 'm'
            keyMask |= 1;
            break;

        case 49: // '1'
        case 82: // 'R'
        case 114: // 'r'
            keyMask |= 2;
            break;

        case 50: // '2'
        case 84: // 'T'
        case 116: // 't'
            keyMask |= 4;
            break;

        case 51: // '3'
        case 89: // 'Y'
        case 121: // 'y'
            keyMask |= 8;
            break;

        case 52: // '4'
        case 70: // 'F'
        case 102: // 'f'
            keyMask |= 16;
            break;

        case 53: // '5'
        case 71: // 'G'
        case 103: // 'g'
            keyMask |= 32;
            break;

        case 54: // '6'
        case 72: // 'H'
        case 104: // 'h'
            keyMask |= 64;
            break;

        case 55: // '7'
        case 86: // 'V'
        case 118: // 'v'
            keyMask |= 128;
            break;

        case 56: // '8'
        case 66: // 'B'
        case 98: // 'b'
            keyMask |= 256;
            break;

        case 57: // '9'
        case 78: // 'N'
        case 110: // 'n'
            keyMask |= 512;
            break;

        case 42: // '*'
        case 85: // 'U'
        case 117: // 'u'
            keyMask |= 32768;
            break;

        case 35: // '#'
        case 74: // 'J'
        case 106: // 'j'
            keyMask |= 65536;
            break;

        case 8: // '\b'
        case -8: 
            keyMask |= 0x80000;
            break;

        case 21: // '\025'
        case -21: 
        case -6:
            keyMask |= 0x20000;
            leftKeyHeld = true;
			break;

        case 22: // '\026'
        case -22: 
        case -7:
            keyMask |= 0x40000;
			break;

        default:
            keyMask |= 0x100000;
            break;
        }
        // Game actions are skipped while a digit bit is down or a printable letter was typed, so a
        // digit key never also sets a direction bit.
        if(!isTextKey())
            switch(getGameAction(keyCode))
            {
            case 8: // '\b'
                keyMask |= 0x4000;
                break;

            case 1: // '\001'
                keyMask |= 0x400;
                break;

            case 6: // '\006'
                // DOWN wipes every other held bit before setting its own.
                keyMask = 0;
                keyMask |= 0x800;
                break;

            case 5: // '\005'
                keyMask |= 0x2000;
                break;

            case 2: // '\002'
                keyMask |= 0x1000;
                break;
            }
        prevKeyMask = keyMask;
        // The first press of a burst records its time and mask; later presses only count up until
        // wasActionTapped resets the counter.
        if(keyPressCount == 0)
        {
            firstKeyTime = frameTime;
            lastKeyMask = keyMask;
            keyPressCount = 1;
        } else
        {
            keyPressCount++;
        }
    }

    public void keyReleased(int keyCode)
    {
        if(keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90)
            letterInput = true;
        if(keyCode == 9312)
        {
            letterInput = true;
            try
            {
                keyCode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
            }
            catch(NumberFormatException numberformatexception) { }
            keyCode = mapScanCode(keyCode);
        }
        switch(keyCode)
        {
        case 48: // '0'
        case 77: // 'M'
        case 109: // 'm'
            keyMask &= -2;
            break;

        case 49: // '1'
        case 82: // 'R'
        case 114: // 'r'
            keyMask &= -3;
            break;

        case 50: // '2'
        case 84: // 'T'
        case 116: // 't'
            keyMask &= -5;
            break;

        case 51: // '3'
        case 89: // 'Y'
        case 121: // 'y'
            keyMask &= -9;
            break;

        case 52: // '4'
        case 70: // 'F'
        case 102: // 'f'
            keyMask &= -17;
            break;

        case 53: // '5'
        case 71: // 'G'
        case 103: // 'g'
            keyMask &= -33;
            break;

        case 54: // '6'
        case 72: // 'H'
        case 104: // 'h'
            keyMask &= -65;
            break;

        case 55: // '7'
        case 86: // 'V'
        case 118: // 'v'
            keyMask &= -129;
            break;

        case 56: // '8'
        case 66: // 'B'
        case 98: // 'b'
            keyMask &= -257;
            break;

        case 57: // '9'
        case 78: // 'N'
        case 110: // 'n'
            keyMask &= -513;
            break;

        case 42: // '*'
        case 85: // 'U'
        case 117: // 'u'
            keyMask &= -32769;
            break;

        case 35: // '#'
        case 74: // 'J'
        case 106: // 'j'
            keyMask &= -65537;
            break;

        case 8: // '\b'
        case -8: 
            keyMask &= 0xfff7ffff;
            break;

        case 21: // '\025'
        case -21: 
        case -6:
            keyMask &= 0xfffdffff;
			leftKeyHeld = false;
            break;

        case 22: // '\026'
        case -22: 
        case -7:
            keyMask &= 0xfffbffff;
            break;

        default:
            keyMask &= 0xffefffff;
            break;
        }
        // Game-action bits are cleared only if a bit above the digit range is set in either mask,
        // which skips the lookup when only digits are down.
        if((keyMask & ~0x3ff) > 0 || (prevKeyMask & ~0x3ff) > 0)
            switch(getGameAction(keyCode))
            {
            case 9: // '\t'
            default:
                break;

            case 8: // '\b'
                keyMask &= 0xffffbfff;
                break;

            case 1: // '\001'
                keyMask &= 0xfffffbff;
                break;

            case 6: // '\006'
                keyMask &= 0xfffff7ff;
                break;

            case 2: // '\002'
                keyMask &= 0xffffefff;
                break;

            case 5: // '\005'
                keyMask &= 0xffffdfff;
		    break;
            }
    }

    public final void clearKeys()
    {
        keyMask = prevKeyMask = 0;
    }

    /**
     * action is a bit index into keyMask. With a form open, a held key reports once, then reads as
     * up for 400 ms after its press unless a new press is still in prevKeyMask, then reports every
     * frame. prevKeyMask is checked first so a press already released still counts in its frame.
     */
    public final boolean isActionDown(byte action)
    {
        if(frameTime - lastKeyTime < 400L && !firstKey && currentScreen != null && prevKeyMask == 0)
            return false;
        if((prevKeyMask >>> action & 1) == 1)
        {
            firstKey = false;
            return true;
        }
        if((keyMask >>> action & 1) == 1)
        {
            firstKey = false;
            return true;
        }
        return false;
    }

    /**
     * True for a double press: at least two presses within 500 ms of the first, with the same mask
     * as the first. Example: '5' pressed at 0 ms and again at 300 ms gives keyPressCount 2 and
     * mask 32 both times, so it returns true and resets. The window only expires when this method
     * is called.
     */
    public final boolean wasActionTapped(byte action)
    {
        if(frameTime - firstKeyTime < 500L)
        {
            if(keyPressCount > 1 && isActionDown(action) && (lastKeyMask == keyMask || lastKeyMask == prevKeyMask))
            {
                keyPressCount = 0;
                lastKeyMask = 0;
                return true;
            }
        } else
        {
            keyPressCount = 0;
            lastKeyMask = 0;
        }
        return false;
    }

    public final boolean hasKeyInput()
    {
        return keyMask != 0 || prevKeyMask != 0;
    }

    /**
     * Index of the lowest bit set in either mask, or -1 if none; with only '#' down it returns 16.
     */
    public final int getLowestKeyBit()
    {
        int i = -1;
        for(int i2 = 0; i2 < 32; i2++)
            if((keyMask >> i2 & 1) != 0 || (prevKeyMask >> i2 & 1) != 0)
            {
                i = i2;
                break;
            }

        return i;
    }

    /** A text key is down (a Chinese field opens its TextBox on it). */
    public final boolean isBusy()
    {
        return hasKeyInput() && isTextKey();
    }

    /** The script's setNetDefault: the link has no setting besides the server address property, so there is nothing to reset. */
    public final void setNetDefault()
    {
    }

    public final boolean isTextKey()
    {
        // After any letter input, a printable last key counts as text even if no digit bit is set.
        if(letterInput && lastKey > 32 && lastKey < 128)
            return true;
        return (keyMask & 0x3ff) != 0 || (prevKeyMask & 0x3ff) != 0;
    }

    public final void setOverlay(Resources resources)
    {
        overlay = resources;
    }

    public final FormNode getScreen()
    {
        return currentScreen;
    }

    public final void setNext(FormNode screen)
    {
        // A null argument clears the chain; a form set here is marked pendingOpen and owned by
        // this Screen.
        if((currentScreen = screen) != null)
        {
            currentScreen.pendingOpen = true;
            currentScreen.setOwnerNode(this);
        }
    }

    public final FormNode getCurrentForm()
    {
        if(currentScreen != null)
            return currentScreen.getLast();
        else
            return null;
    }

    public final FormOwner getOwner()
    {
        // A null owner ends the owner walk in removeFlaggedScreens.
        return null;
    }

    public final void setResumed(boolean resumed)
    {
        // Full mode is changed only when forms exist, but suspension always follows the argument.
        if(currentScreen != null)
            FormNode.setFullMode(resumed);
        suspended = !resumed;
    }

    public final boolean canAcceptInput()
    {
        // Like isIdle but without the Game.state check.
        return !suspended && (currentScreen == null || FormNode.canShowForms());
    }

    public final FormNode findScreen(String resId)
    {
        if(currentScreen != null)
            return currentScreen.findForm(resId);
        else
            return null;
    }

    public final FormNode findScreenByName(String id)
    {
        if(currentScreen != null)
        {
            // The root is checked by name first, then findNext searches further down the chain.
            if(id.equals(currentScreen.getName()))
                return currentScreen;
            else
                return currentScreen.findNext(id);
        } else
        {
            return null;
        }
    }

    /**
     * Arrow and fire cells set their bits directly, skipping getGameAction and the text-key check,
     * and copy the mask into prevKeyMask as keyPressed does. Other cells replay a standard key
     * code through keyPressed. Blank cells and -1 set no bit, and every call returns true.
     */
    private final boolean pressSoftKey(int i)
    {
        // Each press restarts the hold throttle in isActionDown, as keyPressed does.
        lastKeyTime = frameTime;
        firstKey = true;
        switch(i)
        {
        case 1:
            keyMask |= 0x400;
            prevKeyMask = keyMask;
            break;

        case 3:
            keyPressed(KEY_NUM1);
            break;

        case 4:
            keyPressed(KEY_NUM2);
            break;

        case 5:
            keyPressed(KEY_NUM3);
            break;

        case 6:
            keyMask |= 0x1000;
            prevKeyMask = keyMask;
            break;

        case 7:
            keyMask |= 0x4000;
            prevKeyMask = keyMask;
            break;

        case 8:
            keyMask |= 0x2000;
            prevKeyMask = keyMask;
            break;

        case 9:
            keyPressed(KEY_NUM4);
            break;

        case 10:
            keyPressed(KEY_NUM5);
            break;

        case 11:
            keyPressed(KEY_NUM6);
            break;

        case 13:
            keyMask |= 0x800;
            prevKeyMask = keyMask;
            break;

        case 15:
            keyPressed(KEY_NUM7);
            break;

        case 16:
            keyPressed(KEY_NUM8);
            break;

        case 17:
            keyPressed(KEY_NUM9);
            break;

		case 18:
		keyPressed(-6);
		break;

        case 20:
            keyPressed(-7);
			break;

        case 21:
            keyPressed(KEY_STAR);
            break;

        case 22:
            keyPressed(KEY_NUM0);
            break;

        case 23:
            keyPressed(KEY_POUND);
            break;
        }
        return true;
    }

    /**
     * Arrow and fire cells clear only keyMask, so the press stays in prevKeyMask until the next
     * paint.
     */
    private final boolean releaseSoftKey(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            keyMask &= 0xfffffbff;
            break;

        case 3: // '\003'
            keyReleased(KEY_NUM1);
            break;

        case 4: // '\004'
            keyReleased(KEY_NUM2);
            break;

        case 5: // '\005'
            keyReleased(KEY_NUM3);
            break;

        case 6: // '\006'
            keyMask &= 0xffffefff;
            break;

        case 7: // '\007'
            keyMask &= 0xffffbfff;
            break;

        case 8: // '\b'
            keyMask &= 0xffffdfff;
            break;

        case 9: // '\t'
            keyReleased(KEY_NUM4);
            break;

        case 10:
            keyReleased(KEY_NUM5);
            break;

        case 11: // '\013'
            keyReleased(KEY_NUM6);
            break;

        case 13: // '\r'
            keyMask &= 0xfffff7ff;
            break;

        case 15: // '\017'
            keyReleased(KEY_NUM7);
            break;

        case 16: // '\020'
            keyReleased(KEY_NUM8);
            break;

        case 17: // '\021'
            keyReleased(KEY_NUM9);
            break;

        case 18: // '\022'
            keyReleased(-6);
            break;

        case 20: // '\024'
            keyReleased(-7);
            break;

        case 21: // '\025'
            keyReleased(KEY_STAR);
            break;

        case 22: // '\026'
            keyReleased(KEY_NUM0);
            break;

        case 23: // '\027'
            keyReleased(KEY_POUND);
            break;

        default:
            break;
        }
        return true;
    }

    private int getKeypadCell(int x, int y)
    {
        int sh = super.getHeight() / 4;
        int top = super.getHeight() - sh;
        if(y < top)
            return -1;
        // Example on a 240x320 display: sh = 80, top = 240, so a touch at (130, 265) gives column
        // 3 and row 1, cell 9, the '4' key.
        int newKey = (x / (screenWidth / 6)) + 6 * ((y - top) / (sh / 4));
        return newKey;
    }

    public static void showMessage(String s)
    {
        // Passes the message to Loader.
        Loader.showMessage(s);
    }
}
