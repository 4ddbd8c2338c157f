package main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

import unnamed.Screen;

public class GameStartTest {

    /** Starts the MIDlet in the emulator's Headless mode and waits for the canvas to paint. */
    public static Game startMidlet() throws InterruptedException {
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "main.ChatMidlet"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        while ((Game.canvas == null || Screen.frameTime == 0) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return Game.canvas;
    }

    @Test
    public void theMidletStartsAndItsCanvasPaints() throws Exception {
        Game game = startMidlet();
        assertNotNull(game);
        long first = Screen.frameTime;
        assertTrue(first > 0);
        Thread.sleep(500);
        assertTrue("frame after frame", Screen.frameTime > first);
    }
}
