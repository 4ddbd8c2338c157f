package unnamed;

/**
 * Sending thread for a datagram: sends queued packets, then waits up to 100 ms, until stopped.
 */
final class SendLoop implements Runnable {

	/** The thread that we will use to operate on */
	private volatile Thread thread;
	
	/** The enclosing datagram object */
	private final ReliableDatagram datagram;

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		
		while (Thread.currentThread() == this.thread) {
			try {				
				ReliableDatagram.pollSend(datagram);
				synchronized(this) {
					wait(100);
				}				
			} catch (final Exception e) {
				e.printStackTrace();
				// close stops both loops and the connection.
				this.datagram.close();
			}
		}
	}
	
	/**
	 * Creates a new SendLoop. 
	 */
	SendLoop(ReliableDatagram datagram) {
		super();
		this.datagram = datagram;
		this.thread = new Thread(this);
		this.thread.start();
	}	
	
	/**
	 * Stops the thread.
	 */
	static void stop(SendLoop loop) {
		loop.thread = null;
	}
}
