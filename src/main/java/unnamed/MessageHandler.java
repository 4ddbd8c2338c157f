package unnamed;

import java.io.IOException;

/**
 * Reads the messages of one type (the top 2 bits of their id) and builds the bodies of the
 * messages the game sends with that type.
 */
public interface MessageHandler {

	/**
	 * Only 0 to 3 fit in the two bits of an id.
	 */
	byte getType();

	void receive(short id, byte[] payload) throws IOException;

	byte[] buildPayload(short id) throws IOException;
}
