import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiceTest {
	@Test
	public void singleTestOfCourageFailsThenSucceeds() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		player.choose(3);
		// Courage this far down lets no roll pass, so the test fails and goes to event 9.
		screen.gameStateArrays[4][0] = -30;
		player.choose(0);
		assertEquals(9, screen.currentEvent);
		assertTrue(screen.lastResult < 0);

		player.choose(0);
		// Back to full life before the second try; the failure may have cost some.
		screen.gameStateArrays[3][9] = 0;
		screen.gameStateArrays[4][0] = 30;
		player.choose(0);
		assertEquals(8, screen.currentEvent);
		// courage 43, less the roll and the modifier 2 (constants[0]); a later page prints it
		assertTrue(screen.lastResult >= 21 && screen.lastResult <= 40);
		assertTrue(player.shows("Mit " + screen.lastResult + " Punkten übrig"));
	}

	@Test
	public void groupTestOfSneakingPaysShortfallsFromThePool() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		player.choose(3);
		byte[] permanent = screen.gameStateArrays[4];
		permanent[26] = -30;
		// All three attributes of the group test are lowered, so every roll fails.
		permanent[0] = permanent[2] = permanent[5] = -30;
		player.choose(1);
		assertEquals(9, screen.currentEvent);
		assertTrue(screen.lastResult < 0);

		player.choose(0);
		screen.gameStateArrays[3][9] = 0;
		permanent[26] = 30;
		// Raised far enough that every roll passes and only the pool decides the result.
		permanent[0] = permanent[2] = permanent[5] = 30;
		player.choose(1);
		assertEquals(10, screen.currentEvent);
		// all three rolls pass: the pool is sneaking 32, less the modifier 3 and the chain
		// shirt's encumbrance 2
		assertEquals(27, screen.lastResult);
	}
}
