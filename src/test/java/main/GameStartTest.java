package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MessageChannel;
import unnamed.Screen;

public class GameStartTest {

    /** A port where nothing listens, as the game finds it when no server runs. */
    public static int freePort() throws java.io.IOException {
        // Port 0 gets a free port; closing the socket leaves nothing listening on it.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** Starts the MIDlet (once) in the emulator's Headless mode and waits for the canvas to paint; with no server.port set, no server is reached. */
    public static Game startMidlet() throws Exception {
        // The MIDlet starts once per JVM, and every test shares it.
        if (Game.canvas != null)
            return Game.canvas;
        // With no port set, a free port is used, so no server is reached.
        if (System.getProperty("server.port") == null)
            System.setProperty("server.port", Integer.toString(freePort()));
        Thread emulator = new Thread() {
            public void run() {
                // The system class loader makes the MIDlet share Game's static fields with the
                // tests; a separate loader would load separate copies.
                Headless.main(new String[] {"--appclassloader", "system", "main.ChatMidlet"});
            }
        };
        // A daemon thread lets the JVM exit while the emulator still runs.
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the canvas and its first painted frame. It may still return null.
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

    /** Pausing the MIDlet holds the game in state 8 (no input); starting it again, or resume(), gives back the state and the input. */
    @Test
    public void pauseHoldsTheGameAndResumeGivesItBack() throws Exception {
        Game game = startMidlet();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // A known state before pausing, so the restored value can be checked.
        Game.state = 3;
        midlet.pauseApp();
        assertEquals(8, Game.state);
        assertFalse(game.isIdle());
        midlet.startApp();
        assertEquals(3, Game.state);
        assertTrue(game.isIdle());
        // A second pause, this time undone through resume() instead of startApp.
        midlet.pauseApp();
        game.resume();
        assertEquals(3, Game.state);
        assertTrue(game.isIdle());
    }

    /** The loop gives the link the milliseconds since it started (an int of the clock is negative for weeks at a time, and the link then never acks). */
    @Test
    public void theLinkIsTimedFromTheLoopsStart() throws Exception {
        long before = System.currentTimeMillis();
        startMidlet();
        final java.util.Vector<Integer> times = new java.util.Vector<Integer>();
        // Every call on the link is recorded with its first argument, which is expected to be an
        // int time.
        Game.net = (MessageChannel) java.lang.reflect.Proxy.newProxyInstance(MessageChannel.class.getClassLoader(),
                new Class[] {MessageChannel.class}, (proxy, method, args) -> {
                    times.add((Integer) args[0]);
                    return null;
                });
        Thread.sleep(300);
        assertFalse(times.isEmpty());
        for (int t : times)
            assertTrue(t + " ms", t >= 0 && t <= System.currentTimeMillis() - before);
    }
}
