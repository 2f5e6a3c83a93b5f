/*
 * Covers the in-game menu, the info screens, saving and sound. It drives Game through Phone and
 * reads private fields and buffer pixels by reflection. Several tests restart the MIDlet to show
 * that state survives in the RecordStore.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScreensIT {
	/**
	 * Codes for the digit, * and # keys, which keyPressed passes through unchanged.
	 */
	private static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, STAR = 42, HASH = 35;

	private static int infoScreen() throws Exception {
		return (Integer) Phone.field(Game.class, Phone.game, "infoScreen");
	}

	/** Whether anything but the black background is drawn in rows y0 to y1. */
	private static boolean inked(int y0, int y1) throws Exception {
		// One row of screenW pixels for each line from y0 up to y1, exclusive.
		int[] rgb = new int[Game.screenW * (y1 - y0)];
		((Image) Phone.field(Game.class, Phone.game, "buffer")).getRGB(rgb, 0, Game.screenW, 0, y0, Game.screenW, y1 - y0);
		return Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) != 0);
	}

	@Test
	public void aSoftKeyFreezesTheGameAndContinueGoesOnWhereItStood() throws Exception {
		Game game = Phone.newGame(1);
		Actor enemy = Game.spawn(1);
		enemy.posX = 100;
		enemy.posY = 150;
		game.keyPressed(Phone.RIGHT);
		Phone.ticks(3);
		// The soft key opens the in-game menu at 继续 and pauses the actors, so 20 ticks change
		// nothing.
		Phone.press(Phone.SOFT);
		assertEquals("继续", Phone.label());
		assertTrue(Actor.paused);
		int x = Game.hero.posX, state = enemy.state, ex = enemy.posX, ey = enemy.posY;
		Phone.ticks(20);
		assertEquals(x, Game.hero.posX);
		assertEquals(state, enemy.state);
		assertEquals(ex, enemy.posX);
		assertEquals(ey, enemy.posY);
		Phone.press(Phone.FIRE);
		assertNull(Phone.label());
		assertFalse(Actor.paused);
		assertEquals(2, Game.gameMode);
		assertEquals(x, Game.hero.posX);
		Phone.ticks(20);
		// After resuming, the enemy moves; x plus 1000 times y compares both coordinates at once.
		assertNotEquals(ex + 1000 * ey, enemy.posX + 1000 * enemy.posY);
	}

	@Test
	public void inGameHelpGoesBackToTheGameAndMainMenuLeavesIt() throws Exception {
		Phone.newGame(1);
		Phone.press(Phone.SOFT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("帮助", Phone.label());
		Phone.press(Phone.FIRE);
		assertEquals(1, Game.gameMode);
		assertEquals(7, infoScreen());
		// Any key leaves an info screen for the mode that opened it.
		Phone.press(KEY_5);
		assertEquals(2, Game.gameMode);
		assertNull(Phone.label());
		assertFalse(Actor.paused);
		Phone.press(Phone.SOFT);
		Phone.press(Phone.RIGHT);
		assertEquals("主菜单", Phone.label());
		Phone.press(Phone.FIRE);
		assertEquals(0, Game.gameMode);
		assertEquals("新游戏", Phone.label());
	}

	@Test
	public void inGameQuitEndsTheMidlet() throws Exception {
		Game game = Phone.newGame(1);
		Phone.press(Phone.SOFT);
		Phone.press(Phone.LEFT);
		assertEquals("退出", Phone.label());
		Phone.press(Phone.FIRE);
		assertEquals(3, Game.gameMode);
		// With gameMode already 3, run skips its loop and destroys the MIDlet.
		game.run();
		assertTrue((Boolean) Phone.field(MIDlet.class, GameMIDlet.instance, "destroyed"));
	}

	@Test
	public void hashStarThreeOneInTheInGameMenuKeepsTheHeroHealthy() throws Exception {
		Phone.newGame(1);
		Phone.press(Phone.SOFT);
		// Pressing # * 3 1 in the open menu turns cheatOn on.
		for (int key : new int[] { HASH, STAR, KEY_3, KEY_1 })
			Phone.press(key);
		assertTrue(Game.cheatOn);
		Phone.press(Phone.FIRE);
		Game.hero.health = 30;
		Phone.ticks(1);
		assertEquals(100, Game.hero.health);
		Game.cheatOn = false;
	}

	@Test
	public void helpAboutAndHighScoresShowFromTheMainMenuAndAnyKeyGoesBack() throws Exception {
		// Each row gives the right presses from 新游戏 and the info screen they should open. The
		// table, screen 10, returns to its own menu item, and the others return to 新游戏.
		int[][] items = { { 2, 7 }, { 3, 8 }, { 4, 10 } };
		for (int[] item : items) {
			Phone.restart();
			for (int i = 0; i < item[0]; i++)
				Phone.press(Phone.RIGHT);
			String label = Phone.label();
			Phone.press(Phone.FIRE);
			assertEquals(1, Game.gameMode);
			assertEquals(item[1], infoScreen());
			Phone.press(KEY_5);
			assertEquals(0, Game.gameMode);
			assertEquals(item[1] == 10 ? label : "新游戏", Phone.label());
		}
		assertEquals("Game", GameMIDlet.instance.getAppProperty("MIDlet-Name"));
		Phone.restart();
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// The about screen has three lines, so rows 2 and 3 hold ink and nothing is drawn below
		// them.
		int line = Game.font.getHeight() + 6;
		assertTrue(inked(20 + line, 20 + 3 * line));
		assertFalse(inked(20 + 3 * line, Game.screenH));
	}

	@Test
	public void continueResumesTheLevelLastReachedAfterARestartOrLevel0() throws Exception {
		Phone.restart();
		// With the store deleted, continue falls back to level 0 with 3 lives.
		RecordStore.deleteRecordStore("save");
		Phone.restart();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(2, Game.gameMode);
		assertEquals(0, Game.levelId);
		assertEquals(3, Game.lives);
		Phone.newGame(2);
		Game.score = 120;
		Game.lives = 2;
		Phone.level(3);
		// Changing the values after loadLevel has saved them shows that continue reads record 1,
		// not the statics.
		Game.difficulty = 0;
		Game.score = 0;
		Phone.restart();
		Phone.press(Phone.RIGHT);
		assertEquals("继续", Phone.label());
		Phone.press(Phone.FIRE);
		assertEquals(2, Game.gameMode);
		assertEquals(3, Game.levelId);
		assertEquals(2, Game.difficulty);
		assertEquals(120, Game.score);
		assertEquals(2, Game.lives);
	}

	@Test
	public void aFinishedGameEntersTheTableWhichShowsThenTheMainMenu() throws Exception {
		Game game = Phone.newGame(1);
		Game.score = 12345;
		// Zero lives ends the game on the next tick, and the tick after that opens table screen
		// 10.
		Game.lives = 0;
		Phone.ticks(2);
		assertEquals(1, Game.gameMode);
		assertEquals(10, infoScreen());
		assertEquals(12345, Game.highScores[0]);
		Phone.press(KEY_5);
		assertEquals(0, Game.gameMode);
		assertEquals("新游戏", Phone.label());
		// Clearing the table in memory before the restart shows that it is reloaded from record 2.
		Game.highScores = new int[5];
		Phone.restart();
		assertEquals(12345, Game.highScores[0]);
	}

	@Test
	public void theTableKeepsTheFiveBestInOrder() throws Exception {
		Game game = Phone.restart();
		Game.highScores = new int[5];
		for (int score : new int[] { 300, 100, 500, 200, 400, 50, 600, 400 }) {
			// play(1) and a tick start a new game, and zero lives then ends it with the score just
			// set.
			game.play(1);
			game.tick();
			Game.score = score;
			Game.lives = 0;
			game.tick();
		}
		// 50, 100 and 200 fall out, and the second 400 sits after the first.
		assertArrayEquals(new int[] { 600, 500, 400, 400, 300 }, Game.highScores);
	}

	@Test
	public void theMenuTuneStartsWithTheMidletAndTheGameTuneWithAGame() throws Exception {
		Phone.tunes();
		Game game = Phone.restart();
		assertEquals(Arrays.asList("menu setLoopCount", "menu start"), Phone.played);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(Arrays.asList("menu setLoopCount", "menu start", "menu stop", "menu stop", "game setLoopCount", "game start"), Phone.played);
		game.stop();
		assertEquals("game stop", Phone.played.get(6));
		Game.soundOn = false;
		game.play(0);
		// With sound off, play only requests the screen and calls no player.
		assertEquals(7, Phone.played.size());
		Game.soundOn = true;
	}
}
