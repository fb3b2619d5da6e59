import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InventoryTest {
	@Test
	public void equipInfoDrinkAndNotes() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		// Equipment slots; -1 marks a slot with nothing equipped.
		byte[] equipped = screen.gameStateArrays[6];
		player.command(screen.menuCommand);
		player.key(Canvas.UP);
		player.fire();
		player.down(5);
		player.fire();

		// weapons: the sword is equipped from the start; fire unequips, fire again equips
		player.fire();
		assertEquals(0, equipped[0]);
		player.fire();
		assertEquals(-1, equipped[0]);
		player.fire();
		assertEquals(0, equipped[0]);
		// Info opens a second menu level, hence the two back commands after it.
		assertTrue(player.command(screen.infoCommand).startsWith("waitInput runMenu runMenu handleCommand"));
		player.command(screen.backCommand);
		player.command(screen.backCommand);

		// potions: one heals 10 and is used up; at full life it is kept
		player.down(3);
		player.fire();
		// Life 12 below the maximum of 30: one potion heals 10, so 30 - 12 + 10 = 28.
		screen.gameStateArrays[3][9] = -12;
		player.fire();
		assertEquals(28, screen.getStat(9));
		// The potion in slot 3 is used up.
		assertEquals(-1, screen.gameStateArrays[5][3]);
		// At full life the second potion, in slot 4, must stay.
		screen.gameStateArrays[3][9] = 0;
		player.fire();
		assertEquals(30, screen.getStat(9));
		assertEquals(10, screen.gameStateArrays[5][4]);
		player.command(screen.backCommand);

		// notes: the missing daughter (flag byte 1, set in event 0) shows, the robbers do not yet
		player.down(1);
		assertEquals("waitInput runMenu handleCommand runMenu handleCommand runMenu handleCommand runMenu pickEntry run ", player.fire());
		// Menu 0x204 lists the notes; entry 0 is the daughter, entry 1 the robbers.
		assertEquals(1, screen.getCellState(0x204, 0));
		assertEquals(0, screen.getCellState(0x204, 1));
	}

	@Test
	public void optionsToggleShortPausesAndJustifiedText() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		// Player.newGame switched short pauses on, so flag 11 starts set and flag 12 clear.
		assertTrue(screen.hasFlag(11));
		assertFalse(screen.hasFlag(12));
		player.command(screen.menuCommand);
		player.down(2);
		player.fire();
		player.down(1);
		player.fire();
		player.key(Canvas.UP);
		player.fire();
		assertFalse(screen.hasFlag(11));
		assertTrue(screen.hasFlag(12));
	}
}
