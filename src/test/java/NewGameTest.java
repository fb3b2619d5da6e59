/*
 * Walks the new-game path from the main menu through the variant and character menus and the name
 * prompt to event 0. It also checks that cancelling a later name prompt leaves the running game
 * untouched. The first test plants a marker byte in a save slot beforehand, so it can see the
 * stores cleared once the new game begins.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameGoesFromVariantAndCharacterThroughTheNameToEventZero() throws Exception {
		Player player = Player.start();
		// an earlier game's save in slot 2
		int slot2 = 2 * player.midlet.recordSize;
		// Three slots of recordSize bytes each; only byte 9 of slot 2 is non-zero.
		byte[] saves = new byte[3 * player.midlet.recordSize];
		saves[slot2 + 9] = 1;
		player.midlet.writeRecordStore(player.midlet.saveStoreName, saves);
		player.fire();
		assertTrue(player.fire().startsWith("waitInput runMenu newGame"));
		player.down(1);
		player.fire();
		// the second variant leaves flag 9 clear, so the character menu shows the second names
		assertFalse(player.screen.hasFlag(9));
		// At 72 bytes per entry, characterData holds two characters for this variant.
		assertEquals(2, player.screen.characterData.length / 72);
		player.down(1);
		player.fire();

		// a name with no usable letter keeps the prompt open
		assertEquals("waitForInput promptName newGame handleCommand runMenu run ", player.name("?! "));
		// Only letters are kept and the first is capitalised, so "lena maria" becomes "Lenamaria".
		assertEquals("waitInput runMenu handleCommand newGame handleCommand runMenu run ", player.name("lena maria"));
		byte[] name = player.midlet.encodeString("Lenamaria");
		assertArrayEquals(name, player.screen.gameStateArrays[0]);
		assertEquals(1, player.screen.currentIndex);
		// starting money: stat 8 (5) cubed, in tens
		assertEquals(1250, player.screen.getStatValue(55));

		assertEquals("waitInput pickEntry run ", player.command(player.screen.backCommand));
		assertEquals(0, player.screen.currentEvent);
		assertNotNull(player.midlet.readRecordStore(player.midlet.autoSaveStoreName));
		// the stores were cleared; event 0 has saved slot 0 since
		saves = player.midlet.readRecordStore(player.midlet.saveStoreName);
		assertEquals(0, saves[slot2 + 9]);
		assertTrue(saves[4] != 0);
	}

	@Test
	public void cancelOnTheNamePromptKeepsTheRunningGame() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		byte[][] game = player.screen.gameStateArrays;
		player.command(player.screen.menuCommand);
		player.key(javax.microedition.lcdui.Canvas.UP);
		player.key(javax.microedition.lcdui.Canvas.UP);
		player.fire();
		player.fire();
		player.fire();
		assertEquals("waitInput runMenu pickEntry run ", player.command(player.midlet.cancelCommand));
		// Cancel goes back to the menu without starting anything: the same gameStateArrays, flag 9
		// still set and character index 0.
		assertSame(game, player.screen.gameStateArrays);
		assertTrue(player.screen.hasFlag(9));
		assertEquals(0, player.screen.currentIndex);
	}
}
