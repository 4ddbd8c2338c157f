package unnamed;

/**
 * This is a class that represents a packet in a datagram connection.
 */
final class Packet {

	/** The sequence */
	int seq;
	
	/** Whether packet is reliable or not */
	boolean reliable;
	
	/** 
	 * Byte payload
	 * Note: this is encoded in encode method
	 * NOTE: the decode method will un-encode this datagram. */
	byte[] payload;
	
	/**
	 * Creates a new packet. 
	 * 
	 * @param message
	 */
	public Packet(ReliableDatagram message) {
		// Fields keep their defaults (seq 0, unreliable, no payload); callers fill them in
		// directly.
		super();
	}
	
	/**
	 * Creates a new packet with the specified sequence number and
	 * the specified payload.
	 * 
	 * @param sequence
	 * @param packet
	 */
	public Packet(ReliableDatagram message, int sequence, boolean reliable, byte[] packet, int priority) {
		super();
		this.seq = sequence;
		this.reliable = reliable;
		// The array is kept, not copied.
		this.payload = packet;		
	}
	
}
