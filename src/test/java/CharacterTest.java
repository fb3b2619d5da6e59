import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CharacterTest {
	@Test
	public void characterMenuBuysStatsSkillsAndAbilitiesWithAdventurePoints() throws Exception {
		Player player = Player.newGame(0, 1, "Lena");
		GameCanvas screen = player.screen;
		// 60 points. Buying life for 5 leaves 55.
		screen.addExperience((short) 60);
		player.command(screen.menuCommand);
		player.key(Canvas.UP);
		player.fire();
		assertEquals("waitInput runMenu handleCommand runMenu pickEntry run ", player.down(1));
		player.fire();

		// attributes: life costs 5 points
		player.fire();
		assertEquals(25, screen.getStat(9));
		assertEquals(55, screen.points);
		player.command(screen.costCommand);
		assertTrue(screen.showCosts);
		player.command(screen.valuesCommand);
		assertFalse(screen.showCosts);
		// courage costs (11 + 1) * 5 = 60: too dear
		player.down(2);
		player.fire();
		assertEquals(11, screen.getStat(0));
		assertEquals(55, screen.points);
		player.command(screen.backCommand);

		// combat skills: right picks the parry half of daggers (4/3), which costs 8 * 3
		player.down(1);
		player.fire();
		player.key(Canvas.RIGHT);
		player.fire();
		assertEquals(4, screen.attackPart(screen.getStat(11)));
		assertEquals(4, screen.parryPart(screen.getStat(11)));
		// 55 - 8 * 3 = 31.
		assertEquals(31, screen.points);
		player.command(screen.backCommand);

		// abilities: a mighty blow needs strength 12 (she has 10); shield fighting I is bought
		player.down(2);
		player.fire();
		player.fire();
		assertFalse(screen.hasFlag(0));
		player.down(3);
		player.fire();
		assertTrue(screen.hasFlag(3));
		assertEquals(16, screen.points);
		// shield fighting II has its requirements but costs 25: too dear
		player.down(4);
		player.fire();
		assertFalse(screen.hasFlag(7));
		assertEquals(16, screen.points);
	}

	@Test(timeout = 60000)
	public void aWordWiderThanTheLineAfterASpaceTakesLinesOfItsOwn() throws Exception {
		Player player = Player.start();
		byte[] word = player.midlet.encodeString("Lena");
		// "Lena LenaLena" where "Lena " fits: the long word starts line 2 and ends on line 3
		byte[] text = player.screen.concatBytes(new byte[][] {word, {-1}, word, word});
		// The width holds "Lena " with 2 to spare, but not "LenaLena".
		assertEquals(3, player.screen.countLines(player.screen.textWidth(word) + 2, text));
	}

	@Test
	public void pricesLevelsAndRequirements() throws Exception {
		GameCanvas screen = Player.newGame(0, 1, "Lena").screen;
		// price columns: climbing (talent, column 2) at 5 + 1, orientation (column 0) at 3 + 1
		assertEquals(12, screen.getPrice(24));
		assertEquals(4, screen.getPrice(34));
		// untrained swords head a group and cost by the hero's level
		assertEquals(2, screen.getPrice(19));
		// life goes up to (constitution 11 + 1) / 2 = 6 levels
		screen.points = 1000;
		// Life starts at 24, so six buys give 30, and the seventh price is -1.
		for (int level = 0; level < 6; level++) {
			screen.buyItem(9);
		}
		assertEquals(-1, screen.getPrice(9));
		assertEquals(30, screen.getStat(9));

		// both halves of a split skill stay within 5: daggers 4/3 take four attack points, not five
		for (int i = 0; i < 5; i++) {
			screen.buyItem(11);
		}
		assertEquals(8, screen.attackPart(screen.getStat(11)));
		assertEquals(3, screen.parryPart(screen.getStat(11)));

		// unmet requirements and their header: a mighty blow lacks strength; a death blow lacks
		// courage and the mighty blow
		assertEquals(2, screen.countRequirements(0, 0, false, false));
		assertEquals(3, screen.countRequirements(2, 0, false, false));
		assertEquals(0, screen.countRequirements(3, 0, false, false));
	}
}
