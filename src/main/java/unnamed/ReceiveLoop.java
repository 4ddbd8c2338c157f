package unnamed;

/**
 * This class represents the receiving thread for a datagram.
 */
final class ReceiveLoop implements Runnable {

	/** The thread that we will use to operate on */
	private volatile Thread thread;
	
	/** The enclosing datagram object */
	private final ReliableDatagram datagram;

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		
		// stop sets thread to null, so the loop ends after the current poll returns.
		while (Thread.currentThread() == this.thread) {
			try {				
				ReliableDatagram.pollReceive(datagram);
				Thread.yield();
			} catch (final Exception e) {
				e.printStackTrace();
				// close also stops this loop, so one failure ends reception.
				this.datagram.close();
			}
		}
	}
	
	/**
	 * Creates a new ReceiveLoop. 
	 */
	ReceiveLoop(ReliableDatagram datagram) {
		super();
		this.datagram = datagram;
		this.thread = new Thread(this);
		this.thread.start();
	}	
	
	/**
	 * Stops the thread.
	 */
	static void stop(ReceiveLoop loop) {
		loop.thread = null;
	}
}
