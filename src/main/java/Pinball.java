/*
 * Runs a pinball game on a MIDP canvas: a frame thread repaints about every 50 ms and drawState
 * dispatches each frame on the static state code to title screens, menus, a stepwise loader or
 * play. In play, updateGame moves the ball in 1/128-pixel units through sub-steps that traceLine
 * walks, with probeBoundary testing the flippers and checkSurface the run-length table map, both
 * ending in applyTerrain. advanceTurn, checkTurn and runTieBreak manage turns, extra balls and the
 * tie-break, and scores go to a one-record store. A second thread plays music requested through
 * lock.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Pinball extends FullCn implements Runnable {
	private static final byte SPLASH = 2;
	private static final byte INITIALIZATION = 3;
	private static final byte LANGUAGE_MENU = 4;
	private static final byte SOUND_MENU = 5;
	private static final byte GAME_MENU = 6;
	private static final byte MULTIPLAYER_MENU = 8;
	private static final byte HIGHSCORE_MENU = 9;
	private static final byte SETTINGS_MENU = 10;
	private static final byte HELP_DISPLAY = 11;
	private static final byte ABOUT_DISPLAY = 12;
	private static final byte GAME = 13;
	private static final byte OPTIONS_MENU = 14;
	private static final byte WINNER_SCREEN = 15;
	private static final byte FADE_EFFECT = 16;
	/**
	 * Font kind for the small text font in images[5]; drawChar and measureText treat any other
	 * kind, such as the 18 that drawHeader passes, as the title font in images[18].
	 */
	private static final byte MESSAGE_TEXT = 5;
	/**
	 * menu_strings.str holds this many entries per language, in language order; getString reads
	 * indices below it from there, and languageCount is the array length divided by it.
	 */
	private static final int LANGUAGE_STRINGS_PER_LANG = 81;
	/**
	 * Per-language block size of ingame_strings.str, which serves getString indices from 81
	 * upward.
	 */
	private static final int INGAME_STRINGS_PER_LANG = 20;

	public static int trackCount;
	public static boolean soundsLoaded = false;
	public static boolean soundOn = false;
	/**
	 * One stream per music track, cut by loadMusic from resource /m; playTrack rewinds a stream
	 * before handing it to a new Player.
	 */
	public static ByteArrayInputStream[] trackStreams = null;
	public static Player player = null;
	public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav",
			"audio/midi" };
	public static long lastMarkTime;
	/**
	 * Key state as bit masks from keyToMask: the key callbacks write heldKeys, and paint turns it
	 * into pressedKeys, the bits newly held since the previous frame, by comparing with prevKeys.
	 */
	public static int prevKeys = 0;
	public static int pressedKeys = 0;
	public static int heldKeys = 0;
	public static int releasedKeys = 0;
	public static int screenWidth = 240;
	public static int screenHeight = 294;
	public static int tableWidth;
	public static int levelHeight;
	private int menuY;
	public static InputStream resourceStream = null;
	public static byte[] animationData = null;
	public static int animationCount = 0;
	public static int[] animationOffsets = null;
	public static byte[] musicData = null;
	public static int offsetCount = 0;
	public static int[] trackOffsets = null;
	public static boolean exitRequested;
	/**
	 * Current screen code, one of the byte constants above or 0 and 1 for the first two title
	 * images; drawState dispatches on it every frame.
	 */
	public static int state = 0;
	/**
	 * Which of the six loading steps drawState runs on the next frame while state is
	 * INITIALIZATION.
	 */
	public static byte initStep = 0;
	public static boolean assetsLoaded = false;
	/**
	 * True when play resumes from the options menu, so initialization keeps scores, players and
	 * ball position instead of starting a new game.
	 */
	public static boolean restored = false;
	public static boolean tieBreakRunning = false;
	public static byte phase;
	public static boolean matchFound;
	public static int targetNumber;
	public static boolean needsRedisplay = false;
	public static boolean tilted = false;
	public static Image[] images = new Image[50];
	public static byte[] textCharWidths = null;
	public static byte[] titleCharWidths = null;
	public static byte[] charIndex = null;
	public static short[] textCharOffsets = null;
	public static short[] titleCharOffsets = null;
	/**
	 * Pixel positions, as x and y pairs, of the four launcher sprites that createSprites builds at
	 * indices 42 to 45.
	 */
	public static int[] launcherCoords = { 108, 256, 109, 256, 103, 279, 95, 275 };
	public static byte stageIndex = 0;
	public static Sprite[] sprites = new Sprite[46];
	public static boolean hitWall = false;
	public static int scrollY;
	public static int tableX;
	public int ballSide = 0;
	public static final int[] arcLimits = { 640, 2944 };
	/**
	 * Damping factor with 7 fractional bits, applied in applyTerrain as v * friction >> 7 after
	 * ordinary wall hits.
	 */
	public static final int friction = Sprite.parseFixed("0.92", 7);
	/**
	 * Flipper geometry from initAnchors, indexed [side][end][position]: side 0 is the left flipper
	 * and 1 the right, end 0 lies 640 units from the pivot and end 1 lies 2944 units out, and the
	 * five positions cover the swing. anchorAngle[side][0][position] is the normal used for
	 * bounces.
	 */
	public static int[][][] anchorX = new int[2][2][5];
	public static int[][][] anchorY = new int[2][2][5];
	public static short[][][] anchorAngle = new short[2][2][5];
	/**
	 * Per flipper side: [0] is the animation frame of the previous frame, [1] the current one, and
	 * [2] the swing position that probeBoundary tests during the current sub-step.
	 */
	public static byte[][] segmentIndex = new byte[2][3];
	/**
	 * Box around both flippers, 1408 units beyond their anchors; probeBoundary skips flipper tests
	 * outside it.
	 */
	public static int leftBound;
	public static int rightBound;
	public static int topBound;
	public static int bottomBound;
	/**
	 * Ball position and velocity in 1/128-pixel units; stepX and stepY are the per-sub-step
	 * movement that updateGame passes to traceLine.
	 */
	public static int ballX;
	public static int ballY;
	public static int velX;
	public static int velY;
	public static int stepX;
	public static int stepY;
	/**
	 * Scroll position in pixels that drawScene moves scrollY toward by at most 20 pixels a frame.
	 */
	public static int scrollTarget = 0;
	public static long tiltStart = 0L;
	/**
	 * Gravity with 7 fractional bits that updateGame switches on when the plunger fires; gravity
	 * stays 0 while the ball waits in the launcher.
	 */
	private static final int tableGravity = Sprite.parseFixed("0.26", 7);
	public static int gravity;
	public static int plungerPull = 0;
	/**
	 * Capacity of the high-score table; names and scores hold the entries in descending score
	 * order, with scores kept as decimal strings.
	 */
	public static byte maxRecords = 10;
	public static byte recordCount = 0;
	public String[] names = new String[maxRecords];
	public String[] scores = new String[maxRecords];
	public static boolean hudDirty;
	/**
	 * Ball stage of the game: 0 to 2 are the normal balls, 3 an extra ball after the third, 4 a
	 * tie-break ball and 5 an extra ball after it, as advanceTurn and drawHud read it.
	 */
	public static byte roundStage;
	public static byte playerIndex;
	/**
	 * Per-player arrays sized at initialization: attempted marks a used extra ball, rolls holds
	 * the tie-break draw, scoreTotals the score, nextBonus the score mark of the last bonus and
	 * bonusStep the gap to the next bonus.
	 */
	public static boolean[] attempted;
	public static int[] rolls;
	public static int[] scoreTotals;
	public static int[] nextBonus;
	public static int[] bonusStep;
	public static String message = "";
	public static int frameCounter = 0;
	public static int viewHeight;
	/**
	 * showMessage stamps messageTime; drawMessage clears the message once messageDuration
	 * milliseconds have passed, 2000 normally and 3000 during the tie-break.
	 */
	public static long messageTime = 0L;
	public static long messageDuration = 2000L;
	public static boolean messageEmpty = true;
	public static int messageWidth;
	public static int messageX = 0;
	public Image messageImage = null;
	public Graphics messageGraphics = null;
	public static boolean redrawBackground = false;
	/**
	 * Byte offset in an image resource where loadImage copies a replacement palette taken from
	 * paletteSources[index], paletteSizes[index] * 3 + 4 bytes long.
	 */
	public static int paletteOffset = 41;
	public static short[] paletteSources = new short[50];
	public static short[] paletteSizes = new short[50];
	public static boolean titleDone;
	public static byte fadeStep;
	public static Random random;
	public static byte launcherIndex = 0;
	public static int[] imageWidths = new int[50];
	public static int[] imageHeights = new int[50];
	/**
	 * Wrapped lines of the help or about text, rebuilt whenever menuLineCount is 0; menuScroll is
	 * the first line shown and moves in pages of six.
	 */
	private static String[] menuLines = new String[150];
	private static int menuLineCount = 0;
	private static int menuScroll;
	public static short clearRed = 240;
	public static short clearGreen = 240;
	public static short clearBlue = 240;
	public static int logoY = 20;
	public static boolean keepAssets = true;
	/**
	 * Upper bounds for rootIndex: the input shifted right by 14 is compared with them, and the
	 * index found times 128 is the first guess in squareRoot.
	 */
	private static final byte[] rootBounds = { 0, 1, 3, 12, 20, 30, 42, 56,
			72, 90 };
	public boolean ballAbove;
	public static int currentTrack = -1;
	private static String[] menuStrings;
	private static String[] ingameStrings;
	private static byte languageCount;
	private static int titleLineHeight = 17;
	private static int fontHeight = 12;
	private static boolean noSaveFile = false;
	private static byte languageIndex = 0;
	private static byte savedLanguage = 0;
	private static byte soundSetting = 0;
	private static byte selectedItem = 0;
	private static byte playerChoice = 0;
	/**
	 * returnState is where the settings menu goes back to and backState where the language, sound
	 * and help screens go back to; they also decide which labels and music those screens use.
	 */
	private static byte returnState;
	private static byte selectedSetting = 0;
	private static byte scrollIndex = 0;
	private static byte selectedOption = 0;
	private static byte playerCount = 0;
	private static byte backState;
	private static byte nameLength = 4;
	private static byte nameCursor;
	private static String alphabet;
	private static StringBuffer nameBuffer;
	/**
	 * Guards trackRequest and trackLoops, the hand-off from requestTrack to the music thread.
	 */
	public static final Object lock = new Object();
	public static int trackRequest;
	public static int trackLoops;

	/**
	 * Shows this canvas, starts the frame thread and the music thread, and fixes the screen size
	 * at 240 by 320.
	 */
	public Pinball() {
		Display.getDisplay(CMIDlet.instance).setCurrent(this);
		new Thread(this).start();
		setFullScreenMode(true);
		// Music worker: plays the most recently requested track
		new Thread(new Runnable() {
			public final void run() {
				while (!exitRequested) {
					try {
						synchronized (lock) {
							lock.wait();
						}
					} catch (InterruptedException _ex) {
					}
					// Each pass takes the pending request and marks it consumed with -1; playTrack
					// ignores -1, and the loop ends once no new request arrived while the previous
					// one was being played.
					int track;
					do {
						int loops;
						synchronized (lock) {
							track = trackRequest;
							loops = trackLoops;
							trackRequest = -1;
						}
						playTrack(track, loops);
					} while (track >= 0);
				}
			}
		}).start();
		screenWidth = 240;
		screenHeight = 320;
	}

	/**
	 * Blinks the cached message image by skipping every fourth frame and clears the message
	 * through showMessage("") once its time is up; the top strip is 12 pixels high, so 12 -
	 * fontHeight >> 1 centres the text in it.
	 */
	public final void drawMessage(Graphics graphics) {
		if ((frameCounter & 3) != 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(messageImage, messageX, 12 - fontHeight >> 1,
					Graphics.TOP | Graphics.LEFT);
		}
		frameCounter++;
		if (System.currentTimeMillis() - messageTime > messageDuration) {
			messageImage = null;
			messageGraphics = null;
			showMessage("");
		}
	}

	/**
	 * Renders the text once into an off-screen image sized to its measured width, so drawMessage
	 * only copies it. Example: a 100-pixel text on the 240-pixel screen gets messageX = (240 - 8 -
	 * 100) >> 1 = 66. An empty text has width 0, so no image is made, and messageEmpty lets
	 * drawHud stop redrawing.
	 */
	public final void showMessage(String text) {
		frameCounter = 0;
		messageEmpty = text == "";
		hudDirty = true;
		message = text;
		messageWidth = measureText(message, MESSAGE_TEXT);
		messageX = screenWidth - 8 - messageWidth >> 1;
		if (messageWidth > 0) {
			messageImage = Image.createImage(messageWidth, fontHeight);
			messageGraphics = messageImage.getGraphics();
			messageGraphics.fillRect(0, 0, messageWidth, fontHeight);
			drawText(messageGraphics, message, 0, 0, 0, MESSAGE_TEXT, 20,
					screenWidth - 26);
		}
		messageTime = System.currentTimeMillis();
	}

	/**
	 * Redraws the 12-pixel top strip only while hudDirty is set: without a message it shows the
	 * player letter and number, a ball label chosen from roundStage and the right-aligned score;
	 * with a message it leaves the text to drawMessage. The flag stays set while a message is live
	 * so the blink keeps being redrawn.
	 */
	public final void drawHud(Graphics graphics) {
		if (hudDirty && state == GAME) {
			graphics.setClip(0, 0, screenWidth, 12);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 12);
			if (message == "") {
				// Example: player index 1 in stage 0 gives the first letter of string 81, then 2,
				// then string 82 followed by 1; stage 4 uses string 100, and stages 3 and 5 use
				// string 97.
				String ballsLabel =
						getString(81).substring(0, 1) + (playerIndex + 1) + " ";
				ballsLabel +=
						roundStage < 3 ? getString(82)
								+ (roundStage + 1)
								: roundStage == 4 ? getString(100)
										: getString(97);
				drawText(graphics, ballsLabel, 2, 12 - fontHeight >> 1, 0,
						MESSAGE_TEXT, 20, screenWidth);
				drawText(graphics, "" + scoreTotals[playerIndex], 0,
						12 - fontHeight >> 1, screenWidth - 2, MESSAGE_TEXT, 24,
						screenWidth);
			}
			// Restores the clip to the play area below the strip before drawMessage, which sets
			// its own full-screen clip.
			graphics.setClip(0, 12, screenWidth, screenHeight - 12);
			if (messageEmpty)
				hudDirty = false;
			if (message != "")
				drawMessage(graphics);
		}
	}

	/**
	 * Loads the image with this index from resource /i followed by index + 1, so index 5 reads
	 * /i6, and caches it with its size; a slot already loaded is kept. Failures are swallowed and
	 * leave the slot null.
	 */
	public static final void loadImage(int index) {
		try {
			if (images[index] == null) {
				byte[] data = readResource("/i" + (index + 1));
				// Copy an alternate palette over the image's own palette
				if (paletteSources[index] != 0) {
					System.arraycopy(data, paletteSources[index], data,
							paletteOffset, paletteSizes[index] * 3 + 4);
				}
				images[index] = Image.createImage(data, 0, data.length);
				imageWidths[index] = images[index].getWidth();
				imageHeights[index] = images[index].getHeight();
			}
			System.gc();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Called when play starts, so a key still held from the loading screens does not show up as
	 * newly pressed.
	 */
	public static final void clearInput() {
		prevKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Adds points unless tilted, then checks the bonus threshold even when tilted. Each time a
	 * total reaches nextBonus + bonusStep (40000 after initialization), nextBonus moves up one
	 * step, sprite 18 blinks and the launcher advances: animations 0 to 2 of the current launcher,
	 * then stopping on 2, then the next of four launchers. One step is taken per call, so an award
	 * that crosses two thresholds is caught up on a later call.
	 */
	public final void addScore(int value, int playerKey) {
		if (!tilted) {
			scoreTotals[playerKey] += value;
			hudDirty = true;
		}
		if (scoreTotals[playerKey] - nextBonus[playerKey] < bonusStep[playerKey])
			return;
		nextBonus[playerKey] += bonusStep[playerKey];
		sprites[18].anim.stopped = false;
		sprites[18].blink = 5;
		if (sprites[38].anim.animation == 2) {
			if (!sprites[38].anim.stopped)
				sprites[38].anim.stopped = true;
			else if (launcherIndex < 3) {
				selectLauncher((byte) (launcherIndex + 1));
				sprites[38].anim.stopped = false;
			}
		} else
			sprites[38].anim.setAnimation(sprites[38].anim.animation + 1);
	}

	/**
	 * Resets all four launcher sprites and makes sprites[38] refer to the chosen one, so later
	 * changes through sprites[38] act on sprites[42 + index] itself; every frame of it is marked
	 * visible.
	 */
	private static final void selectLauncher(byte index) {
		launcherIndex = index;
		for (int i = 0; i < 4; i++) {
			sprites[42 + i].anim.setAnimation(0);
			sprites[42 + i].anim.stopped = false;
		}
		sprites[38] = sprites[42 + launcherIndex];
		for (int i = 0; i < sprites[38].anim.frameCount; i++)
			sprites[38].anim.frameVisible[i] = true;
	}

	/**
	 * Sets the stopped flag on sprites from..to inclusive and rewinds each stopped one with
	 * animate(false, 0, 1, 1).
	 */
	public final void setActive(int from, int to, boolean stopped) {
		for (int i = from; i < to + 1; i++) {
			sprites[i].anim.stopped = stopped;
			if (stopped)
				sprites[i].animate(false, 0, 1, 1);
		}
	}

	/**
	 * Ends the game: restores the menu assets and starts the closing-bars effect that drawFadeIn
	 * runs before name entry.
	 */
	private final void startFadeIn() {
		releaseAssets(true);
		fadeStep = 0;
		state = FADE_EFFECT;
		titleDone = false;
	}

	/**
	 * Puts the ball back in the launcher at rest with gravity off and resets the per-ball sprite
	 * states. The launcher is rebuilt from the current player's total through splitScore, so each
	 * player keeps the launcher level earned so far. Example: 250000 points gives launcher 1 and
	 * step 2, which is running animation 2; a step of 3 means animation 2 already stopped, as
	 * addScore leaves it.
	 */
	public final void startRound() {
		hudDirty = true;
		sprites[1].useMainMap = true;
		sprites[1].hits = 0;
		tilted = false;
		tieBreakRunning = false;
		velX = 0;
		velY = 0;
		ballX = 24960;
		ballY = 45184;
		// Mode 14 equals the drain surface type, so applyTerrain does not treat the ball as
		// draining again until its mode changes.
		sprites[0].mode = 14;
		plungerPull = 0;
		sprites[13].anim.setAnimation(0);
		gravity = 0;
		setActive(19, 21, false);
		setActive(34, 37, true);
		sprites[34].animate(true, 0, 1, 99);
		sprites[8].hits = 0;
		for (int i = 10; i <= 12; i++)
			sprites[i].anim.stopped = true;
		sprites[8].anim.layer = 1;
		sprites[35].anim.layer = 1;
		sprites[36].anim.layer = 1;
		sprites[37].anim.layer = 1;
		sprites[0].anim.layer = 1;
		sprites[0].anim.stopped = false;
		stageIndex = 0;
		for (int i = 22; i <= 26; i++)
			sprites[i].anim.stopped = true;
		for (int i = 31; i < 34; i++) {
			sprites[i].animate(true, 33 - i, 1, 99);
			sprites[i].anim.stopped = true;
		}
		setActive(27, 29, true);
		sprites[27].animate(true, 0, 1, 99);
		sprites[9].hits = 0;
		int[] splitScore = splitScore(scoreTotals[playerIndex]);
		selectLauncher((byte) splitScore[0]);
		if (splitScore[1] == 3) {
			sprites[38].anim.stopped = true;
			sprites[38].anim.setAnimation(2);
		} else {
			sprites[38].anim.stopped = false;
			sprites[38].anim.setAnimation(splitScore[1]);
		}
		sprites[18].anim.stopped = true;
	}

	/**
	 * Applies one surface hit. surface holds a 10-bit angle in its low bits and a type in the
	 * upper 6 bits, and most types equal the index of the sprite that reacts. The response adds
	 * back the velocity component along the surface normal, taken from the dot product and scaled
	 * by that sprite's bounce; impact replaces the dot product in the wall case, which is how
	 * launchBall passes a flipper kick, and alwaysPush makes launchBall's calls act even when the
	 * ball already moves away.
	 */
	public final void applyTerrain(short surface, int impact,
			boolean alwaysPush) {
		long dx = Sprite.cos(surface & 0x3ff);
		long dy = Sprite.sin(surface & 0x3ff);
		// Upper bits hold the surface type, lower bits its angle
		int surfaceType;
		// Type 15 on the left half, ballX below 12288, becomes 17, so sprites[17], placed at x 55,
		// reacts instead of sprites[15] at x 132.
		if ((surfaceType = (surface & 0xfc00) >> 10) == 15 && ballX < 12288)
			surfaceType += 2;
		long dotProduct;
		// A non-negative dot product means the ball already moves away from the surface, so
		// nothing is applied. Launch calls set alwaysPush to push even then.
		if ((dotProduct = velX * dx + velY * dy >> 24) >= 0L && !alwaysPush) {
			hitWall = false;
			return;
		}
		hitWall = false;
		switch (surfaceType) {
		// Plain wall or flipper. With impact set, that fixed kick replaces the dot product, and
		// friction is applied only to ordinary hits.
		case 0:
			hitWall = true;
			if (impact != 0)
				dotProduct = impact;
			velX += (int) (sprites[2].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[2].bounce * dotProduct * dy >> 31);
			if (impact == 0 && dotProduct < 0L) {
				velX = velX * friction >> 7;
				velY = velY * friction >> 7;
			}
			break;
		case 1:
			hitWall = true;
			velX += (int) (sprites[surfaceType].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[surfaceType].bounce * dotProduct * dy >> 31);
			break;
		// Capture hole: the ball stops and is parked at a fixed spot for 30 frames, after which
		// updateGame relaunches it from mode 4; the next of lights 22 to 26 starts and the hole
		// scores. The fifth capture scores four times sprites[16].score, flashes all five lights,
		// turns sprites 19 to 21 back on and restarts the count. A ball already in mode 4 just
		// bounces.
		case 4:
			if (sprites[0].mode != 4) {
				sprites[0].anim.stopped = true;
				sprites[0].moving = false;
				sprites[0].timer = 30;
				ballX = 22016;
				ballY = 22784;
				sprites[0].mode = 4;
				velX = 0;
				velY = 0;
				sprites[30].animate(false, 0, 1, 2);
				sprites[30].anim.stopped = false;
				sprites[22 + stageIndex].anim.stopped = false;
				sprites[22 + stageIndex].animate(true, 0, 1, 16);
				sprites[16].anim.stopped = false;
				sprites[16].animate(true, 0, 1, 30);
				showMessage("LARRY");
				stageIndex++;
				if (stageIndex >= 5) {
					addScore(sprites[16].score << 2, playerIndex);
					animateRange(22, 26, true, 15);
					sprites[19].anim.stopped = false;
					sprites[20].anim.stopped = false;
					sprites[21].anim.stopped = false;
					stageIndex = 0;
				} else
					addScore(sprites[16].score, playerIndex);
				scrollTarget = sprites[39].y - (screenHeight >> 2);
				break;
			}
			velX += (int) (sprites[1].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[1].bounce * dotProduct * dy >> 31);
			break;
		// Types 5 to 7 light and score their own sprite but bounce with sprites[5].bounce; when
		// tilted they act as a plain wall without score.
		case 5:
		case 6:
		case 7:
			hitWall = true;
			if (tilted) {
				velX += (int) (sprites[1].bounce * dotProduct * dx >> 31);
				velY += (int) (sprites[1].bounce * dotProduct * dy >> 31);
				break;
			}
			sprites[0].mode = surfaceType;
			velX += (int) (sprites[5].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[5].bounce * dotProduct * dy >> 31);
			sprites[surfaceType].anim.stopped = false;
			sprites[surfaceType].anim.frame = 0;
			addScore(sprites[surfaceType].score, playerIndex);
			break;
		// Type 8 moves the ball and sprite 8 to other draw layers and falls through to 9; both
		// switch collision to the alternate map until type 60 switches back.
		case 8:
			sprites[surfaceType].anim.layer = 0;
			sprites[0].mode = surfaceType;
			sprites[0].anim.layer = 2;
		case 9:
			sprites[1].useMainMap = false;
			break;
		// Three lights: each scores once per visit, since checkSurface resets modes 10 to 12 to 1
		// when the ball touches no surface; when all three are running at once they flash, a
		// message shows and 5000 is added.
		case 10:
		case 11:
		case 12:
			if (sprites[0].mode != surfaceType) {
				sprites[0].mode = surfaceType;
				sprites[surfaceType].anim.stopped = false;
				addScore(sprites[surfaceType].score, playerIndex);
				if (!sprites[10].anim.stopped && !sprites[11].anim.stopped
						&& !sprites[12].anim.stopped) {
					animateRange(10, 12, true, 5);
					showMessage("SEX");
					addScore(5000, playerIndex);
				}
			}
			break;
		// Drain: stops the ball and passes the turn on once. In one-player games before the third
		// ball, one of strings 83 to 85 is shown at random.
		case 14:
			hitWall = true;
			if (sprites[0].mode != surfaceType) {
				sprites[0].mode = surfaceType;
				velX = 0;
				velY = 0;
				gravity = 0;
				if (playerCount == 1 && roundStage < 2)
					showMessage(getString(83 + randomInt(3)));
				advanceTurn();
			}
			break;
		case 15:
			hitWall = true;
			if (tilted) {
				velX += (int) (sprites[1].bounce * dotProduct * dx >> 31);
				velY += (int) (sprites[1].bounce * dotProduct * dy >> 31);
				break;
			}
			sprites[surfaceType].anim.stopped = false;
			sprites[surfaceType].anim.frame = 0;
			velX += (int) (sprites[surfaceType].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[surfaceType].bounce * dotProduct * dy >> 31);
			break;
		case 17:
			hitWall = true;
			if (tilted) {
				velX += (int) (sprites[1].bounce * dotProduct * dx >> 31);
				velY += (int) (sprites[1].bounce * dotProduct * dy >> 31);
				break;
			}
			sprites[surfaceType].anim.stopped = false;
			sprites[surfaceType].anim.frame = 0;
			velX += (int) (sprites[surfaceType].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[surfaceType].bounce * dotProduct * dy >> 31);
			break;
		// A running sprite among 19 to 21 zeroes the ball's sideways speed and sends it straight
		// up with velY -2304, then all three are animated.
		case 19:
		case 20:
		case 21:
			if (sprites[0].mode != surfaceType
					&& !sprites[surfaceType].anim.stopped) {
				hitWall = true;
				sprites[0].mode = surfaceType;
				velX = 0;
				velY = -2304;
				animateRange(19, 21, true, 5);
			}
			break;
		// Like type 4, but the ball is parked on sprite 39, scores double that sprite's value, and
		// updateGame later relaunches it with a random spread.
		case 39:
			if (sprites[0].mode != 39) {
				sprites[0].anim.stopped = true;
				sprites[0].moving = false;
				sprites[0].timer = 30;
				ballX = sprites[39].x << 7;
				ballY = sprites[39].y << 7;
				sprites[0].mode = 39;
				sprites[39].anim.stopped = false;
				sprites[39].anim.frame = 0;
				velX = 0;
				velY = 0;
				addScore(sprites[surfaceType].score << 1, playerIndex);
				scrollTarget = sprites[39].y - (screenHeight >> 2);
				break;
			}
			velX += (int) (sprites[1].bounce * dotProduct * dx >> 31);
			velY += (int) (sprites[1].bounce * dotProduct * dy >> 31);
			break;
		// Passing 41 then 40, or 40 then 41, adds 4000 and shows string 94 or 95; the ball mode
		// remembers which of the two it touched last.
		case 40:
			if (sprites[0].mode == 41) {
				addScore(4000, playerIndex);
				showMessage(getString(94 + Math.abs(random.nextInt() % 2)));
			}
			sprites[0].mode = 40;
			break;
		case 41:
			if (sprites[0].mode == 40) {
				addScore(4000, playerIndex);
				showMessage(getString(94 + Math.abs(random.nextInt() % 2)));
			}
			sprites[0].mode = 41;
			break;
		// Leaving the alternate map: horizontal speed is dropped, the layers go back and collision
		// returns to the main map.
		case 60:
			velX = 0;
			sprites[8].anim.layer = 1;
			sprites[35].anim.layer = 1;
			sprites[36].anim.layer = 1;
			sprites[37].anim.layer = 1;
			sprites[1].useMainMap = true;
			sprites[0].mode = surfaceType;
			sprites[0].anim.layer = 1;
			break;
		// Two target groups whose hit counts live in sprites[8] (type 61) and sprites[9] (type
		// 62). Type 61 scores sprites[8].score shifted left by the count, so the second hit scores
		// four times it, shows strings 90 to 93, and after the fourth hit lights 34 to 37 flash
		// and the count restarts. Type 62 scores sprites[9].score times the count for two hits and
		// then 5000 per hit, lighting sprite 29 on the third; its count restarts only in
		// startRound.
		case 61:
		case 62:
			if (sprites[0].mode != surfaceType) {
				sprites[0].mode = surfaceType;
				sprites[surfaceType - 53].hits++;
				int firstAnimation = 34;
				int finishIndex = 4;
				if (surfaceType == 62) {
					firstAnimation = 27;
					finishIndex = 3;
					if (sprites[surfaceType - 53].hits < 3)
						addScore(sprites[9].score * sprites[surfaceType - 53].hits,
								playerIndex);
					else {
						addScore(5000, playerIndex);
						if (sprites[surfaceType - 53].hits == 3) {
							sprites[27 + sprites[surfaceType - 53].hits - 1]
									.animate(false, 0, 1, 1);
							sprites[27 + sprites[surfaceType - 53].hits - 1].anim.stopped = false;
						}
					}
					showMessage(getString(86 + Math.min(
							sprites[surfaceType - 53].hits - 1, 3)));
				} else {
					addScore(sprites[8].score << sprites[surfaceType - 53].hits,
							playerIndex);
					showMessage(getString(90 + sprites[surfaceType - 53].hits - 1));
				}
				if (sprites[surfaceType - 53].hits < finishIndex) {
					sprites[firstAnimation + sprites[surfaceType - 53].hits]
							.animate(true, 0, 1, 99);
					sprites[firstAnimation + sprites[surfaceType - 53].hits - 1]
							.animate(false, 0, 1, 1);
					sprites[firstAnimation + sprites[surfaceType - 53].hits - 1].anim.stopped = false;
				}
				if (sprites[surfaceType - 53].hits >= finishIndex
						&& surfaceType == 61) {
					sprites[firstAnimation + sprites[surfaceType - 53].hits - 1]
							.animate(false, 0, 1, 1);
					sprites[firstAnimation + sprites[surfaceType - 53].hits - 1].anim.stopped = false;
					sprites[surfaceType - 53].hits = 0;
					animateRange(firstAnimation, firstAnimation + finishIndex - 1,
							true, 5);
					sprites[firstAnimation].animate(true, 0, 1, 99);
				}
			}
			break;
		default:
			break;
		}
		// Limit the ball speed
		if (Math.abs(velX) + Math.abs(velY) > 3840
				&& (Math.abs(velX) > 2688 || Math.abs(velY) > 2688)) {
			// Shrinks both components by an eighth until neither exceeds 2688, keeping the
			// direction. Example: 3000 and 1000 sum to 4000, above 3840, and one pass gives 2625
			// and 875.
			while (Math.abs(velX) > 2688) {
				velX -= velX >> 3;
				velY -= velY >> 3;
			}
			while (Math.abs(velY) > 2688) {
				velX -= velX >> 3;
				velY -= velY >> 3;
			}
		}
	}

	/**
	 * Calls animate(state, 0, 1, count) on sprites from..to inclusive; the parameter named state
	 * has nothing to do with the screen state field.
	 */
	public final void animateRange(int from, int to, boolean state, int count) {
		for (int i = from; i < to + 1; i++)
			sprites[i].animate(state, 0, 1, count);
	}

	/**
	 * Looks up the surface under each collision point of the ball sprite, given in pixels, in the
	 * map chosen by sprites[1].useMainMap, and applies the first one that is not empty. Row y's
	 * offset is a big-endian 16-bit value at 2 + 2 * y; a row is a list of 3-byte runs, a width
	 * byte then a big-endian surface value, where 1023 means nothing there. Example: runs of width
	 * 40 and 20 with x = 50 skip the first run, since 40 is not above 50, and read the second
	 * value.
	 */
	public final void checkSurface(int x, int y) {
		if (state != GAME) {
			return;
		}
		int i = 0;
		while (i < sprites[0].pointCount) {
			int currentX = x + sprites[0].points[0][i];
			int currentY = y + sprites[0].points[1][i];
			int limitX = 0;
			int index = 0;
			// Each map row is a run-length list of surface values
			short rowOffset;
			if (sprites[1].useMainMap)
				rowOffset = (short) ((sprites[1].mainMap[2 + 2 * currentY + 1] & 0xff)
						+ ((sprites[1].mainMap[2 + 2 * currentY] & 0xff) << 8));
			else
				rowOffset = (short) ((sprites[1].altMap[2 + 2 * currentY + 1] & 0xff)
						+ ((sprites[1].altMap[2 + 2 * currentY] & 0xff) << 8));
			while (true) {
				byte runWidth;
				if (sprites[1].useMainMap)
					runWidth = sprites[1].mainMap[rowOffset + index];
				else
					runWidth = sprites[1].altMap[rowOffset + index];
				if ((limitX += runWidth & 0xff) > currentX) {
					index++;
					short terrainValue;
					if (sprites[1].useMainMap)
						terrainValue = (short) ((sprites[1].mainMap[rowOffset + index + 1] & 0xff)
								+ ((sprites[1].mainMap[rowOffset + index] & 0xff) << 8));
					else
						terrainValue = (short) ((sprites[1].altMap[rowOffset + index + 1] & 0xff)
								+ ((sprites[1].altMap[rowOffset + index] & 0xff) << 8));
					if ((terrainValue & 0xffff) != 1023) {
						applyTerrain(terrainValue, 0, false);
						return;
					}
					i++;
					break;
				}
				index += 3;
			}
		}
		// No surface touched: modes 10 to 12 drop back to 1 so those lights can score again on the
		// next visit.
		if (sprites[0].mode >= 10 && sprites[0].mode <= 12)
			sprites[0].mode = 1;
		hitWall = false;
	}

	/**
	 * Returns the first i with value <= rootBounds[i], or rootBounds.length (10) when value
	 * exceeds 90.
	 */
	public static final int rootIndex(int value) {
		for (int i = 0; i < rootBounds.length; i++) {
			if (value <= rootBounds[i])
				return i;
		}
		return rootBounds.length;
	}

	// Approximate square root
	public static final int squareRoot(int distance) {
		int scaled;
		// Guesses from rootBounds and refines with one Newton step, (g + d / g) / 2. Example:
		// 1638400 (1280 squared) shifted by 14 is 100, above 90, so the guess is 10 * 128 = 1280
		// and the step keeps 1280; 409600 gives 25, index 5, guess 640, result 640. A guess of 0
		// is returned at once, so no division by zero happens.
		if ((scaled = rootIndex(distance >> 14) << 7) != 0)
			scaled = scaled + distance / scaled >> 1;
		return scaled;
	}

	/**
	 * Tests the ball against the flipper on its half of the table at swing position
	 * segmentIndex[side][2]. lineDistance is the signed distance from the line through the inner
	 * anchor along its normal. With checkRadius it only records in ballAbove which side of that
	 * line the ball is on, and slows a nearly still ball near swing position 4 to 102/128 of its
	 * speed. Otherwise a ball within 1280 units is pushed out through launchBall, off the flipper
	 * face or off a circle of radius 1280 around either end.
	 */
	public final void probeBoundary(int x, int y, boolean checkRadius) {
		ballSide = 0;
		// Outside the box around both flippers nothing is tested, and ballSide stays 0.
		if (!checkRadius
				&& (y <= topBound || y >= bottomBound || x <= leftBound || x >= rightBound))
			return;
		// ballSide doubles as the flipper sprite index, 2 on the left and 3 on the right.
		if (x < 12288)
			ballSide = 2;
		else
			ballSide = 3;
		int ringIndex = ballSide == 2 ? 0 : 1;
		byte segment = segmentIndex[ringIndex][2];
		long cos = Sprite.cos(anchorAngle[ringIndex][0][segment]);
		long sin = Sprite.sin(anchorAngle[ringIndex][0][segment]);
		int lineDistance = (int) ((anchorX[ringIndex][0][segment] - x) * cos
				+ (anchorY[ringIndex][0][segment] - y) * sin >> 24);
		if (checkRadius) {
			ballAbove = lineDistance <= 0;
			if (ballAbove && segment == 4
					&& anchorY[ringIndex][0][segment] - y <= 1280) {
				int lineX = anchorX[ringIndex][0][segment];
				if ((ringIndex == 0 ? lineX - 896 - 384 : lineX) < x
						&& x < (ringIndex == 0 ? lineX : lineX + 896 + 384)
						&& Math.abs(velX) + Math.abs(velY) < 64) {
					velX = velX * 102 >> 7;
					velY = velY * 102 >> 7;
					stepX = stepX * 102 >> 7;
					stepY = stepY * 102 >> 7;
				}
			}
			return;
		}
		if (Math.abs(lineDistance) <= 1280) {
			// perpImpact is the x of the point on the flipper line nearest the ball, used to check
			// whether the ball lies beside the flipper face.
			int perpImpact = x + (int) (lineDistance * cos >> 24);
			// resting is true while the flipper sprite plays animation 0; finalSegment and
			// intermediateSegment narrow the positions and cycle counts for which the bounce angle
			// is bent and a kick is added, and ballAbove picks which of the two applies.
			boolean resting = sprites[ballSide].anim.animation == 0;
			boolean finalSegment = resting && segment > 0
					&& (segment < 4 || sprites[ballSide].anim.cycle < 2);
			boolean intermediateSegment = !resting && segment < 4
					&& (segment > 0 || sprites[ballSide].anim.cycle < 2);
			boolean applyAngleOffset = ballAbove ? finalSegment
					: intermediateSegment;
			int segmentMax;
			int segmentMin;
			if (anchorX[ringIndex][0][segment] > anchorX[ringIndex][1][segment]) {
				segmentMax = anchorX[ringIndex][0][segment];
				segmentMin = anchorX[ringIndex][1][segment];
			} else {
				segmentMax = anchorX[ringIndex][1][segment];
				segmentMin = anchorX[ringIndex][0][segment];
			}
			if (segmentMin <= perpImpact && perpImpact <= segmentMax) {
				int power;
				// power is how far the ball lies inside the 1280-unit reach, so a deeper ball is
				// pushed out further.
				if ((power = 1280 - Math.abs(lineDistance)) < 0)
					power = 0;
				int leverBonus = 0;
				int segmentAngle = anchorAngle[ringIndex][0][segment];
				// The kick grows with distance from the pivot: ratio = ((offset + 384) << 7) / (x
				// extent + 384) and leverBonus = ratio * -10880 >> 7. Example: with an x extent of
				// 2304, a ball near the pivot (offsets below 256 count as 0) gives ratio 18 and
				// leverBonus -1530, while at the far end ratio is 128 and leverBonus -10880. The
				// angle is blended 5/8 current position and 3/8 end position, plus a part growing
				// with ratio.
				if (applyAngleOffset) {
					int offset;
					if ((offset = Math.abs(perpImpact - anchorX[ringIndex][0][segment])) < 256)
						offset = 0;
					int ratio;
					leverBonus = (ratio = (offset + 384 << 7)
							/ (segmentMax - segmentMin + 384)) * -10880 >> 7;
					int hotZoneIndex;
					if (finalSegment) {
						if (segment == 4)
							segmentAngle = anchorAngle[ringIndex][0][segment - 1];
						hotZoneIndex = 0;
					} else
						hotZoneIndex = 4;
					segmentAngle = (5 * segmentAngle
							+ 3 * anchorAngle[ringIndex][0][hotZoneIndex] >> 3)
							+ ((anchorAngle[ringIndex][0][0] - anchorAngle[ringIndex][0][1])
									* ratio * 64 >> 14);
				}
				launchBall(x, y, segmentAngle, !ballAbove, power, leverBonus);
				return;
			}
			// Beside the face the ball may still touch the rounded inner end: the push goes along
			// the mean of this position's normal and position 0's normal, by the overlap found
			// with squareRoot.
			int dx0 = x - anchorX[ringIndex][0][segment];
			int dy0 = y - anchorY[ringIndex][0][segment];
			int distance0;
			if ((distance0 = dx0 * dx0 + dy0 * dy0) <= 1280 * 1280) {
				launchBall(x, y, anchorAngle[ringIndex][0][segment]
						+ anchorAngle[ringIndex][0][0] >> 1, !ballAbove,
						1280 - squareRoot(distance0), 0);
				return;
			}
			// Far end: the angle is bent by up to 30 degrees according to how far the foot lies
			// from the end, with opposite sign on the right flipper, then wrapped into 0 to 359.
			int dx1 = x - anchorX[ringIndex][1][segment];
			int dy1 = y - anchorY[ringIndex][1][segment];
			int distance1;
			if ((distance1 = dx1 * dx1 + dy1 * dy1) <= 1280 * 1280) {
				int offset = Math.abs(perpImpact - anchorX[ringIndex][1][segment]);
				int segmentAngle = anchorAngle[ringIndex][0][segment];
				if (applyAngleOffset) {
					int hotZoneIndex;
					if (finalSegment) {
						if (segment == 4)
							segmentAngle = anchorAngle[ringIndex][0][segment - 1];
						hotZoneIndex = 0;
					} else
						hotZoneIndex = 4;
					segmentAngle = 5 * segmentAngle
							+ 3 * anchorAngle[ringIndex][0][hotZoneIndex] >> 3;
				}
				int perpendicularOffset = (ringIndex == 0 ? 30 : -30) * offset / 1280;
				int finalAngle;
				if (applyAngleOffset)
					finalAngle = segmentAngle
							+ (ballAbove ? perpendicularOffset : -2 * perpendicularOffset);
				else
					finalAngle = segmentAngle
							+ (ballAbove ? 11 * perpendicularOffset >> 2
									: -2 * perpendicularOffset);
				if (finalAngle >= 360)
					finalAngle -= 360;
				if (finalAngle < 0)
					finalAngle += 360;
				// A swinging flipper gives the full kick at its far end.
				int leverBonus = applyAngleOffset ? -10880 : 0;
				launchBall(x, y, finalAngle, !ballAbove,
						1280 - squareRoot(distance1), leverBonus);
			}
		}
	}

	/**
	 * Moves the ball out along baseAngle, turned by 180 degrees when adjustAngle is set, by power
	 * + 8 units, then lets applyTerrain bounce it. The angle cast to a short is below 360, so its
	 * type bits are 0 and applyTerrain takes the wall case with leverBonus as the impact. Mode 2
	 * marks a flipper hit unless the ball is in mode 21.
	 */
	public final void launchBall(int baseX, int baseY, int baseAngle,
			boolean adjustAngle, int power, int leverBonus) {
		if (adjustAngle && (baseAngle += 180) >= 360)
			baseAngle -= 360;
		power += 8;
		int offsetX = (int) (power * Sprite.cos(baseAngle) >> 24);
		int offsetY = (int) (power * Sprite.sin(baseAngle) >> 24);
		ballX = baseX + offsetX;
		ballY = baseY + offsetY;
		applyTerrain((short) baseAngle, leverBonus, true);
		if (sprites[0].mode != 21)
			sprites[0].mode = 2;
		// Setting hitWall stops the caller's traceLine walk and makes updateGame recompute its
		// steps from the new velocity.
		hitWall = true;
	}

	/**
	 * Walks one sub-step from start to end, in 1/128-pixel units, pixel cell by pixel cell with
	 * Bresenham steps, probing the flippers at an evenly advanced point and the surface map at
	 * each cell; it stops at the first hit with hitWall set. The start is probed for flippers
	 * first. Example: x from 1000 to 1400 rounds to cells 8 and 11, so three cells are checked,
	 * with flipper probes 133 units apart. A move that stays in one cell checks no surfaces.
	 */
	public final void traceLine(int startX, int startY, int endX, int endY) {
		hitWall = false;
		probeBoundary(startX, startY, false);
		if (hitWall)
			return;
		int pointX = startX;
		int pointY = startY;
		int deltaX = endX - startX;
		int deltaY = endY - startY;
		int cellX = startX + 64 >> 7;
		int cellY = startY + 64 >> 7;
		int endCellX = endX + 64 >> 7;
		int endCellY = endY + 64 >> 7;
		int cellsY = endCellY - cellY;
		int cellsX = endCellX - cellX;
		int signY;
		if (cellsY < 0) {
			cellsY = -cellsY;
			signY = -1;
		} else
			signY = 1;
		int signX;
		if (cellsX < 0) {
			cellsX = -cellsX;
			signX = -1;
		} else
			signX = 1;
		if (cellsX == 0 && cellsY == 0)
			return;
		int steps = cellsX > cellsY ? cellsX : cellsY;
		int stepPointX = deltaX / steps;
		int stepPointY = deltaY / steps;
		int doubleY = cellsY << 1;
		int doubleX = cellsX << 1;
		// Bresenham walk over the terrain cells
		if (doubleX > doubleY) {
			int error = doubleY - (doubleX >> 1);
			while (cellX != endCellX) {
				if (error >= 0) {
					cellY += signY;
					error -= doubleX;
				}
				cellX += signX;
				error += doubleY;
				probeBoundary(pointX += stepPointX, pointY += stepPointY, false);
				if (hitWall)
					return;
				checkSurface(cellX, cellY);
				if (hitWall)
					return;
			}
		} else {
			int error = doubleX - (doubleY >> 1);
			while (cellY != endCellY) {
				if (error >= 0) {
					cellX += signX;
					error -= doubleY;
				}
				cellY += signY;
				error += doubleX;
				probeBoundary(pointX += stepPointX, pointY += stepPointY, false);
				if (hitWall)
					return;
				checkSurface(cellX, cellY);
				if (hitWall)
					return;
			}
		}
		hitWall = false;
	}

	/**
	 * Runs one frame of play in this order: tie-break phases, the options keys, the nudge shake
	 * and nudge input, scrolling and table drawing in drawScene, the plunger launch, flipper
	 * updates, ball movement in sub-steps, relaunch of a parked ball, sprite updates and layered
	 * drawing, the overlay image and the HUD. Flipper frames are read after their update and
	 * before the ball moves, so the sub-steps sweep from last frame's position to this one's.
	 */
	public final void updateGame(Graphics graphics) {
		if (tieBreakRunning) {
			runTieBreak();
			if (state != GAME)
				return;
		}
		// Bits 0x60 are what keyToMask gives key codes -6 and -7; either opens the options menu
		// and releases in-game assets.
		if ((pressedKeys & 0x60) != 0) {
			selectedOption = 0;
			releaseAssets(true);
			state = OPTIONS_MENU;
			return;
		}
		// Mode 200 is the shake after a nudge. The table moves back to centre over the last
		// frames of the timer.
		if (sprites[1].mode == 200) {
			if (sprites[1].timer >= 0) {
				sprites[1].timer--;
				redrawBackground = true;
				if (sprites[1].timer - 2 <= 0) {
					if (sprites[1].timer - 1 <= 0) {
						tableX = screenWidth - tableWidth >> 1;
						sprites[1].mode = 0;
						redrawBackground = true;
					} else
						tableX = screenWidth - tableWidth + 4 >> 1;
				}
			} else
				sprites[1].mode = 0;
		}
		// Bit 0x80000 is key code 42, the star key. A nudge, allowed only while the ball moves,
		// shakes the table, pushes the ball right by 384 and counts in sprites[1].hits, and nudges
		// more than 2 seconds apart restart the count. The first two give warnings and the third
		// within the window tilts, which stops scoring and makes bumpers plain walls until
		// startRound.
		if ((pressedKeys & 0x80000) != 0 && sprites[1].mode != 200
				&& !sprites[31].active && !tieBreakRunning && !tilted
				&& ballX < 23168 && (ballX <= 21632 || ballY >= 8192)
				&& sprites[0].moving) {
			long currentTime = System.currentTimeMillis();
			redrawBackground = true;
			if (sprites[1].hits == 0) {
				sprites[1].shake(200, 4, sprites[1].hits);
				tiltStart = currentTime;
			} else if (currentTime - tiltStart > 2000L) {
				sprites[1].hits = 0;
				tiltStart = currentTime;
				sprites[1].shake(200, 4, sprites[1].hits);
			} else {
				tiltStart = currentTime;
				sprites[1].shake(200, 4, sprites[1].hits);
			}
			tableX = (screenWidth - tableWidth >> 1) - 4;
			velX += 384;
			if (sprites[1].hits++ >= 2) {
				if (!sprites[19].anim.stopped)
					animateRange(19, 21, true, 1);
				showMessage("TILT");
				tilted = true;
			} else
				showMessage(getString(96));
		}
		drawScene(graphics);
		// A positive plungerPull fires the ball upward from the launch spot with velY =
		// -(plungerPull << 7) - 64 and turns gravity on; otherwise the pull is cleared every
		// frame.
		if (plungerPull > 0
				&& (!sprites[0].moving || ballX >= 24960 && ballY >= 45183)) {
			velX = 0;
			velY = (-plungerPull << 7) - 64;
			ballX = 24960;
			ballY = 45184;
			for (int i = 31; i < 34; i++) {
				sprites[i].animate(false, 0, 1, 1);
				sprites[i].anim.stopped = true;
			}
			plungerPull = 0;
			sprites[0].mode = 13;
			sprites[0].moving = true;
			gravity = tableGravity;
		} else
			plungerPull = 0;
		sprites[2].update();
		sprites[3].update();
		int flipperFrames = sprites[2].anim.sequenceLengths[0];
		int leftFrame = sprites[2].anim.frame;
		// Animation 1 plays the frames in the other direction, so its frame number is mirrored to
		// match the numbering of animation 0.
		if (sprites[2].anim.animation == 1)
			leftFrame = flipperFrames - 1 - leftFrame;
		segmentIndex[0][1] = (byte) leftFrame;
		int rightFrame = sprites[3].anim.frame;
		if (sprites[3].anim.animation == 1)
			rightFrame = flipperFrames - 1 - rightFrame;
		segmentIndex[1][1] = (byte) rightFrame;
		if (sprites[0].moving) {
			velY += gravity;
			int leftDelta = segmentIndex[0][1] - segmentIndex[0][0];
			int rightDelta = segmentIndex[1][1] - segmentIndex[1][0];
			int iterations;
			int offsetParam;
			int baseOffset;
			// Sub-step count and swing interpolation. With 2 frames there are 5 steps and position
			// = delta * i + previous * 4, so a swing from frame 0 to 1 tests positions 0, 1, 2, 3,
			// 4 and a still frame 1 tests 4 each time. Otherwise there are 2 steps and position =
			// delta * (i + 1) + previous * 2; with 3 frames, 0 to 1 tests 1 and 2, and 1 to 2
			// tests 3 and 4.
			if (flipperFrames == 2) {
				iterations = 5;
				offsetParam = 4;
				baseOffset = 0;
			} else {
				iterations = 2;
				offsetParam = 2;
				baseOffset = 1;
			}
			// Each step makes two traceLine calls, so dividing by twice the step count spreads one
			// frame of velocity over them; stepY uses the velocity halfway through this frame's
			// gravity.
			byte divisor = (byte) (iterations * 2);
			stepY = (velY - (gravity >> 1)) / divisor;
			stepX = velX / divisor;
			probeBoundary(ballX, ballY, true);
			for (int i = 0; i < iterations; i++) {
				segmentIndex[0][2] = (byte) (leftDelta * (i + baseOffset)
						+ segmentIndex[0][0] * offsetParam);
				segmentIndex[1][2] = (byte) (rightDelta * (i + baseOffset)
						+ segmentIndex[1][0] * offsetParam);
				for (int j = 0; j < 2; j++) {
					traceLine(ballX, ballY, ballX + stepX, ballY + stepY);
					// After a hit, the remaining calls use the new velocity.
					if (hitWall) {
						stepY = velY / divisor;
						stepX = velX / divisor;
					}
					ballX += stepX;
					ballY += stepY;
				}
			}
		} else if (sprites[0].timer > 0)
			sprites[0].timer--;
		else {
			// The parked ball's timer has run out: modes 4 and 39 relaunch it down and to the
			// left, and the sprite 39 launch adds a random (2 to 9) * 128 to velX and 0 or 128 to
			// velY.
			switch (sprites[0].mode) {
			case 4:
				ballX = 22016;
				ballY = 22784;
				velX = -1152;
				velY = 1536;
				sprites[0].moving = true;
				sprites[0].anim.stopped = false;
				sprites[30].animate(true, 0, 1, 99);
				sprites[16].anim.stopped = true;
				sprites[16].animate(false, 0, 1, 1);
				ballX += velX;
				ballY += velY;
				break;
			case 39:
				sprites[39].anim.stopped = true;
				ballX = sprites[39].x << 7;
				ballY = sprites[39].y << 7;
				velX = -1152 + (2 + Math.abs(random.nextInt() % 8) << 7);
				velY = 1536 + (Math.abs(random.nextInt() % 2) << 7);
				sprites[0].moving = true;
				sprites[0].anim.stopped = false;
				ballX += velX;
				ballY += velY;
				break;
			default:
				break;
			}
		}
		// This frame's flipper frames become the previous ones for next frame's sweep.
		segmentIndex[1][0] = segmentIndex[1][1];
		segmentIndex[0][0] = segmentIndex[0][1];
		// 896 units, 7 pixels, shift the ball sprite down; adding 64 rounds to the nearest pixel.
		sprites[0].setPosition(ballX + 64 >> 7, ballY + 896 + 64 >> 7);
		// Flippers 2 and 3 were updated already; indices from 42 are left out because sprites[38]
		// refers to the active launcher among them.
		for (int i = 0; i < 42; i++) {
			if (sprites[i] != null && i != 2 && i != 3)
				sprites[i].update();
		}
		// Layers 0 to 2 are drawn in turn, so the layer fields set in applyTerrain and startRound
		// decide what covers what.
		for (int layer = 0; layer < 3; layer++) {
			for (int i = 0; i < 42; i++) {
				if (sprites[i] != null && sprites[i].anim != null
						&& sprites[i].anim.layer == layer)
					sprites[i].draw(graphics);
			}
		}
		drawFrame(graphics, (byte) 30, 0, 0, imageWidths[30],
				imageWidths[30], 72 + tableX, levelHeight - 31 - scrollY, 0);
		drawHud(graphics);
	}

	/**
	 * Builds the flipper geometry: for position i the line angle is -22 + 11i degrees, giving -22,
	 * -11, 0, 11 and 22, and anchorAngle stores the normal as 270 minus that on the left and 270
	 * plus it on the right. The anchors use the angle plus 3 at radii 640 and 2944 from pivots at
	 * x 7808 and 16384, y 43520, mirrored in x on the right. Example: i = 0 stores normals 292 and
	 * 248 and places anchors at 341 degrees.
	 */
	public final void initAnchors() {
		for (int i = 0; i < 5; i++) {
			int angle = -22 + i * 2 * 22 / 4;
			anchorAngle[0][0][i] = (short) (270 - angle);
			anchorAngle[1][0][i] = (short) (270 + angle);
			angle += 3;
			if (angle < 0)
				angle += 360;
			for (int j = 0; j < 2; j++) {
				int x = (int) (Sprite.cos(angle) * arcLimits[j] >> 24);
				int y = (int) (Sprite.sin(angle) * arcLimits[j] >> 24);
				anchorX[0][j][i] = 7808 + x;
				anchorY[0][j][i] = 43520 - y;
				anchorX[1][j][i] = 16384 - x;
				anchorY[1][j][i] = 43520 - y;
			}
		}
		segmentIndex[0][0] = 0;
		segmentIndex[1][0] = 0;
		leftBound = anchorX[0][0][0] - 1408;
		rightBound = anchorX[1][0][0] + 1408;
		topBound = anchorY[0][1][4] - 1408;
		bottomBound = anchorY[0][1][0] + 1408;
	}

	public final void fillBackground(Graphics graphics, int red, int green,
			int blue) {
		graphics.setColor(red, green, blue);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
	}

	/**
	 * Splits resource /m into per-track streams: a 2-byte count N, N 4-byte offsets, then the
	 * data, with track i running from offsets[i] to offsets[i + 1] after the header, so there are
	 * N - 1 tracks. Example: N = 3 gives a 14-byte header and two tracks. A failed copy clears
	 * soundsLoaded, which blocks all playback; the packed buffer is dropped afterwards.
	 */
	public final void loadMusic() {
		if (trackStreams == null) {
			musicData = readResource("/m");
			int byteOffset = 0;
			offsetCount = readShort(musicData, 0);
			byteOffset += 2;
			trackOffsets = new int[offsetCount];
			for (int i = 0; i < offsetCount; i++) {
				trackOffsets[i] = readInt(musicData, byteOffset);
				byteOffset += 4;
			}
			trackCount = offsetCount - 1;
			trackStreams = new ByteArrayInputStream[trackCount];
			soundsLoaded = true;
			for (int i = 0; i < trackCount; i++) {
				try {
					byte[] trackBuf = new byte[trackOffsets[i + 1]
							- trackOffsets[i]];
					System.arraycopy(musicData, trackOffsets[i] + byteOffset,
							trackBuf, 0, trackBuf.length);
					trackStreams[i] = new ByteArrayInputStream(trackBuf);
				} catch (Exception _ex) {
					soundsLoaded = false;
				}
			}
			musicData = null;
			trackOffsets = null;
			System.gc();
		}
	}

	/**
	 * Shows images 8, 9 and 10 for states 0, 1 and 2, each for at least 2 seconds measured from
	 * markTime; the first two free their image and preload the next. Leaving state 2 loads the
	 * menu images, the saved settings, both fonts, the character table, the menu strings, the
	 * name-entry alphabet and the music, then goes to the language menu when no save exists, or
	 * else to the sound menu.
	 */
	public final void drawTitle(Graphics graphics) {
		int imageIndex;
		if ((imageIndex = 8 + state) == 8 && images[8] == null) {
			markTime();
			loadImage(imageIndex);
		}
		fillBackground(graphics, clearRed, clearGreen, clearBlue);
		drawFrame(graphics, (byte) imageIndex, 0, scrollY,
				imageWidths[imageIndex], imageHeights[imageIndex], screenWidth
						- imageWidths[imageIndex] >> 1, screenHeight
						- imageHeights[imageIndex] >> 1, 0);
		if (elapsedAtLeast(2)) {
			if (state == SPLASH) {
				loadImage(33);
				loadImage(47);
				loadImage(48);
				loadImage(4);
				syncRecords(false);
				soundSetting = (byte) (soundOn ? 0 : 1);
				state = noSaveFile ? LANGUAGE_MENU : SOUND_MENU;
				loadImage(5);
				loadImage(18);
				textCharWidths = readResource("/fs");
				titleCharWidths = readResource("/fb");
				// Glyph x offsets are running sums of the widths. Example: widths 5, 7 and 6 give
				// offsets 0, 5 and 12.
				textCharOffsets = new short[textCharWidths.length];
				for (int i = 1; i < textCharWidths.length; i++) {
					textCharOffsets[i] = (short) (textCharOffsets[i - 1] + textCharWidths[i - 1]);
				}
				titleCharOffsets = new short[titleCharWidths.length];
				for (int i = 1; i < titleCharWidths.length; i++) {
					titleCharOffsets[i] = (short) (titleCharOffsets[i - 1] + titleCharWidths[i - 1]);
				}
				// Maps character codes to glyph indices in the font images
				charIndex = new byte[256];
				// -1 marks characters without a glyph; digits map to 0 to 9 and A to Z to 10 to
				// 35, and lower case reaches them because drawChar and measureText turn a to z
				// into upper case.
				for (int i = 0; i < charIndex.length; i++)
					charIndex[i] = -1;
				for (int i = 48; i < 58; i++)
					charIndex[i] = (byte) (i - 48);
				for (int i = 65; i <= 90; i++)
					charIndex[i] = (byte) (10 + (i - 65));
				charIndex[47] = 36;
				charIndex[33] = 37;
				charIndex[58] = 38;
				charIndex[63] = 39;
				charIndex[46] = 40;
				charIndex[45] = 41;
				charIndex[39] = 42;
				// Upper and lower case of each accented letter share one glyph.
				charIndex[234] = charIndex[202] = 43;
				charIndex[233] = charIndex[201] = 44;
				charIndex[232] = charIndex[200] = 45;
				charIndex[231] = charIndex[199] = 46;
				charIndex[244] = charIndex[212] = 47;
				charIndex[42] = 48;
				charIndex[34] = 49;
				charIndex[224] = charIndex[192] = 50;
				charIndex[44] = 51;
				charIndex[236] = 52;
				charIndex[241] = charIndex[209] = 53;
				charIndex[250] = charIndex[218] = 54;
				charIndex[225] = charIndex[193] = 55;
				charIndex[243] = charIndex[211] = 56;
				charIndex[170] = 57;
				charIndex[161] = 58;
				charIndex[237] = charIndex[205] = 59;
				charIndex[246] = 60;
				charIndex[228] = 61;
				charIndex[252] = 62;
				charIndex[35] = 63;
				charIndex[249] = charIndex[217] = 64;
				charIndex[156] = charIndex[140] = 65;
				menuStrings = loadStrings("/menu_strings.str");
				languageCount = (byte) (menuStrings.length / LANGUAGE_STRINGS_PER_LANG);
				StringBuffer alphabetBuf = new StringBuffer(30);
				for (char letter = 'A'; letter <= 'Z'; letter++)
					alphabetBuf.append(letter);
				alphabetBuf.append(' ');
				alphabet = alphabetBuf.toString();
				loadMusic();
			} else {
				images[imageIndex] = null;
				state++;
				loadImage(imageIndex + 1);
			}
			System.gc();
			markTime();
		}
	}

	/**
	 * Finds the next player after playerIndex whose total would enter the high-score table and
	 * opens name entry with the name reset to all A; when none is left it returns to the main
	 * menu. drawFadeIn starts it with playerIndex -1, so the first player is checked first.
	 */
	private final void nextNameEntry() {
		playerIndex++;
		while (playerIndex < playerCount) {
			if (findRank() < maxRecords)
				break;
			playerIndex++;
		}
		if (playerIndex == playerCount) {
			selectedItem = 0;
			state = GAME_MENU;
		} else {
			state = WINNER_SCREEN;
			if (nameBuffer == null) {
				nameBuffer = new StringBuffer();
				nameBuffer.setLength(nameLength);
			}
			nameCursor = 0;
			for (int nameIndex = 0; nameIndex < nameLength; nameIndex++)
				nameBuffer.setCharAt(nameIndex, 'A');
		}
	}

	/**
	 * Closes white bars from the top and bottom by 10 pixels a frame; once they reach the middle
	 * it prints string 79, waits 2 seconds, then starts name entry and music track 1. Example: on
	 * the 320-pixel screen the bars meet at step 15, when 160 pixels are covered.
	 */
	public final void drawFadeIn(Graphics graphics) {
		if (titleDone) {
			if (elapsedAtLeast(2)) {
				playerIndex = -1;
				nextNameEntry();
				if (soundOn) {
					stopMusic();
					requestTrack(1, true, -1);
				}
			}
		} else {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, 10 * (fadeStep + 1));
			graphics.fillRect(0, screenHeight - 10 * (fadeStep + 1),
					screenWidth, 10 * (fadeStep + 1));
			if (10 * (fadeStep + 1) >= screenHeight >> 1) {
				titleDone = true;
				drawText(graphics, getString(79), 0, screenHeight
						- fontHeight >> 1, 0, MESSAGE_TEXT, 1,
						screenWidth);
				markTime();
			}
			fadeStep++;
		}
	}

	/**
	 * Plays the tie-break after the last ball, one phase every 3 seconds, with phase 0 run on the
	 * first call without waiting: each player draws 0 to 9, then a target is drawn, then the
	 * matching players are listed or string 99 is shown. In phase 3 matching players get a
	 * tie-break ball through checkTurn, starting from player 0; with no match the game ends.
	 */
	private final void runTieBreak() {
		if (phase != 0 && !elapsedAtLeast(3))
			return;
		switch (phase) {
			case 0:
				StringBuffer scoreBuffer = new StringBuffer();
				String playerPrefix = getString(81)
						.substring(0, 1);
				for (int i = 0; i < playerCount; i++) {
					rolls[i] = randomInt(10);
					if (i > 0)
						scoreBuffer.append(" - ");
					scoreBuffer.append(playerPrefix + (i + 1)
							+ " " + rolls[i]);
				}
				messageDuration = 3000L;
				showMessage(scoreBuffer.toString());
				break;
			case 1:
				targetNumber = randomInt(10);
				showMessage(getString(98) + ": "
						+ targetNumber);
				break;
			case 2:
				matchFound = false;
				scoreBuffer = new StringBuffer();
				playerPrefix = getString(81)
						.substring(0, 1);
				for (int i = 0; i < playerCount; i++) {
					if (rolls[i] == targetNumber) {
						if (matchFound)
							scoreBuffer.append(" - ");
						scoreBuffer.append(playerPrefix + (i + 1)
								+ " " + rolls[i]);
						matchFound = true;
					}
				}
				if (matchFound)
					showMessage(scoreBuffer.toString());
				else
					showMessage(getString(99));
				break;
			case 3:
				messageDuration = 2000L;
				tieBreakRunning = false;
				playerIndex = 0;
				if (matchFound)
					checkTurn();
				else
					startFadeIn();
				return;
			default:
				break;
			}
		phase++;
		markTime();
	}

	/**
	 * Gives the current player a tie-break ball, stage 4, if their draw hit the target; otherwise
	 * marks stage 5 and lets advanceTurn move to the next player.
	 */
	private final void checkTurn() {
		roundStage = 4;
		if (rolls[playerIndex] == targetNumber)
			startRound();
		else {
			roundStage++;
			advanceTurn();
		}
	}

	/**
	 * Moves play on after a drain according to roundStage. Stages 0 and 1 go player by player,
	 * then to the next stage. On the third ball (stage 2) and the tie-break ball (stage 4), a
	 * player whose total ranks first in the high-score table gets one extra ball, stage 3 or 5.
	 * After the last player's stage 2 or 3 the tie-break starts, and stage 5 passes to the next
	 * matching player or ends the game. Example with two players: 0 then 1 in stage 0, 0 then 1 in
	 * stage 1, and so on.
	 */
	private final void advanceTurn() {
		switch (roundStage) {
		case 2:
			if (findRank() == 0 && !attempted[playerIndex]) {
				showMessage(getString(97));
				attempted[playerIndex] = true;
				roundStage++;
			} else if (playerIndex == (playerCount - 1)) {
				tieBreakRunning = true;
				phase = 0;
				return;
			} else
				playerIndex++;
			startRound();
			break;
		case 3:
			roundStage--;
			if (playerIndex == (playerCount - 1)) {
				tieBreakRunning = true;
				phase = 0;
				return;
			} else
				playerIndex++;
			startRound();
			break;
		case 4:
			if (findRank() == 0 && !attempted[playerIndex]) {
				showMessage(getString(97));
				attempted[playerIndex] = true;
				roundStage++;
				startRound();
			} else {
				roundStage++;
				advanceTurn();
			}
			break;
		case 5:
			if (playerIndex < (playerCount - 1)) {
				playerIndex++;
				checkTurn();
			} else
				startFadeIn();
			break;
		default:
			playerIndex++;
			if (playerIndex == playerCount) {
				roundStage++;
				playerIndex = 0;
			}
			startRound();
			break;
		}
	}

	/**
	 * Builds the four launcher sprites at 42 to 45, loading image 35 + 2i for each; selectLauncher
	 * later points sprites[38] at one of them.
	 */
	public final void createSprites() {
		for (int i = 0; i < 4; i++) {
			loadImage(35 + (i << 1));
			sprites[42 + i] = new Sprite(38, 26 + i, (byte) (34 + (i << 1)),
					launcherCoords[i << 1], launcherCoords[(i << 1) + 1], 0, 0);
		}
	}

	/**
	 * Dispatches one frame by state. INITIALIZATION runs one loading step per frame and draws a
	 * progress bar, so the loading screen is repainted between steps, and step 5 enters play.
	 */
	public final void drawState(Graphics graphics) {
		switch (state) {
		case 0:
		case 1:
		case SPLASH:
			drawTitle(graphics);
			return;
		case INITIALIZATION:
			switch (initStep) {
			case 0:
				// A new game resets players, scores, bonus steps of 40000 and the random seed; a
				// resumed game keeps them.
				if (!restored) {
					playerIndex = 0;
					roundStage = 0;
					attempted = new boolean[playerCount];
					rolls = new int[playerCount];
					scoreTotals = null;
					nextBonus = null;
					bonusStep = null;
					scoreTotals = new int[playerCount];
					bonusStep = new int[playerCount];
					nextBonus = new int[playerCount];
					for (int i = 0; i < playerCount; i++)
						bonusStep[i] = 40000;
					random = new Random(System.currentTimeMillis());
					message = "";
					launcherIndex = 0;
					stageIndex = 0;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				fillBackground(graphics, clearRed, clearGreen, clearBlue);
				drawFrame(graphics, (byte) 10, 0, 0, imageWidths[10],
						imageHeights[10], screenWidth
								- imageWidths[10] >> 1, logoY, 0);
				drawText(graphics, getString(restored ? 48 : 51), 4,
						screenHeight - 8 - (fontHeight << 1), 0,
						MESSAGE_TEXT, 4, screenWidth);
				break;
			case 1:
				// /a.bin begins with a 2-byte animation count followed by a 4-byte offset per
				// animation.
				if (!assetsLoaded) {
					animationData = readResource("/a.bin");
					int byteOffset = 0;
					animationCount = readShort(animationData, 0);
					byteOffset += 2;
					animationOffsets = new int[animationCount];
					for (int i = 0; i < animationCount; i++) {
						animationOffsets[i] = readInt(animationData, byteOffset);
						byteOffset += 4;
					}
				}
				// Without keepAssets the menu-only assets are dropped during play, and
				// releaseAssets reloads them.
				if (!keepAssets) {
					titleCharWidths = null;
					images[18] = null;
					menuStrings = null;
					images[33] = null;
					images[47] = null;
					images[48] = null;
				}
				images[5] = null;
				// Palette swap for the font image while in game; releaseAssets resets
				// paletteSources[5] to 0 for the menus.
				paletteSources[5] = 62;
				paletteSizes[5] = 3;
				loadImage(5);
				if (!keepAssets || !assetsLoaded) {
					ingameStrings = loadStrings("/ingame_strings.str");
				}
				break;
			case 2:
				if (!assetsLoaded) {
					Sprite.loadTable(loadStrings("/sincos.str"));
				}
				if (!keepAssets || !assetsLoaded) {
					loadImage(2);
					loadImage(3);
				}
				break;
			case 3:
				if (!assetsLoaded) {
					loadImage(30);
				}
				if (!keepAssets || !assetsLoaded) {
					loadImage(0);
					loadImage(1);
				}
				// The table is images 1, 2 and 0 stacked, so levelHeight is their summed height;
				// play starts scrolled to the bottom, allowing for the 12-pixel strip.
				if (!restored) {
					levelHeight = imageHeights[1] + imageHeights[2]
							+ imageHeights[0];
					tableWidth = imageWidths[0];
					tableX = screenWidth - tableWidth >> 1;
					scrollY = levelHeight - screenHeight + 12;
					scrollTarget = levelHeight - screenHeight + 12;
				}
				break;
			case 4:
				if (!assetsLoaded) {
					// Sprites are built once per run; assetsLoaded skips this on later games and
					// on resume.
					sprites[0] = new Sprite(0, 0, (byte) 4, 195, 353, 0, 0);
					ballX = 24960;
					ballY = 45184;
					velX = 0;
					velY = 0;
					sprites[2] = new Sprite(2, 1, (byte) 6, 72, 356, 0, 0);
					sprites[3] = new Sprite(3, 2, (byte) 42, 119, 356, 0, 0);
					initAnchors();
					sprites[5] = new Sprite(5, 3, (byte) 7, 77, 124, 0, 0);
					sprites[6] = new Sprite(6, 3, (byte) 7, 132, 124, 0, 0);
					sprites[7] = new Sprite(7, 24, (byte) 46, 107, 160, 0, 0);
					sprites[9] = new Sprite(9, -1, (byte) -1, 31, 294, 0, 0);
					sprites[10] = new Sprite(10, 5, (byte) 12, 85, 74, 0, 0);
					sprites[11] = new Sprite(11, 6, (byte) 13, 108, 77, 0, 0);
					sprites[12] = new Sprite(12, 7, (byte) 14, 130, 74, 0, 0);
					sprites[15] = new Sprite(15, 8, (byte) 15, 132, 308, 0, 0);
					sprites[17] = new Sprite(17, 8, (byte) 44, 55, 308, 0, 0);
					sprites[19] = new Sprite(19, 9, (byte) 16, 14, 320, 0, 0);
					sprites[20] = new Sprite(20, 9, (byte) 16, 174, 319, 0, 0);
					sprites[21] = new Sprite(21, 9, (byte) 16, 95, 359, 0, 0);
					sprites[22] = new Sprite(22, 11, (byte) 20, 43, 223, 0, 0);
					sprites[23] = new Sprite(23, 12, (byte) 21, 107, 179, 0, 0);
					sprites[24] = new Sprite(24, 13, (byte) 22, 162, 224, 0, 0);
					sprites[25] = new Sprite(25, 13, (byte) 22, 125, 288, 0, 0);
					sprites[26] = new Sprite(26, 14, (byte) 23, 68, 288, 0, 0);
					sprites[13] = new Sprite(13, 10, (byte) 19, 194, 417, 0, 0);
					sprites[30] = new Sprite(30, 21, (byte) 29, 152, 213, 0, 0);
					sprites[31] = new Sprite(31, 19, (byte) 43, 195, 333, 0, 0);
					sprites[32] = new Sprite(32, 19, (byte) 17, 196, 270, 0, 0);
					sprites[33] = new Sprite(33, 19, (byte) 43, 195, 199, 0, 0);
					sprites[29] = new Sprite(27, 20, (byte) 28, 52, 124, 0, 0);
					sprites[28] = new Sprite(28, 20, (byte) 28, 67, 163, 0, 0);
					sprites[27] = new Sprite(29, 20, (byte) 28, 84, 200, 0, 0);
					sprites[34] = new Sprite(34, 15, (byte) 24, 160, 153, 0, 0);
					sprites[35] = new Sprite(35, 16, (byte) 25, 188, 59, 0, 0);
					sprites[36] = new Sprite(36, 17, (byte) 26, 166, 22, 0, 0);
					sprites[37] = new Sprite(37, 18, (byte) 27, 122, 22, 0, 0);
					sprites[18] = new Sprite(18, 22, (byte) 31, 40, 350, 0, 0);
					sprites[16] = new Sprite(16, 23, (byte) 32, 172, 178, 0, 0);
					sprites[39] = new Sprite(39, 25, (byte) 49, 107, 160, 0, 0);
					sprites[8] = new Sprite(8, 4, (byte) 11, 153, 86, 0, 0);
					sprites[1] = new Sprite(1, -1, (byte) -1, 60, 60, 0, 0);
					loadImage(45);
				}
				// The surface maps are reloaded whenever releaseAssets has dropped them.
				if (sprites[1].mainMap == null) {
					sprites[1].mainMap = readResource("/b");
					sprites[1].altMap = readResource("/br");
				}
				break;
			case 5:
				if (!assetsLoaded) {
					createSprites();
					assetsLoaded = true;
				}
				state = GAME;
				hudDirty = true;
				redrawBackground = true;
				clearInput();
				fillBackground(graphics, clearRed, clearGreen, clearBlue);
				if (!restored)
					startRound();
				initStep = 0;
				viewHeight = screenHeight - 12;
				return;
			default:
				break;
			}
			// Loading progress bar
			graphics.setColor(0, 0, 180);
			graphics.setClip(4, screenHeight - fontHeight - 4, screenWidth
					- 8 + 1, fontHeight + 1);
			graphics.drawRect(4, screenHeight - fontHeight - 4,
					screenWidth - 8, fontHeight);
			// The bar fills a fifth of the width per step.
			graphics.fillRect(4, screenHeight - fontHeight - 4, initStep
					* (screenWidth - 8) / 5, fontHeight);
			// Switches from menu track 1 to track 0 for play while loading step 4 is on screen.
			if (initStep == 4 && soundOn && currentTrack == 1) {
				requestTrack(0, true, -1);
			}
			initStep++;
			return;
		case LANGUAGE_MENU:
			drawLanguageMenu(graphics);
			return;
		case SOUND_MENU:
			drawSoundMenu(graphics);
			return;
		case GAME_MENU:
			drawMainMenu(graphics);
			return;
		case MULTIPLAYER_MENU:
			drawMultiplayerMenu(graphics);
			return;
		case HIGHSCORE_MENU:
			drawHighScores(graphics);
			return;
		case SETTINGS_MENU:
			drawSettingsMenu(graphics);
			return;
		case HELP_DISPLAY:
			drawHelp(graphics);
			return;
		case ABOUT_DISPLAY:
			drawAbout(graphics);
			return;
		case GAME:
			updateGame(graphics);
			return;
		case OPTIONS_MENU:
			drawOptionsMenu(graphics);
			return;
		case WINNER_SCREEN:
			drawNameEntry(graphics);
			return;
		case FADE_EFFECT:
			drawFadeIn(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one glyph by clipping a character-wide window over the font strip image and shifting
	 * the image left by the glyph's offset; returns the width so drawText can advance.
	 */
	public final int drawChar(Graphics graphics, int c, int x, int y,
			byte kind) {
		if (c >= 97 && c <= 122) {
			c -= 32;
		}
		byte glyph = charIndex[c];
		byte charWidth;
		if (kind == MESSAGE_TEXT) {
			charWidth = textCharWidths[glyph];
			graphics.setClip(x, y, charWidth, fontHeight);
			graphics.drawImage(images[5], x - textCharOffsets[glyph], y,
					Graphics.TOP | Graphics.LEFT);
		} else {
			charWidth = titleCharWidths[glyph];
			graphics.setClip(x, y, charWidth, titleLineHeight);
			graphics.drawImage(images[18], x - titleCharOffsets[glyph], y,
					Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		return charWidth;
	}

	/**
	 * Sums glyph widths of the chosen font, counting a space as 3 pixels and skipping control
	 * characters such as newline, so all lines are measured together.
	 */
	public static final int measureText(String text, byte kind) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int charCode = text.charAt(i);
			if (charCode >= 97 && charCode <= 122) {
				charCode -= 32;
			}
			if (charCode >= 32) {
				if (charCode == 32) {
					width += 3;
					continue;
				}
				if (kind == MESSAGE_TEXT) {
					width += textCharWidths[charIndex[charCode]];
					continue;
				}
				width += titleCharWidths[charIndex[charCode]];
			}
		}
		return width;
	}

	public final int drawText(Graphics graphics, String text, int x, int y,
			int rightX, byte kind, int flags, int width) {
		int lineWidth = 0;
		int startX;
		// Flag 1 centres within width, flag 8 right-aligns ending at rightX; otherwise drawing
		// starts at x. Returns the starting x so callers can place the highlight marker.
		if ((flags & 1) != 0)
			startX = lineWidth = width - measureText(text, kind) >> 1;
		else if ((flags & 8) != 0)
			startX = lineWidth = rightX - measureText(text, kind);
		else
			startX = x;
		// A newline moves down one line of the chosen font and restarts at x, so only the first
		// line of centred or right-aligned text is aligned.
		for (int index = 0; index < text.length(); index++) {
			char chr = text.charAt(index);
			if (chr < ' ') {
				if (chr == '\n') {
					if (kind == MESSAGE_TEXT)
						y += fontHeight;
					else
						y += titleLineHeight;
					lineWidth = 0;
				}
			} else if (chr == ' ')
				lineWidth += 3;
			else
				lineWidth += drawChar(graphics, chr, x + lineWidth, y, kind);
		}
		return startX;
	}

	/**
	 * heldKeys is replaced, not or-ed, so only the latest key counts.
	 */
	public final void KEYPRESSED(int keyCode) {
		heldKeys = keyToMask(keyCode);
	}

	public final void KEYREPEATED(int keyCode) {
		heldKeys = keyToMask(keyCode);
	}

	/**
	 * Releasing a held key clears its bit; releasing a key that is not held is recorded in
	 * releasedKeys.
	 */
	public final void KEYRELEASED(int keyCode) {
		if ((heldKeys & keyToMask(keyCode)) != 0) {
			heldKeys &= ~keyToMask(keyCode);
			return;
		}
		releasedKeys |= keyToMask(keyCode);
	}

	/**
	 * Maps key codes to bits; codes 48 to 57, 35 and 42 get their own bits, while pairs such as -1
	 * and 1 share one. The menus take 0x280a (codes 52, 50, -3, 2, -1, 1) as up and 0x28014 (codes
	 * 56, 54, -4, 5, -2, 6) as down.
	 */
	private static final int keyToMask(int code) {
		switch (code) {
		case 35:
			return 1048576;
		case 42:
			return 524288;
		case 48:
			return 512;
		case 49:
			return 1024;
		case 50:
			return 2048;
		case 51:
			return 4096;
		case 52:
			return 8192;
		case 53:
			return 16384;
		case 54:
			return 32768;
		case 55:
			return 65536;
		case 56:
			return 131072;
		case 57:
			return 262144;
		case -7:
			return 64;
		case -6:
			return 32;
		case -5:
			return 1;
		case -4:
			return 16;
		case -3:
			return 8;
		case -2:
			return 4;
		case -1:
			return 2;
		case 1:
			return 2;
		case 2:
			return 8;
		case 5:
			return 16;
		case 6:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * pressedKeys holds the bits that became held since the last paint, so menus react once per
	 * press. Example: heldKeys going from 0 to 0x40 gives pressedKeys 0x40 for one frame and 0
	 * afterwards.
	 */
	public final void paint(Graphics graphics) {
		pressedKeys = ~prevKeys & heldKeys;
		prevKeys = heldKeys;
		drawState(graphics);
	}

	/**
	 * After pauseDisplay, makes this canvas current again before repainting.
	 */
	public final void redraw() {
		if (needsRedisplay) {
			needsRedisplay = false;
			Display.getDisplay(CMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Stops the frame loop's repaints until redraw is called.
	 */
	public final void pauseDisplay() {
		needsRedisplay = true;
	}

	/**
	 * Resumes the current track when the canvas is shown again, except on the sound menu reached
	 * from the language menu or at startup.
	 */
	public final void showNotify() {
		if (soundOn && (state != SOUND_MENU || backState == SETTINGS_MENU))
			requestTrack(currentTrack, true, -1);
	}

	/**
	 * Pauses music, and a game in progress drops to the options menu so that it resumes through
	 * the loader.
	 */
	public final void hideNotify() {
		pauseMusic();
		if (state == GAME) {
			selectedOption = 0;
			releaseAssets(true);
			state = OPTIONS_MENU;
		}
	}

	/**
	 * Frame loop: repaints and waits for the paint to finish, then sleeps out the rest of the
	 * frame, at least 1 ms. On exit it wakes the music thread, which then sees exitRequested, and
	 * destroys the MIDlet.
	 */
	public final void run() {
		exitRequested = false;
		while (!exitRequested) {
			long frameStart = System.currentTimeMillis();
			if (!needsRedisplay) {
				repaint();
				serviceRepaints();
			}
			// Each frame takes 50 ms, as on a phone.
			try {
				Thread.sleep(Math.max(1L, frameStart + 50L - System.currentTimeMillis()));
			} catch (InterruptedException _ex) {
			}
		}
		synchronized (lock) {
			lock.notify();
		}
		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * Reads target.length bytes one at a time.
	 */
	public static final void readFully(InputStream inputStream, byte[] target)
			throws IOException {
		for (int i = 0; i < target.length; i++)
			target[i] = (byte) inputStream.read();
	}

	// Resources start with a 32-bit little-endian length
	public static final byte[] readResource(String path) {
		byte[] data = null;
		try {
			resourceStream = path.getClass().getResourceAsStream(path);
			// Example: length bytes 16, 0, 0, 0 give a 16-byte array. A resource that cannot be
			// opened yields null.
			data = new byte[(resourceStream.read() & 255)
					+ ((resourceStream.read() & 255) << 8)
					+ ((resourceStream.read() & 255) + ((resourceStream
							.read() & 255) << 8) << 16)];
			readFully(resourceStream, data);
			resourceStream.close();
			resourceStream = null;
		} catch (Exception _ex) {
		}
		return data;
	}

	/**
	 * Copies a width by height window of a loaded image, starting at source x and y, to screen dx
	 * and dy, and skips it when wholly off-screen. The window is intersected with the current
	 * clip, and afterwards the clip is reset to the play area below the 12-pixel strip, which
	 * later drawing relies on. With flipped set, the source x is mirrored within the image width.
	 */
	public static final void drawFrame(Graphics graphics, byte imageIndex,
			int sourceX, int sourceY, int width, int height, int dx, int dy,
			int flipped) {
		if (!(dx + width < 0 || dy + height < 0 || dx >= screenWidth
				|| dy >= screenHeight)) {
			if (flipped != 0)
				sourceX = imageWidths[imageIndex] - sourceX - width;
			graphics.clipRect(dx, dy, width, height);
			graphics.drawImage(images[imageIndex], dx - sourceX,
					dy - sourceY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 12, screenWidth, screenHeight - 12);
		}
	}

	/**
	 * Scrolls and draws the table. While the ball rises within the top eighth of the view, the
	 * target moves up by 8 pixels per 128 units of velY; when a falling ball passes half the view,
	 * the target jumps down half a view, clamped to the table bottom.
	 */
	public final void drawScene(Graphics graphics) {
		int velocityDirection = velY >> 7;
		if ((ballY + 896 >> 7) - scrollTarget < viewHeight >> 3
				&& velocityDirection < 0) {
			scrollTarget += velocityDirection << 3;
			if (scrollTarget < 0)
				scrollTarget = 0;
		}
		if ((ballY + 896 >> 7) - scrollTarget > viewHeight
				- (viewHeight >> 1) && velocityDirection >= 0) {
			scrollTarget += viewHeight >> 1;
			if (scrollTarget > levelHeight - viewHeight)
				scrollTarget = levelHeight - viewHeight;
		}
		// The actual scroll follows the target at up to 20 px per frame.
		if (scrollY < scrollTarget) {
			// Example: scrollY 100 and target 130 give 120, then 130.
			if (scrollY + 20 >= scrollTarget)
				scrollY = scrollTarget;
			else
				scrollY += 20;
		}
		if (scrollY > scrollTarget) {
			if (scrollY - 20 >= scrollTarget)
				scrollY -= 20;
			else
				scrollY = scrollTarget;
		}
		// The side columns are tiled from image 45 in 8-pixel rows; the flag is cleared inside the
		// loop, but the loop condition does not test it, so every row is drawn.
		if (redrawBackground) {
			for (int tileIndex = 1; tileIndex < (screenHeight >> 3) + 1; tileIndex++) {
				drawFrame(graphics, (byte) 45, 0, 0, imageWidths[45],
						imageHeights[45], -imageWidths[45] + tableX,
						tileIndex << 3, 0);
				drawFrame(graphics, (byte) 45, 0, 0, imageWidths[45],
						imageHeights[45], tableWidth + tableX,
						tileIndex << 3, 0);
				redrawBackground = false;
			}
		}
		graphics.setClip(0, 12, screenWidth, screenHeight - 12);
		// The table stacks image 1, scrolled through its source y, at the top, then image 2, the
		// current launcher image and image 3 side by side, then image 0.
		drawFrame(graphics, (byte) 0, 0, 0, imageWidths[0],
				imageHeights[0], tableX, imageHeights[1]
						+ imageHeights[2] + 12 - scrollY, 0);
		drawFrame(graphics, (byte) 1, 0, scrollY,
				imageWidths[1], imageHeights[1], tableX, 12,
				0);
		drawFrame(graphics, (byte) 2, 0, 0, imageWidths[2],
				imageHeights[2], tableX, imageHeights[1] + 12
						- scrollY, 0);
		drawFrame(
				graphics,
				(byte) 3,
				0,
				0,
				imageWidths[3],
				imageHeights[3],
				tableX
						+ imageWidths[35 + (launcherIndex << 1)]
						+ imageWidths[2], imageHeights[1] + 12
						- scrollY, 0);
		drawFrame(graphics, (byte) (35 + (launcherIndex << 1)), 0, 0,
				imageWidths[35 + (launcherIndex << 1)],
				imageHeights[35 + (launcherIndex << 1)],
				imageWidths[2] + tableX, imageHeights[1]
						+ 12 - scrollY, 0);
	}

	public static final short readUnsignedByte(byte[] data, int offset) {
		return (short) (data[offset] & 0xff);
	}

	/**
	 * Little-endian 16-bit read, sign-extended through the short cast.
	 */
	public static final short readShort(byte[] data, int offset) {
		return (short) ((data[offset] & 0xff)
				+ ((data[offset + 1] & 0xff) << 8));
	}

	/**
	 * The low half taken unsigned plus the high half shifted up by 16 gives a little-endian 32-bit
	 * value.
	 */
	public static final int readInt(byte[] data, int offset) {
		return (readShort(data, offset) & 0xffff)
				+ (readShort(data, offset + 2) << 16);
	}

	/**
	 * True only while the shared player is started; an error counts as not playing.
	 */
	public static final synchronized boolean isPlaying() {
		if (player != null)
			try {
				if (player.getState() == Player.STARTED)
					return true;
			} catch (Exception _ex) {
				return false;
			}
		return false;
	}

	/**
	 * Hands a valid track and loop count to the music thread and wakes it; a newer request made
	 * before the thread reads it replaces the older one. Requests are dropped while sound is off
	 * or the tracks failed to load.
	 */
	public static final void requestTrack(int track, boolean override,
			int loopCount) {
		if (soundOn && soundsLoaded && track >= 0 && track < trackCount) {
			try {
				synchronized (lock) {
					trackRequest = track;
					trackLoops = loopCount;
					lock.notify();
				}
			} catch (Exception _ex) {
			}
		}
	}

	/**
	 * Stops, closes and clears the shared player; the static lock is shared with playTrack,
	 * pauseMusic and isPlaying.
	 */
	public static final synchronized void stopMusic() {
		if (player != null)
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception _ex) {
				return;
			}
	}

	/**
	 * Stops the player but keeps it, so playTrack can restart the same track without rebuilding
	 * it.
	 */
	public static final synchronized void pauseMusic() {
		if (player != null)
			try {
				player.stop();
			} catch (Exception _ex) {
				return;
			}
	}

	/**
	 * Saves or loads settings and high scores in the record store named Pinball, creating it if
	 * needed. Layout: a sound byte, a language byte, the entry count, then per entry a length byte
	 * with the name bytes and a length byte with the score digits. Example: one entry with a
	 * 3-letter name and score 80400 takes 3 + 1 + 3 + 1 + 5 = 13 bytes. Loading with no record
	 * sets noSaveFile, which sends startup to the language menu.
	 */
	private final void syncRecords(boolean write) {
		RecordStore recordStore = null;
		try {
			RecordEnumeration recordEnum = (recordStore = RecordStore
					.openRecordStore("Pinball", true)).enumerateRecords(null,
					null, false);
			if (write) {
				int length = 0;
				for (byte index = 0; index < recordCount; index++) {
					length += names[index].length();
					length += scores[index].length();
					length += 2;
				}
				// 2 + length + 1 is the 3 header bytes plus the entries.
				byte[] data = new byte[2 + length + 1];
				data[0] = (soundOn ? (byte) 1 : (byte) 0);
				data[1] = savedLanguage;
				data[2] = recordCount;
				int pos = 3;
				for (byte index = 0; index < recordCount; index++) {
					data[pos++] = (byte) names[index].length();
					System.arraycopy(names[index].getBytes(), 0, data, pos,
							data[pos - 1]);
					pos += data[pos - 1];

					data[pos++] = (byte) scores[index].length();
					System.arraycopy(scores[index].getBytes(), 0, data, pos,
							data[pos - 1]);
					pos += data[pos - 1];
				}
				// The first record found is overwritten if there is one, so saving keeps reusing
				// it.
				if (recordEnum.hasNextElement())
					recordStore.setRecord(recordEnum.nextRecordId(), data, 0,
							data.length);
				else
					recordStore.addRecord(data, 0, data.length);
			} else if (recordEnum.hasNextElement()) {
				byte[] data = recordStore.getRecord(recordEnum.nextRecordId());
				soundOn = data[0] != 0;
				soundSetting = (byte) (soundOn ? 0 : 1);
				languageIndex = savedLanguage = data[1];
				recordCount = data[2];
				int length = data.length;
				int pos = 3;
				// Reading stops at the end of the data rather than at the stored count.
				for (int i = 0; pos < length; i++) {
					names[i] = new String(data, pos + 1, data[pos]);
					pos += data[pos] + 1;

					scores[i] = new String(data, pos + 1, data[pos]);
					pos += data[pos] + 1;
				}
			} else
				noSaveFile = true;
			recordEnum.destroy();
		} catch (Exception _ex) {
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Returns the table position the current player's total would take: the first entry with a
	 * lower score, so a tie ranks below the stored entry, or recordCount if none is lower. Scores
	 * are parsed digit by digit. Example: entries 80400 and 65600 with a total of 70000 give 1.
	 */
	public final int findRank() {
		int i;
		for (i = 0; i < recordCount; i++) {
			int score = 0;
			for (int exp = 1, digit = scores[i].length() - 1; digit >= 0; digit--, exp *= 10)
				score += (scores[i].charAt(digit) - 48) * exp;
			if (scoreTotals[playerIndex] > score)
				break;
		}
		return i;
	}

	/**
	 * Inserts the current player's total at findRank's position and shifts lower entries down;
	 * when the table is full the last entry falls off, and a score below every entry is appended
	 * only if there is room. Saves afterwards.
	 */
	public final void addHighScore(String playerName) {
		int rank;
		if ((rank = findRank()) == recordCount) {
			if (recordCount < maxRecords) {
				names[recordCount] = playerName;
				scores[recordCount] = String.valueOf(scoreTotals[playerIndex]);
				recordCount++;
			}
		} else {
			if (recordCount < maxRecords) {
				recordCount++;
			}
			for (int i = recordCount - 1; i > rank; i--) {
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
			}
			names[rank] = playerName;
			scores[rank] = "" + scoreTotals[playerIndex];
		}
		syncRecords(true);
	}

	/**
	 * Seeds five entries in descending score order; the language menu calls it when the table is
	 * empty.
	 */
	public final void loadDefaultScores() {
		recordCount = 5;
		names[4] = "Kim";
		names[3] = "Lou";
		names[2] = "Max";
		names[1] = "Ned";
		names[0] = "Sam";
		scores[4] = "30100";
		scores[3] = "41200";
		scores[2] = "58900";
		scores[1] = "65600";
		scores[0] = "80400";
	}

	/**
	 * Reads a 2-byte string count, then for each string a 2-byte length and that many bytes, each
	 * byte becoming one char from 0 to 255. On a read error the array built so far is returned, or
	 * null if none was made.
	 */
	private static final String[] loadStrings(String path) {
		String[] array = null;
		try {
			InputStream inputStream = path.getClass()
					.getResourceAsStream(path);
			byte[] lenBuf = new byte[2];
			readFully(inputStream, lenBuf);
			array = new String[readShort(lenBuf, 0)];
			for (int i = 0; i < array.length; i++) {
				lenBuf = new byte[2];
				readFully(inputStream, lenBuf);
				byte[] strBuf = new byte[readShort(lenBuf, 0)];
				readFully(inputStream, strBuf);
				StringBuffer sb = new StringBuffer();
				sb.setLength(strBuf.length);
				for (int index = 0; index < strBuf.length; index++)
					sb.setCharAt(index, (char) (strBuf[index] & 0xff));
				array[i] = sb.toString();
			}
			inputStream.close();
		} catch (Exception _ex) {
		}
		return array;
	}

	/**
	 * Indices below 81 come from the menu strings of the current language, higher ones from the
	 * in-game strings. Example: with language 1, index 82 reads ingameStrings[20 + 1], that is
	 * ingameStrings[21].
	 */
	private static final String getString(int stringIndex) {
		if (stringIndex < LANGUAGE_STRINGS_PER_LANG)
			return menuStrings[LANGUAGE_STRINGS_PER_LANG * languageIndex
					+ stringIndex];
		return ingameStrings[INGAME_STRINGS_PER_LANG * languageIndex
				+ (stringIndex - LANGUAGE_STRINGS_PER_LANG)];
	}

	/**
	 * Language list, also the first screen when no save exists; each language is named by its own
	 * string 3. Selecting saves the choice and goes to the sound menu, seeding default scores if
	 * the table is empty, or back to settings; back restores the saved language and returns or
	 * exits.
	 */
	private final void drawLanguageMenu(Graphics graphics) {
		languageIndex = cycleIndex(languageIndex, languageCount);
		if (selectPressed()) {
			savedLanguage = languageIndex;
			if (backState == SETTINGS_MENU)
				state = SETTINGS_MENU;
			else {
				backState = LANGUAGE_MENU;
				soundSetting = (byte) (soundOn ? 0 : 1);
				state = SOUND_MENU;
				if (recordCount == 0)
					loadDefaultScores();
			}
			syncRecords(true);
		} else if (backPressed()) {
			languageIndex = savedLanguage;
			if (backState == SETTINGS_MENU)
				state = SETTINGS_MENU;
			else
				exitRequested = true;
		} else {
			menuY = drawHeader(graphics, getString(2));
			for (int languageId = 0; languageId < languageCount; languageId++) {
				drawOption(graphics, menuStrings[LANGUAGE_STRINGS_PER_LANG
						* languageId + 3], 0, menuY, 1,
						languageIndex == languageId);
				menuY += fontHeight + 4;
			}
			drawSoftKeys(graphics, true, backState == SETTINGS_MENU);
			if (backState != SETTINGS_MENU)
				drawText(graphics, getString(13), 0, screenHeight
						- fontHeight, screenWidth, MESSAGE_TEXT, 8,
						screenWidth);
		}
	}

	/**
	 * Option 0 turns sound on and 1 turns it off. Turning it on starts track 0 when reached from
	 * settings during play, otherwise the menu track 1.
	 */
	private final void drawSoundMenu(Graphics graphics) {
		soundSetting = cycleIndex(soundSetting, (byte) 2);
		if (backPressed()) {
			selectedOption = 0;
			selectedItem = 0;
			if (backState == LANGUAGE_MENU || backState == SETTINGS_MENU)
				state = backState;
			else
				exitRequested = true;
		} else if (selectPressed()) {
			soundOn = soundSetting == 0;
			if (!soundOn)
				pauseMusic();
			else if (!isPlaying()) {
				if (returnState != GAME_MENU && backState == SETTINGS_MENU)
					requestTrack(0, true, -1);
				else
					requestTrack(1, true, -1);
			}
			selectedOption = 0;
			selectedItem = 0;
			if (backState == SETTINGS_MENU)
				state = SETTINGS_MENU;
			else
				state = GAME_MENU;
			syncRecords(true);
		} else {
			menuY = drawHeader(graphics, getString(4));
			drawOption(graphics, getString(5), 0, menuY, 1,
					soundSetting == 0);
			menuY += fontHeight + 4;
			drawOption(graphics, getString(6), 0, menuY, 1,
					soundSetting == 1);
			drawSoftKeys(graphics, true, backState == LANGUAGE_MENU
					|| backState == SETTINGS_MENU);
			if (backState != SETTINGS_MENU && backState != LANGUAGE_MENU)
				drawText(graphics, getString(13), 0, screenHeight
						- fontHeight, screenWidth, MESSAGE_TEXT, 8,
						screenWidth);
		}
	}

	/**
	 * Seven items: 0 starts a one-player game, 6 exits, and the others open their screens with
	 * backState and returnState set to the main menu.
	 */
	private final void drawMainMenu(Graphics graphics) {
		selectedItem = cycleIndex(selectedItem, (byte) 7);
		if (selectPressed()) {
			if (selectedItem == 6) {
				exitRequested = true;
				stopMusic();
			} else if (selectedItem == 0) {
				playerCount = 1;
				restored = false;
				state = INITIALIZATION;
			} else {
				backState = GAME_MENU;
				returnState = GAME_MENU;
				scrollIndex = 0;
				playerChoice = 0;
				// Menu items 1-5 lead to states 8-12
				state = selectedItem + MULTIPLAYER_MENU - 1;
			}
		} else {
			menuY = drawHeader(graphics, "") + 4;
			for (int i = 0; i <= 6; i++) {
				String option = i == 4 ? getString(15) +
						" / " + getString(11) :
						getString(7 + i);
				drawOption(graphics,
						option, 0, menuY,
						1, selectedItem == i);
				menuY += fontHeight + 4;
			}
			drawSoftKeys(graphics, true, false);
		}
	}

	/**
	 * Two items lead to the language and sound menus, which come back here through backState; back
	 * returns to returnState, the main menu or the options menu.
	 */
	private final void drawSettingsMenu(Graphics graphics) {
		selectedSetting = cycleIndex(selectedSetting, (byte) 2);
		if (selectPressed()) {
			if (selectedSetting == 0)
				state = LANGUAGE_MENU;
			else {
				soundSetting = (byte) (soundOn ? 0 : 1);
				state = SOUND_MENU;
			}
			backState = SETTINGS_MENU;
		} else if (backPressed()) {
			state = returnState;
			selectedOption = 0;
			selectedItem = 0;
		} else {
			menuY = drawHeader(graphics, getString(10));
			drawOption(graphics, getString(2), 0, menuY, 1,
					selectedSetting == 0);
			menuY += fontHeight + 4;
			drawOption(graphics, getString(4), 0, menuY, 1,
					selectedSetting == 1);
			drawSoftKeys(graphics, true, true);
		}
	}

	/**
	 * Choices 0 to 2 stand for 2 to 4 players; selecting starts a new game.
	 */
	private final void drawMultiplayerMenu(Graphics graphics) {
		playerChoice = cycleIndex(playerChoice, (byte) 3);
		if (selectPressed()) {
			playerCount = (byte) (playerChoice + 2);
			restored = false;
			state = INITIALIZATION;
		} else if (backPressed()) {
			selectedItem = 0;
			state = GAME_MENU;
		} else {
			menuY = drawHeader(graphics, getString(8));
			drawOption(graphics, getString(14), 0, menuY, 1,
					false);
			for (int i = 2; i < 5; i++) {
				menuY += fontHeight + 4;
				drawOption(graphics, String.valueOf(i),
						0, menuY, 1, i - 2 == playerChoice);
			}
			drawSoftKeys(graphics, true, true);
		}
	}

	/**
	 * Lists five entries at a time from scrollIndex, each with rank, name, right-aligned score and
	 * a quarter of image 33 chosen by the first part of splitScore for that score; images 47 and
	 * 48 appear when more entries lie above or below.
	 */
	private final void drawHighScores(Graphics graphics) {
		if (5 < recordCount) {
			if (scrollIndex < recordCount - 5
					&& (pressedKeys & 0x28014) != 0)
				scrollIndex++;
			if (scrollIndex > 0
					&& (pressedKeys & 0x280a) != 0)
				scrollIndex--;
		}
		if (backPressed()) {
			selectedItem = 0;
			state = GAME_MENU;
		} else {
			menuY = drawHeader(graphics, getString(9));
			for (int index = scrollIndex; index < Math.min(
					scrollIndex + 5, recordCount); index++) {
				drawText(graphics, String.valueOf(index + 1),
						screenWidth >> 3, menuY, 0, MESSAGE_TEXT, 4, screenWidth);
				drawText(graphics, names[index],
						screenWidth >> 2, menuY, 0, MESSAGE_TEXT, 4, screenWidth);
				drawText(graphics, scores[index],
						screenWidth * 3 >> 2, menuY, 0, MESSAGE_TEXT, 8, screenWidth);
				int scoreValue = Integer.parseInt(scores[index]);
				int[] scoreParts = splitScore(scoreValue);
				drawFrame(graphics, (byte) 33,
						scoreParts[0] * imageWidths[33] / 4, 0,
						imageWidths[33] / 4, imageHeights[33],
						screenWidth * 13 >> 4, menuY
								- (imageHeights[33] - fontHeight >> 1), 0);
				menuY += imageHeights[33] + 4;
			}
			if (scrollIndex > 0)
				drawFrame(graphics, (byte) 47, 0, 0, imageWidths[47],
						imageHeights[47], screenWidth - imageWidths[47] >> 1,
						screenHeight - imageHeights[47]
								- imageHeights[48], 0);
			if (scrollIndex + 5 < recordCount)
				drawFrame(graphics, (byte) 48, 0, 0, imageWidths[48],
						imageHeights[48], screenWidth - imageWidths[48] >> 1,
						screenHeight - imageHeights[48], 0);
			drawSoftKeys(graphics, false, true);
		}
	}

	/**
	 * Splits a score into a launcher index, one per 160000 points, and a step, one per further
	 * 40000, both capped at 3; startRound restores the launcher from it. Example: 250000 gives 1
	 * and 2.
	 */
	private final int[] splitScore(int score) {
		int firstPart = Math.min(score / 160000, 3);
		int secondPart = Math.min((score - firstPart * 160000) / 40000, 3);
		return new int[] { firstPart, secondPart };
	}

	/**
	 * Builds the wrapped help text once, controls first, with blank lines before selected strings,
	 * and pages it six lines at a time; back clears the lines so they are rebuilt in the current
	 * language on the next visit, and returns to backState.
	 */
	private final void drawHelp(Graphics graphics) {
		if (menuLineCount == 0) {
			menuScroll = 0;
			wrapLines(getString(15) + ":", screenWidth - 8);
			wrapLines(getString(16) + ": 4", screenWidth - 8);
			wrapLines(getString(17) + ": 6", screenWidth - 8);
			wrapLines(getString(18) + ": 5", screenWidth - 8);
			wrapLines(getString(19) + ": #", screenWidth - 8);
			wrapLines(getString(20) + ": *", screenWidth - 8);
			addMenuLine("");
			wrapLines(getString(77), screenWidth - 8);
			wrapLines(getString(78), screenWidth - 8);
			for (int stringIndex = 52; stringIndex <= 76; stringIndex++) {
				if (stringIndex == 52 || stringIndex == 69
						|| stringIndex == 54 || stringIndex == 56
						|| stringIndex == 75 || stringIndex == 60
						|| stringIndex == 71 || stringIndex == 65
						|| stringIndex == 73 || stringIndex == 67)
					addMenuLine("");
				wrapLines(getString(stringIndex), screenWidth - 8);
			}
		}
		if (menuLineCount > 6) {
			if (menuScroll < menuLineCount - 6
					&& (pressedKeys & 0x28014) != 0)
				menuScroll += 6;
			if (menuScroll >= 6
					&& (pressedKeys & 0x280a) != 0)
				menuScroll -= 6;
		}
		if (backPressed()) {
			menuLineCount = 0;
			selectedOption = 0;
			selectedItem = 0;
			state = backState;
			return;
		}
		menuY = drawHeader(graphics, getString(15) + " / "
				+ getString(11));
		for (int i = 0; i < 6 && menuScroll + i < menuLineCount; i++) {
			drawText(graphics, menuLines[menuScroll + i], 4,
					menuY, 0, MESSAGE_TEXT, 0, screenWidth);
			menuY += fontHeight + 4;
		}
		if (menuScroll >= 6)
			drawFrame(graphics, (byte) 47, 0, 0, imageWidths[47],
					imageHeights[47], screenWidth - imageWidths[47] >> 1,
					screenHeight - imageHeights[47]
							- imageHeights[48], 0);
		if (menuScroll < menuLineCount - 6)
			drawFrame(graphics, (byte) 48, 0, 0, imageWidths[48],
					imageHeights[48], screenWidth - imageWidths[48] >> 1,
					screenHeight - imageHeights[48], 0);
		drawSoftKeys(graphics, false, true);
	}

	/**
	 * Appends to menuLines, which has room for 150 lines.
	 */
	private static final void addMenuLine(String line) {
		menuLines[menuLineCount++] = line;
	}

	// Splits text into lines that fit maxWidth, breaking at spaces
	private static final void wrapLines(String text, int maxWidth) {
		int lineWidth = 0;
		int lineStart = 0;
		int wordStart = 0;
		int index;
		for (; wordStart <= text.length() - 1; wordStart = index + 1) {
			if ((index = text.indexOf(32, wordStart)) == -1) {
				index = text.length();
			}
			// Widths count each word with the space after it, and a word that does not fit ends
			// the line before it. Example: for "AB CD" with room for both, the widths of "AB " and
			// "CD" are added, and the final line is the whole text because wordStart ends at
			// length + 1.
			if (lineWidth + measureText(text.substring(wordStart, index), MESSAGE_TEXT) > maxWidth) {
				addMenuLine(text.substring(lineStart, wordStart));
				lineWidth = 0;
				lineStart = wordStart;
			}
			lineWidth += measureText(text.substring(wordStart, index == text.length() ? index : index + 1), MESSAGE_TEXT);
		}
		addMenuLine(text.substring(lineStart, wordStart - 1));
	}

	/**
	 * Same paging as drawHelp, over strings 21 to 45 and a last line with string 46 and the
	 * MIDlet-Version property; back returns to the main menu.
	 */
	private final void drawAbout(Graphics graphics) {
		if (menuLineCount == 0) {
			menuScroll = 0;
			for (int stringIndex = 21; stringIndex <= 45; stringIndex++) {
				if (stringIndex == 23 || stringIndex == 25
						|| stringIndex == 27 || stringIndex == 29
						|| stringIndex == 31 || stringIndex == 33
						|| stringIndex == 39 || stringIndex == 45
						|| stringIndex == 43)
					addMenuLine("");
				wrapLines(getString(stringIndex), screenWidth - 8);
			}
			addMenuLine("");
			wrapLines(getString(46) + " "
					+ CMIDlet.instance.getAppProperty("MIDlet-Version"), screenWidth - 8);
		}
		if (menuLineCount > 6) {
			if (menuScroll < menuLineCount - 6
					&& (pressedKeys & 0x28014) != 0)
				menuScroll += 6;
			if (menuScroll >= 6
					&& (pressedKeys & 0x280a) != 0)
				menuScroll -= 6;
		}
		if (backPressed()) {
			menuLineCount = 0;
			selectedItem = 0;
			state = GAME_MENU;
			return;
		}
		menuY = drawHeader(graphics, getString(12));
		for (int i = 0; i < 6 && menuScroll + i < menuLineCount; i++) {
			drawText(graphics, menuLines[menuScroll + i], 4,
					menuY, 0, MESSAGE_TEXT, 0, screenWidth);
			menuY += fontHeight + 4;
		}
		if (menuScroll >= 6)
			drawFrame(graphics, (byte) 47, 0, 0, imageWidths[47],
					imageHeights[47], screenWidth - imageWidths[47] >> 1,
					screenHeight - imageHeights[47]
							- imageHeights[48], 0);
		if (menuScroll < menuLineCount - 6)
			drawFrame(graphics, (byte) 48, 0, 0, imageWidths[48],
					imageHeights[48], screenWidth - imageWidths[48] >> 1,
					screenHeight - imageHeights[48], 0);
		drawSoftKeys(graphics, false, true);
	}

	/**
	 * In-game pause menu: 0 resumes through the loader, 1 opens settings, 2 opens help, and 3
	 * quits to the main menu with the menu music; back also resumes.
	 */
	private final void drawOptionsMenu(Graphics graphics) {
		selectedOption = cycleIndex(selectedOption, (byte) 4);
		if (selectPressed()) {
			switch (selectedOption) {
				case 0:
					releaseAssets(false);
					return;
				case 1:
					returnState = OPTIONS_MENU;
					state = SETTINGS_MENU;
					return;
				case 2:
					backState = OPTIONS_MENU;
					state = HELP_DISPLAY;
					return;
				case 3:
					selectedItem = 0;
					state = GAME_MENU;
					if (soundOn)
						requestTrack(1, true, -1);
					return;
				default:
					break;
			}
		}
		if (backPressed()) {
			releaseAssets(false);
			return;
		}
		menuY = drawHeader(graphics, getString(47));
		drawOption(graphics, getString(48), 0, menuY, 1, selectedOption == 0);
		menuY += fontHeight + 4;
		drawOption(graphics, getString(10), 0, menuY, 1, selectedOption == 1);
		menuY += fontHeight + 4;
		drawOption(graphics, getString(15) + " / " + getString(11),
				0, menuY, 1, selectedOption == 2);
		menuY += fontHeight + 4;
		drawOption(graphics, getString(13), 0, menuY, 1, selectedOption == 3);
		drawSoftKeys(graphics, true, true);
	}

	/**
	 * Clears the screen, draws logo image 10 and an optional centred title in the title font, and
	 * returns the y where the items start.
	 */
	private final int drawHeader(Graphics graphics, String title) {
		fillBackground(graphics, clearRed, clearGreen, clearBlue);
		menuY = imageHeights[10] + logoY + 15;
		drawFrame(graphics, (byte) 10, 0, 0, imageWidths[10],
				imageHeights[10], screenWidth - imageWidths[10] >> 1,
				logoY, 0);
		if (title != null && title.length() > 0) {
			drawText(graphics, title, 0, menuY, screenWidth, (byte) 18,
					1, screenWidth);
			return menuY + titleLineHeight + 15;
		}
		return menuY;
	}

	/**
	 * Edits the name one letter at a time: bits 0x20004 and 0x802 step the letter through A to Z
	 * and space with wrap-around, and 0x8010 and 0x2008 move the cursor, wrapping over the four
	 * places. Confirm saves the entry, back skips it, and both move on to the next player.
	 */
	private final void drawNameEntry(Graphics graphics) {
		boolean confirmed;
		if (!(confirmed = selectPressed()) && !backPressed()) {
			int charPos = alphabet.indexOf(nameBuffer.charAt(nameCursor));
			if ((pressedKeys & 0x20004) != 0)
				charPos--;
			else if ((pressedKeys & 0x802) != 0)
				charPos++;
			nameBuffer.setCharAt(nameCursor, alphabet.charAt((charPos
					+ alphabet.length()) % alphabet.length()));
			if ((pressedKeys & 0x8010) != 0)
				nameCursor++;
			else if ((pressedKeys & 0x2008) != 0)
				nameCursor--;
			nameCursor = (byte) ((nameCursor + nameLength) % nameLength);

			menuY = drawHeader(graphics, getString(49));
			drawOption(graphics, getString(80) + " " + String.valueOf(playerIndex + 1), 0, menuY, 1, false);
			menuY += fontHeight + 4;
			drawOption(graphics, getString(50), 0, menuY, 1, false);
			menuY += fontHeight + 4;

			// Centres the letters with 2-pixel gaps: screen width minus the text width and the
			// three gaps, halved.
			int xPos = screenWidth - measureText(nameBuffer.toString(), MESSAGE_TEXT)
					- (nameLength - 1 << 1) >> 1;
			for (int nameIndex = 0; nameIndex < nameLength; nameIndex++) {
				String nameChar = String.valueOf(nameBuffer.charAt(nameIndex));
				drawText(graphics, nameChar, xPos, menuY, 0, MESSAGE_TEXT, 0, screenWidth);
				int charWidth = measureText(nameChar, MESSAGE_TEXT);
				if (nameCursor == nameIndex)
					graphics.drawRect(xPos - 1, menuY - 1, charWidth + 2,
							fontHeight + 2);
				xPos += charWidth + 2;
			}
			drawSoftKeys(graphics, true, true);
			return;
		}
		if (confirmed) {
			addHighScore(nameBuffer.toString());
		}
		nextNameEntry();
	}

	/**
	 * Left label, string 0, at the bottom left; right label, string 1, right-aligned at the bottom
	 * right.
	 */
	private final void drawSoftKeys(Graphics graphics, boolean left, boolean right) {
		if (left)
			drawText(graphics, getString(0), 0, screenHeight
					- fontHeight, 0, MESSAGE_TEXT, 4, screenWidth);
		if (right)
			drawText(graphics, getString(1), 0, screenHeight
					- fontHeight, screenWidth, MESSAGE_TEXT, 8, screenWidth);
	}

	/**
	 * Moves a menu selection up or down with wrap-around. Example: with 7 items, index 0 and up
	 * gives (-1 + 7) % 7 = 6.
	 */
	private static final byte cycleIndex(byte currentIndex, byte itemCount) {
		if ((pressedKeys & 0x280a) != 0)
			currentIndex--;
		else if ((pressedKeys & 0x28014) != 0)
			currentIndex++;
		return (byte) ((currentIndex + itemCount) % itemCount);
	}

	/**
	 * Bit 0x4020 is key code 53 or -6.
	 */
	private static final boolean selectPressed() {
		if ((pressedKeys & 0x4020) != 0)
			return true;
		return false;
	}

	/**
	 * Bit 0x40 is key code -7.
	 */
	private static final boolean backPressed() {
		if ((pressedKeys & 0x40) != 0)
			return true;
		return false;
	}

	/**
	 * Draws an option and, when highlighted, the left half of image 4 just left of where drawText
	 * started the text.
	 */
	private final void drawOption(Graphics graphics, String text, int x,
			int y, int align, boolean highlighted) {
		int optionX = drawText(graphics, text, x, y, screenWidth,
				MESSAGE_TEXT, align, screenWidth);
		if (highlighted) {
			drawFrame(graphics, (byte) 4, 0, 0, imageWidths[4] >> 1,
					imageHeights[4], optionX - (imageWidths[4] >> 1) - 4,
					y - (imageHeights[4] - fontHeight >> 1) - 1, 0);
		}
	}

	/**
	 * With flag set, prepares for the menus: reloads the font image without the in-game palette
	 * and, unless keepAssets, frees the table images and maps and reloads the menu-only assets.
	 * Without it, marks the game as restored and reruns the loader, which then skips the new-game
	 * resets.
	 */
	public final void releaseAssets(boolean flag) {
		if (flag) {
			if (!keepAssets) {
				images[0] = null;
				images[1] = null;
				images[2] = null;
				images[3] = null;
			}
			if (!keepAssets) {
				sprites[1].mainMap = null;
				sprites[1].altMap = null;
			}
			if (!keepAssets) {
				loadImage(18);
				titleCharWidths = readResource("/fb");
			}
			images[5] = null;
			paletteSources[5] = 0;
			loadImage(5);
			if (!keepAssets) {
				ingameStrings = null;
				menuStrings = loadStrings("/menu_strings.str");
				loadImage(33);
				loadImage(47);
				loadImage(48);
			}
		} else {
			restored = true;
			state = INITIALIZATION;
		}
	}

	public final void markTime() {
		lastMarkTime = System.currentTimeMillis();
	}

	/**
	 * Compares with the single timestamp from markTime, which the title screens, the fade and the
	 * tie-break share.
	 */
	public final boolean elapsedAtLeast(int seconds) {
		if (System.currentTimeMillis() - lastMarkTime >= seconds * 1000)
			return true;
		return false;
	}

	/**
	 * Gives 0 to range - 1 from the generator created when a new game initializes.
	 */
	private static final int randomInt(int range) {
		return Math.abs(random.nextInt() % range);
	}

	/**
	 * Runs on the music thread. A new track stops the old player, rewinds the track stream and
	 * builds a MIDI player at full volume; the same track only stops and restarts the existing
	 * player. A loop count of -1 repeats until stopped. Errors are ignored.
	 */
	public static final synchronized void playTrack(int track, int loopCount) {
		if (soundOn && soundsLoaded && track >= 0 && track < trackCount) {
			try {
				if (currentTrack != track) {
					stopMusic();
					trackStreams[track].reset();
					player = Manager.createPlayer(trackStreams[track],
							mimeTypes[2]);
					player.realize();
					player.prefetch();
					((VolumeControl) player
							.getControl("VolumeControl")).setLevel(100);
				} else
					player.stop();
				player.setLoopCount(loopCount);
				player.start();
				currentTrack = track;
			} catch (Exception _ex) {
			}
		}
	}
}
