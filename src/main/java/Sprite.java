import javax.microedition.lcdui.Graphics;

/**
 * A table object: its animation, flashes and drawing, and the counters Pinball's rules keep in it.
 * Sprite 0 is the ball, 1 the table itself (maps, nudge), 2 and 3 the flippers, 13 the plunger.
 */
public final class Sprite {
	// Ticks the plunger can be pulled back
	private static final int MAX_PULL = 20;
	/**
	 * This is filled only by loadTable, which must run before sin or cos.
	 */
	private static int[] sines;

	private int id;
	public int x;
	public int y;
	public int mode;
	public int timer;
	public int hits;
	public boolean moving;
	public int bounce;
	public int score;
	public int[][] points;
	public int pointCount;
	public byte[] mainMap;
	public byte[] altMap;
	public boolean useMainMap;
	public int blink;
	public boolean active;
	public Animation anim;
	private byte image;
	private int flashTicks;
	private int flashPeriod;
	private int flashOffset;
	private int pull;

	public Sprite(int id, int animation, byte image, int x, int y, int sequence, int frame) {
		this.id = id;
		this.image = image;
		this.x = x;
		this.y = y;
		if (image >= 0)
			Pinball.loadImage(image);
		if (animation >= 0)
			anim = new Animation(Pinball.animationData,
					Pinball.animationOffsets[animation], sequence, frame);
		// Bounce: 7-bit factor -128 * (1 + restitution)
		switch (id) {
		case 0:
			// The ball's outline: 8 points on a circle of 4 px
			pointCount = 8;
			// Row 0 holds x and row 1 holds y. Point 1 is (3, 3), 45 degrees round from (4, 0).
			points = new int[][] { { 4, 3, 0, -3, -4, -3, 0, 3 },
					{ 0, 3, 4, 3, 0, -3, -4, -3 } };
			break;
		case 1:
			bounce = -160;
			break;
		case 2:
			// -192 is -128 * 1.5, so restitution is 0.5. -160 gives 0.25.
			bounce = -192;
			break;
		case 5:
			bounce = -320;
			// Falls through: every bumper and target scores the same
		case 6:
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
			score = 1000;
			break;
		case 9:
			score = 1500;
			break;
		case 15:
		case 17:
			bounce = -300;
			break;
		case 16:
			score = 2500;
			break;
		case 39:
			score = 2000;
			break;
		default:
			break;
		}
	}

	/**
	 * Decimal text to fixed point. Example: "0.92" with 7 bits gives 117.
	 */
	public static final int parseFixed(String decimal, int fractionBits) {
		long value = 0;
		long scale = 1;
		boolean fraction = false;
		// A leading '-' is skipped here and applied at the end. An empty string throws on
		// charAt(0).
		for (int i = decimal.charAt(0) == '-' ? 1 : 0; i < decimal.length(); i++) {
			char c = decimal.charAt(i);
			if (c == '.')
				fraction = true;
			else {
				value = value * 10 + c - '0';
				if (fraction)
					scale *= 10;
			}
		}
		// long keeps value << 24 from overflowing when there are many digits. The division
		// truncates, so "0.92" gives 11776 / 100 = 117.
		value = (value << fractionBits) / scale;
		return (int) (decimal.charAt(0) == '-' ? -value : value);
	}

	// The sines of 0..359 degrees, 24 fraction bits
	public static final void loadTable(String[] values) {
		sines = new int[values.length];
		for (int i = 0; i < values.length; i++)
			sines[i] = parseFixed(values[i], 24);
	}

	public static final long sin(int degrees) {
		return sines[degrees];
	}

	public static final long cos(int degrees) {
		// cos(d) is sin(d + 90) wrapped into 0..359; for example, cos(300) reads sines[30].
		// degrees must already be in 0..359.
		return sines[degrees < 270 ? degrees + 90 : degrees - 270];
	}

	public final void shake(int mode, int timer, int hits) {
		this.mode = mode;
		this.timer = timer;
		this.hits = hits;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Flashes count times, a flash being three steps of period * 2 ticks with the sprite on in one
	 * of them, offset steps later than a sprite of offset 0. The sprite counts as off from the
	 * start, so a set that flashes does not pay again. false stops a flash at once.
	 */
	public final void animate(boolean on, int offset, int period, int count) {
		// Stopping the animation keeps it from advancing during the flash, and leaves the sprite
		// hidden once the flash ends.
		if (on)
			anim.stopped = true;
		active = on;
		flashOffset = offset;
		flashPeriod = period << 1;
		// Example: period 1, count 3 gives 3 * 2 * 3 = 18 ticks.
		flashTicks = on ? 3 * flashPeriod * count : 0;
	}

	public final void update() {
		if (blink > 0) {
			// blink is a one-off request at period 1, used up here.
			animate(true, 0, 1, blink);
			blink = 0;
		}
		if (anim == null)
			return;
		if (active && --flashTicks <= 0) {
			active = false;
			anim.stopped = true;
		}
		if (id == 2 || id == 3) {
			// Left: 4 or left, right: 6 or right, # both. Held rises on sequence 0, released falls
			// on sequence 1, from the frame showing the same position.
			boolean held = (Pinball.heldKeys & (id == 2 ? 0x102008 : 0x108010)) != 0;
			if (held == (anim.animation == 1)) {
				// Rise and fall run the same frames in reverse. With length 5, position 1 of the
				// fall maps to position 3 of the rise.
				int frame = anim.sequenceLengths[0] - 1 - anim.frame;
				anim.setAnimation(held ? 0 : 1);
				anim.frame = frame;
			}
		} else if (id == 13) {
			// Key 5 pulls back; the pull goes to the ball on release.
			if ((Pinball.heldKeys & 0x4000) != 0) {
				if (pull < MAX_PULL)
					pull++;
			} else if (pull > 0) {
				Pinball.plungerPull = pull;
				pull = 0;
			}
			// This scales the pull 0..20 onto the sequence: with length 5, a pull of 10 shows 10 *
			// 4 / 20 = 2. The return keeps the plunger from ever advancing on its own.
			anim.frame = pull * (anim.sequenceLengths[anim.animation] - 1) / MAX_PULL;
			return;
		}
		if (!anim.stopped)
			anim.advance();
	}

	public final void draw(Graphics graphics) {
		// While flashing, one of the three steps shows, and 2 * offset shifts the step. Otherwise
		// a stopped animation is not drawn.
		if (image < 0 || (active ? (flashTicks / flashPeriod + 2 * flashOffset) % 3 != 0
				: anim.stopped))
			return;
		int frame = anim.sequences[anim.animation][anim.frame];
		if (!anim.frameVisible[frame])
			return;
		int r = frame * 6;
		// The anchor is subtracted, so x, y is where the anchor lands on the table.
		Pinball.drawFrame(graphics, image, anim.rects[r], anim.rects[r + 1],
				anim.rects[r + 2], anim.rects[r + 3], Pinball.tableX + x
						- anim.rects[r + 4], 12 + y - Pinball.scrollY
						- anim.rects[r + 5], 0);
	}
}
