import static org.junit.Assert.*;

import org.junit.Test;

public class StartIT {
	@Test
	public void startsFullScreenOnTheMainMenu() throws Exception {
		Game game = Phone.start();
		assertTrue(game.isShown());
		assertEquals(176, Game.screenW);
		assertEquals(220, Game.screenH);
		assertEquals(0, Game.gameMode);
		assertEquals("新游戏", Phone.label());
	}
}
