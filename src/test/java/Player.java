import java.lang.management.ManagementFactory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite in MicroEmulator's headless host, with the system class loader so the test can
 * see GameMidlet and GameCanvas, and plays it by keys and commands, as a player would.
 */
class Player {
	GameMidlet midlet;
	GameCanvas screen;
	DisplayAccess display;

	static Player start(String... options) throws Exception {
		// The caller's options come first; the class loader setting and the MIDlet class name
		// follow.
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		// The system class loader makes GameMidlet and GameCanvas the same classes that the test
		// casts to.
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "GameMidlet";
		Headless.main(args);
		Player player = new Player();
		player.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		player.screen = player.midlet.screen;
		player.display = MIDletBridge.getMIDletAccess(player.midlet).getDisplayAccess();
		// Returns only once the game thread waits for its first input.
		player.waitForInput();
		return player;
	}

	/**
	 * A new game from the start: splash, New game, the variant and character menus, the name
	 * prompt, the character sheet, then event 0, with short pauses chosen in the options.
	 */
	static Player newGame(int variant, int character, String name, String... options) throws Exception {
		Player player = start(options);
		// Fire leaves the splash, then fire chooses New game.
		player.fire();
		player.fire();
		player.down(variant);
		player.fire();
		player.down(character);
		player.fire();
		player.name(name);
		// Back leaves the character sheet.
		player.command(player.screen.backCommand);
		// The third entry of the game menu holds the options; firing twice switches on short
		// pauses.
		player.command(player.screen.menuCommand);
		player.down(2);
		player.fire();
		player.fire();
		// Two backs return through the menus to event 0.
		player.command(player.screen.backCommand);
		player.command(player.screen.backCommand);
		return player;
	}

	/** Chooses Quit in the main or game-over menu, entries away; the MIDlet is gone after it. */
	void quit(int entries) throws InterruptedException {
		down(entries);
		// Pressed without key(): the game thread ends, so waitForInput would never see it wait
		// again.
		display.keyPressed(screen.getKeyCode(Canvas.FIRE));
		// At most 500 × 10 ms, about 5 s, for the host to drop the MIDlet; returns either way.
		for (int tries = 0; tries < 500 && MIDletBridge.getCurrentMIDlet() == midlet; tries++) {
			Thread.sleep(10);
		}
	}

	/** Answers the name prompt with OK. */
	String name(String name) throws InterruptedException {
		((TextBox) display.getCurrent()).setString(name);
		return command(midlet.okCommand);
	}

	/** Picks the n-th choice of the story text. */
	String choose(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Each RIGHT moves the selection to the next choice.
			key(Canvas.RIGHT);
		}
		return fire();
	}

	/** The entries of a menu that getCellState shows, as their digits. */
	String visible(int menu, int entries) {
		StringBuilder visible = new StringBuilder();
		for (int entry = 0; entry < entries; entry++) {
			if (screen.getCellState(menu, entry) != 0) {
				visible.append(entry);
			}
		}
		return visible.toString();
	}

	/** Whether the pending text holds these words, spaces aside, in codes of charToCode. */
	boolean shows(String words) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < screen.bufferLength; i++) {
			// Entries of -1 are skipped along with the spaces of the words.
			if (screen.textBuffer[i] != -1) {
				// The mask turns a signed byte into a code of 0 to 255, as charToCode gives.
				text.append((char) (screen.textBuffer[i] & 0xff));
			}
		}
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < words.length(); i++) {
			if (words.charAt(i) != ' ') {
				codes.append((char) screen.charToCode(words.charAt(i)));
			}
		}
		return text.indexOf(codes.toString()) >= 0;
	}

	/**
	 * Waits until the game thread blocks for a key or a command; returns its stack, innermost first.
	 * Spinning dice wait for fire, so fire stops them, as a player would. The dice read the key
	 * without waiting, so it is set directly: a press the host queues could come late and answer the
	 * next wait instead.
	 */
	String waitForInput() throws InterruptedException {
		// Gives up after 6000 rounds of at least 10 ms, about a minute.
		for (int tries = 0; tries < 6000; tries++) {
			Thread thread = midlet.gameThread;
			String stack = stack(thread);
			// Innermost first: roll is inside delay, so the dice are spinning.
			if (stack.startsWith("delay roll")) {
				screen.inputKey = Canvas.FIRE;
			}
			if (thread.getState() == Thread.State.WAITING && (stack.startsWith("waitInput") || stack.startsWith("waitForInput"))) {
				// A wait only counts if it still holds 20 ms later, so a thread that a press
				// already sent is about to wake is not taken for waiting.
				Thread.sleep(20);
				if (thread.getState() == Thread.State.WAITING) {
					return stack;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game never waited for input: " + stack(midlet.gameThread));
	}

	/** Method names of the game thread's GameCanvas and GameMidlet frames, innermost first. */
	static String stack(Thread thread) {
		StringBuilder names = new StringBuilder();
		for (StackTraceElement frame : thread.getStackTrace()) {
			// Only frames of the game's own classes, whose names start with "Game".
			if (frame.getClassName().startsWith("Game")) {
				names.append(frame.getMethodName()).append(' ');
			}
		}
		return names.toString();
	}

	/** The processor time the game thread has used so far; it grows only while the thread runs. */
	long gameThreadTime() {
		return ManagementFactory.getThreadMXBean().getThreadCpuTime(midlet.gameThread.getId());
	}

	/**
	 * Waits for the next input once the game thread has run since the given gameThreadTime, that
	 * is, has woken for the key or command given after it, however slowly the host hands it on.
	 */
	String waitForInput(long time) throws InterruptedException {
		// Up to 5000 rounds of at least 1 ms for the thread to run at all, then the usual wait.
		for (int tries = 0; tries < 5000 && gameThreadTime() == time; tries++) {
			Thread.sleep(1);
		}
		return waitForInput();
	}

	/** Presses the key of a game action (Canvas.UP, FIRE, ...) and waits for the next input. */
	String key(int gameAction) throws InterruptedException {
		// Read before the press, so any running after it counts.
		long time = gameThreadTime();
		display.keyPressed(screen.getKeyCode(gameAction));
		return waitForInput(time);
	}

	String fire() throws InterruptedException {
		return key(Canvas.FIRE);
	}

	String down(int times) throws InterruptedException {
		// Waits first, so down(0) still returns the current stack.
		String stack = waitForInput();
		for (int i = 0; i < times; i++) {
			stack = key(Canvas.DOWN);
		}
		return stack;
	}

	/** Chooses a soft-key command of the current screen and waits for the next input. */
	String command(Command command) throws InterruptedException {
		long time = gameThreadTime();
		display.commandAction(command, display.getCurrent());
		return waitForInput(time);
	}
}
