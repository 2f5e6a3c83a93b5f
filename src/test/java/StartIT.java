import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet's own loop, driven by key events as MicroEmulator sends them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT {
	@Test
	public void a_startsFullScreenOnTheMainMenu() throws Exception {
		Game game = Phone.start();
		Phone.waitFor(game::isShown);
		assertEquals(176, Game.screenW);
		assertEquals(220, Game.screenH);
		assertEquals(0, Game.gameMode);
		assertEquals("新游戏", Phone.label());
	}

	@Test
	public void b_resumeAfterPauseKeepsOneLoop() throws Exception {
		Phone.start();
		// What MicroEmulator does when its window is minimized and restored.
		MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.launched);
		access.pauseApp();
		access.startApp();
		Thread.sleep(300);
		// Counts live threads that have Game.run anywhere on their stack, so a count of 2 would
		// mean the resume started a loop beside the old one.
		long loops = Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(e -> e.getClassName().equals("Game") && e.getMethodName().equals("run"))).count();
		assertEquals(1, loops);
	}

	@Test
	public void c_quitEndsTheMidlet() throws Exception {
		Game game = Phone.start();
		game.keyPressed(Phone.LEFT);
		Phone.waitFor(() -> "退出".equals(Phone.label()));
		game.keyReleased(Phone.LEFT);
		game.keyPressed(Phone.FIRE);
		Phone.waitFor(Phone::destroyed);
		assertEquals(3, Game.gameMode);
	}
}
