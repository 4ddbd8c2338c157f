/*
 * Holds one span with end precomputed as start + length, an index and a next link for chaining.
 */
package unnamed;

public final class Segment {

	public int start;

	int length;

	int end;

	public int index;

	public Segment next;

	public Segment(int packetId, int offset, int length) {
		index = packetId;
		start = offset;
		this.length = length;
		end = start + this.length;
	}
}
