import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The built jar running in MicroEmulator, headless, on an empty record store, as a phone runs it.
 * The game's classes live in the emulator's class loader, so they are reached by name.
 */
final class Phone {
	/**
	 * The digits are character codes, with 53 being '5'. The negative codes are the emulated
	 * device's keys.
	 */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, FIVE = 53, STAR = 42, POUND = 35;
	/**
	 * These must equal Pinball's own state values.
	 */
	static final int LANGUAGE_MENU = 4, SOUND_MENU = 5, GAME_MENU = 6, MULTIPLAYER_MENU = 8,
			HIGHSCORE_MENU = 9, SETTINGS_MENU = 10, HELP_DISPLAY = 11, ABOUT_DISPLAY = 12, GAME = 13,
			OPTIONS_MENU = 14, WINNER_SCREEN = 15, FADE_EFFECT = 16;
	static MIDlet midlet;
	static ClassLoader loader;

	static synchronized void start() {
		// The emulator starts once, and every later test reuses the running game.
		if (midlet != null)
			return;
		// The jar must already be built at this path.
		Headless.main(new String[] { "target/pinball.jar" });
		await(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Game classes must be loaded through this loader. Other loaders miss them or give copies
		// with separate statics.
		loader = midlet.getClass().getClassLoader();
	}

	/** Starts the game and goes through the splash screens, without their waits. */
	static void toLanguageMenu() {
		start();
		await(() -> {
			skipWait();
			return state() == LANGUAGE_MENU;
		}, 10000);
		frames(2);
	}

	/** Language, sound off, then the main menu. */
	static void toMainMenu() {
		toLanguageMenu();
		key(FIVE);
		key(FIVE);
		await(() -> state() == GAME_MENU, 2000);
	}

	/** A game of the given players from the main menu, once its first ball is waiting. */
	static void newGame(int players) {
		if (players > 1) {
			key(DOWN);
			key(FIVE);
			for (int i = 2; i < players; i++)
				key(DOWN);
		}
		key(FIVE);
		await(() -> state() == GAME && sprite(13) != null, 5000);
		frames(2);
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> type, String name) {
		// Superclasses are walked too, so inherited fields are found.
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new AssertionError("no field " + name);
	}

	/** A static of Pinball, or a field of the given object. */
	static Object get(String name) {
		return get(null, name);
	}

	static Object get(Object target, String name) {
		try {
			return field(target == null ? type("Pinball") : target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		set(null, name, value);
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target == null ? type("Pinball") : target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name) {
		// Any Number is accepted, so byte, short and int fields all read.
		return ((Number) get(name)).intValue();
	}

	static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static boolean flag(Object target, String name) {
		return (Boolean) get(target, name);
	}

	/** Calls a method of Pinball (on the game canvas unless static), or of the given object. */
	static Object invoke(String name, Object... args) {
		return call(canvas(), name, args);
	}

	/** A method of the object, or a static one of the class given as target. */
	static Object call(Object target, String name, Object... args) {
		boolean statics = target instanceof Class;
		// The first method with that name and argument count wins, so same-count overloads are not
		// told apart.
		for (Class<?> c = statics ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(statics ? null : target, args);
					} catch (ReflectiveOperationException e) {
						// The cause is unwrapped, so the game's own exception is reported.
						throw new AssertionError(e.getCause() != null ? e.getCause() : e);
					}
				}
		throw new AssertionError("no method " + name);
	}

	static Object canvas() {
		// This is the game canvas only while Pinball is the current screen.
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	static Object sprite(int index) {
		return ((Object[]) get("sprites"))[index];
	}

	static Object anim(int index) {
		return get(sprite(index), "anim");
	}

	static int state() {
		return num("state");
	}

	static String string(int index) {
		return (String) invoke("getString", index);
	}

	static int score() {
		return ((int[]) get("scoreTotals"))[num("playerIndex")];
	}

	/**
	 * The ball from one table point to another at that speed a frame, traced over the maps by the
	 * game's own traceLine.
	 */
	static void shoot(int x0, int y0, int x1, int y1) {
		set("ballX", x0 << 7);
		set("ballY", y0 << 7);
		set("velX", x1 - x0 << 7);
		set("velY", y1 - y0 << 7);
		// The whole step becomes one frame's velocity. traceLine runs on the calling thread, so
		// callers hold the loop first.
		invoke("traceLine", x0 << 7, y0 << 7, x1 << 7, y1 << 7);
	}

	static void frames(int count) {
		// This assumes a frame takes at most 50 ms; frames(2) waits 120 ms.
		sleep(50L * count + 20);
	}

	static void down(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
	}

	static void up(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
	}

	/** A key pressed and released, each seen by a frame of the game. */
	static void key(int code) {
		down(code);
		// The release waits until a frame has seen the press, so a short press is not lost.
		await(() -> num("prevKeys") != 0, 2000);
		frames(1);
		up(code);
		await(() -> num("prevKeys") == 0, 2000);
		frames(1);
	}

	/** The menu item that many steps down. */
	static void select(int item) {
		for (int i = 0; i < item; i++)
			key(DOWN);
		key(FIVE);
	}

	/** Holds a key for some frames. */
	static void press(int code, int frames) {
		down(code);
		frames(frames);
		up(code);
		frames(2);
	}

	/** Holds the game loop, as the MIDlet's pause does, so that a test may drive the game. */
	static void stop() {
		set("needsRedisplay", true);
		// These frames let the running frame finish before the test changes state.
		frames(2);
	}

	static void go() {
		set("needsRedisplay", false);
	}

	/** The phone pausing the MIDlet, and starting it again. */
	static void pause() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		frames(2);
	}

	static void resume() {
		try {
			MIDletBridge.getMIDletAccess(midlet).startApp();
		} catch (MIDletStateChangeException e) {
			throw new AssertionError(e);
		}
		frames(2);
	}

	/** Ends the wait of a splash screen, the number draw or the game over screen. */
	static void skipWait() {
		set("lastMarkTime", 0L);
	}

	/** The ball dropped into the drain. */
	static void drain() {
		stop();
		set(sprite(0), "mode", 13);
		// Mode 13 is a freshly launched ball. The 12 px step from y 390 ends in the drain.
		shoot(94, 390, 94, 402);
		go();
		frames(2);
	}

	/** The next ball at rest in the launch lane, the game going on. */
	static void newBall() {
		stop();
		// The new round starts while the loop is held, so no frame sees a half-set ball.
		invoke("startRound");
		go();
		frames(2);
	}

	static void await(BooleanSupplier condition, long millis) {
		// Polls every 20 ms and fails after millis.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
