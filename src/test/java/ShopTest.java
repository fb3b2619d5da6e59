/*
 * Plays the shop behind event 0's first choice. It buys a spear, is refused a chain shirt the
 * money can't cover, opens that shirt's info screen, and sells the sword. Along the way it checks
 * silver, card slots and the equipped weapon, then leaves to event 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyRefuseInfoAndSell() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		byte[] cards = screen.gameStateArrays[5];
		player.choose(0);
		assertEquals("waitInput runMenu runScript run ", player.fire());
		player.fire();
		// 34 silver; a spear costs 8 and 10 percent
		player.down(3);
		player.fire();
		// Silver drops by exactly 8, from 34 to 26.
		assertEquals(26, screen.getStatValue(53));
		assertEquals(4, cards[5]);
		// the chain shirt's 27 silver are too dear
		player.down(2);
		player.fire();
		assertEquals(26, screen.getStatValue(53));
		assertEquals(-1, cards[6]);
		assertTrue(player.command(screen.infoCommand).startsWith("waitInput runMenu runMenu handleCommand"));
		player.command(screen.backCommand);
		player.command(screen.backCommand);

		// selling the sword brings half its 15 silver
		player.down(1);
		player.fire();
		player.fire();
		// 26 plus half of 15, rounded down to 7, gives 33.
		assertEquals(33, screen.getStatValue(53));
		assertEquals(-1, cards[0]);
		assertEquals(-1, screen.gameStateArrays[6][0]);
		player.command(screen.backCommand);
		assertEquals("waitInput pickEntry run ", player.command(screen.backCommand));
		assertEquals(1, screen.currentEvent);
	}
}
