package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import main.Game;
import main.GameStartTest;

/** The on-screen keypad, turned on by its setting: its cells press the keys they show. */
public class KeypadTest {

    @Test
    public void tappingTheKeypadsArrowCellMovesTheFocus() throws Exception {
        System.setProperty("keypad", "true");
        Game game = GameStartTest.startMidlet();
        // FormTest.open works on FormTest.game, so that field is pointed at this game.
        FormTest.game = game;
        assertTrue(Screen.virtualKeypad);
        // The keypad takes the bottom quarter of the screen, and the game's screen height ends at
        // its top.
        int height = game.getHeight(), top = height - height / 4;
        assertEquals(top, Screen.screenHeight);
        FormNode form = FormTest.open("<form nm='k' w='120' h='100'><a nm='a' cmd='x'>A</a><br/><a nm='b' cmd='y'>B</a></form>");
        assertEquals("a", form.getFocused().getName());
        // the down arrow: column 1 of the third of the keypad's four rows (6 cells a row)
        int x = Screen.screenWidth / 6 + 3, y = top + 2 * (height / 4 / 4) + 3;
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        FormTest.frames();
        assertEquals("b", form.getFocused().getName());
    }
}
