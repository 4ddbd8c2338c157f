/*
 * Decodes server messages by id and builds outgoing payloads, writing decoded values straight into
 * static fields of TileMap, MapView, GameObject, TileSource, Game and the controlled unit. One
 * lazily created instance serves as the MessageHandler. receive reads each payload field by field
 * in a fixed order per id, so every read, including discarded ones, keeps the stream aligned.
 * mapState is installed by the TileWindow constructor and must be set before ids 513, 518 or 512
 * are handled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import main.Game;

public final class PacketHandler implements MessageHandler {

	public static boolean loggedIn;

	public static TileSource mapState;

	public static byte version;

	private static PacketHandler instance;

	public static int mapWidth;

	public static int mapHeight;

	static {
		version = 1;
	}

	private PacketHandler() {
	}

	public static PacketHandler getInstance() {
		if (instance == null) {
			instance = new PacketHandler();
		}

		return instance;
	}

	public static boolean isPending() {
		return loggedIn;
	}

	/**
	 * Ids with no case are ignored and their payload goes unread; a payload shorter than its case
	 * expects makes a read throw EOFException, leaving the fields assigned so far in place.
	 */
	public final void receive(short packetId, byte[] payload) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(payload);
		DataInputStream dais = new DataInputStream(bais);

		switch (packetId) {

			case 513: {
				TileMap.mapVersion = dais.readUTF();
				TileMap.statusText = dais.readUTF();

				// A third string is read and dropped only to reach the dimensions.
				dais.readUTF();

				PacketHandler.mapWidth = dais.readShort();
				PacketHandler.mapHeight = dais.readShort();
				// Multiplication binds before the shifts, so this is tileWidth * mapHeight * 16:
				// tileWidth 64 and mapHeight 10 give 640, << 5 = 20480, >> 1 = 10240.
				TileMap.worldOriginX = (TileMap.tileWidth * PacketHandler.mapHeight << 5) >> 1;

				Game.canvas.controlled.x = dais.readInt();
				Game.canvas.controlled.y = dais.readInt();

				// The unit takes the cell there and its target equals the position, so it does not
				// start moving toward stale coordinates.
				Game.canvas.controlled.refreshCell(Game.canvas.controlled.x, Game.canvas.controlled.y);
				// The server has the unit there: steps (776) count from here.
				Game.canvas.controlled.startX = Game.canvas.controlled.x;
				Game.canvas.controlled.startY = Game.canvas.controlled.y;

				Game.setState((byte) 3);

				PacketHandler.mapState.reload();
				break;
			}

			case 514: {
				Game.setState((byte) 4);
				PlayerCharacter.pushOutOfZone(Game.canvas.controlled);
				break;
			}

			case 515:
				GameObject.mode = dais.readByte();
				break;

			case 516: {
				MapView.zoomed = false;
				MapView.load(dais, true);

				Game.state = 7;
				Screen.setSuspended(true);
				Game.canvas.clearKeys();
				break;
			}

			case 517: {
				// Java evaluates arguments left to right, so the two shorts and three bytes are
				// consumed in parameter order.
				TileMap.fillTileType(dais.readShort(), dais.readShort(), dais.readByte(), dais.readByte(), dais.readByte());
				break;
			}

			case 518: {
				// Action 0 reads a short length and then that many bytes, 2 gives an empty array,
				// 3 asks mapState for a region's tiles, and any other action leaves data null for
				// setTiles.
				final byte action = dais.readByte();
				byte[] data = null;

				switch (action) {

					case 0: {
						// The length is a signed short: at most 32767 bytes, and a negative value
						// throws NegativeArraySizeException.
						data = new byte[dais.readShort()];

						for (int i = 0; i < data.length; ++i) {
							data[i] = dais.readByte();
						}

						PacketHandler.mapState.loadTiles(data);
					}
						break;

					case 2:
						data = new byte[0];
						break;

					case 3: {
						final byte region = dais.readByte();
						data = PacketHandler.mapState.getTiles(region);
					}
						break;
				}

				PacketHandler.mapState.setTiles(data);
				break;
			}

			case 519:
				TileSource.mode = dais.readByte();
				break;

			case 520: {
				TileMap.statusText = dais.readUTF();
				GameObject.mode = dais.readByte();
				// A signed byte, so at most 127 objects; each row is two shorts and three bytes,
				// followed by a name.
				final byte objectCount = dais.readByte();
				TileMap.objectPositions = null;
				TileMap.objectPositions = new short[objectCount][5];
				TileMap.objectNames = new String[objectCount];

				for (int i = 0; i < objectCount; ++i) {
					TileMap.objectPositions[i][0] = dais.readShort();
					TileMap.objectPositions[i][1] = dais.readShort();
					TileMap.objectPositions[i][2] = dais.readByte();
					TileMap.objectPositions[i][3] = dais.readByte();
					TileMap.objectPositions[i][4] = dais.readByte();
					TileMap.objectNames[i] = dais.readUTF();
				}
				break;
			}

			case 522: {
				final byte hotbarSlot = dais.readByte();

				if (Game.busy) {
					Game.canvas.setSlot(hotbarSlot, -1, true);
				} else {
					Game.canvas.activeSlot = hotbarSlot;
				}

				break;
			}

			case 523: {
				// A zero byte picks the first checksum constant and any other value the second;
				// the two booleans after it are read and dropped.
				if (dais.readByte() == 0) {
					TileMap.checksum = 12458277;
				} else {
					TileMap.checksum = 1028911;
				}

				dais.readBoolean();
				dais.readBoolean();

				break;
			}

			case 524: {
				final byte size = dais.readByte();

				MapView.allocateOverrides(size);

				for (int i = 0; i < size; ++i) {
					MapView.overrideTileIds[i] = dais.readByte();
					MapView.overrideTypes[i] = dais.readByte();
				}

				Game.dirty = true;
				Game.state = 7;
				Screen.setSuspended(true);
				Game.canvas.clearKeys();
				break;
			}
		}

		dais.close();
		bais.close();
	}

	/**
	 * Id 512 writes the two target shorts and queues the pair in requests, 513 writes nothing and
	 * clears loggedIn, and other ids return an empty array.
	 */
	public final byte[] buildPayload(short packetId) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		switch (packetId) {

			case 512:
				dos.writeShort(PacketHandler.mapState.target[0]);
				dos.writeShort(PacketHandler.mapState.target[1]);
				PacketHandler.mapState.requests.addElement(new short[] { PacketHandler.mapState.target[0], PacketHandler.mapState.target[1] });
				break;

			case 513:
				PacketHandler.loggedIn = false;
				break;
		}

		byte[] data = baos.toByteArray();

		dos.close();
		baos.close();

		return data;
	}

	public final byte getType() {
		return PacketHandler.version;
	}
}
