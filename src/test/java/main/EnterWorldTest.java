/*
 * Drives the game's connection from the first probe to a player standing in the world, using a
 * local GameServer, and checks the notice shown when nothing listens. probe sets server.port and
 * then either starts the MIDlet or reruns ConnectThread on the running canvas. waitFor polls a
 * condition for the other test classes too.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;

import server.GameServer;
import unnamed.PacketHandler;
import unnamed.PlayerCharacter;

/** The game's start against the server stand-in: the probe, the link, and entering the world. */
public class EnterWorldTest {

	/** Points the game at the port and lets it probe (the MIDlet's own start, or a new probe if it runs already). */
	static Game probe(int port) throws Exception {
		System.setProperty("server.port", Integer.toString(port));
		if (Game.canvas == null)
			return GameStartTest.startMidlet();
		// run() is called directly rather than start(), so the new probe finishes on this thread
		// before probe returns.
		Game.canvas.connectPending = 1;
		new ConnectThread(Game.canvas).run();
		return Game.canvas;
	}

	/**
	 * Checks done first, then every 50 ms, until it is true or ms elapse. It returns quietly on
	 * timeout, so the caller's asserts report the failure.
	 */
	static void waitFor(long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !done.call() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
	}

	@Test
	public void theGameConnectsAndEntersTheWorld() throws Exception {
		final GameServer server = new GameServer(0);
		server.start();
		try {
			Game game = probe(server.port);
			// Entry counts as done once the client's player name equals the server's.
			waitFor(15000, () -> server.player.name.equals(PlayerCharacter.instance.name));
			assertEquals(513, (int) server.log.get(0));
			assertEquals(9, Collections.frequency(server.log, 512));
			assertEquals(server.player.name, PlayerCharacter.instance.name);
			assertEquals(server.player.maxHp, PlayerCharacter.instance.maxHp);
			assertEquals(server.mapWidth, PacketHandler.mapWidth);
			// The controlled unit's pixel position must equal the server's px and py of the
			// player's grid cell.
			assertEquals(server.px(server.player.gx, server.player.gy), game.controlled.x);
			assertEquals(server.py(server.player.gx, server.player.gy), game.controlled.y);
		} finally {
			server.stop();
		}
	}

	@Test
	public void withNoServerThePlayerIsToldItCannotBeReached() throws Exception {
		final Field notice = Loader.class.getDeclaredField("notice");
		notice.setAccessible(true);
		// Cleared first so a notice left by an earlier test cannot end the wait.
		notice.set(null, null);
		// freePort returns a port whose socket was just closed, so the connect is expected to
		// fail.
		probe(GameStartTest.freePort());
		waitFor(10000, () -> notice.get(null) != null);
		assertEquals("Kh\u00F4ng th\u1EC3 k\u1EBFt n\u1ED1i m\u00E1y ch\u1EE7", notice.get(null));
	}
}
