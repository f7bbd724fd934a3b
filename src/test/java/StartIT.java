/*
 * Starts the jar on an empty record store and expects the language menu to list English.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {
	@Test
	public void startsOnAnEmptyRecordStoreAndReachesTheLanguageMenu() {
		Phone.start();
		Phone.await(() -> Phone.state() == Phone.LANGUAGE_MENU, 15000);
		Phone.frames(2);
		assertEquals("English", Phone.string(3));
	}
}
