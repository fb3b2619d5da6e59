/*
 * Covers the save slots and the game-over menu. The first test changes a card and a flag after the
 * last save point, then loads from the menu. It expects the saved event, points and name back,
 * with those changes undone. The second test sets flag byte 4, reaches the menu a script runs, and
 * quits from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
	@Test
	public void savePointsAreListedNewestFirstAndLoaded() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		GameMidlet midlet = player.midlet;
		// the mill saves slot 1, then the square slot 0 again
		player.choose(2);
		// The pause makes the two saves' timestamps differ, so slot 0 scores above slot 1.
		Thread.sleep(20);
		player.choose(1);
		screen.gameStateArrays[5][5] = 14;
		screen.flagBytes[6] = 1;
		byte[] name = screen.gameStateArrays[0];

		player.command(screen.menuCommand);
		player.down(1);
		assertEquals("waitInput runMenu loadTopSlot handleCommand runMenu pickEntry run ", player.fire());
		// Slots are ordered by score, highest first, so slot 0, saved last, leads.
		assertArrayEquals(new byte[] {0, 1, 2}, midlet.slotOrder);
		assertTrue(midlet.slotScores[0] > midlet.slotScores[1]);
		assertTrue(System.currentTimeMillis() - midlet.slotScores[0] < 60000);
		assertEquals(0, screen.getCellState(14, 2));
		player.down(1);
		assertEquals("waitInput pickEntry run ", player.fire());
		assertEquals(3, screen.currentEvent);
		assertEquals(10, screen.points);
		assertEquals(-1, screen.gameStateArrays[5][5]);
		assertEquals(0, screen.flagBytes[6]);
		assertArrayEquals(name, screen.gameStateArrays[0]);
	}

	@Test
	public void theGameOverMenuQuits() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		player.screen.flagBytes[4] = 1;
		player.choose(2);
		player.choose(0);
		assertEquals("waitInput runMenu runScript run ", player.fire());
		assertEquals("03567", player.visible(17, 8));
		player.quit(3);
		assertNull(player.midlet.gameThread);
		assertNotSame(player.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
