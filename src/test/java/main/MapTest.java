/*
 * Checks map loading, drawing and walking once the client has entered the world of a fresh
 * GameServer, started for each test. enter waits for nine 512 entries in the server log and game
 * state 4, then keeps the controlled unit as me. wall reads the server's own cell bytes, so each
 * test can compare the client's passability with the server's map cell by cell. leave stops the
 * server after every test.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;
import unnamed.PacketHandler;
import unnamed.Segment;
import unnamed.TileMap;
import unnamed.Unit;

/** The map and walking, with the game entered into the server stand-in's world. */
public class MapTest {

	GameServer server;
	Game game;
	Unit me;

	@Before
	public void enter() throws Exception {
		server = new GameServer(0);
		server.start();
		game = EnterWorldTest.probe(server.port);
		// The extra 200 ms lets a few more frames run before me is taken.
		EnterWorldTest.waitFor(15000, () -> Collections.frequency(server.log, 512) == 9 && Game.state == 4);
		Thread.sleep(200);
		me = game.controlled;
	}

	@After
	public void leave() {
		server.stop();
	}

	boolean wall(int gx, int gy) {
		// A cell whose first byte lacks bit 0x40 is a wall, and the tests expect
		// TileMap.isPassable to be its inverse.
		return (server.cell(gx, gy)[0] & 0x40) == 0;
	}

	@Test
	public void theBlocksAroundThePlayerAreDrawnFromTheWindowAndFollowIt() throws Exception {
		assertEquals(9, Collections.frequency(server.log, 512));
		// Covers the 30 by 30 square from gridX-15 to gridX+14 and from gridY-15 to gridY+14
		// around the player.
		for (int gx = me.gridX - 15; gx < me.gridX + 15; gx++)
			for (int gy = me.gridY - 15; gy < me.gridY + 15; gy++)
				assertEquals(gx + ":" + gy, !wall(gx, gy), TileMap.isPassable(gx, gy));
		Image frame = Image.createImage(unnamed.Screen.screenWidth, unnamed.Screen.screenHeight);
		synchronized (game) {
			game.renderContent(frame.getGraphics());
		}
		int[] pixel = new int[1];
		// Reads a single pixel 14 to the left of the player's screen point.
		frame.getRGB(pixel, 0, 1, me.screenX() - 14, me.screenY(), 1, 1);
		assertEquals(0x3c8c3c, pixel[0] & 0xffffff); // p0, the ground tile 1 of the player's cell
		// one block on, the window passes the edge of the loaded blocks and the blocks around are asked for
		me.setPosition(server.px(me.gridX + 32, me.gridY), server.py(me.gridX + 32, me.gridY));
		EnterWorldTest.waitFor(5000, () -> PacketHandler.mapState.x == 2);
		assertEquals(18, Collections.frequency(server.log, 512));
		assertFalse(TileMap.isPassable(76, 36));
		assertTrue(TileMap.isPassable(76, 40));
	}

	@Test
	public void walkingOnWhileTheBlocksAheadAreNotInShowsNoCellOfTheWindowsNextRow() throws Exception {
		server.dropIn = Integer.MAX_VALUE; // the blocks asked for on the way are not answered
		me.setPosition(server.px(40, 74), server.py(40, 74));
		int left = game.getKeyCode(Canvas.LEFT);
		// Stops after 100 presses or once gridY reaches 83, whichever comes first.
		for (int i = 0; i < 100 && me.gridY < 83; i++) {
			game.keyPressed(left);
			Thread.sleep(40);
		}
		game.keyReleased(left);
		Thread.sleep(200);
		// With no blocks answered on the way, every cell in the window must still match the
		// server's map.
		for (int gx = me.gridX - 15; gx < me.gridX + 15; gx++)
			for (int gy = me.gridY - 15; gy < me.gridY + 15; gy++)
				assertEquals(gx + ":" + gy, !wall(gx, gy), TileMap.isPassable(gx, gy));
	}

	@Test
	public void keysWalkAroundWallsAndATapWalksAPathAroundThem() throws Exception {
		int x = me.x, right = game.getKeyCode(Canvas.RIGHT);
		game.keyPressed(right);
		// Waits for both the x change and a logged 776 before the key is let go.
		EnterWorldTest.waitFor(3000, () -> me.x > x && server.log.contains(776));
		game.keyReleased(right);
		assertTrue(server.log.contains(776));
		// next to the wall at (44, 32..39): pressed on, the player slides along it and never enters it
		me.setPosition(server.px(43, 36), server.py(43, 36));
		for (int i = 0; i < 30; i++) {
			game.keyPressed(right);
			Thread.sleep(40);
			// Checked after each of the 30 presses, so a single frame spent inside the wall fails
			// the test.
			assertFalse(me.gridX + ":" + me.gridY, wall(me.gridX, me.gridY));
		}
		game.keyReleased(right);
		Thread.sleep(300);
		me.setPosition(server.px(43, 36), server.py(43, 36));
		Thread.sleep(200);
		// Turns grid (45, 36) into a pointer position: the view and world origin are subtracted
		// and originX is added.
		int sx = TileMap.toScreenX(45, 36) - TileMap.viewX - TileMap.worldOriginX + TileMap.originX;
		int sy = TileMap.toScreenY(45, 36) - TileMap.viewY;
		game.pointerReleased(sx, sy);
		// More than two segments, none on a wall, shows the tap's path goes around the wall
		// instead of straight through it.
		assertTrue(me.path.size() > 2);
		for (Object o : me.path)
			assertFalse(wall(((Segment) o).index / TileMap.worldWidth, ((Segment) o).index % TileMap.worldWidth));
		EnterWorldTest.waitFor(10000, () -> me.gridX == 45 && me.gridY == 36);
		assertEquals(45 + ":" + 36, me.gridX + ":" + me.gridY);
		// A path from a cell to itself has no segments.
		assertEquals(0, TileMap.findPath(45, 36, 45, 36, false).size());
		// walked into the stand-in's zone, the player asks to leave (768, 513) and is pushed out (514)
		me.setPosition(server.px(47, 41), server.py(47, 41));
		int down = game.getKeyCode(Canvas.DOWN);
		// Stops after 20 presses or as soon as the player stands in the server's zone.
		for (int i = 0; i < 20 && !server.inZone(me.gridX, me.gridY); i++) {
			game.keyPressed(down);
			Thread.sleep(40);
		}
		game.keyReleased(down);
		EnterWorldTest.waitFor(5000, () -> server.log.contains(768) && !server.inZone(me.gridX, me.gridY));
		assertTrue(server.log.contains(768));
		assertFalse(server.inZone(me.gridX, me.gridY));
	}
}
