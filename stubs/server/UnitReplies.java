package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Part of the game-server stand-in (GameServer): the units' messages. It spawns the world's units
 * around the player with the records PacketCodec reads (1024), gives the player a skill bar
 * (1796, 783) and a party (2561, 8961, 8962), and answers attacks (1280 until 1285, 1793, 5378) with hp
 * changes, harvesting (2053), party requests (2561, 2562), the companion's control (5376, 5377)
 * and revival (5888); the wolf wanders by itself (1026).
 */
final class UnitReplies {
	static final int UNITS = GameServer.UNITS;
	/** The appearance string of every unit (Loader.loadBytes: eight comma-separated values). */
	static final String LOOK = "6,6,6,6,6,0,6,4";

	private UnitReplies() {
	}

	/** The skills (1796): name, label, effect id (0 works on oneself; the others on the target: hostile), cooldown in seconds. */
	static final String[][] SKILLS = { { "fire", "Lửa", "2", "3" }, { "heal", "Chữa", "0", "5" } };

	static boolean hostile(String skill) {
		for (String[] k : SKILLS) {
			if (k[0].equals(skill)) {
				return !k[2].equals("0");
			}
		}
		return false;
	}

	/** Everything the player sees on entering: the units, the skills and the party. */
	static void spawn(GameServer s) throws IOException {
		for (GameServer.Unit u : s.units) {
			unit(s, u);
		}
		DataOutputStream o = s.msg(UNITS, 783); // the slots first: loadSkills then builds the bar with them
		String[] slots = { "fire", "heal", "03", "08", "011", "019", "020", "09", "017", // page 2 (key 0): the panels, 01 and the move modes
				"00", "01", "02", "04", "05", "06", "07", "010", "012" };
		for (int i = 0; i < 18; i++) {
			o.writeUTF(slots[i]);
		}
		o = s.msg(UNITS, 1796);
		o.writeShort(SKILLS.length);
		for (String[] k : SKILLS) {
			o.writeUTF(k[0]);
			o.writeUTF(k[1]);
			o.writeUTF(k[0]);
			o.writeShort(10); // icon
			o.writeByte(0); // needs no other skill
			o.writeByte(-1); // any weapon
			o.writeByte(0); // rarity
			o.writeByte(Integer.parseInt(k[2]) == 0 ? 0 : 1); // effect on self (0) or on the target (1)
			o.writeByte(2); // any target
			o.writeByte(0); // cast time in seconds
			o.writeShort(Integer.parseInt(k[3])); // cooldown in seconds
			o.writeByte(0);
			o.writeByte(Integer.parseInt(k[2])); // effect id
		}
		o = s.msg(UNITS, 789); // the quick slots of stay mode
		o.writeUTF("fire");
		o.writeUTF("heal");
		o.writeUTF("null");
		s.msg(UNITS, 787).writeByte(2); // rank: harvesting takes 2 s
		for (GameServer.Unit m : s.party) {
			if (m != s.player) {
				member(s.msg(UNITS, 2561), m);
			}
		}
		s.msg(UNITS, 8961).writeBoolean(s.party.size() > 1);
		s.msg(UNITS, 8962).writeLong(s.player.id);
		final GameServer.Peer p = s.current;
		final int no = ++s.walkNo;
		s.later(p, 2000, () -> wander(s, p, no));
	}

	/** One unit's spawn record (1024 and its sub-type). */
	static void unit(GameServer s, GameServer.Unit u) throws IOException {
		u.x = s.px(u.gx, u.gy);
		u.y = s.py(u.gx, u.gy);
		DataOutputStream o = s.msg(UNITS, 1024);
		switch (u.kind) {
		case 0: // another player (Crop.loadState)
			o.writeByte(0);
			o.writeLong(u.id);
			o.writeInt(u.x);
			o.writeInt(u.y);
			o.writeByte(0);
			o.writeByte(0);
			o.writeByte(0);
			o.writeByte(0);
			o.writeShort(0);
			o.writeUTF(u.name);
			o.writeInt(u.hp);
			o.writeInt(5);
			o.writeInt(5);
			o.writeInt(u.maxHp);
			o.writeInt(1);
			o.writeInt(4);
			o.writeByte(0);
			o.writeByte(8);
			o.writeByte(0);
			o.writeUTF(LOOK);
			o.writeByte(5);
			break;
		case 1: // a marker
			o.writeByte(1);
			o.writeLong(u.id);
			o.writeInt(u.x);
			o.writeInt(u.y);
			o.writeByte(1);
			o.writeUTF(u.name);
			o.writeShort(20);
			o.writeUTF("ffff00");
			break;
		case 2: // a structure (Structure.loadState)
			o.writeByte(2);
			o.writeLong(u.id);
			o.writeShort((int) (u.id % 19));
			o.writeShort(0);
			o.writeInt(u.x);
			o.writeInt(u.y);
			o.writeByte(0);
			o.writeShort(0);
			o.writeUTF(u.name);
			o.writeInt(u.hp);
			o.writeInt(0);
			o.writeInt(10);
			o.writeInt(u.maxHp);
			o.writeInt(0);
			o.writeInt(0);
			o.writeByte(0);
			o.writeByte(0);
			o.writeByte(0);
			o.writeBoolean(true); // may be harvested (2053)
			o.writeByte(1);
			o.writeByte(1);
			break;
		case 3: // the companion
			o.writeByte(3);
			companion(o, u);
			break;
		case 4: // a minion (Minion(DataInputStream)); type 400 looks like LOOK's type
			o.writeByte(4);
			o.writeLong(u.id);
			o.writeInt(u.x);
			o.writeInt(u.y);
			o.writeInt(u.hp);
			o.writeInt(u.maxHp);
			o.writeByte(1); // may be fought (a red name)
			o.writeByte(4);
			o.writeLong(0);
			o.writeShort(0);
			o.writeUTF(u.name);
			o.writeShort(400);
			o.writeInt(0xFF8080);
			break;
		}
	}

	/** The companion's record (Companion.loadState). */
	static void companion(DataOutputStream o, GameServer.Unit u) throws IOException {
		o.writeLong(u.id);
		o.writeByte(0);
		o.writeByte(0);
		o.writeShort(0);
		o.writeInt(u.x);
		o.writeInt(u.y);
		o.writeByte(0);
		o.writeByte(0); // team
		o.writeShort(1); // type
		o.writeUTF(u.name);
		o.writeInt(u.hp);
		o.writeInt(u.maxHp);
		o.writeByte(4); // step
		o.writeByte(4);
		o.writeByte(0);
		o.writeUTF("12,12,12,12,12,0,12,4"); // taller than LOOK: its name and hp bar clear its follower's marks (55 px up)
	}

	/** Every unit's mp. */
	static final int MP = 20;

	/** A party member who is not on the map (2561). */
	static void member(DataOutputStream o, GameServer.Unit m) throws IOException {
		o.writeLong(m.id);
		o.writeUTF(m.name);
		o.writeInt(0);
		o.writeInt(0);
		o.writeInt(0);
		o.writeInt(m.hp);
		o.writeInt(MP);
		o.writeInt(4);
		o.writeShort(0);
		o.writeUTF(LOOK);
		o.writeByte(0);
	}

	static GameServer.Unit find(GameServer s, long id) {
		for (GameServer.Unit u : s.units) {
			if (u.id == id) {
				return u;
			}
		}
		for (GameServer.Unit u : s.party) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	/** attacker hits target for damage: the blow (1282), the target's new hp (1280), its death (5888), and a blow back at the player (1281, a tenth of the target's max hp) that may kill it (die). */
	static void hit(GameServer s, GameServer.Unit attacker, GameServer.Unit target, int damage) throws IOException {
		DataOutputStream o = s.msg(UNITS, 1282);
		o.writeLong(attacker.id);
		o.writeLong(target.id);
		target.hp = Math.max(0, target.hp - damage);
		hp(s, target);
		if (target.hp == 0) {
			body(s, target, false);
		} else if (attacker == s.player) {
			s.player.hp = Math.max(0, s.player.hp - target.maxHp / 10);
			o = s.msg(UNITS, 1281);
			o.writeLong(target.id);
			o.writeByte(0);
			o.writeInt(s.player.hp);
			if (s.player.hp == 0) {
				die(s);
			}
		}
	}

	/** The player's death: status 11 (the client's death dialog) and its body down (5888); the fight ends. */
	static void die(GameServer s) throws IOException {
		s.fight = null;
		s.msg(UNITS, 773).writeByte(11);
		body(s, s.player, false);
	}

	/** A unit's new hp (1280). */
	static void hp(GameServer s, GameServer.Unit u) throws IOException {
		DataOutputStream o = s.msg(UNITS, 1280);
		o.writeLong(u.id);
		o.writeByte(0);
		o.writeInt(u.hp);
	}

	/** A unit's body down on its death or up on its revival (5888). */
	static void body(GameServer s, GameServer.Unit u, boolean up) throws IOException {
		DataOutputStream o = s.msg(UNITS, 5888);
		o.writeLong(u.id);
		o.writeBoolean(up);
	}

	/** The player's frame, hp and max hp (770). */
	static void playerHp(GameServer s) throws IOException {
		DataOutputStream o = s.msg(UNITS, 770);
		o.writeShort(0);
		o.writeInt(s.player.hp);
		o.writeInt(s.player.maxHp);
	}

	/** The wolf's home cell (GameServer.wolf): it wanders within one cell of it. */
	static final int HOME_X = 43, HOME_Y = 42;
	static final java.util.Random RANDOM = new java.util.Random();

	/** Walk number no of the wolf: every 2 s, while it lives and is not fought, a step (1026) to a free passable cell beside it near home. */
	static void wander(final GameServer s, final GameServer.Peer p, final int no) throws IOException {
		if (no != s.walkNo) {
			return;
		}
		GameServer.Unit w = s.wolf;
		int gx = w.gx + RANDOM.nextInt(3) - 1, gy = w.gy + RANDOM.nextInt(3) - 1;
		boolean free = (s.cell(gx, gy)[0] & 0x40) != 0 && !(gx == s.player.gx && gy == s.player.gy);
		for (GameServer.Unit u : s.units) {
			free &= u.gx != gx || u.gy != gy;
		}
		if (w.hp > 0 && s.fight != w && free && Math.abs(gx - HOME_X) <= 1 && Math.abs(gy - HOME_Y) <= 1) {
			w.gx = gx;
			w.gy = gy;
			w.x = s.px(gx, gy);
			w.y = s.py(gx, gy);
			DataOutputStream o = s.msg(UNITS, 1026);
			o.writeLong(w.id);
			o.writeInt(w.x);
			o.writeInt(w.y);
		}
		s.later(p, 2000, () -> wander(s, p, no));
	}

	/** Milliseconds a harvest lasts once the client's cast (2053) is done. */
	static final int HARVEST = 6000;

	/** Pixels within which the player's fight goes on (the client starts one within 30). */
	static final int REACH = 60;

	/** A blow of the player's fight number no and its answer, then the next in 1.5 s while the fight goes on. */
	static void fight(final GameServer s, final GameServer.Peer p, final int no) throws IOException {
		GameServer.Unit u = s.fight;
		int dx = u == null ? 0 : u.x - s.player.x, dy = u == null ? 0 : u.y - s.player.y;
		if (no != s.fightNo || u == null || u.hp == 0 || s.player.hp == 0 || dx * dx + dy * dy >= REACH * REACH) {
			if (no == s.fightNo) {
				s.fight = null;
			}
			return;
		}
		hit(s, s.player, u, 10);
		s.later(p, 1500, () -> fight(s, p, no));
	}

	/** The units' part of GameServer.handle; false when id is none of theirs. */
	static boolean handle(GameServer s, int id, DataInputStream in) throws IOException {
		GameServer.Unit u;
		switch (id) {
		case 1280: // the player attacks: the fight goes on (fight) until 1285
			if ((u = find(s, in.readLong())) != null && u.hp > 0 && u != s.fight) {
				s.fight = u;
				fight(s, s.current, ++s.fightNo);
			}
			return true;
		case 1285: // the player stops fighting
			s.fight = null;
			return true;
		case 1793: // a skill on the target; a hostile one on the player itself is refused, the others heal
			String skill = in.readUTF();
			if ((u = find(s, in.readLong())) != null && u.hp > 0 && !(u == s.player && hostile(skill))) {
				DataOutputStream o = s.msg(UNITS, 1793);
				o.writeLong(s.player.id);
				o.writeLong(u.id);
				o.writeByte(3);
				if (hostile(skill)) {
					hit(s, s.player, u, 20);
				} else {
					u.hp = Math.min(u.maxHp, u.hp + 20);
					hp(s, u);
				}
			}
			return true;
		case 5378: // the companion attacks
			if ((u = find(s, in.readLong())) != null && u.hp > 0) {
				hit(s, s.companion, u, 10);
			}
			return true;
		case 2053: // harvest: the player gathers (16), or mines (9) on stony ground (tile 2), for HARVEST ms; then the structure is taken away
			if ((u = find(s, in.readLong())) != null && s.units.contains(u)) {
				final GameServer.Unit taken = u;
				final int x = s.player.x, y = s.player.y;
				s.msg(UNITS, 773).writeByte((s.cell(u.gx, u.gy)[1] & 3) == 2 ? 9 : 16);
				s.later(s.current, HARVEST, () -> {
					if (s.player.x == x && s.player.y == y && s.units.remove(taken)) { // not left (the dialog's answer, then a step)
						s.msg(UNITS, 773).writeByte(0);
						s.msg(UNITS, 1025).writeLong(taken.id);
					}
				});
			}
			return true;
		case 5888: // the dead player revives: full hp (770), status 0, its body up (5888)
			if (s.player.hp == 0) {
				s.player.hp = s.player.maxHp;
				s.msg(UNITS, 773).writeByte(0);
				playerHp(s);
				body(s, s.player, true);
			}
			return true;
		case 2561: // invite the unit with this id into the party; one on the map gets its hp (1030) and mp (1031) for the member list
			if ((u = find(s, Long.parseLong(in.readUTF()))) != null && !s.party.contains(u)) {
				s.party.add(u);
				member(s.msg(UNITS, 2561), u);
				if (s.units.contains(u)) {
					DataOutputStream o = s.msg(UNITS, 1030);
					o.writeLong(u.id);
					o.writeInt(u.hp);
					o = s.msg(UNITS, 1031);
					o.writeLong(u.id);
					o.writeInt(MP);
				}
				s.msg(UNITS, 8961).writeBoolean(true);
			}
			return true;
		case 2562: // the unit with this id leaves the party; the last one ends it (8961)
			if ((u = find(s, Long.parseLong(in.readUTF()))) != null && s.party.remove(u)) {
				s.msg(UNITS, 2562).writeLong(u.id);
				s.msg(UNITS, 8961).writeBoolean(s.party.size() > 1);
			}
			return true;
		case 5376: // take control of the companion
			companion(s.msg(UNITS, 5376), s.companion);
			return true;
		case 5377: // the companion stops at (x, y) and the keys go back to the player
			s.companion.x = in.readInt();
			s.companion.y = in.readInt();
			DataOutputStream o = s.msg(UNITS, 1029);
			o.writeLong(s.player.id);
			o.writeByte(0);
			return true;
		case 5393: // a step of the companion
			s.companion.x += in.readByte();
			s.companion.y += in.readByte();
			return true;
		}
		return false;
	}
}
