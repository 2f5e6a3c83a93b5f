import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
	public void b_quitEndsTheMidlet() throws Exception {
		Game game = Phone.start();
		game.keyPressed(Phone.LEFT);
		Phone.waitFor(() -> "退出".equals(Phone.label()));
		game.keyReleased(Phone.LEFT);
		game.keyPressed(Phone.FIRE);
		Phone.waitFor(Phone::destroyed);
		assertEquals(3, Game.gameMode);
	}
}
