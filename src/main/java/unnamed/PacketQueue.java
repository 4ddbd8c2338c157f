package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * This class represents a queue of packets, typically to be sent or
 * to be received. 
 */
final class PacketQueue extends Vector {

	/** The enclosing datagram object */
	private final ReliableDatagram datagram;
	
	/** Time framestart that we last polled for ack send */
	private int lastPoll;
	
	/** An elapsed time amount reused in frames */
	private int elapsed;
	
	/**
	 * Creates an empty packet queue. 
	 */
	public PacketQueue(ReliableDatagram datagram, String logKey) {
		super();
		this.datagram = datagram;
	}
	
	/**
	 * Gets a packet that is ready to be handled.  A packet is ready to
	 * be handled if: 
	 * 
	 * (1) it is a reliable packet and its sequence number is the expected one
	 * (2) it is a nonreliable packet with sequence number just before the expected one
	 */
	private Packet takeReady(int frameStart) throws IOException {
		
		// Repeats only after a stale head packet is discarded; every other path returns.
		while (true) {
			// Send an ack when more than 2000 has passed since the last one
			elapsed = frameStart - this.lastPoll;
			// lastPoll starts at 0, so the first call with frameStart above 2000 sends an ack;
			// sendControl skips an ack that repeats the last one.
			if (elapsed > 2000) {
				ReliableDatagram.sendControlOf(datagram, ReliableDatagram.getAckType());
				this.lastPoll = frameStart;
			}
		
			if (size() == 0) {
				return null;
			}
		
			// Determine whether there's anything to use in the vector
			final Packet packet = (Packet)elementAt(0);
			if (packet == null) {
				break;
	
			// Next packet has sequence number greater than the sequence number
			// expected as the next on in the receive queue.  If there's a RTT
			// sample available, then check to make sure that it hasn't been
			// waiting too long.
			} else if (packet.seq > ReliableDatagram.getExpectedSeq(datagram)) {
				// A gap: the expected packet has not arrived yet. updateRtt starts timing and
				// later asks for a resend.
				ReliableDatagram.updateRtt(this.datagram, frameStart);
				return null;
					
			// A reliable packet is ready, so return it and delete it from the queue. 
			// We will represent reliable packets to be ready only if their sequence
			// numbers match the one expected as next on the queue.
			} else if (packet.reliable) {
				if (packet.seq == ReliableDatagram.getExpectedSeq(this.datagram)) {
					ReliableDatagram.resetRtt(this.datagram);
					// Reliable numbers are even, so the next one is two ahead; the odd number
					// between belongs to non-reliable packets.
					ReliableDatagram.advanceExpectedSeq(datagram, 2);
					removeElementAt(0);
					return packet;
					
				} 
				
				// This is an old packet -- delete it, but don't return it.			
				else if (packet.seq < ReliableDatagram.getExpectedSeq(this.datagram)) {
					removeElementAt(0);
					continue;
				}
					
			// A nonreliable packet is ready if its sequence number is
			// just before the expected one.
			} else if (packet.seq == ReliableDatagram.getExpectedSeq(this.datagram) - 1) {
				// Non-reliable packets use the odd number just below the next reliable one.
				removeElementAt(0);
				return packet;
				
			// This is an old packet -- delete it, but don't return it.					
			} else if (packet.seq < ReliableDatagram.getExpectedSeq(this.datagram) - 1) {
				removeElementAt(0);
				continue;
			}
			
			return null;
		}
		
		return null;
	}
	
	/**
	 * Gets a packet that is ready to be handled.  A packet is ready to
	 * be handled if: 
	 * 
	 * (1) it is a reliable packet and its sequence number is the expected one
	 * (2) it is a nonreliable packet with sequence number just before the expected one
	 */
	static Packet takeReady(PacketQueue queue, int frameStart) throws IOException {
		return queue.takeReady(frameStart);
	}
	
	
	/**
	 * Adds a packet.
	 * 
	 * @param packet
	 */
	static void insertSorted(PacketQueue queue, Packet packet) {
		
		// Add new packet in proper spot according to sequence number
		// (under the queue's lock: the receive loop removes acked packets while the send loop inserts)
		synchronized (queue) {
		// Scans from the tail and inserts after the last packet with seq <= the new one, so equal
		// numbers keep arrival order. Example: [2, 4, 8] plus 6 gives [2, 4, 6, 8]; an empty queue
		// gives position 0.
		final int totalSize = queue.size();
		int pos = 0;
		for (int i = totalSize - 1; i >= 0; i--) {
			final Packet p = (Packet)queue.elementAt(i);
			if (p.seq <= packet.seq) {
				pos = i + 1;
				break;
			}
		}
		queue.insertElementAt(packet, pos);
		}
	}
	
	/**
	 * Removes acknowledged packets (sequence numbers <= seq) from the front of the queue.
	 * @param seq
	 */
	static void removeAcked(PacketQueue queue, int seq) {
		synchronized (queue) {
		for (int i = 0; i < queue.size(); i++) {
			final Packet check = (Packet)queue.elementAt(i);
			if (check.seq <= seq) {
				// Removes matches anywhere, not just at the front; i-- rechecks the element that
				// shifted into slot i.
				queue.removeElementAt(i--);
			}
		}
		}
	}
	
	/**
	 * Finds the packet with the given sequence number.
	 * @param seq
	 * @return the packet, or null if none has that sequence number
	 */
	static Packet findBySeq(PacketQueue queue, int seq) {
		for (int i = 0, len = queue.size(); i < len; i++) {
			final Packet check = (Packet)queue.elementAt(i);
			if (check.seq == seq) {
				return check;
			}
		}
		return null;
	}	
}
