/*
 * Checks that an autosave outlives the MIDlet: a game started with the --rms file option is quit,
 * and a second start with the same option continues at event 2 with the first game's name bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContinueTest {
	@BeforeClass
	public static void storesInAFolderOfTheirOwn() throws Exception {
		// Set once before either start, so both MIDlets share this temporary home.
		System.setProperty("user.home", Files.createTempDirectory("abenteuer").toString());
	}

	@Test
	public void theAutosaveContinuesAfterARestart() throws Exception {
		Player first = Player.newGame(0, 0, "Alrik", "--rms", "file");
		first.choose(1);
		byte[] name = first.screen.gameStateArrays[0];
		first.command(first.screen.menuCommand);
		first.quit(3);

		Player second = Player.start("--rms", "file");
		second.fire();
		assertEquals(1, second.screen.getCellState(0, 4));
		assertEquals("waitInput pickEntry run ", second.fire());
		assertEquals(2, second.screen.currentEvent);
		assertArrayEquals(name, second.screen.gameStateArrays[0]);
	}
}
