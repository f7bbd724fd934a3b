/**
 * A sprite's frames and sequences, as /a.bin holds them: layer, starts stopped, frame count, per
 * frame its source rectangle and anchor (six little-endian shorts), sequence count, per sequence
 * its length, ticks per frame, end (LOOP, ONE_SHOT, else it holds its last frame) and frame
 * numbers.
 */
public final class Animation {
	public static final byte LOOP = 0;
	public static final byte ONE_SHOT = 1;

	public int animation;
	public int frame;
	public int cycle;
	public int frameCount;
	public boolean[] frameVisible;
	public int[] sequenceLengths;
	public int layer;
	public boolean stopped;
	short[] rects;
	byte[][] sequences;
	byte[] ticks;
	byte[] ends;

	public Animation(byte[] data, int pos, int sequence, int startFrame) {
		layer = data[pos++];
		stopped = data[pos++] != 0;
		// Counts are signed bytes, so a count above 127 reads as negative and makes the array
		// allocation throw.
		frameCount = data[pos++];
		frameVisible = new boolean[frameCount];
		rects = new short[frameCount * 6];
		// Each frame takes six shorts, 12 bytes: source x, y, width, height, then the anchor. So 3
		// frames use 36 bytes.
		for (int i = 0; i < rects.length; i++, pos += 2)
			rects[i] = Pinball.readShort(data, pos);
		for (int i = 0; i < frameCount; i++)
			frameVisible[i] = true;
		int count = data[pos++];
		sequenceLengths = new int[count];
		sequences = new byte[count][];
		ticks = new byte[count];
		ends = new byte[count];
		for (int i = 0; i < count; i++) {
			sequenceLengths[i] = data[pos++];
			ticks[i] = data[pos++];
			ends[i] = data[pos++];
			sequences[i] = new byte[sequenceLengths[i]];
			// These bytes are frame numbers, indexes into rects and frameVisible. They are not
			// positions in the sequence.
			System.arraycopy(data, pos, sequences[i], 0, sequenceLengths[i]);
			pos += sequenceLengths[i];
		}
		animation = sequence;
		// startFrame is a position in the sequence. cycle starts at 0.
		frame = startFrame;
	}

	public final void setAnimation(int sequence) {
		animation = sequence;
		frame = 0;
		cycle = 0;
	}

	/**
	 * One tick: each frame lasts its ticks; at the end a sequence loops, stops, or holds its last
	 * frame while cycle goes on counting.
	 */
	public final void advance() {
		// cycle is raised before the compare. A ticks of 0 or 1 moves every call, and ticks 3
		// moves on every third call.
		if (++cycle < ticks[animation])
			return;
		if (frame < sequenceLengths[animation] - 1) {
			frame++;
			cycle = 0;
		} else if (ends[animation] == LOOP) {
			frame = 0;
			cycle = 0;
		} else if (ends[animation] == ONE_SHOT) {
			// frame stays on the last position, so draw still has a valid index.
			stopped = true;
			cycle = 0;
		}
	}
}
