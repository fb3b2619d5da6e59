import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StoryTest {
	@Test
	public void villageEventsShowPagesAndRunTheirInstructions() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		// event 0: an image, the page for flag 9, a note flag and four choices
		assertEquals(4, screen.entryFlags[0]);
		assertTrue(player.shows("Du bist ein junger Abenteurer und suchst dein Glück."));
		// Flag 9 is set, so the page for the male hero shows.
		assertFalse(player.shows("Abenteurerin"));
		assertEquals(1, screen.flagBytes[1]);
		// Four choices.
		assertEquals(4, screen.labelCount);

		// the inn: nested conditions, and 3430 kreuzer printed as 3 ducats and 4 silver
		player.choose(1);
		assertTrue(player.shows("Du fühlst dich frisch und bei Kräften."));
		assertFalse(player.shows("Wunden"));
		assertTrue(player.shows("Du hast 3 Dukaten und 4 Silbertaler."));
		// the news once: points and a flag, then the choice is gone
		player.choose(0);
		assertEquals(5, screen.points);
		assertEquals(1, screen.flagBytes[2]);
		player.choose(0);
		// The news choice is gone: 4 - 1 = 3.
		assertEquals(3, screen.labelCount);
		assertFalse(player.shows("Neuigkeiten"));

		// beer changes courage and wits for the time being
		player.choose(1);
		// Courage up 1 and wits down 2, kept apart from the permanent values.
		assertEquals(1, screen.gameStateArrays[3][0]);
		assertEquals(-2, screen.gameStateArrays[3][1]);
		player.choose(0);
		// the bed costs 3 silver, heals two dice and clears the temporary changes
		screen.gameStateArrays[3][9] = -20;
		player.choose(0);
		// 3 silver are 300 kreuzer: 3430 - 300 = 3130.
		assertEquals(3130, screen.getStatValue(55));
		int healed = screen.getStat(9) - 10;
		assertTrue(healed >= 2 && healed <= 12);
		assertTrue(player.shows("erholst dich um " + healed + " Punkte."));
		assertEquals(0, screen.gameStateArrays[3][0]);
		assertEquals(0, screen.gameStateArrays[3][1]);
		assertEquals(0, screen.flagBytes[3]);
	}

	@Test
	public void moneyShortageGoesToTheDefaultEventAndLowLifeToTheGameOverMenu() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		player.choose(1);
		// Bytes 52 to 55 all zero leave no money, so the payment fails.
		for (int digit = 52; digit < 56; digit++) {
			screen.gameStateArrays[4][digit] = 0;
		}
		player.choose(1);
		// The shortage goes to default event 6 with its single choice.
		assertEquals(6, screen.currentEvent);
		assertEquals(1, screen.labelCount);
		player.fire();
		assertEquals(2, screen.currentEvent);

		// the pit after a failed test of courage leaves less than 5 life
		player.choose(3);
		player.choose(3);
		screen.gameStateArrays[4][0] = -30;
		// Life 30 - 25 = 5 before the pit, so any loss puts it below 5.
		screen.gameStateArrays[3][9] = -25;
		player.choose(0);
		assertEquals(9, screen.currentEvent);
		assertTrue(screen.getStat(9) < 5);
		assertEquals(1, screen.labelCount);
		assertEquals("waitInput runMenu runScript run ", player.fire());
	}

	@Test
	public void millAwardsTakesAndOffersCards() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		GameCanvas screen = player.screen;
		byte[] cards = screen.gameStateArrays[5];
		// With the five cards from the start, slots 0 to 19 are all full.
		for (int slot = 5; slot < 20; slot++) {
			cards[slot] = 11;
		}
		// event 0 awards 10 points for the way to the mill, once
		player.choose(2);
		assertEquals(10, screen.points);
		assertTrue(player.shows("Hinter der Mühle beginnt der Tannenwald."));
		// the letter, with all 20 slots full: the replace menu takes slot 4
		player.fire();
		assertEquals("waitInput runMenu addCard runScript run ", player.fire());
		// The fifth entry of the replace menu is slot 4.
		player.down(4);
		player.fire();
		// The letter is card 13.
		assertEquals(13, cards[4]);
		assertEquals(1, screen.labelCount);
		player.choose(0);
		player.choose(2);
		// The mill's points are awarded only once: still 10.
		assertEquals(10, screen.points);

		// with flag 4 the mill jumps to the reward, which offers the letter as a gift
		screen.flagBytes[4] = 1;
		player.choose(0);
		player.choose(2);
		assertEquals(12, screen.currentEvent);
		// The reward adds 50: 10 + 50 = 60.
		assertEquals(60, screen.points);
		assertTrue(player.shows("Brief an Lina"));
		player.choose(0);
		assertEquals(15, screen.currentEvent);
		// Giving the letter away empties slot 4.
		assertEquals(-1, cards[4]);
	}

	/** Evaluates a prefix expression of readExpression from the given bytes. */
	static int evaluate(GameCanvas screen, int... bytes) throws Exception {
		byte[] code = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast lets values over 127, such as 0xbd, go in as bytes.
			code[i] = (byte) bytes[i];
		}
		// The expression is read from these bytes alone.
		screen.scriptStream = new DataInputStream(new ByteArrayInputStream(code));
		return screen.readExpression();
	}

	@Test
	public void expressionsConditionsAndOneShotBits() throws Exception {
		GameCanvas screen = Player.newGame(0, 0, "Alrik").screen;
		// Even bytes are literals of half their value: 14 gives 7.
		assertEquals(7, evaluate(screen, 14));
		assertEquals(1, evaluate(screen, 1, 0));
		assertEquals(-5, evaluate(screen, 3, 10));
		assertEquals(12, evaluate(screen, 5, 6, 8));
		assertEquals(3, evaluate(screen, 7, 14, 4));
		assertEquals(3, evaluate(screen, 9, 2, 4));
		assertEquals(-2, evaluate(screen, 11, 2, 6));
		// < > == <= >= != on 2 and 3
		int[] compared = {1, 0, 0, 1, 0, 1};
		for (int operator = 6; operator <= 11; operator++) {
			// Operators 6 to 11 go in as odd bytes, operator << 1 | 1, that is 13 to 23; 4 and 6
			// are the literals 2 and 3.
			assertEquals(compared[operator - 6], evaluate(screen, operator << 1 | 1, 4, 6));
		}
		assertEquals(0, evaluate(screen, 25, 2, 0));
		assertEquals(1, evaluate(screen, 27, 2, 0));
		// Fifty rolls each, to check the ranges of the six- and twenty-sided dice.
		for (int roll = 0; roll < 50; roll++) {
			int d6 = evaluate(screen, 0x1d);
			int d20 = evaluate(screen, 0x3d);
			assertTrue(d6 >= 1 && d6 <= 6 && d20 >= 1 && d20 <= 20);
		}
		// constants[1], lastResult, turnCount, weapons held, flag byte 1, life, silver
		screen.lastResult = 9;
		screen.turnCount = 4;
		assertEquals(4, evaluate(screen, 0x5d, 2));
		assertEquals(9, evaluate(screen, 0x7d));
		assertEquals(4, evaluate(screen, 0x9d));
		assertEquals(1, evaluate(screen, 0xbd));
		assertEquals(1, evaluate(screen, 0x1f, 1));
		assertEquals(30, evaluate(screen, 0x3f, 9));
		assertEquals(34, evaluate(screen, 0x3f, 53));

		// if 1 { if 0 { flag 5 } else { flag 6 } } else { flag 7 }; if 0 { if 1 { flag 8 } else
		// { flag 9 } }; a one-shot flag 12 whose bit is used; flag 13
		int[] event = {0, 8, 2, 8, 0, 6, 5, 2, 9, 6, 6, 2, 10, 9, 6, 7, 2, 10, 8, 0, 8, 2, 6, 8, 2, 9, 6, 9, 2, 10,
			10, 0x26, 0, 12, 2, 6, 13, 2};
		// Leaves scriptStream on the event bytes.
		evaluate(screen, event);
		// A single page spanning all the event's bytes.
		screen.midlet.pageOffsets[2] = new short[] {(short) event.length};
		screen.midlet.pageBoundaries[2] = new short[] {0};
		// The one-shot bit is already used, so flag 12 stays clear.
		screen.gameStateArrays[7][0] = 1;
		screen.runEvents(0, 0);
		// Only flag 6, from the inner else, and flag 13 are set.
		assertEquals("010000001", flags(screen, 5, 13));
	}

	static String flags(GameCanvas screen, int first, int last) {
		StringBuilder flags = new StringBuilder();
		for (int flag = first; flag <= last; flag++) {
			flags.append(screen.flagBytes[flag]);
		}
		return flags.toString();
	}
}
