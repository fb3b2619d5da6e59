import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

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
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "GameMidlet";
		Headless.main(args);
		Player player = new Player();
		player.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		player.screen = player.midlet.screen;
		player.display = MIDletBridge.getMIDletAccess(player.midlet).getDisplayAccess();
		player.waitForInput();
		return player;
	}

	/**
	 * Waits until the game thread blocks for a key or a command; returns its stack, innermost first.
	 * Spinning dice wait for fire, so fire stops them, as a player would.
	 */
	String waitForInput() throws InterruptedException {
		for (int tries = 0; tries < 6000; tries++) {
			Thread thread = midlet.gameThread;
			String stack = stack(thread);
			if (stack.startsWith("delay roll")) {
				display.keyPressed(screen.getKeyCode(Canvas.FIRE));
			}
			if (thread.getState() == Thread.State.WAITING && (stack.startsWith("waitInput") || stack.startsWith("waitForInput"))) {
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
			if (frame.getClassName().startsWith("Game")) {
				names.append(frame.getMethodName()).append(' ');
			}
		}
		return names.toString();
	}

	/** Presses the key of a game action (Canvas.UP, FIRE, ...) and waits for the next input. */
	String key(int gameAction) throws InterruptedException {
		display.keyPressed(screen.getKeyCode(gameAction));
		return waitForInput();
	}

	String fire() throws InterruptedException {
		return key(Canvas.FIRE);
	}

	String down(int times) throws InterruptedException {
		String stack = null;
		for (int i = 0; i < times; i++) {
			stack = key(Canvas.DOWN);
		}
		return stack;
	}

	/** Chooses a soft-key command of the current screen and waits for the next input. */
	String command(Command command) throws InterruptedException {
		display.commandAction(command, display.getCurrent());
		return waitForInput();
	}
}
