import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	/** A hero who always hits, parries and fells a foe with one blow. */
	static Player strongHero() throws Exception {
		Player player = Player.newGame(0, 0, "Alrik");
		byte[] permanent = player.screen.gameStateArrays[4];
		permanent[0] = permanent[26] = permanent[48] = permanent[49] = 30;
		permanent[7] = 40;
		return player;
	}

	/** Fires until the stack is no longer in a battle, and returns the life the battle left. */
	static int fight(Player player) throws Exception {
		int life = 0;
		// Life is read before each fire, so the value kept is the last one seen while still in
		// battle.
		while (player.stack(player.midlet.gameThread).contains("runBattle")) {
			life = player.screen.battleUnits[5];
			player.fire();
		}
		return life;
	}

	@Test
	public void aSpiderAmbushIsWonAndTheLifeLeftLandsInStat9() throws Exception {
		Player player = strongHero();
		GameCanvas screen = player.screen;
		player.choose(3);
		player.choose(0);
		// the spider's free round comes before the first choice of the round
		assertEquals("waitInput pickEntry runBattle runScript run ", player.fire());
		int life = fight(player);
		assertEquals(10, screen.currentEvent);
		assertEquals(life, screen.getStat(9));
		assertEquals(20, screen.points);
	}

	@Test
	public void twoRobbersInInitiativeOrderTargetMenuAndLoot() throws Exception {
		Player player = strongHero();
		GameCanvas screen = player.screen;
		// the robber woman acts before the robber
		screen.enemyRecords[7 + 1] = -100;
		screen.enemyRecords[14 + 1] = 100;
		player.choose(3);
		player.choose(1);
		// the hero's free round starts with the target menu
		assertEquals("waitInput runMenu runBattle runScript run ", player.fire());
		assertArrayEquals(new byte[] {2, 1, 0}, screen.battleOrder);
		String stack = player.fire();
		// Runs until the target menu is back with both foes down. The cap of 100 turns stops an
		// endless battle.
		for (int turn = 0; !stack.startsWith("waitInput runMenu runBattle") || screen.isAlive(1) || screen.isAlive(2); turn++) {
			assertTrue(turn < 100);
			stack = player.fire();
		}
		// the loot menu: the club and the sabre
		assertEquals("12", player.visible(19, 3));
		player.fire();
		player.fire();
		player.command(screen.backCommand);
		assertEquals(11, screen.currentEvent);
		assertEquals(5, screen.gameStateArrays[5][5]);
		assertEquals(2, screen.gameStateArrays[5][6]);
	}

	@Test
	public void fleeingGivingUpAndDefeat() throws Exception {
		Player player = strongHero();
		GameCanvas screen = player.screen;
		player.choose(3);
		player.choose(1);
		player.fire();
		player.fire();
		player.fire();
		player.choose(1);
		assertEquals(4, screen.currentEvent);

		// below 10 life the only choice is to give up: the robbers take the sword and the potions
		screen.gameStateArrays[3][9] = 0;
		screen.gameStateArrays[3][9] = (byte) (8 - screen.getStat(9));
		player.choose(1);
		player.fire();
		player.fire();
		player.fire();
		assertEquals(1, screen.labelCount);
		player.fire();
		assertEquals(14, screen.currentEvent);
		// The first five card slots. -1 is empty.
		assertArrayEquals(new byte[] {-1, 7, 8, -1, -1}, java.util.Arrays.copyOf(screen.gameStateArrays[5], 5));
		assertEquals(-1, screen.gameStateArrays[6][0]);

		// a weak hero falls to the spider and may load a game
		byte[] permanent = screen.gameStateArrays[4];
		// Negative values turn the strong hero into a weak one.
		permanent[48] = permanent[49] = -30;
		player.choose(0);
		player.choose(3);
		player.choose(0);
		player.fire();
		fight(player);
		assertEquals(13, screen.currentEvent);
		assertTrue(screen.getStat(9) <= 0);
		assertEquals("waitInput runMenu loadTopSlot handleCommand runScript run ", player.fire());
	}

	@Test
	public void damageArmourAndParryRules() throws Exception {
		GameCanvas screen = strongHero().screen;
		// no dice: 5 and 2 more, less armour 3, from 20 life
		assertEquals(16, screen.rollDamage((byte) 5, (byte) 2, (byte) 3, (byte) 20, 72, false, false, false));
		assertEquals(20, screen.rollDamage((byte) 5, (byte) 2, (byte) 3, (byte) 20, 72, true, false, false));
		assertEquals(2, screen.rollDamage((byte) 5, (byte) 2, (byte) 3, (byte) 20, 72, false, true, false));
		assertEquals(13, screen.rollDamage((byte) 5, (byte) 2, (byte) 3, (byte) 20, 72, false, false, true));

		// a foe that always hits for 5 against a hero who always parries, once a round
		screen.battleUnits = new byte[24];
		screen.battleUnits[4] = 40;
		screen.battleUnits[5] = 20;
		screen.battleUnits[12 + 3] = 40;
		screen.battleUnits[12 + 8] = 5;
		screen.battleTurn(1, 0, false);
		assertEquals(20, screen.battleUnits[5]);
		// The hero's one parry of the round is spent, so this blow lands: 20 - 5 = 15.
		screen.battleTurn(1, 0, false);
		assertEquals(15, screen.battleUnits[5]);
		// a free round allows no parry
		screen.battleUnits[11] = 0;
		screen.battleTurn(1, 0, true);
		assertEquals(10, screen.battleUnits[5]);
	}
}
