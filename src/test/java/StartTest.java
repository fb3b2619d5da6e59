/*
 * Starts the MIDlet with no game and checks the splash, shown with loading set. Then it checks
 * that the main menu offers only New game and Quit, and quits. After that the game thread is
 * cleared and the host no longer runs this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Test
	public void splashThenMainMenuThenQuit() throws Exception {
		Player player = Player.start();
		// the splash waits for fire in run()
		assertEquals("waitInput run ", player.waitForInput());
		assertTrue(player.screen.loading);
		assertEquals(120, player.screen.splashImage.getWidth());

		assertEquals("waitInput runMenu run ", player.fire());
		assertFalse(player.screen.loading);
		// no game yet: New game and Quit only
		assertEquals("07", player.visible(0, player.screen.menuEntries[0].length));

		// Quit is one entry below New game.
		player.quit(1);
		assertNull(player.midlet.gameThread);
		assertNotSame(player.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
