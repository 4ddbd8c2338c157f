/*
 * Drives the running game through forms built from inline XML. Each test loads a form with open,
 * waits a fixed 400 ms so the game loop lays it out, then presses keys, taps or renders. It checks
 * positions, focus, field values, what scripts did and what the Channel recorder sees leave
 * through Game.net. One Game, started once for the class, serves every test, and closeForms runs
 * after each. Tests that replace Game.net or leave full mode off restore them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import main.Game;
import main.GameStartTest;

/** Forms in the running game: from XML to drawn items, keys, touch, scripts, commands, input. */
public class FormTest {

    static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameStartTest.startMidlet();
    }

    @After
    public void closeForms() {
        // Gives the game no next screen after each test, so the next test's open starts without
        // the previous form.
        game.setNext(null);
    }

    static FormNode open(String xml) throws Exception {
        // Loads the markup as the game's screen, then waits a few frames so the returned form has
        // been laid out and focused.
        game.loadScreen(TemplateUtil.toStream(xml));
        frames();
        return game.getCurrentForm();
    }

    static void frames() throws InterruptedException {
        // A fixed 400 ms stands for a few game frames; every check after a key or tap relies on
        // the game loop having run in that time.
        Thread.sleep(400);
    }

    /** A quick tap of the key, held a frame or two: a paint clears a press latched before the game reads it. */
    static void key(int code) throws InterruptedException {
        game.keyPressed(code);
        Thread.sleep(120);
        game.keyReleased(code);
        frames();
    }

    static void action(int gameAction) throws InterruptedException {
        // Maps a Canvas game action such as DOWN or FIRE to this device's key code, so the tests
        // do not depend on the key layout.
        key(game.getKeyCode(gameAction));
    }

    static Node item(FormNode form, String name) {
        return form.findByName(name);
    }

    @Test
    public void aFormIsLaidOutFromItsXml() throws Exception {
        FormNode form = open("<form nm='t1' tl='T' w='160' h='150'>Hello<br/><tb><tr><td><a nm='a' cmd='x'>A</a></td>"
                + "<td><a nm='b' cmd='y'>B</a></td></tr></tb><br/><i nm='n' t='n' w='60'/></form>");
        Node hello = form.getChild(0), a = item(form, "a"), b = item(form, "b"), n = item(form, "n");
        assertEquals("Hello", hello.getLabel());
        assertEquals(a.posY, b.posY);
        // Cells of one row share a y, and the second sits at least 30 pixels right of the first.
        assertTrue("cells side by side", b.posX >= a.posX + 30);
        assertTrue("rows below each other", hello.posY < a.posY && a.posY < n.posY);
        // Focus starts on the first item that takes it, the link a, not the leading text.
        assertSame(a, form.getFocused());
    }

    @Test
    public void aSmallBarLiesAtTheTopInsideTheScreen() throws Exception {
        try {
            FormNode bar = open("<form nm='bar' type='sm'>Hi</form>");
            // The bar starts a tenth of the screen in: on a 240-pixel screen, x is 24.
            assertEquals(Screen.screenWidth / 10, bar.posX);
            assertEquals(2, bar.posY);
            assertTrue("narrower than the screen", bar.posX + bar.width < Screen.screenWidth - 2);
        } finally {
            FormNode.setFullMode(true); // the bar turns full mode off; the game turns it on after 120 frames
        }
    }

    /** Records what leaves through Game.net. */
    static class Channel implements MessageChannel {
        /**
         * Each send is kept as "action:message" so a test compares whole strings; the other
         * methods return fixed values and do nothing.
         */
        Vector sent = new Vector();
        public byte getState() { return 0; }
        public void close() {}
        public boolean isClosed() { return false; }
        public void dispatch(int frameStart) {}
        public void send(byte type, short action, String message) { sent.addElement(action + ":" + message); }
        public boolean registerHandler(MessageHandler handler) { return true; }
    }

    @Test
    public void arrowKeysMoveTheFocusAndAnItemsCommandReachesTheGame() throws Exception {
        Channel channel = new Channel();
        // Game.net is static, so it is put back to null in finally; otherwise later tests would
        // send into this recorder.
        Game.net = channel;
        try {
            FormNode form = open("<form nm='m' w='120' h='100'><a nm='a' cmd='n:1280'>A</a><br/><a nm='b' cmd='n:2053:x'>B</a><br/>"
                    + "<i nm='v' t='n' len='99' v='7'/></form>");
            action(Canvas.DOWN);
            assertEquals("b", form.getFocused().getName());
            action(Canvas.FIRE);
            // The send carries what follows "n:" in the link's cmd, then the form's field values:
            // cmd "n:2053:x" with v=7 is recorded as "2053:x:v=7", and "n:1280" as "1280:v=7".
            assertEquals("2053:x:v=7", channel.sent.lastElement());
            action(Canvas.UP);
            key(-6); // the left soft key acts too
            assertEquals("1280:v=7", channel.sent.lastElement());
            key(-7); // the right soft key closes a form with no ob
            assertNull(game.getScreen());
        } finally {
            Game.net = null;
        }
    }

    @Test
    public void aTapOnTheLeftSoftKeyOfAFormWithNoItemsLeavesItOpen() throws Exception {
        FormNode form = open("<form nm='l' w='120' h='100'>Only text</form>");
        // x 16, two pixels above the bottom, falls where the left soft key is tapped.
        game.pointerReleased(16, Screen.screenHeight - 2);
        frames();
        assertSame(form, game.getCurrentForm());
    }

    @Test
    public void anExitDialogRunsItsScriptsWhenItOpensAndCloses() throws Exception {
        game.openScreenFile("/xml/exitStay.xml");
        frames();
        Node no = game.getCurrentForm().getFocused();
        assertEquals("no", no.getName()); // its open script
        // KEY_STAR is pressed and never released, so the key stays held until the dialog's close
        // script clears it.
        game.keyPressed(Canvas.KEY_STAR);
        frames();
        game.pointerReleased(no.posX + 2, no.posY + 2); // a tap on the focused item acts
        frames();
        assertNull(game.getScreen());
        assertFalse("its close script clears the held key", game.hasKeyInput());
    }

    @Test
    public void scriptsCallTheirSubsAndTheCommandsByName() throws Exception {
        // The open attribute runs when the form opens, the s element defines the sub hide, and a's
        // oc runs hide when a is activated.
        FormNode form = open("<form nm='s1' w='120' h='100' open=\"setTitle('s1', 'Hi')\"><s>sub hide() setVisible('b', false);"
                + " setText('a', cmd) end</s><a nm='a' cmd='go' oc='hide()'>A</a><a nm='b'>B</a></form>");
        assertEquals("Hi", form.title);
        action(Canvas.FIRE);
        // Inside oc the variable cmd holds the link's cmd and the form's values after a colon;
        // with cmd "go" and no fields that is "go:".
        assertEquals("go:", item(form, "a").getLabel());
        assertFalse(item(form, "b").visible);
    }

    @Test
    public void childFormsOpenOnTopAndSendValuesBack() throws Exception {
        // FIRE on field f opens the nested form pick, with focus on two as f's t names.
        FormNode form = open("<form nm='p' w='150' h='120'><i nm='f' t='t:pick:two' w='60'/>"
                + "<form nm='pick' w='100' h='80'><a nm='one' cmd='s:1'>One</a><br/><a nm='two' cmd='s:2'>Two</a></form></form>");
        action(Canvas.FIRE);
        FormNode pick = game.getCurrentForm();
        assertEquals("pick", pick.getName());
        assertEquals("two", pick.getFocused().getName());
        // FIRE on two runs "s:2", which closes pick and hands 2 as the value and Two as the label
        // back to f.
        action(Canvas.FIRE);
        assertSame(form, game.getCurrentForm());
        InputField f = (InputField) item(form, "f");
        assertEquals("2", f.value);
        assertEquals("Two", f.label3);
    }

    @Test
    public void numericAndPasswordFieldsTakeKeysInline() throws Exception {
        FormNode form = open("<form nm='k' w='150' h='120'><i nm='n' t='n' len='999' w='60'/><br/><i nm='p' t='p' w='60'/></form>");
        // The numeric field has focus, so digit keys go straight into its value: 4 then 2 gives
        // 42.
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM2);
        InputField n = (InputField) item(form, "n"), p = (InputField) item(form, "p");
        assertEquals("42", n.value);
        action(Canvas.DOWN);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2); // again within a second: the next letter
        // Two taps of 2 step to its second letter, b, and 3 starts a new letter, d.
        key(Canvas.KEY_NUM3);
        assertEquals("bd", p.value);
        // After more than a second without keys the password label shows one star per character.
        Thread.sleep(1200);
        assertEquals("**", p.label3);
    }

    @Test
    public void aNumericFieldsLenBoundsItsDigits() throws Exception {
        FormNode form = open("<form nm='d' w='150' h='120'><i nm='n' t='n' len='3' w='60'/></form>");
        InputField n = (InputField) item(form, "n");
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM7);
        assertEquals("427", n.value);
        // A fourth digit would make 4271, more than the three digits len allows, and the value
        // ends at 999.
        key(Canvas.KEY_NUM1);
        assertEquals("999", n.value);
    }

    @Test
    public void aDigitPastWhatALongHoldsIsNotTaken() throws Exception {
        // Eighteen nines still fit in a long; a nineteenth would make 9999999999999999999, past
        // Long.MAX_VALUE of about 9.22e18.
        FormNode form = open("<form nm='o' w='150' h='120'><i nm='n' t='n' s='999999999999999999' w='60'/></form>");
        key(Canvas.KEY_NUM9);
        // Waits up to 40 frames for the game to drop the pending key.
        for (int i = 0; i < 40 && game.hasKeyInput(); i++) {
            frames(); // a frame that fails keeps the key for the next
        }
        assertEquals("999999999999999999", ((InputField) item(form, "n")).value);
    }

    @Test
    public void textBoxInputStaysInTheField() throws Exception {
        FormNode form = open("<form nm='tb' w='150' h='120'><i nm='c' t='c' w='60'/><br/><i nm='e' t='e' w='60'/></form>");
        InputField c = (InputField) item(form, "c"), e = (InputField) item(form, "e");
        Display display = Display.getDisplay(game.midlet);
        action(Canvas.FIRE);
        // FIRE on the focused field makes its TextBox the current displayable.
        assertSame(c.textBox, display.getCurrent());
        ok(c, "xin chào");
        action(Canvas.DOWN);
        game.pointerReleased(e.posX + 3, e.posY + 3); // a tap on the focused field opens its TextBox
        Thread.sleep(200);
        assertSame(e.textBox, display.getCurrent());
        ok(e, "hello");
        frames();
        assertSame(game, display.getCurrent());
        assertEquals("xin chào", c.value);
        assertEquals("hello", e.value);
        assertEquals("hello", e.label3);
    }

    @Test
    public void aTappedFieldsTextBoxKeepsItsLen() throws Exception {
        FormNode form = open("<form nm='ln' w='150' h='120'><i nm='c' t='c' len='8' w='60'/></form>");
        InputField c = (InputField) item(form, "c");
        game.pointerReleased(c.posX + 3, c.posY + 3); // a tap on the focused field opens its TextBox
        Thread.sleep(200);
        assertSame(c.textBox, Display.getDisplay(game.midlet).getCurrent());
        // len="8" becomes the TextBox's maximum size even when a tap opens it.
        assertEquals(8, c.textBox.getMaxSize());
        ok(c, "xin chào");
    }

    static void ok(InputField field, String text) throws Exception {
        // Fills the TextBox and fires its OK command as the device would; okCommand is private, so
        // it is read by reflection.
        field.textBox.setString(text);
        java.lang.reflect.Field ok = InputField.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        field.commandAction((Command) ok.get(field), field.textBox);
        frames();
    }

    @Test
    public void aScrollingLabelWiderThan128PixelsRunsTheFormsCommandOnceAfterTwoPasses() throws Exception {
        Channel channel = new Channel();
        Game.net = channel;
        try {
            String notice = "a notice that scrolls by, wider than its form";
            // Built outside the game and rendered by hand, so the number of frames drawn is exact
            // rather than timed.
            FormNode form = new FormNode(game, game);
            form.loadFrom(TemplateUtil.toStream("<form nm='sc' w='120' h='40' ob=\"action('stay'):0\"><a pl='s'>" + notice + "</a></form>"), "form");
            int width = TextStyle.font.stringWidth(notice);
            assertTrue(width > 128);
            Graphics g = Image.createImage(Screen.screenWidth, Screen.screenHeight).getGraphics();
            // With a 200-pixel label this is 2 * 201 + 100 = 502 frames.
            for (int frame = 0; frame < 2 * (width + 1) + width / 2; frame++) // two passes and half the third, as the game draws it
                form.render(g, Game.icons);
            assertEquals("the command ran once (stay sends 1801 and 1804)", 2, channel.sent.size());
        } finally {
            Game.net = null;
        }
    }

    @Test
    public void aCentredLabelScrolledPartlyOutOfItsFormKeepsItsHeight() throws Exception {
        FormNode form = open("<form nm='mn' w='120' h='70'><a nm='top' cmd='x'>T</a><br/><a nm='m' pl='min'>a centred label long enough to wrap"
                + " over several lines of the form</a><br/><a nm='b' cmd='y'>B</a><br/><a nm='c' cmd='z'>C</a><br/><a nm='d' cmd='w'>D</a><br/><a nm='e' cmd='v'>E</a></form>");
        Node m = item(form, "m"), b = item(form, "b");
        // The gap from the label's top to the next item's top is the label's laid-out height.
        int height = b.posY - m.posY;
        assertTrue("several lines", height > 2 * TextStyle.lineHeight);
        for (int i = 0; i < 4; i++)
            action(Canvas.DOWN); // to e: the form scrolls the label's first lines out
        assertTrue("the label's top is out of the form", m.posY < form.scrollY);
        assertEquals(height, b.posY - m.posY);
    }
}
