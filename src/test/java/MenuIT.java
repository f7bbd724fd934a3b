/*
 * Walks the menus in one emulator run, in name order, each test starting where the last one
 * stopped: language and sound choices, the main menu's screens, high score scrolling, paged help
 * and about text, settings, and Exit. readBack tests persistence by resetting fields and reloading
 * the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The menus, in their order from the first start on an empty record store to Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
	@BeforeClass
	public static void start() {
		Phone.toLanguageMenu();
	}

	// The stored settings read back, as the next start does
	static void readBack() {
		// Both fields are reset to defaults first, so any value seen after syncRecords must have
		// come from the store.
		Phone.set("languageIndex", (byte) 0);
		Phone.set("soundOn", false);
		Phone.invoke("syncRecords", false);
	}

	@Test
	public void a_choosingALanguageSwitchesTheMenusAndIsStored() {
		// select(1) picks the second language, which the test expects to be French.
		Phone.select(1);
		assertEquals(Phone.SOUND_MENU, Phone.state());
		assertEquals("Nouvelle partie", Phone.string(7));
		readBack();
		assertEquals("Nouvelle partie", Phone.string(7));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Phone.LANGUAGE_MENU, Phone.state());
		// The language menu keeps its cursor on the second item, so UP reaches English.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIVE);
		assertEquals("New game", Phone.string(7));
	}

	@Test
	public void b_soundOnIsStoredAndReadAtTheNextStart() {
		// UP moves off the item that toMainMenu chooses for sound off, so this chooses sound on.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIVE);
		assertEquals(Phone.GAME_MENU, Phone.state());
		assertTrue((Boolean) Phone.get("soundOn"));
		readBack();
		assertTrue((Boolean) Phone.get("soundOn"));
	}

	@Test
	public void c_eachMainMenuItemOpensItsScreenAndBackReturns() {
		int[] screens = { Phone.MULTIPLAYER_MENU, Phone.HIGHSCORE_MENU, Phone.SETTINGS_MENU,
				Phone.HELP_DISPLAY, Phone.ABOUT_DISPLAY };
		// select counts steps from the top item, so each return with SOFT_RIGHT must leave the
		// cursor there.
		for (int i = 0; i < screens.length; i++) {
			Phone.select(i + 1);
			assertEquals(screens[i], Phone.state());
			Phone.key(Phone.SOFT_RIGHT);
			assertEquals(Phone.GAME_MENU, Phone.state());
		}
	}

	@Test
	public void d_theHighScoresShowTheDefaultsAndScrollPastFive() {
		Phone.select(2);
		assertEquals(5, Phone.num("recordCount"));
		assertEquals("Sam", ((String[]) Phone.get(Phone.canvas(), "names"))[0]);
		// Five rows fit on the screen, so DOWN does not scroll; with a sixth row it scrolls once
		// and then stops.
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.num("scrollIndex"));
		Phone.key(Phone.SOFT_RIGHT);

		Phone.set("scoreTotals", new int[] { 50000 });
		Phone.set("playerIndex", (byte) 0);
		Phone.invoke("addHighScore", "ZED");
		Phone.select(2);
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.num("scrollIndex"));
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.num("scrollIndex"));
		Phone.key(Phone.UP);
		assertEquals(0, Phone.num("scrollIndex"));
		Phone.key(Phone.SOFT_RIGHT);
	}

	// Pages down as far as they go, then one back up; the last line
	static String pages() {
		int lines = Phone.num("menuLineCount");
		assertTrue(lines > 12);
		// Example: 14 lines page to 6 and 12; the extra DOWN must then show the last six lines,
		// and UP goes back six.
		for (int page = 6; page < lines; page += 6) {
			Phone.key(Phone.DOWN);
			assertEquals(page, Phone.num("menuScroll"));
		}
		Phone.key(Phone.DOWN);
		int last = Phone.num("menuScroll");
		assertTrue(last >= lines - 6);
		Phone.key(Phone.UP);
		assertEquals(last - 6, Phone.num("menuScroll"));
		Phone.key(Phone.SOFT_RIGHT);
		return ((String[]) Phone.get("menuLines"))[lines - 1];
	}

	@Test
	public void e_helpAndAboutMoveAPageOfSixLinesAndAboutEndsWithTheVersion() {
		Phone.select(4);
		pages();
		assertEquals(Phone.GAME_MENU, Phone.state());
		Phone.select(5);
		assertEquals(Phone.string(46) + " " + Phone.midlet.getAppProperty("MIDlet-Version"), pages());
	}

	@Test
	public void f_settingsReachedFromTheMainMenuReturnThere() {
		Phone.select(3);
		// The first settings item opens the language menu, and choosing a language here returns to
		// settings, not to the sound menu as on the first start.
		Phone.key(Phone.FIVE);
		assertEquals(Phone.LANGUAGE_MENU, Phone.state());
		Phone.key(Phone.FIVE);
		assertEquals(Phone.SETTINGS_MENU, Phone.state());
		Phone.select(1);
		assertEquals(Phone.SOUND_MENU, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Phone.SETTINGS_MENU, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(Phone.GAME_MENU, Phone.state());
	}

	@Test
	public void g_exitEndsTheMidlet() {
		// UP from the top item reaches the last one, Exit.
		Phone.key(Phone.UP);
		// The key is only pressed: key() would then wait on game fields that an ended MIDlet no
		// longer updates.
		Phone.down(Phone.FIVE);
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 3000);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
