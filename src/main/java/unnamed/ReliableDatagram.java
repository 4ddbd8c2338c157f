package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import main.Decoder;

/**
 * This class represents a reliable datagram service, using
 * sequence numbers, acknowledgments and resend requests.
 */
public final class ReliableDatagram implements Runnable, MessageChannel {	

	/** URL of datagram connection */
	private String url;
		
	/** Thread that handles all reception */
	private ReceiveLoop receiveThread;
	
	/** Thread that handles all sending */
	private SendLoop sendThread;
	
	/** The receive queue */
	private PacketQueue receiveQueue = new PacketQueue(this, "receiver");
	
	/** The send queue */	
	private PacketQueue sendQueue    = new PacketQueue(this, "sender");
	
	/** The outgoing queue */
	private Vector outgoing = new Vector();
	
	/** State of this class: 0 before connecting, 1 connecting, 2 connected, 3 closed */
	private byte state  = 0;
	
	/** The current sequence number for outgoing reliable packets */
	private int sequence = -(Integer.MAX_VALUE - 1);
		
	/** The sequence number of the next expected packet */
	private int expectedSeq = -(Integer.MAX_VALUE - 1);
		
	/** These are the TYPE values for datagram packets.  
	 * They correspond to the 5th byte in the packet byte array. */
	private static byte TYPE_RESEND = 1;
	private static byte TYPE_ACK    = 2;
	private static byte TYPE_PING   = 3;
	private static byte TYPE_DATA   = 4;	
	
	/** 
	 * The Hashtable of message handlers associated with this channel. 
	 */
	private Hashtable handlers = new Hashtable();
	
	/**
	 * The maximum time between transmissions, to be used as a "ping."
	 */
	private static int IDLE_INTERVAL = 20000;
	
	/** The decoder used by this datagram service */
	private Decoder decoder = new Decoder();
	
	/** The connection used to send and receive data on */
	private DatagramConnection connection;
	
	/** The time of last activity */
	private long lastActivity = 0;
		
	/** Whether or not we have a rtt sample available */
	private boolean hasRttSample;
	
	/** The last sampled RTT */
	private int lastRtt;
	
	/** The start of RTT sampling */
	private int rttStart;
	
	/** The number of milliseconds that we'll allow a sequence number to wait to be 
	 * received before requesting a RESEND */
	private int rttThreshold;
	
	/** The number of retransmit requests we've sent */
	private static int retransmitCount;
	
	/** Last ack sequence we sent */
	private int lastAckSent = Integer.MIN_VALUE;
	
	/** 
	 * Encode/Decode keys: sendKey is used by 'encode', recvKey by 'decode'.
	 */
	private int sendKey = 7249722, recvKey = 7249722;
		
	/**
	 * Creates a new ReliableDatagram connection to the specified URL.
	 * 
	 * @param url
	 */
	public ReliableDatagram(String url) {
		super();
		this.state = 0;
		this.url    = url;
	}
	
	/**
	 * @see unnamed.MessageChannel#getState()
	 */
	public final byte getState() {
		return state;
	}	
	
	/**
	 * @see unnamed.MessageChannel#close()
	 */
	public final void close() {
		
		if (this.sendThread != null) {
			SendLoop.stop(sendThread);
			this.sendThread = null;
		}
		if (this.receiveThread != null) {
			ReceiveLoop.stop(this.receiveThread);
			this.receiveThread = null;
		}
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (IOException ioe) { }
			this.connection = null;
		}
		state = 3;
	}
	
	/**
	 * @see unnamed.MessageChannel#isClosed()
	 */
	public final boolean isClosed() {
		return state == 3;
	}
	
	/**
	 * @see unnamed.MessageChannel#dispatch(int)
	 */
	public final void dispatch(int frameStart) throws IOException {
		
		// Temporary packet object
		Packet packet = null;
		
		// Loop through all packets ready to handle
		while ( (packet = PacketQueue.takeReady(receiveQueue, frameStart)) != null) {

			// Each decode advances recvKey, so it stays in step with the sender's sendKey only
			// while data packets are decoded once each, in sequence order.
			packet.payload = this.decode(packet.payload);
			if (packet.payload == null || packet.payload.length < 1) {
				continue;
			}
			
			// Strip off encoded flag, and read data
			boolean wasEncoded = packet.payload[0] == 1;
			byte[] data = new byte[packet.payload.length - 1];
			System.arraycopy(packet.payload, 1, data, 0, data.length);
			if (wasEncoded) {
				data = this.decoder.decode(data);
			}
			if (data == null || data.length < 2) {
				continue;
			}
			
			short messageId = (short)(data[0] << 8 | data[1] & 0xFF);

			// Grab data payload off from the front of this packet
			byte[] payload = new byte[data.length - 2];
			System.arraycopy(data, 2, payload, 0, payload.length);
			
			// The top 2 bits of the message id select the handler
			Byte handlerKey = new Byte( (byte)(messageId >> 14 & 0x03) );
			
			// Route data to appropriate handler
			MessageHandler handler = (MessageHandler)this.handlers.get(handlerKey);
			if (handler == null) {
				continue;
			}
			handler.receive((short)(messageId & 0x3FFF), payload);
		}
	}

	/**
	 * Turns four bytes into an integer.
	 * @param one
	 * @param two
	 * @param three
	 * @param four
	 * @return
	 */
	private static int bytesToInt(byte one, byte two, byte three, byte four) {
		// Masking with 0xFF stops sign extension; bytes 80 00 00 01 give -2147483647.
		int b1 = (one   & 0xFF) << 24;
		int b2 = (two   & 0xFF) << 16;
		int b3 = (three & 0xFF) << 8;
		int b4 = four & 0xFF;
		return b1 | b2 | b3 | b4;
	}
	
	/**
	 * Sends a control packet of a certain type.
	 * @param type
	 */
	private void sendControl(byte type) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		Packet packet = new Packet(this);
		// Control packets carry the odd number below the next reliable one, so the receiver reads
		// them as non-reliable.
		stream.writeInt(this.sequence - 1);
		packet.seq = this.sequence - 1;
		
		stream.writeByte(type);
		
		// Send resend request
		if (type == TYPE_RESEND) {
			stream.writeInt(this.expectedSeq);

		// Send ack
		} else if (type == TYPE_ACK) {
			
			// Don't bother to send same ack again
			if (this.expectedSeq - 2 == this.lastAckSent) {
				return;
			}
			
			// Acks the last reliable number taken. On a fresh channel this is Integer.MIN_VALUE,
			// the initial lastAckSent, so no ack goes out before the first reliable packet.
			stream.writeInt(this.expectedSeq - 2);
			lastAckSent = this.expectedSeq - 2;

		// Send ping
		} else if (type != TYPE_PING) {
			return;
		}
		
		// Non-reliable, so pollSend never puts control packets in sendQueue and they are never
		// resent.
		packet.reliable = false;
		packet.payload = baos.toByteArray();
		this.outgoing.addElement(packet);
		stream.close();
		baos.close();
	}	
	
	/**
	 * @see unnamed.MessageChannel#send(byte, short, java.lang.String)
	 */
	public final synchronized void send(byte messageType, short action, String message) {

		// The first send starts the connecting thread; state 1 keeps later sends from starting
		// another. Packets wait in outgoing until state reaches 2.
		if (state == 0) {
			state = 1;
			this.receiveQueue.removeAllElements();
			this.outgoing.removeAllElements();
			this.sendQueue.removeAllElements();
			Thread t = new Thread(this);
			t.start();
		}
		
		// Try to send outgoing data
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(baos);
			byte[] payload;
			Byte type = new Byte(messageType);
			Packet packet = new Packet(this);
			
			// Body: two-byte action, then the handler's bytes or a writeUTF string (two-byte
			// length plus modified UTF-8).
			stream.writeShort(action);
			
			// Write string or bytes
			if (message == null) {
				// Get bytes from handler
				MessageHandler handler = (MessageHandler)this.handlers.get(type);
				payload = handler.buildPayload(action);
				if (payload == null) {
					return;
				}
				stream.write(payload);
			} else {
				stream.writeUTF(message);
			}
			
			packet.reliable = true;

			// Write data to packet payload
			payload = this.encode(baos.toByteArray());
			int pSequence = this.sequence;
			
			int seq  = pSequence;
			byte typeByte = TYPE_DATA;
			// Header: big-endian sequence, then the type byte. Example: sequence -2147483646 gives
			// 80 00 00 02 04.
			byte[] bytes = new byte[payload.length + 5];
			bytes[0] = (byte) (seq >>> 24);
			bytes[1] = (byte) (seq >>> 16);
			bytes[2] = (byte) (seq >>>  8);
			bytes[3] = (byte)  seq;
			bytes[4] = typeByte;
			System.arraycopy(payload, 0, bytes, 5, payload.length);
			packet.payload = bytes;
			packet.seq = this.sequence;
				
			// Increase sequence number (skip one number each time, for control packets)
			this.sequence++;
			this.sequence++;
			this.outgoing.addElement(packet);
			stream.close();
			baos.close();

		} catch (IOException ioe) { 
			ioe.printStackTrace();
		} 
	}
	
	/**
	 * Opens the connection and starts the receive and send threads.
	 */
	public final void run() {
				
		try {
			this.state = 1;
			this.connection = (DatagramConnection)Connector.open(this.url);
			if (this.connection != null) {				
				this.receiveThread = new ReceiveLoop(this);
				this.sendThread = new SendLoop(this);
				this.state = 2;
			} else {
				this.state = 3;
			}		
		} catch (final IOException e) {
			this.close();
			e.printStackTrace();
		}			
	}
	
	/** 
	 * @see unnamed.MessageChannel#registerHandler(unnamed.MessageHandler) 
	 */
	public final boolean registerHandler(MessageHandler handler) {
		Byte key = new Byte(handler.getType());
		if (this.handlers.containsKey(key)) {
			this.handlers.remove(key);
		}
		this.handlers.put(key, handler);
		return true;
	}
	
	/**
	 * Encodes the bytes and prepends an encoded checksum byte.
	 */
	private byte[] encode(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		
		// Increase key
		this.sendKey++;
		if (this.sendKey == Integer.MAX_VALUE) {
			this.sendKey = 7249722;
		}
		
		// Compute rolling check sum
		int checksum = 0;
		final int generator = this.sendKey;
		// The key is positive, so key % 256 is 0 to 255; for example 59 gives genByte ~59, which
		// is 0xC4.
		final byte genByte = (byte)~(generator % 256);
		for (int i = 0, len = bytes.length; i < len; i++) {
			// The checksum sums the plain signed bytes before each is encoded in place; the
			// caller's array is changed.
			checksum += bytes[i];
			bytes[i] = ReliableDatagram.encodeByte(bytes[i], genByte);
		}
		
		// Add check sum byte to front of data
		checksum = checksum % 256;
		byte[] encoded = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, encoded, 1, bytes.length);
		encoded[0] = ReliableDatagram.encodeByte((byte)checksum, genByte);
		
		return encoded;
	}	
	
	/**
	 * Decodes the bytes and strips the leading checksum byte.
	 */
	private byte[] decode(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		
		// Increase key
		this.recvKey++;
		if (this.recvKey == Integer.MAX_VALUE) {
			this.recvKey = 7249722;
		}
		if (bytes.length == 0) {
			return bytes;
		}
		
		final byte genByte = (byte)~(this.recvKey % 256);
		for (int i = 1, len = bytes.length; i < len; i++) {
			bytes[i] = ReliableDatagram.decodeByte(bytes[i], genByte);
		}
		bytes[0] = ReliableDatagram.decodeByte(bytes[0], genByte);
		
		// Remove check sum byte from front of data
		byte[] decoded = new byte[bytes.length - 1];
		System.arraycopy(bytes, 1, decoded, 0, bytes.length - 1);
		
		return decoded;
	}
	
	/** Encode a single byte */
	private static byte encodeByte(byte b, byte genByte) {
		int val = (b & 0xFF) + genByte;
		val %= 256;
		b = (byte)~(val & 0xFF);
		// Only the low 8 bits of this mask survive the byte cast; decodeByte applies the same XOR,
		// which cancels it.
		b ^= genByte << 4 | genByte >>> 4;
		return b;
	}
			
	/** One-byte decode helper */
	private static byte decodeByte(byte b, byte genByte) {
		// Undoes encodeByte in reverse order: XOR, NOT, then subtract genByte; adding 256 keeps
		// val non-negative.
		b ^= genByte << 4 | genByte >>> 4;
		b = (byte)~b;
		int val = (b & 0xFF) + 256 - genByte;
		b = (byte)(val % 256);
		return b;
	}
	
	/**
	 * Receives one datagram and processes it.
	 * 
	 * @param rd
	 */
	static void pollReceive(ReliableDatagram rd) throws IOException {
		
		// Receive packets
		if (rd.state == 2) {
			
			// Create a datagram and wait to receive it
			Datagram datagram = rd.connection.newDatagram(10480);
			// Blocks until a datagram arrives, which is why reception has its own thread.
			rd.connection.receive(datagram);
			
			// Process packet
			if (datagram.getLength() >= 5) {
				
				// Get packet array of bytes
				final byte[] temp = datagram.getData();
				final byte[] packet = new byte[datagram.getLength()];
				System.arraycopy(temp, 0, packet, 0, packet.length);
				
				// Read sequence number
				final int seq = bytesToInt(packet[0], packet[1], packet[2], packet[3]);
				// Even numbers are reliable; -3 % 2 is -1, so testing for 0 also works for
				// negatives.
				final boolean reliable = (seq % 2 == 0);
								
				// Read message type
				final byte type = packet[4];
				
				// Handle type
				// ACK -- Remove packet from sendQueue
				if (type == TYPE_ACK) {
					if (packet.length < 9) {
						return;
					}
					final int ackSeq = (int)bytesToInt(packet[5], packet[6], packet[7], packet[8]);
					// Drops every queued packet numbered up to ackSeq, so none of them can be
					// resent.
					PacketQueue.removeAcked(rd.sendQueue, ackSeq);
		
				// RESEND -- Re-send packet
				} else if (type == TYPE_RESEND) {
					if (packet.length < 9) {
						return;
					}
					final int resendSeq = (int)bytesToInt(packet[5], packet[6], packet[7], packet[8]);

					// Attempt to resend packet out
					final Packet resendPacket = PacketQueue.findBySeq(rd.sendQueue, resendSeq);
					if (resendPacket == null) {
						System.out.println("lỗi! gói yêu cầu không tồn tại");
					} else {
						// Goes to the front of outgoing, ahead of new packets; the already-encoded
						// bytes go out unchanged, and pollSend adds the packet to sendQueue again.
						rd.outgoing.insertElementAt(resendPacket, 0);
					}
								
				} else if (type == TYPE_PING) {
				// PING -- does nothing

				// DATA -- add to data queue
				} else if (type == TYPE_DATA) {
				
					// Get payload, set up packet, and insert into receive queue
					byte[] payload = new byte[packet.length - 5];
					System.arraycopy(packet, 5, payload, 0, payload.length);
					
					Packet dataPacket = new Packet(rd, seq, reliable, payload, type);
					PacketQueue.insertSorted(rd.receiveQueue, dataPacket);
				}				
			}			
		}		
	}
	
	/**
	 * Sends any outgoing messages.
	 * 
	 * @param rd
	 */
	static void pollSend(ReliableDatagram rd) throws IOException {
		
		if (rd.state == 2) {
		
			// Send a ping if nothing was sent for too long
			if (System.currentTimeMillis() - rd.lastActivity > IDLE_INTERVAL) {
				// lastActivity starts at 0, so the first poll after connecting sends a ping; it
				// goes out in the loop below.
				rd.sendControl(TYPE_PING);
				rd.lastActivity = System.currentTimeMillis();
			}	 		

				// Loop through and send packets
				while (rd.outgoing.size() > 0) {
					final Packet packet = (Packet)rd.outgoing.elementAt(0);
					
					// If this is a reliable packet, then
					// add it to the send queue before sending it across.
					// This allows a re-send of it if the other side requests one.
					byte[] packetByte = packet.payload;
					final Datagram datagram = rd.connection.newDatagram(packetByte, packetByte.length);
					if (packet.reliable) {
						// Queued for resend before it goes out, so a RESEND arriving right after
						// can find it.
						PacketQueue.insertSorted(rd.sendQueue, packet);
					}
					rd.outgoing.removeElement(packet);
					
					rd.connection.send(datagram);
					rd.lastActivity = System.currentTimeMillis();
				}
		}
	}
		
	static byte getAckType() {
		return TYPE_ACK;
	}
	
	static void sendControlOf(ReliableDatagram datagram, byte type) throws IOException {
		datagram.sendControl(type);
	}
	
	static int getExpectedSeq(ReliableDatagram datagram) {
		return datagram.expectedSeq;
	}
	
	/**
	 * The first call starts timing with a 300 ms threshold; past it, a RESEND for expectedSeq goes
	 * out and timing restarts with 2000 ms. Example: start 1000, a resend at 1301, the next no
	 * sooner than 3302.
	 */
	static void updateRtt(ReliableDatagram dgram, int frameStart) throws IOException {
			
		// Wait for packet to show up
		if (dgram.hasRttSample) {
			
			dgram.lastRtt = frameStart - dgram.rttStart;
			
			// If we've waited too long for this packet,
			// then tell the server to send it again.
			if (dgram.lastRtt > dgram.rttThreshold) {
				
				// Try again in 2 seconds.
				dgram.rttThreshold = 2000;
				dgram.rttStart = frameStart;
								
				// Send retransmit request packet
				retransmitCount++;
				dgram.sendControl(TYPE_RESEND);
			}
			
		// Not waiting for packet to show up,
		// so start sampling the RTT
		} else {

			// Prepare to wait to receive latest packet in sequence
			dgram.hasRttSample = true;
			dgram.rttStart     = frameStart;
			dgram.rttThreshold = 300;
		}
	}
	
	static void resetRtt(ReliableDatagram datagram) {
		datagram.hasRttSample = false;
	}
	
	static int advanceExpectedSeq(ReliableDatagram datagram, int seqAmount) {
		datagram.expectedSeq += seqAmount;
		return datagram.expectedSeq;
	}
	
}
