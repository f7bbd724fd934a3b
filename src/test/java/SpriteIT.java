/*
 * Tests table objects in a running single-player game: flippers and plunger driven by keys, a
 * flash timed through Sprite.update, targets and kickbacks hit through Phone.shoot, and the sine
 * table. Tests that write fields hold the game loop with Phone.stop first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The table objects, in a running single-player game. */
public class SpriteIT {
	@BeforeClass
	public static void game() {
		Phone.toMainMenu();
		Phone.newGame(1);
	}

	/**
	 * Waits four frames for the key to take effect; entry [flipper][1] is expected to be 2 when
	 * the flipper is raised and 0 when it is down.
	 */
	static int segment(int flipper) {
		Phone.frames(4);
		return ((byte[][]) Phone.get("segmentIndex"))[flipper][1];
	}

	@Test
	public void aHeldFlipperKeyRaisesTheFlipperAndItsReleaseDropsIt() {
		// 52 is key 4.
		Phone.down(52);
		assertEquals(2, segment(0));
		assertEquals(0, segment(1));
		Phone.up(52);
		assertEquals(0, segment(0));
		Phone.down(Phone.RIGHT);
		assertEquals(2, segment(1));
		Phone.up(Phone.RIGHT);
		assertEquals(0, segment(1));
		Phone.down(Phone.POUND);
		assertEquals(2, segment(0));
		assertEquals(2, segment(1));
		Phone.up(Phone.POUND);
		assertEquals(0, segment(0));
	}

	// The strongest push the ball gets once the held plunger is let go
	static int release() {
		Phone.up(Phone.FIVE);
		int push = 0;
		// The most negative velY over about 200 ms is the hardest upward push.
		for (int i = 0; i < 20; i++, Phone.sleep(10))
			push = Math.min(push, Phone.num("velY"));
		return push;
	}

	@Test
	public void thePlungerReachesTheBallOnlyOnReleaseAndHarderForALongerHold() {
		Phone.newBall();
		Phone.down(Phone.FIVE);
		Phone.frames(12);
		assertEquals(0, Phone.num("velY"));
		int strong = release();
		Phone.await(() -> Phone.num("ballY") >= 45183 && Phone.num("ballX") >= 24960, 10000);
		Phone.down(Phone.FIVE);
		Phone.frames(3);
		// Twelve frames of hold against three: the longer pull must push harder, by more than 640.
		assertTrue(strong < release() - 640);
	}

	@Test
	public void aFlashOfNEndsOffWithActiveCleared() {
		Phone.stop();
		Object light = Phone.sprite(18);
		Phone.set(Phone.anim(18), "stopped", false);
		Phone.set(light, "blink", 3);
		int ticks = 0;
		// blink 3 gives flashTicks 3 * (1 << 1) * 3 = 18, and the first update already takes one;
		// the 18th update clears active, which leaves ticks at 17.
		do
			Phone.call(light, "update");
		while (Phone.flag(light, "active") && ++ticks < 100);
		assertEquals(17, ticks);
		assertTrue(Phone.flag(Phone.anim(18), "stopped"));
		Phone.go();
	}

	@Test
	public void theThreeTargetsPayTheirBonusOnceAndAUsedKickbackDoesNotKickAgain() {
		Phone.stop();
		int before = Phone.score();
		Phone.shoot(85, 90, 85, 80);
		Phone.shoot(108, 93, 108, 83);
		Phone.shoot(130, 90, 130, 80);
		// Each target pays 1000 and the set of three a 5000 bonus; a fourth hit pays only its
		// 1000.
		assertEquals(before + 3 * 1000 + 5000, Phone.score());
		Phone.shoot(85, 90, 85, 80);
		assertEquals(before + 4 * 1000 + 5000, Phone.score());

		Phone.shoot(13, 300, 13, 316);
		assertEquals(-2304, Phone.num("velY"));
		Phone.shoot(13, 300, 13, 316);
		// shoot set velY to 16 << 7, so an unchanged value means the used kickback let the ball
		// through.
		assertEquals(16 << 7, Phone.num("velY"));
		Phone.newBall();
	}

	@Test
	public void sinAndCosAtTheQuarterTurns() {
		Class<?> sprite = Phone.type("Sprite");
		long one = 1 << 24;
		long[] sines = { 0, one, 0, -one };
		for (int i = 0; i < 4; i++) {
			assertEquals(sines[i], Phone.call(sprite, "sin", 90 * i));
			assertEquals(sines[(i + 1) % 4], Phone.call(sprite, "cos", 90 * i));
		}
		assertFalse(Phone.flag(Phone.sprite(0), "active"));
	}
}
