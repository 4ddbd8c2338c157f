package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Stand-in for the game server, which is not part of this tree: a small plain-Java program that
 * accepts the client's TCP probe (ConnectThread) and speaks the client's datagram framing
 * (ReliableDatagram, PacketQueue, Packet mirrored) on the same port, default 10086. It keeps a
 * small world of its own and answers each client message from it; message cases go in
 * {@link #handle}, one switch on the message id. Run: java -Dserver.port=10086 server.GameServer.
 */
public class GameServer implements Runnable {

	/** Handler bits the client routes by (top 2 bits of the id): PacketHandler, PacketCodec, StatusHandler. */
	public static final int MAP = 1, UNITS = 2, STATUS = 3;

	static final int TYPE_RESEND = 1, TYPE_ACK = 2, TYPE_PING = 3, TYPE_DATA = 4;
	static final int FIRST_SEQ = -(Integer.MAX_VALUE - 1), FIRST_KEY = 7249722, BLOCK = 32;

	// ---- the world ----

	/** Map size in blocks of BLOCK x BLOCK cells. */
	public int mapWidth = 4, mapHeight = 4;
	public String zoneName = "Zone 1";

	/** One unit of the world: the player, the companion, party members, monsters, structures, minions... */
	public static class Unit {
		public long id;
		public int kind, gx, gy, hp, maxHp, x, y;
		public String name;

		Unit(long id, int kind, String name, int gx, int gy, int hp) {
			this.id = id; this.kind = kind; this.name = name; this.gx = gx; this.gy = gy; this.hp = maxHp = hp;
		}
	}

	/** The player; kinds of the others follow PacketCodec's 1024 sub-types (1 marker, 2/5 structure, 3 companion, 4 minion). */
	public Unit player = new Unit(1001, 0, "Player", 40, 40, 100);
	public Unit companion = new Unit(2001, 3, "Companion", 41, 41, 80);
	public List<Unit> party = new ArrayList<Unit>(), units = new ArrayList<Unit>();

	/** A monster that wanders around its home cell and fights back hard enough to kill the player. */
	public Unit wolf = new Unit(3002, 4, "Wolf", UnitReplies.HOME_X, UnitReplies.HOME_Y, 150);

	{
		party.add(player);
		party.add(new Unit(1002, 0, "Member", 38, 42, 90));
		units.add(companion); // one of each kind, within the client's targeting range (80 px)
		units.add(new Unit(3001, 1, "Monster", 42, 38, 50));
		units.add(new Unit(4001, 2, "Structure", 41, 40, 200));
		units.add(new Unit(4002, 2, "Rock", 36, 35, 200)); // on stony ground (tile 2): harvesting it is mining
		units.add(new Unit(5001, 4, "Minion", 40, 42, 30));
		units.add(wolf);
		units.add(new Unit(2002, 3, "Pet", 38, 40, 60)); // another companion: the one under control opens its menu (back)
		units.add(new Unit(6001, 0, "Other", 39, 41, 90)); // the last one answers chat lines
	}

	/** The ids of the names the player has written to privately: a unit's own, else one given on the first line and kept. */
	final Map<String, Long> chatIds = new HashMap<String, Long>();

	long chatId(String name) {
		for (Unit u : units) {
			if (u.name.equals(name)) {
				return u.id;
			}
		}
		if (!chatIds.containsKey(name)) {
			chatIds.put(name, 7001L + chatIds.size());
		}
		return chatIds.get(name);
	}

	/** The unit the player fights (1280 until 1285, a death or the player out of reach), null when none; fights and walks are numbered so that an old one stops. */
	public Unit fight;
	int fightNo, walkNo;

	/**
	 * The four bytes of a map cell as TileMap reads them: word (bit 15 ground drawn in the scroll
	 * buffer, bit 14 passable, bits 0-9 the tile of /refe.refx: 1 and 2 ground, 3 wall), detail, height.
	 */
	public byte[] cell(int gx, int gy) {
		boolean wall = gx % 16 == 12 && gy % 16 < 8;
		int word = wall ? 3 : 0xC000 | 1 + ((gx >> 2) + (gy >> 2) & 1);
		return new byte[] { (byte) (word >> 8), (byte) word, 0, 0 };
	}

	/** Block (bx, by) as 518 carries it: cell (bx * 32 + i, by * 32 + j) at (i * 32 + j) * 4; null outside the map. */
	public byte[] block(int bx, int by) {
		if (bx < 0 || by < 0 || bx >= mapWidth || by >= mapHeight) {
			return null;
		}
		byte[] data = new byte[BLOCK * BLOCK * 4];
		for (int i = 0; i < BLOCK; i++) {
			for (int j = 0; j < BLOCK; j++) {
				System.arraycopy(cell(bx * BLOCK + i, by * BLOCK + j), 0, data, (i * BLOCK + j) * 4, 4);
			}
		}
		return data;
	}

	/** Pixel position of a cell, as TileMap.toScreenX/toScreenY place it (inverse of toGridX/toGridY). */
	public int px(int gx, int gy) {
		return 40 * (gx - gy) / 2 + 40 * mapHeight * BLOCK / 2;
	}

	public int py(int gx, int gy) {
		return 20 * (gx + gy) / 2 + 10;
	}

	/** A zone of cells (gx, gy) to (gx + 2, gy + 2) as 520 sends it: gx, gy, extent in x, extent in y. */
	public int[] zone = { 48, 40, 2, 2 };

	/** The move mode the client last sent (1561). */
	public int moveMode;

	public boolean inZone(int gx, int gy) {
		return gx >= zone[0] && gx <= zone[0] + zone[2] && gy >= zone[1] && gy <= zone[1] + zone[3];
	}

	/** The player at pixel (x, y), and its cell as TileMap.toGridX/toGridY find it. */
	void place(int x, int y) {
		player.x = x;
		player.y = y;
		player.gx = (y + (x - px(0, 0)) * 20 / 40) / 20;
		player.gy = (y - (x - px(0, 0)) * 20 / 40) / 20;
	}

	/**
	 * Answers one message from the client (its id carries no handler bits). Start each answer with
	 * msg(handler, id) and write its body to the stream returned; it is sent when the next starts.
	 */
	void handle(Peer p, int id, DataInputStream in) throws IOException {
		DataOutputStream o;
		switch (id) {
		case 513: // enter the world: map header, the player's position, the zones (520); from inside a zone: pushed out (514)
			if (inZone(player.gx, player.gy)) {
				msg(MAP, 514);
				break;
			}
			o = msg(MAP, 513);
			o.writeUTF("1");
			o.writeUTF(zoneName);
			o.writeUTF("");
			o.writeShort(mapWidth);
			o.writeShort(mapHeight);
			if (player.x == 0) {
				place(px(player.gx, player.gy), py(player.gx, player.gy));
			}
			o.writeInt(player.x);
			o.writeInt(player.y);
			p.blockRequests = 0;
			o = msg(MAP, 520);
			o.writeUTF(zoneName);
			o.writeByte(0); // map mode
			o.writeByte(1);
			o.writeShort(zone[0]);
			o.writeShort(zone[1]);
			o.writeByte(zone[2]);
			o.writeByte(zone[3]);
			o.writeByte(0);
			o.writeUTF("Exit");
			p.blocksSent.clear();
			break;
		case 512: { // block request -> 518: 0 data, 3 sent since 513 (region = by * mapWidth + bx), 2 empty
			int bx = in.readShort(), by = in.readShort();
			byte[] data = block(bx, by);
			o = msg(MAP, 518);
			if (data == null) {
				o.writeByte(2);
			} else if (!p.blocksSent.add(by * mapWidth + bx)) {
				o.writeByte(3);
				o.writeByte(by * mapWidth + bx);
			} else {
				o.writeByte(0);
				o.writeShort(data.length);
				o.write(data);
			}
			if (++p.blockRequests == 9) { // the nine blocks around the player are out: the player's record
				writePlayer(msg(UNITS, 768));
				UnitReplies.spawn(this);
			}
			break;
		}
		case 768: // the player's position on leaving a zone
			place(in.readInt(), in.readInt());
			break;
		case 776: // a step: the pixels moved since the last one
			place(player.x + in.readByte(), player.y + in.readByte());
			break;
		case 778: { // route the player to the cell "x:y" the client found no path to: it is put on the passable cell nearest to it (769)
			String to = in.readUTF();
			int gx = Integer.parseInt(to.substring(0, to.indexOf(':'))), gy = Integer.parseInt(to.substring(to.indexOf(':') + 1));
			int bx = player.gx, by = player.gy;
			for (int i = 0; i < mapWidth * BLOCK; i++)
				for (int j = 0; j < mapHeight * BLOCK; j++)
					if ((cell(i, j)[0] & 0x40) != 0 && (i - gx) * (i - gx) + (j - gy) * (j - gy) < (bx - gx) * (bx - gx) + (by - gy) * (by - gy)) {
						bx = i;
						by = j;
					}
			place(px(bx, by), py(bx, by));
			o = msg(UNITS, 769);
			o.writeInt(player.x);
			o.writeInt(player.y);
			break;
		}
		case 1536: case 2308: case 2821: case 3075: case 3328: // a panel (PanelReplies.panel)
		case 770: case 1561: case 8193: // skill-bar actions 01, 05-07, 017
		case 516: case 8196: // the world map, the companion's name (panel items)
			PanelReplies.handle(this, id, in);
			break;
		case 2048: { // chat "channel:recipient:text": echoed to the sender, then answered by the recipient (or another player) a few seconds later
			String[] chat = in.readUTF().split(":", 3);
			int channel = Integer.parseInt(chat[0]);
			Unit other = units.get(units.size() - 1);
			boolean toOther = channel == 0 && chat[1].length() > 0;
			long otherId = toOther ? chatId(chat[1]) : other.id;
			o = msg(STATUS, 2048);
			o.writeByte(channel);
			o.writeLong(toOther ? otherId : player.id);
			o.writeUTF(toOther ? chat[1] : player.name);
			o.writeUTF(chat[2]);
			o.writeBoolean(true);
			later(p, 3000, () -> {
				DataOutputStream a = msg(STATUS, 2048);
				a.writeByte(channel);
				a.writeLong(otherId);
				a.writeUTF(toOther ? chat[1] : other.name);
				a.writeUTF("Re: " + chat[2]);
				a.writeBoolean(false);
			});
			break;
		}
		default:
			UnitReplies.handle(this, id, in);
			break;
		}
	}

	/** The player's record as PlayerCharacter.loadState reads it. */
	void writePlayer(DataOutputStream o) throws IOException {
		o.writeInt(player.hp);
		o.writeInt(player.maxHp);
		o.writeLong(player.id);
		o.writeByte(1); // job
		o.writeByte(0);
		o.writeByte(2); // power type << 1
		o.writeShort(10); // level
		o.writeUTF(player.name);
		o.writeInt(player.hp);
		o.writeInt(50); // energy, rage, their limits
		o.writeInt(0);
		o.writeInt(player.maxHp);
		o.writeInt(50);
		o.writeInt(100);
		o.writeByte(0); // state
		o.writeByte(4); // speed
		o.writeByte(0); // weapon type
		o.writeByte(30); // idle timeout
		o.writeUTF("1,1,1,1,1,0,1,2"); // appearance (Loader.loadBytes)
		o.writeByte(0); // badge
	}

	// ---- the link: ReliableDatagram mirrored ----

	/** One client, known by its address. */
	class Peer {
		final SocketAddress address;
		int sequence = FIRST_SEQ, expectedSeq = FIRST_SEQ, sendKey = FIRST_KEY, recvKey = FIRST_KEY;
		int lastAck = Integer.MIN_VALUE, blockRequests;
		long waitingSince;
		final TreeMap<Integer, byte[]> received = new TreeMap<Integer, byte[]>(), sent = new TreeMap<Integer, byte[]>();
		final Set<Integer> blocksSent = new HashSet<Integer>();

		Peer(SocketAddress address) {
			this.address = address;
		}
	}

	public int port;
	DatagramSocket socket;
	ServerSocket probe;
	final Map<SocketAddress, Peer> peers = new HashMap<SocketAddress, Peer>();
	private ByteArrayOutputStream message;
	Peer current;
	private volatile boolean running;

	/** Ids received, in order (for a look from tests). */
	public final List<Integer> log = Collections.synchronizedList(new ArrayList<Integer>());

	/** Runs the stand-in's own moves (later). */
	final Timer timer = new Timer(true);

	/** Something the stand-in does by itself, later; it writes its messages with msg. */
	interface Task {
		void run() throws IOException;
	}

	/** Runs task for client p after delay ms, as if p had just sent a message. */
	void later(final Peer p, long delay, final Task task) {
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (GameServer.this) {
					if (!running) {
						return;
					}
					current = p;
					try {
						task.run();
						flush();
					} catch (IOException e) {
						message = null;
					}
				}
			}
		}, delay);
	}

	/** Data packets to lose on purpose: the next n from the client, the next n to it. */
	public volatile int dropIn, dropOut;

	/** A server on port; 0 takes a free one (port then holds it once started). */
	public GameServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(Integer.getInteger("server.port", 10086));
		server.start();
		System.out.println("game server stand-in on port " + server.port);
		synchronized (server) {
			while (true) {
				try {
					server.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void start() throws IOException {
		socket = new DatagramSocket(port);
		port = socket.getLocalPort();
		socket.setSoTimeout(100);
		probe = new ServerSocket(port);
		running = true;
		daemon(this);
		daemon(new Runnable() {
			public void run() {
				while (running) {
					try {
						Socket s = probe.accept();
						s.getInputStream().read();
						s.close();
					} catch (IOException e) {
					}
				}
			}
		});
	}

	/** The stand-in's threads leave a finished JVM free to end. */
	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		running = false;
		timer.cancel();
		socket.close();
		try {
			probe.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		byte[] buffer = new byte[10480];
		while (running) {
			try {
				DatagramPacket d = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(d);
					Peer p = peers.get(d.getSocketAddress());
					if (p == null) {
						peers.put(d.getSocketAddress(), p = new Peer(d.getSocketAddress()));
					}
					byte[] packet = new byte[d.getLength()];
					System.arraycopy(buffer, 0, packet, 0, packet.length);
					receive(p, packet);
				} catch (SocketTimeoutException e) {
				}
				for (Peer p : peers.values()) {
					askResend(p);
				}
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	synchronized void receive(Peer p, byte[] packet) throws IOException {
		if (packet.length < 5) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		int seq = in.readInt(), type = in.readByte();
		if (type == TYPE_ACK && packet.length >= 9) {
			p.sent.headMap(in.readInt(), true).clear();
		} else if (type == TYPE_RESEND && packet.length >= 9) {
			byte[] again = p.sent.get(in.readInt());
			if (again != null) {
				send(p, again);
			}
		} else if (type == TYPE_DATA) {
			if (dropIn > 0) {
				dropIn--;
				return;
			}
			byte[] payload = new byte[packet.length - 5];
			System.arraycopy(packet, 5, payload, 0, payload.length);
			if (seq >= p.expectedSeq) {
				p.received.put(seq, payload);
			}
			while (p.received.containsKey(p.expectedSeq)) {
				take(p, p.received.remove(p.expectedSeq));
				p.expectedSeq += 2;
			}
			control(p, TYPE_ACK, p.expectedSeq - 2);
		}
	}

	/** One data packet in order: unscramble, check, read the id and answer. */
	private void take(Peer p, byte[] bytes) throws IOException {
		p.recvKey = p.recvKey + 1 == Integer.MAX_VALUE ? FIRST_KEY : p.recvKey + 1;
		byte gen = (byte) ~(p.recvKey % 256);
		int checksum = 0;
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = decodeByte(bytes[i], gen);
			checksum += i > 0 ? bytes[i] : 0;
		}
		if (bytes.length < 3 || (byte) (checksum % 256) != bytes[0]) {
			System.out.println("bad packet from " + p.address);
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 1));
		int id = in.readShort();
		log.add(id);
		current = p;
		try {
			handle(p, id, in);
			flush();
		} catch (IOException e) {
			message = null;
			System.out.println("message " + id + " not understood: " + e);
		}
	}

	/** Starts a message to the current client (and sends the one before it). */
	DataOutputStream msg(int handler, int id) throws IOException {
		flush();
		message = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(message);
		o.writeShort(handler << 14 | id);
		return o;
	}

	private void flush() throws IOException {
		if (message != null) {
			sendData(current, message.toByteArray());
			message = null;
		}
	}

	/** Sends one reliable data packet: flag byte (1 = packed with Decoder's scheme), then id and body, scrambled. */
	void sendData(Peer p, byte[] idAndBody) throws IOException {
		boolean packed = idAndBody.length > 100;
		byte[] body = packed ? pack(idAndBody) : idAndBody;
		byte[] plain = new byte[body.length + 1];
		plain[0] = (byte) (packed ? 1 : 0);
		System.arraycopy(body, 0, plain, 1, body.length);
		byte[] encoded = encode(p, plain);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(p.sequence);
		o.writeByte(TYPE_DATA);
		o.write(encoded);
		p.sent.put(p.sequence, b.toByteArray());
		p.sequence += 2;
		if (dropOut > 0) {
			dropOut--;
		} else {
			send(p, b.toByteArray());
		}
	}

	private void control(Peer p, int type, int value) throws IOException {
		if (type == TYPE_ACK) {
			if (value == p.lastAck) {
				return;
			}
			p.lastAck = value;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(p.sequence - 1);
		o.writeByte(type);
		o.writeInt(value);
		send(p, b.toByteArray());
	}

	/** As the client's PacketQueue: a gap waits 300 ms, then a resend request every 2 s. */
	private synchronized void askResend(Peer p) throws IOException {
		if (p.received.isEmpty()) {
			p.waitingSince = 0;
			return;
		}
		long now = System.currentTimeMillis();
		if (p.waitingSince == 0) {
			p.waitingSince = now - 1700;
		} else if (now - p.waitingSince > 2000) {
			p.waitingSince = now;
			control(p, TYPE_RESEND, p.expectedSeq);
		}
	}

	private void send(Peer p, byte[] bytes) throws IOException {
		socket.send(new DatagramPacket(bytes, bytes.length, p.address));
	}

	/** ReliableDatagram.encode: the key rises by one per packet; checksum byte in front. */
	private byte[] encode(Peer p, byte[] bytes) {
		p.sendKey = p.sendKey + 1 == Integer.MAX_VALUE ? FIRST_KEY : p.sendKey + 1;
		byte gen = (byte) ~(p.sendKey % 256);
		int checksum = 0;
		byte[] encoded = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++) {
			checksum += bytes[i];
			encoded[i + 1] = encodeByte(bytes[i], gen);
		}
		encoded[0] = encodeByte((byte) (checksum % 256), gen);
		return encoded;
	}

	private static byte encodeByte(byte b, byte gen) {
		b = (byte) ~(((b & 0xFF) + gen) % 256 & 0xFF);
		return (byte) (b ^ (gen << 4 | gen >>> 4));
	}

	private static byte decodeByte(byte b, byte gen) {
		b = (byte) ~(b ^ (gen << 4 | gen >>> 4));
		return (byte) (((b & 0xFF) + 256 - gen) % 256);
	}

	/** Decoder's scheme: count n >= 0 then n + 1 plain bytes, or n < 0 then one byte repeated 1 - n times. */
	static byte[] pack(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length;) {
			int run = 1;
			while (i + run < data.length && run < 128 && data[i + run] == data[i]) {
				run++;
			}
			if (run > 1) {
				out.write(1 - run);
				out.write(data[i]);
				i += run;
			} else {
				int start = i++;
				while (i < data.length && i - start < 128 && (i + 1 >= data.length || data[i + 1] != data[i])) {
					i++;
				}
				out.write(i - start - 1);
				out.write(data, start, i - start);
			}
		}
		return out.toByteArray();
	}
}
