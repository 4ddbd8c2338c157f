package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the game-server stand-in (GameServer): what the skill bar's actions ask for. The panels
 * (1536, 2308, 2821, 3075, 3328) are forms built from the stand-in's world; 770 (01) lets the
 * player rest, 1561 (05-07) takes the move mode, 8193 (017) calls the nearest minion. The panels'
 * items take in the nearest other player and let members go (2561, 2562 in UnitReplies), open the
 * world map (516), open a link to the stand-in's own address and rename the companion (8196).
 * The client holds its keys back while it waits for a panel (and for 770): each form given it
 * hands them back with its open script setOpe(true).
 */
final class PanelReplies {
	static final int UNITS = GameServer.UNITS, STATUS = GameServer.STATUS;

	private PanelReplies() {
	}

	/** The unit of kind nearest to the player, not in the party; null if there is none. */
	static GameServer.Unit nearest(GameServer s, int kind) {
		GameServer.Unit best = null;
		for (GameServer.Unit u : s.units) {
			if (u.kind == kind && !s.party.contains(u) && (best == null || dist(s.player, u) < dist(s.player, best))) {
				best = u;
			}
		}
		return best;
	}

	static int dist(GameServer.Unit a, GameServer.Unit b) {
		return Math.abs(a.gx - b.gx) + Math.abs(a.gy - b.gy);
	}

	/** A form as StatusHandler loads it: closed by the right soft key, the keys handed back on opening. */
	static String form(String name, String title, String size, String body) {
		return "<form nm='" + name + "' tl='" + title + "'" + size + " open='setOpe(true)' ob='disap()'>" + body + "</form>";
	}

	static String line(GameServer.Unit u) {
		return esc(u.name) + " " + u.hp + "/" + u.maxHp + "<br/>";
	}

	/** A name as form text and attribute value. */
	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	/** An item of a panel: command cmd, hot key hk; it closes the panel. */
	static String item(String cmd, int hk, String label) {
		return "<a cmd='" + cmd + "' hk='" + hk + "' oc='disap()'>" + esc(label) + "</a><br/>";
	}

	/** The panel asked for with id, from the world as it is now. */
	static String panel(GameServer s, int id) {
		StringBuilder b = new StringBuilder();
		switch (id) {
		case 1536: // the player
			return form("me", "Nhân vật", "", line(s.player) + "Ô " + s.player.gx + "," + s.player.gy + "<br/>" + s.zoneName + "<br/>"
					+ item("url:http://127.0.0.1:" + s.port + "/" + s.player.id, 1, "Trang chủ"));
		case 2308: // the units around, nearest first
			List<GameServer.Unit> around = new ArrayList<GameServer.Unit>(s.units);
			around.sort(Comparator.comparingInt(u -> dist(s.player, u)));
			for (GameServer.Unit u : around) {
				b.append(dist(s.player, u)).append(": ").append(line(u));
			}
			return form("around", "Xung quanh", "", b.toString());
		case 2821: // the party
			int k = 1;
			for (GameServer.Unit m : s.party) {
				b.append(m == s.player ? line(m) : item("n:2562:" + m.id, k++, "Rời: " + m.name + " " + m.hp + "/" + m.maxHp));
			}
			GameServer.Unit other = nearest(s, 0);
			if (other != null && s.party.size() < 5) {
				b.append(item("n:2561:" + other.id, 9, "Mời: " + other.name));
			}
			return form("party", "Đội", "", b.toString());
		case 3075: // the map
			return form("map", "Bản đồ", "", s.zoneName + "<br/>" + s.mapWidth * GameServer.BLOCK + "x" + s.mapHeight * GameServer.BLOCK + "<br/>"
					+ item("n:516", 1, "Bản đồ thế giới"));
		default: // 3328: the companion, and a field for its name
			String name = esc(s.companion.name);
			return form("pet", "Bạn đồng hành", "", line(s.companion) + "<i nm='ten' t='e' len='12' w='100' v='" + name + "' s='" + name + "'/><br/>"
					+ item("n:8196", 1, "Đổi tên"));
		}
	}

	static void handle(GameServer s, int id, DataInputStream in) throws IOException {
		DataOutputStream o;
		switch (id) {
		case 1536: case 2308: case 2821: case 3075: case 3328:
			s.msg(STATUS, id).writeUTF(panel(s, id));
			break;
		case 770: // rest: a twentieth of the max hp back (not to the dead); frame, hp, max hp
			if (s.player.hp > 0) {
				s.player.hp = Math.min(s.player.maxHp, s.player.hp + s.player.maxHp / 20);
			}
			UnitReplies.playerHp(s);
			s.msg(STATUS, 1536).writeUTF(form("rest", "Nghỉ ngơi", " w='120' h='50' lc='2'", line(s.player)));
			break;
		case 1561: // the move mode
			s.moveMode = in.readByte();
			System.out.println("move mode " + s.moveMode);
			break;
		case 516: { // the world map: a kind per block (6 the zone's, 3 with walls, 1 open ground)
			o = s.msg(GameServer.MAP, 516);
			o.writeByte(s.mapHeight);
			o.writeByte(s.mapWidth);
			for (int bx = 0; bx < s.mapWidth; bx++) {
				for (int by = 0; by < s.mapHeight; by++) {
					byte[] data = s.block(bx, by);
					int kind = 1;
					for (int i = 0; i < data.length; i += 4) {
						kind = (data[i] & 0x40) == 0 ? 3 : kind;
					}
					o.writeByte(s.zone[0] / GameServer.BLOCK == bx && s.zone[1] / GameServer.BLOCK == by ? 6 : kind);
				}
			}
			break;
		}
		case 8196: { // the companion's new name from the field "ten=NAME", then shown on the map
			String name = in.readUTF();
			name = name.substring(name.indexOf('=') + 1);
			if (name.length() > 0) {
				s.companion.name = name;
				o = s.msg(UNITS, 8196);
				o.writeLong(s.companion.id);
				o.writeUTF(name);
			}
			break;
		}
		case 8193: { // call: the nearest minion answers with its effect
			GameServer.Unit m = nearest(s, 4);
			s.msg(UNITS, 8193).writeLong(m != null ? m.id : s.player.id);
			break;
		}
		}
	}
}
