/*
 * Sends the ball across the game's own maps with Phone.shoot, one traceLine call per shot, and
 * checks velocity, score, maps, layers and messages. Before each test the loop is held and a new
 * ball is started, so every shot runs while the game thread is stopped; After lets the game run
 * again. Coordinates are table pixels, shifted by 7 bits for the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every surface type of the real maps, met by the ball through the game's traceLine. */
public class TableIT {
	@BeforeClass
	public static void game() {
		Phone.toMainMenu();
		Phone.newGame(1);
	}

	// A new ball, as the plunger has just launched it
	@Before
	public void newBall() {
		Phone.stop();
		Phone.invoke("startRound");
		Phone.set(Phone.sprite(0), "mode", 13);
	}

	@After
	public void goOn() {
		Phone.go();
	}

	static int velX() {
		return Phone.num("velX");
	}

	static int velY() {
		return Phone.num("velY");
	}

	@Test
	public void wallsSlingshotsAndBumpersThrowTheBallBack() {
		Phone.shoot(100, 12, 100, 4);
		assertTrue(velY() > 0);
		Phone.shoot(33, 300, 27, 300);
		assertTrue(velX() > 0);
		Phone.shoot(115, 300, 130, 300);
		assertTrue(velX() < 0);
		assertFalse(Phone.flag(Phone.anim(15), "stopped"));
		// Sprites 15 and 17 are the two slingshots; only the one that was hit starts its
		// animation.
		assertTrue(Phone.flag(Phone.anim(17), "stopped"));
		Phone.shoot(72, 300, 58, 300);
		assertTrue(velX() > 0);
		assertFalse(Phone.flag(Phone.anim(17), "stopped"));

		int[][] bumpers = { { 77, 100 }, { 132, 100 }, { 107, 136 } };
		for (int i = 0; i < 3; i++) {
			int score = Phone.score();
			Phone.shoot(bumpers[i][0], bumpers[i][1], bumpers[i][0], bumpers[i][1] + 12);
			// Each shot comes in at 12 px a frame, so the ball must go back up faster than it
			// came.
			assertTrue(velY() < -12 << 7);
			assertEquals(score + 1000, Phone.score());
			assertFalse(Phone.flag(Phone.anim(5 + i), "stopped"));
		}
	}

	// Held in the hole at (x, y), scored, then thrown out with a velocity of those signs
	static void hole(int x, int y, int points, int signX) {
		int score = Phone.score();
		// The shot rises 12 px from 17 px below the hole and ends 5 px short of the point where
		// the ball is held.
		Phone.shoot(x, y + 17, x, y + 5);
		Object ball = Phone.sprite(0);
		assertFalse(Phone.flag(ball, "moving"));
		assertEquals(x << 7, Phone.num("ballX"));
		assertEquals(y << 7, Phone.num("ballY"));
		assertEquals(score + points, Phone.score());
		Phone.go();
		Phone.await(() -> Phone.flag(ball, "moving"), 3000);
		assertTrue(velY() > 0);
		// With signX 0 this check always holds.
		assertTrue(velX() * signX >= 0);
		// Holds the loop again, as the next shot and After expect.
		Phone.stop();
	}

	@Test
	public void theHolesHoldTheBallThenThrowItDown() {
		hole(172, 178, 2500, -1);
		assertEquals("LARRY", Phone.get("message"));
		assertTrue(Phone.flag(Phone.sprite(22), "active"));
		hole(107, 160, 4000, 0);
	}

	@Test
	public void theRampAndTheLaneUnderItSwitchMaps() {
		Object table = Phone.sprite(1);
		// Entering the ramp switches the table to its other map and lifts the ball to layer 2.
		Phone.shoot(153, 100, 153, 90);
		assertFalse(Phone.flag(table, "useMainMap"));
		assertEquals(2, Phone.num(Phone.anim(0), "layer"));
		assertEquals(0, Phone.num(Phone.anim(8), "layer"));
		int score = Phone.score();
		Phone.shoot(100, 17, 92, 17);
		assertEquals(score + 2000, Phone.score());
		assertEquals(1, Phone.num(Phone.sprite(8), "hits"));
		assertEquals(Phone.string(90), Phone.get("message"));
		// Leaving the ramp restores the main map, stops the sideways motion and sets both layers
		// to 1.
		Phone.shoot(75, 17, 66, 17);
		assertTrue(Phone.flag(table, "useMainMap"));
		assertEquals(0, velX());
		assertEquals(1, Phone.num(Phone.anim(0), "layer"));
		assertEquals(1, Phone.num(Phone.anim(8), "layer"));

		Phone.shoot(195, 125, 195, 121);
		assertFalse(Phone.flag(table, "useMainMap"));
		assertEquals(1, Phone.num(Phone.anim(0), "layer"));
		Phone.shoot(195, 80, 195, 74);
		assertTrue(Phone.flag(table, "useMainMap"));
	}

	@Test
	public void theLeftShotAndTheOrbitComboScore() {
		int score = Phone.score();
		Phone.shoot(40, 115, 40, 106);
		assertEquals(score + 1500, Phone.score());
		assertEquals(Phone.string(86), Phone.get("message"));
		// A shot up the left lane after the left shot pays the 4000 combo.
		Phone.shoot(13, 190, 13, 70);
		assertEquals(score + 1500 + 4000, Phone.score());
		assertEquals(41, Phone.num(Phone.sprite(0), "mode"));
	}

	@Test
	public void litKickbacksSendTheBallUpAndUnlitOnesLetItPass() {
		Phone.shoot(94, 355, 94, 360);
		assertEquals(-2304, velY());
		Phone.shoot(173, 300, 173, 316);
		// shoot set velY to 16 << 7, so an unchanged velY means this kickback is unlit; after a
		// new ball it kicks.
		assertEquals(16 << 7, velY());
		newBall();
		Phone.shoot(173, 300, 173, 316);
		assertEquals(-2304, velY());
	}

	@Test
	public void aDrainedBallEndsTheTurn() {
		int stage = Phone.num("roundStage");
		Phone.shoot(94, 390, 94, 402);
		assertEquals(stage + 1, Phone.num("roundStage"));
		// The ball is put back at (195, 353) px, in the launch lane.
		assertEquals(195 << 7, Phone.num("ballX"));
		assertEquals(353 << 7, Phone.num("ballY"));
	}
}
