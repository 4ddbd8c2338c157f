package unnamed;

import java.io.IOException;

/**
 * A link to the game server that carries messages between the game's message handlers and the
 * server (ReliableDatagram).
 */
public interface MessageChannel {

	/** 0 before connecting, 1 connecting, 2 connected, 3 closed */
	byte getState();

	void close();

	boolean isClosed();

	/** Hands every message that is ready to the handler its id selects. */
	void dispatch(int frameStart) throws IOException;

	/** Sends message action: the text if not null, else what the handler of messageType builds. */
	void send(byte messageType, short action, String message);

	/**
	 * Handlers are picked by getType(), the top 2 bits of an id, so there are at most four types.
	 */
	boolean registerHandler(MessageHandler handler);
}
