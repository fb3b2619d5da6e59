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
		StringBuilder visible = new StringBuilder();
		for (int entry = 0; entry < player.screen.blockSetsA[0].length; entry++) {
			if (player.screen.getCellState(0, entry) != 0) {
				visible.append(entry);
			}
		}
		// no game yet: New game and Quit only
		assertEquals("07", visible.toString());

		player.down(1);
		player.display.keyPressed(player.screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		Thread.sleep(500);
		assertNull(player.midlet.gameThread);
		assertNotSame(player.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
