/*
 * Checks the main menu and the difficulty menu by pressing keys, ticking by hand, and reading the
 * menu actor's shown label and pixels in the buffer.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuIT {
	private static int pixel(Game game, int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) Phone.field(Game.class, game, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void arrowsCycleTheMainMenuOneItemAPressWrappingAtBothEnds() throws Exception {
		Game game = Phone.restart();
		String[] items = { "新游戏", "继续", "帮助", "关于", "高分榜", "退出" };
		assertEquals(items[0], Phone.label());
		for (int i = 1; i <= 6; i++) {
			game.keyPressed(i % 2 == 0 ? Phone.RIGHT : Phone.DOWN);
			game.tick();
			// Pixel 142,183 for a forward press and 35,183 for a backward one show the highlighted
			// arrow; the label changes only after the release tick.
			assertEquals(0xFFE63C, pixel(game, 142, 183));
			game.keyReleased(Phone.RIGHT);
			game.tick();
			assertEquals(items[i % 6], Phone.label());
		}
		game.keyPressed(Phone.UP);
		game.tick();
		assertEquals(0xFFE63C, pixel(game, 35, 183));
		assertEquals(items[5], Phone.label());
		Phone.press(Phone.LEFT);
		assertEquals(items[4], Phone.label());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(items[0], Phone.label());
	}

	@Test
	public void newGameOpensTheDifficultyMenuWhoseMainMenuGoesBack() throws Exception {
		Game game = Phone.restart();
		assertEquals("新游戏", Phone.label());
		Phone.press(Phone.FIRE);
		assertEquals("普通", Phone.label());
		// Pressing right from 普通 walks through the items and wraps back to 简单.
		String[] items = { "困难", "主菜单", "简单", "普通", "困难", "主菜单" };
		for (String item : items) {
			Phone.press(Phone.RIGHT);
			assertEquals(item, Phone.label());
		}
		Phone.press(Phone.FIRE);
		Phone.ticks(2);
		assertEquals("新游戏", Phone.label());
		assertEquals(0, Game.gameMode);
	}
}
