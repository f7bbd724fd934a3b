/*
 * Plays whole games on the emulated phone with key presses, reaching Pinball's fields and methods
 * by reflection where a test needs a set position. JUnit runs the methods in name order, and each
 * one starts from the screen and game the previous one left, so the letter prefixes fix a chain.
 * Fields are written only between Phone.stop and Phone.go, while the game loop is held, so the
 * game thread does not change them halfway.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Whole games, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameIT {
	@BeforeClass
	public static void start() {
		Phone.toMainMenu();
		Phone.newGame(1);
	}

	static void launch() {
		Phone.newBall();
		Phone.press(Phone.FIVE, 25);
		// Ball x is in 1/128 px, as the shifts in Phone.shoot show; below 160 px the ball has left
		// the launch lane, which TableIT finds at x 195.
		Phone.await(() -> Phone.num("ballX") < 160 << 7, 5000);
	}

	@Test
	public void a_aFullPullSendsTheBallOutOfTheLaneOntoTheTable() {
		// A tap lifts the ball a little; it falls back onto the plunger, which launches it again
		Phone.newBall();
		Phone.press(Phone.FIVE, 1);
		Phone.frames(20);
		// 25 frames outlast the 20 ticks Sprite.MAX_PULL lets the plunger travel, so this is a
		// full pull.
		Phone.press(Phone.FIVE, 25);
		Phone.await(() -> Phone.num("ballX") < 160 << 7, 5000);
		// Sprite 1 is the table; once the ball is out of the lane it is expected back on its main
		// map.
		assertTrue(Phone.flag(Phone.sprite(1), "useMainMap"));

		// The view comes to rest on a target that is no multiple of its 20 px step
		Phone.stop();
		Phone.set("ballY", 100 << 7);
		Phone.set("velY", 0);
		Phone.set("scrollY", 0);
		Phone.set("scrollTarget", 50);
		Graphics g = Image.createImage(240, 320).getGraphics();
		// Four draws leave room for the steps from 0 towards 50, and the last step must end on 50,
		// not go past it.
		for (int i = 0; i < 4; i++)
			Phone.invoke("drawScene", g);
		assertEquals(50, Phone.num("scrollY"));
		Phone.go();
	}

	@Test
	public void b_theOptionsMenuContinuesTheSameGame() {
		Phone.stop();
		((int[]) Phone.get("scoreTotals"))[0] = 1234;
		Object ball = Phone.sprite(0);
		int stage = Phone.num("roundStage");
		Phone.go();
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(Phone.OPTIONS_MENU, Phone.state());
		Phone.select(1);
		assertEquals(Phone.SETTINGS_MENU, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.select(2);
		assertEquals(Phone.HELP_DISPLAY, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Phone.OPTIONS_MENU, Phone.state());
		Phone.select(0);
		Phone.await(() -> Phone.state() == Phone.GAME, 2000);
		assertEquals(1234, Phone.score());
		assertEquals(stage, Phone.num("roundStage"));
		assertSame(ball, Phone.sprite(0));

		// The phone hides the game and shows it again: the options menu waits
		Phone.pause();
		Phone.resume();
		assertEquals(Phone.OPTIONS_MENU, Phone.state());
		Phone.select(0);
		Phone.await(() -> Phone.state() == Phone.GAME, 2000);
	}

	@Test
	public void c_threeQuickNudgesTilt() {
		launch();
		Phone.key(Phone.STAR);
		assertEquals(Phone.string(96), Phone.get("message"));
		Phone.frames(4);
		Phone.key(Phone.STAR);
		Phone.frames(4);
		assertFalse((Boolean) Phone.get("tilted"));
		Phone.key(Phone.STAR);
		assertTrue((Boolean) Phone.get("tilted"));
		assertEquals("TILT", Phone.get("message"));
	}

	// Drains each ball and hurries the number draw, until the game is over
	static boolean playOut() {
		boolean bonusBall = false;
		while (Phone.state() == Phone.GAME) {
			// Stages 0 to 2 are the normal balls, as e_ walks through them, so seeing stage 3
			// marks the leader's extra ball.
			bonusBall |= Phone.num("roundStage") == 3;
			if ((Boolean) Phone.get("tieBreakRunning"))
				Phone.skipWait();
			else
				Phone.drain();
			Phone.frames(2);
		}
		// The game over and fade screens also wait on lastMarkTime, so it is cleared on each poll
		// until the fade is done.
		Phone.await(() -> {
			Phone.skipWait();
			return Phone.state() != Phone.FADE_EFFECT;
		}, 5000);
		return bonusBall;
	}

	static String[] table(String name) {
		String[] all = (String[]) Phone.get(Phone.canvas(), name);
		// Only the first recordCount entries hold rows, so the rest of the array is cut off before
		// comparing.
		String[] rows = new String[Phone.num("recordCount")];
		System.arraycopy(all, 0, rows, 0, rows.length);
		return rows;
	}

	@Test
	public void d_aSingleGameGivesTheLeaderABonusBallAndStoresTheScoreInRank() {
		Phone.newBall();
		Phone.stop();
		((int[]) Phone.get("scoreTotals"))[0] = 90000;
		Phone.go();
		assertTrue(playOut());
		assertEquals(Phone.WINNER_SCREEN, Phone.state());
		Phone.key(Phone.UP);
		Phone.key(Phone.FIVE);
		assertEquals(Phone.GAME_MENU, Phone.state());
		String[] names = { "BAAA", "Sam", "Ned", "Max", "Lou", "Kim" };
		String[] scores = { "90000", "80400", "65600", "58900", "41200", "30100" };
		assertArrayEquals(names, table("names"));
		// Clearing the count and reading the store back shows that the new row was written, not
		// only kept in memory.
		Phone.set("recordCount", (byte) 0);
		Phone.invoke("syncRecords", false);
		assertArrayEquals(names, table("names"));
		assertArrayEquals(scores, table("scores"));

		// A full table drops its last entry
		Phone.set("playerIndex", (byte) 0);
		// Five scores of 70000 to 70004 join the six rows; the eleven are cut to ten by dropping
		// 30100, which leaves 41200 tenth.
		for (int i = 0; i < 5; i++) {
			Phone.set("scoreTotals", new int[] { 70000 + i });
			Phone.invoke("addHighScore", "N" + i);
		}
		assertEquals(10, Phone.num("recordCount"));
		assertEquals("41200", table("scores")[9]);
	}

	@Test
	public void e_twoPlayersTakeTurnsAndTheDrawGivesAMatchingPlayerOneMoreBall() {
		Phone.newGame(2);
		int[][] turns = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0, 2 }, { 1, 2 } };
		for (int[] turn : turns) {
			assertEquals(turn[0], Phone.num("playerIndex"));
			assertEquals(turn[1], Phone.num("roundStage"));
			Phone.drain();
		}
		assertTrue((Boolean) Phone.get("tieBreakRunning"));
		Phone.await(() -> Phone.num("phase") == 1, 1000);
		Phone.skipWait();
		Phone.await(() -> Phone.num("phase") == 2, 1000);
		int drawn = Phone.num("targetNumber");
		// The first roll differs from the drawn number and the second matches it; the message then
		// names P2.
		Phone.set("rolls", new int[] { (drawn + 1) % 10, drawn });
		Phone.skipWait();
		Phone.await(() -> Phone.num("phase") == 3, 1000);
		assertEquals("P2 " + drawn, Phone.get("message"));
		Phone.skipWait();
		Phone.await(() -> !(Boolean) Phone.get("tieBreakRunning"), 1000);
		assertEquals(1, Phone.num("playerIndex"));
		// The matching player goes on at stage 4, and playOut then never sees stage 3.
		assertEquals(4, Phone.num("roundStage"));
		assertEquals(Phone.GAME, Phone.state());
		assertFalse(playOut());
		assertEquals(Phone.GAME_MENU, Phone.state());
	}

	@Test
	public void f_quitFromTheOptionsMenuEndsTheGame() {
		Phone.newGame(1);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.select(3);
		assertEquals(Phone.GAME_MENU, Phone.state());
	}
}
