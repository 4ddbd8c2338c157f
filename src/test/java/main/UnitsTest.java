/*
 * Exercises units, targeting, combat, skills, the party and the companion in one session shared by
 * every test. A GameServer is started once for the class, the client enters, and setup waits until
 * unit 6001 exists and 1002 is a party member. Tests act through the client's own methods, through
 * messages sent on Game.net, or through receive, which encodes fields as a payload and feeds it
 * straight to PacketCodec. Because the session is shared, tests that change the target, range,
 * page, slots or controlled unit put them back afterwards. takeControl and giveBack move the keys
 * between the player and companion 2001.
 */
package main;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;
import unnamed.*;

/** Units, targeting, combat, skills, party and companion, with the game against the server stand-in. */
public class UnitsTest {
	static GameServer server;
	static PlayerCharacter pc;

	@BeforeClass
	public static void enter() throws Exception {
		server = new GameServer(0);
		server.start();
		EnterWorldTest.probe(server.port);
		pc = PlayerCharacter.instance;
		// Waiting for both means unit and party data have arrived before any test runs.
		EnterWorldTest.waitFor(15000, () -> EntityManager.findEntityById(6001) != null && pc.findMember(1002) != null);
	}

	@AfterClass
	public static void leave() {
		server.stop();
	}

	static Unit unit(long id) {
		return (Unit) EntityManager.findEntityById(id);
	}

	static String notice() throws Exception {
		// notice is private in Loader, so it is read by reflection.
		Field f = Loader.class.getDeclaredField("notice");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/**
	 * Each field is written by its boxed type: a Long as 8 bytes, a Byte as 1, an Integer as 4,
	 * and anything else is cast to String and written as UTF. So receive(1025, 3001L) gives an
	 * 8-byte payload, while 3001 without the L would write only 4. Literals must therefore carry
	 * the intended type.
	 */
	static void receive(int type, Object... fields) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (Object f : fields) {
			if (f instanceof Long) o.writeLong((Long) f);
			else if (f instanceof Byte) o.writeByte((Byte) f);
			else if (f instanceof Integer) o.writeInt((Integer) f);
			else o.writeUTF((String) f);
		}
		// The payload goes straight to the codec as if it had been read from the link, with no
		// server involved.
		PacketCodec.getInstance().receive((short) type, b.toByteArray());
	}

	@Test
	public void spawnedUnitsStandOnTheirCellsUntilRemoved() throws Exception {
		// Indexed by each server unit's kind: kind 0 must be a Crop, kind 1 a TargetMarker, and so
		// on up to kind 4, a Minion.
		Class<?>[] classes = {Crop.class, TargetMarker.class, Structure.class, Companion.class, Minion.class};
		for (GameServer.Unit u : server.units) {
			GameObject o = EntityManager.findEntityById(u.id);
			// The condition rereads the server unit's coordinates on every poll, so a unit that is
			// still moving is followed until the client catches up.
			EnterWorldTest.waitFor(3000, () -> TileMap.toGridX(u.x, u.y) == o.gridX && TileMap.toGridY(u.x, u.y) == o.gridY); // a step of the wolf on its way
			assertSame(u.name, classes[u.kind], o.getClass());
			assertEquals(u.name, u.name, o.name);
			assertEquals(TileMap.toGridX(u.x, u.y), o.gridX);
			assertEquals(TileMap.toGridY(u.x, u.y), o.gridY);
		}
		receive(1025, 3001L);
		assertNull(EntityManager.findEntityById(3001));
	}

	@Test
	public void key16CyclesThroughTheUnitsInRange() throws Exception {
		Set<Long> seen = new HashSet<Long>();
		EntityManager.currentTarget = pc;
		// Eight steps starting from the player are expected to visit each unit in range at least
		// once.
		for (int i = 0; i < 8; i++) {
			EntityManager.selectNextTarget();
			seen.add(EntityManager.currentTarget.id);
		}
		assertTrue(seen.toString(), seen.contains(4001L) && seen.contains(5001L) && seen.contains(6001L) && seen.contains(2001L));
		assertFalse(seen.contains(3001L));
	}

	@Test
	public void anAttackLowersTheTargetsHp() throws Exception {
		Unit minion = unit(5001);
		int hp = minion.currentHp;
		EntityManager.currentTarget = minion;
		pc.fighting = false;
		pc.sendFight();
		EnterWorldTest.waitFor(5000, () -> minion.currentHp < hp);
		// The first hit must take exactly 10 hp, and the server must have logged 1280.
		assertEquals(hp - 10, minion.currentHp);
		assertTrue(server.log.contains(1280));
		Game.net.send(PacketCodec.version, (short) 1285, null); // the fight stops before the minion falls
	}

	@Test
	public void aSkillCastsAndThenWaitsForItsCooldown() throws Exception {
		Unit other = unit(6001);
		int hp = other.currentHp;
		EntityManager.currentTarget = other;
		assertTrue(pc.useSkill("fire", false));
		// After the check passes, castSkill sends the cast. The 20 hp loss shows it landed, and an
		// immediate second check fails with the cooldown notice.
		pc.castSkill((byte) 0, (byte) 0, null);
		EnterWorldTest.waitFor(5000, () -> other.currentHp < hp);
		assertEquals(hp - 20, other.currentHp);
		assertFalse(pc.useSkill("fire", false));
		assertEquals("Thời gian làm mát chưa đến", notice());
	}

	@Test
	public void skillChecksShowTheFirstFailure() throws Exception {
		ItemDefinition heal = (ItemDefinition) PlayerCharacter.getSkillTable().get("heal");
		// A cooldown of 0 is already past, so the checks below reach mana and options.
		pc.cooldowns.put("heal", new Long(0));
		int energy = pc.energy;
		// Setting attack one above the current energy makes mana the first failing check. With
		// attack at 0, options holding "fire" fails the next check. An empty options array lets
		// the skill pass.
		heal.attack = (short) (energy + 1);
		assertFalse(pc.useSkill("heal", false));
		assertEquals("Thiếu mana", notice());
		heal.attack = 0;
		heal.options = new String[] {"fire"};
		assertFalse(pc.useSkill("heal", false));
		assertEquals("Việc phát hành của nhà nước không đáp ứng", notice());
		heal.options = new String[0];
		assertTrue(pc.useSkill("heal", false));
	}

	/** Page 0 of the bar, where slot 6 (key 6) holds the stay-mode action (019). */
	static void firstPage() {
		// togglePage flips skillPage, so a single call from page 1 lands on page 0.
		if (pc.skillPage != 0) pc.togglePage();
	}

	@Test
	public void stayModeStartsWhenAnyQuickSlotHoldsASkill() throws Exception {
		firstPage();
		EntityManager.currentTarget = pc; // nothing to fight
		// 789 fills the three quick slots, and only the middle one holds a skill here.
		receive(789, "null", "fire", "null");
		press('6');
		// Read before the 1803 and the slot restore, so the assert sees the state right after the
		// press.
		boolean on = pc.stayMode;
		receive(1803); // the server ends stay mode
		receive(789, "fire", "heal", "null");
		assertTrue(on);
	}

	@Test
	public void stayModeCastsWithoutTurningTheBarsPage() throws Exception {
		firstPage();
		EntityManager.currentTarget = pc;
		receive(789, "heal", "null", "null");
		PlayerCharacter.attackRange = 80; // the minion within reach: the player stays where it is
		try {
			press('6');
			press('0'); // the bar's second page
			pc.cooldowns.put("heal", new Long(0));
			EntityManager.currentTarget = unit(5001);
			// The heal cooldown moving past frameTime shows stay mode cast heal on the minion.
			// skillPage still being 1 shows the cast left the page alone.
			EnterWorldTest.waitFor(8000, () -> (Long) pc.cooldowns.get("heal") > Screen.frameTime);
			assertTrue((Long) pc.cooldowns.get("heal") > Screen.frameTime);
			assertEquals(1, pc.skillPage);
		} finally {
			// Undoes stay mode, the fight, the target, the range, the slots and the page, so later
			// tests find the shared state as before.
			receive(1803);
			Game.net.send(PacketCodec.version, (short) 1285, null);
			EntityManager.currentTarget = pc;
			PlayerCharacter.attackRange = 30;
			receive(789, "fire", "heal", "null");
			firstPage();
		}
	}

	@Test
	public void onlyLiveUnitsNearThePlayerAreInRange() {
		Unit structure = unit(4001);
		assertTrue(EntityManager.isWithinRange(structure, EntityManager.targetRange));
		assertFalse(EntityManager.isWithinRange(structure, 10));
		structure.alive = false;
		assertFalse(EntityManager.isWithinRange(structure, EntityManager.targetRange));
		// Restored so later tests still find the structure alive.
		structure.alive = true;
	}

	@Test
	public void hiddenSkillCodesAreNotShown() throws Exception {
		assertEquals("null", pc.skillSlots[6]); // "020" from the server's 783
		assertEquals("011", pc.skillSlots[4]);
		receive(784, (byte) 4, "018");
		assertEquals("011", pc.skillSlots[4]);
		receive(784, (byte) 4, "05");
		assertEquals("05", pc.skillSlots[4]);
	}

	@Test
	public void thePartyTakesAndLosesMembers() throws Exception {
		assertTrue(pc.buildFormXml("m").contains("Member"));
		Game.net.send(PacketCodec.version, (short) 2561, "6001");
		EnterWorldTest.waitFor(5000, () -> pc.findMember(6001) != null);
		assertSame(unit(6001), pc.findMember(6001));
		Game.net.send(PacketCodec.version, (short) 2562, "6001");
		EnterWorldTest.waitFor(5000, () -> pc.findMember(6001) == null);
		assertNull(pc.findMember(6001));
	}

	@Test
	public void stepsCountFromThePositionLeavingAZoneSent() throws Exception {
		// startX is moved 24 away from x. Building the 768 payload is expected to set startX and
		// startY back to the current position.
		pc.startX = pc.x - 24;
		PacketCodec.getInstance().buildPayload((short) 768);
		assertEquals(pc.x + ":" + pc.y, pc.startX + ":" + pc.startY);
	}

	/** A short press of a key (a frame or two), then a few frames for the game to take it. */
	static void press(int key) throws Exception {
		Game.canvas.keyPressed(key);
		Thread.sleep(120);
		Game.canvas.keyReleased(key);
		Thread.sleep(300);
	}

	static Companion takeControl() throws Exception {
		// 5376 with an empty text asks for control. The wait ends when the canvas controls unit
		// 2001.
		Game.net.send(PacketCodec.version, (short) 5376, "");
		EnterWorldTest.waitFor(5000, () -> Game.canvas.controlled == unit(2001));
		return (Companion) unit(2001);
	}

	static void giveBack() throws Exception {
		// setNext(null) first clears any form a test left open.
		Game.canvas.setNext(null);
		Game.net.send(PacketCodec.version, (short) 5377, null);
		EnterWorldTest.waitFor(5000, () -> Game.canvas.controlled == pc);
	}

	@Test
	public void controlPassesToTheCompanionAndBack() throws Exception {
		Companion c = takeControl();
		assertSame(c, Game.canvas.controlled);
		assertTrue(c.isVisible());
		assertFalse(pc.isVisible());
		giveBack();
		assertSame(pc, Game.canvas.controlled);
		assertFalse(c.isVisible());
		assertTrue(pc.isVisible());
	}

	@Test
	public void theCompanionsMenuItemAsksForControl() throws Exception {
		EntityManager.currentTarget = unit(2001);
		press(-6); // the left soft key: the target's menu
		EnterWorldTest.waitFor(3000, () -> Game.canvas.getCurrentForm() != null);
		press(Game.canvas.getKeyCode(Canvas.FIRE)); // its first item
		EnterWorldTest.waitFor(5000, () -> Game.canvas.controlled == unit(2001));
		assertSame(unit(2001), Game.canvas.controlled);
		giveBack();
	}

	@Test
	public void whileTheCompanionHasTheKeysOnlyItWalks() throws Exception {
		Companion c = takeControl();
		// The player's position is kept to show it stays put while the companion walks.
		int x = c.x, px = pc.x, py = pc.y;
		press(Game.canvas.getKeyCode(Canvas.LEFT));
		EnterWorldTest.waitFor(3000, () -> c.x != x);
		assertTrue(c.x < x);
		assertEquals(px, pc.x);
		assertEquals(py, pc.y);
		giveBack();
	}

	@Test
	public void pickingATargetKeepsTheCompanionUnderControl() throws Exception {
		Companion c = takeControl();
		EntityManager.currentTarget = c;
		press('#');
		assertNotSame(c, EntityManager.currentTarget);
		int x = c.x;
		press(Game.canvas.getKeyCode(Canvas.RIGHT));
		EnterWorldTest.waitFor(3000, () -> c.x != x);
		assertTrue(c.x > x);
		Thread.sleep(500);
		// Grid (42, 44) turned into a pointer position by the same origin and view arithmetic
		// MapTest uses.
		Game.canvas.pointerReleased(TileMap.toScreenX(42, 44) - TileMap.viewX - TileMap.worldOriginX + TileMap.originX, TileMap.toScreenY(42, 44) - TileMap.viewY);
		assertTrue(c.path.size() > 0); // a tap walks it too
		giveBack();
	}

	@Test
	public void aTapOnEmptyGroundDoesNothingWhileThePlayerCannotWalk() throws Exception {
		EntityManager.currentTarget = unit(6001);
		pc.canWalk = false;
		try {
			Game.canvas.pointerReleased(TileMap.toScreenX(38, 38) - TileMap.viewX - TileMap.worldOriginX + TileMap.originX, TileMap.toScreenY(38, 38) - TileMap.viewY); // no one there
		} finally {
			pc.canWalk = true;
		}
		assertEquals(0, pc.path.size());
	}

	static boolean decor(int gridX, int gridY) throws Exception {
		// hasDecor is private in TileMap, so it is reached by reflection.
		Method m = TileMap.class.getDeclaredMethod("hasDecor", int.class, int.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(null, gridX, gridY);
	}

	@Test
	public void aWalkingCompanionLeavesNoMarkOnTheCellItLeft() throws Exception {
		Companion c = takeControl();
		int gx = c.gridX, gy = c.gridY;
		// The companion's own cell carries a decor mark before it moves.
		assertTrue(decor(gx, gy));
		// Up to ten LEFT presses, stopping once the companion's cell changes.
		for (int i = 0; i < 10 && c.gridX == gx && c.gridY == gy; i++)
			press(Game.canvas.getKeyCode(Canvas.LEFT));
		Thread.sleep(300); // its follower's turn
		assertFalse(decor(gx, gy));
		giveBack();
	}

	@Test
	public void aDragFromTheBarSwitchesItsPageOnce() throws Exception {
		int h = Screen.screenHeight;
		for (int i = 0; i < 2; i++) { // the player's keys, then the companion's
			if (i == 1) takeControl();
			int page = pc.skillPage;
			// A tap at x 1, 17 pixels above the bottom, then drags to 10 and 5 above it. Two drag
			// events must turn the page only once, so page 0 becomes 1 and page 1 becomes 0.
			Game.canvas.pointerReleased(1, h - 17); // a tap on the bar, left of its slots
			Game.canvas.pointerDragged(1, h - 10);
			Game.canvas.pointerDragged(1, h - 5);
			assertEquals(1 - page, pc.skillPage);
		}
		giveBack();
	}

	@Test
	public void eachCompanionKeepsItsFollower() throws Exception {
		takeControl(); // 5376 sends the companion again: it replaces the old one and its follower
		giveBack();
		int followers = 0;
		for (int i = 0; i < EntityManager.entities.size(); i++)
			if (EntityManager.entities.elementAt(i) instanceof Follower) followers++;
		assertEquals(2, followers);
	}

	@Test
	public void aRevivedUnitIsNoTallerThanBefore() throws Exception {
		Unit u = unit(6001);
		int before = u.labelOffset;
		// The unit is marked dead with flag 0 and revived with flag 1. Its labelOffset must then
		// be positive and no larger than before.
		receive(5888, 6001L, (byte) 0);
		receive(5888, 6001L, (byte) 1);
		assertTrue(u.alive);
		assertTrue(u.labelOffset > 0 && u.labelOffset <= before);
	}

	@Test
	public void aBlowShowsOnThePlayersGauge() throws Exception {
		// A blow from 5001 carrying the hp value maxHp - 7. maxHp stays the server's value and
		// currentHp takes the sent value.
		receive(1281, 5001L, (byte) 0, pc.maxHp - 7);
		assertEquals(server.player.maxHp, pc.maxHp);
		assertEquals(pc.maxHp - 7, pc.currentHp);
	}

	@Test
	public void theCompanionsBarHasItsHp() {
		assertEquals(server.companion.maxHp, unit(2001).maxHp);
		assertEquals(server.companion.hp, unit(2001).currentHp);
	}
}
