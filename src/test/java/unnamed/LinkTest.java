/*
 * Runs ReliableDatagram against a GameServer on a free loopback port, started before and stopped
 * after each test. A type-1 handler collects each reply and builds each request from target.
 * requestBlocks sends n block requests and pumps dispatch until n replies come. It checks them
 * against the server's own blocks and log, then waits for the send queue to empty.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** The client's ReliableDatagram against the server stand-in on loopback. */
public class LinkTest {

	GameServer server = new GameServer(0);
	ReliableDatagram link;
	List<byte[]> blocks = new Vector<byte[]>();
	short[] target = new short[2];

	@Before
	public void open() throws IOException {
		server.start();
		link = new ReliableDatagram("datagram://127.0.0.1:" + server.port);
		link.registerHandler(new MessageHandler() {
			public byte getType() {
				return 1;
			}

			public void receive(short id, byte[] payload) {
				blocks.add(payload);
			}

			public byte[] buildPayload(short id) throws IOException {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// bx goes in the high 16 bits and by in the low: target {2, 0} writes 0x00020000,
				// which the server reads as the shorts 2 and 0.
				new DataOutputStream(bytes).writeInt(target[0] << 16 | target[1]);
				return bytes.toByteArray();
			}
		});
	}

	@After
	public void close() {
		link.close();
		server.stop();
	}

	/** Asks for blocks (0,0), (1,0), ... (n-1,0) and checks each 518 against the stand-in's world, in order. */
	void requestBlocks(int n) throws Exception {
		for (short i = 0; i < n; i++) {
			target[0] = i;
			link.send((byte) 1, (short) 512, null);
		}
		for (long end = System.currentTimeMillis() + 10000; blocks.size() < n && System.currentTimeMillis() < end;) {
			// The link is pumped by dispatch here every 20 ms, for at most 10 s.
			link.dispatch((int) System.currentTimeMillis());
			Thread.sleep(20);
		}
		assertEquals(n, blocks.size());
		for (int i = 0; i < n; i++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(blocks.get(i)));
			assertEquals(0, in.readByte());
			byte[] data = new byte[in.readShort()];
			in.readFully(data);
			assertArrayEquals("block " + i, server.block(i, 0), data);
		}
		// Exactly n requests in the server's log: a resent packet is not handled twice.
		assertEquals(Collections.nCopies(n, 512), server.log);
		for (long end = System.currentTimeMillis() + 3000; queued() > 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals("acked", 0, queued());
	}

	int queued() throws Exception {
		Field f = ReliableDatagram.class.getDeclaredField("sendQueue");
		f.setAccessible(true);
		return ((Vector) f.get(link)).size();
	}

	@Test
	public void messagesArriveInOrderUnscrambledAndAcksEmptyTheSendQueue() throws Exception {
		requestBlocks(4);
	}

	@Test
	public void lostPacketsAreResentBothWays() throws Exception {
		// The first data packet each way is lost, so both sides must ask for it again.
		server.dropIn = 1;
		server.dropOut = 1;
		requestBlocks(3);
	}
}
