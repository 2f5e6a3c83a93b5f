/*
 * Drives whole games through the emulator using Phone. Each test starts a game the way a player
 * does, feeds key events and ticks by hand, and checks the statics that Game and Actor share.
 * Randomness is pinned by swapping Game.rng for either a seeded Random or rolls, so drops and
 * replacements come out the same every run.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class GameplayIT {
	/**
	 * The codes of the digit keys, which keyPressed passes through unchanged.
	 */
	private static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51;

	/** Always rolls n: Actor's drops and replacements follow from it. */
	private static Random rolls(int n) {
		// Only the no-argument nextInt is fixed; every other Random method keeps its usual
		// behaviour.
		return new Random() {
			public int nextInt() {
				return n;
			}
		};
	}

	@Test
	public void newGameStartsLevel0AtTheChosenDifficulty() throws Exception {
		// The expected health of a kind 1 spawn at difficulties 0, 1 and 2.
		int[] enemyHealth = { 100, 200, 400 };
		for (int d = 0; d < 3; d++) {
			// Fresh recording players each round, so played holds only this game's calls.
			Phone.tunes();
			Phone.newGame(d);
			assertEquals(2, Game.gameMode);
			assertEquals(0, Game.levelId);
			assertEquals(d, Game.difficulty);
			assertEquals(40, Game.hero.posX);
			assertEquals(100, Game.hero.health);
			assertEquals(enemyHealth[d], Game.spawn(1).health);
			assertTrue(Phone.played.contains("game start"));
		}
	}

	@Test
	public void arrowsWalkAndASecondPressDashes() throws Exception {
		Game game = Phone.newGame(1);
		Actor hero = Game.hero;
		int[][] moves = { { Phone.RIGHT, 1, 0 }, { Phone.LEFT, -1, 0 }, { Phone.UP, 0, -1 }, { Phone.DOWN, 0, 1 } };
		for (int[] move : moves) {
			int x = hero.posX, y = hero.posY;
			// keyPressed cancels a release sent before the press, so this release must not stop
			// the walk.
			game.keyReleased(Phone.FIRE); // an earlier key's release reaching the same tick
			game.keyPressed(move[0]);
			Phone.ticks(4);
			assertEquals(1, hero.state);
			game.keyReleased(move[0]);
			Phone.ticks(2);
			assertEquals(0, hero.state);
			assertEquals(move[1], Integer.signum(hero.posX - x));
			assertEquals(move[2], Integer.signum(hero.posY - y));
		}
		// A press and release followed by a second press leave RIGHT in both history entries,
		// which starts the dash (state 2) moving 8 pixels a tick.
		Phone.press(Phone.RIGHT);
		game.keyPressed(Phone.RIGHT);
		game.tick();
		assertEquals(2, hero.state);
		int x = hero.posX;
		game.tick();
		assertEquals(x + 8, hero.posX);
	}

	@Test
	public void hitsInTheComboWindowsChainToAFinisherWorth50() throws Exception {
		Game game = Phone.newGame(0);
		Actor hero = Game.hero;
		Actor enemy = Game.spawn(5);
		Actor.shieldOn = false;
		Phone.ticks(3);
		// The expected hero state for each of four hits in a row. The enemy is put 35 pixels ahead
		// before every hit, and untilIdle waits out each attack before the next press.
		int[] attacks = { 5, 7, 8, 9 };
		for (int attack : attacks) {
			enemy.posX = hero.posX + 35;
			enemy.posY = hero.posY;
			game.keyPressed(Phone.FIRE);
			game.tick();
			assertEquals(attack, hero.state);
			game.keyReleased(Phone.FIRE);
			Phone.untilIdle();
		}
		// The whole combo scores 50.
		assertEquals(50, Game.score);
		assertTrue(enemy.health < 100);
	}

	@Test
	public void oneAndThreeJumpKickAndZeroSpendsHealthOnTheSpecial() throws Exception {
		Game game = Phone.newGame(1);
		Actor hero = Game.hero;
		int[][] kicks = { { KEY_3, 1 }, { KEY_1, -1 } };
		for (int[] kick : kicks) {
			int x = hero.posX;
			Phone.press(kick[0]);
			assertEquals(3, hero.state);
			assertEquals(kick[1] > 0, hero.facingRight);
			Phone.ticks(8);
			assertEquals(kick[1], Integer.signum(hero.posX - x));
		}
		// The special costs 10 health; at 10 health it is refused and the hero stays idle.
		Phone.press(KEY_0);
		assertEquals(13, hero.state);
		assertEquals(90, hero.health);
		Phone.untilIdle();
		hero.health = 10;
		Phone.press(KEY_0);
		assertEquals(0, hero.state);
		assertEquals(10, hero.health);
	}

	@Test
	public void enemiesWalkUpAttackTakeHitsFallAndDie() throws Exception {
		Game game = Phone.newGame(0);
		// Seed 2 fixes the enemy's choices, so the walk, attack and fall come out the same every
		// run.
		Game.rng = new Random(2);
		Actor hero = Game.hero;
		Actor enemy = Game.spawn(1);
		enemy.posX = hero.posX + 100;
		enemy.posY = hero.posY;
		for (int t = 0; t < 1000 && hero.health == 100; t++)
			game.tick();
		assertTrue(hero.health < 100);
		assertTrue(Math.abs(enemy.posX - hero.posX) <= 40);
		boolean fell = false;
		for (int t = 0; t < 2000 && !enemy.dead; t++) {
			// Attacks only from idle: face the enemy, match its y and press. Otherwise the key is
			// released, so the next press counts as new.
			if (hero.state == 0) {
				hero.setFacing(enemy.posX > hero.posX);
				hero.posY = enemy.posY;
				game.keyPressed(Phone.FIRE);
			} else {
				game.keyReleased(Phone.FIRE);
			}
			game.tick();
			fell |= enemy.state == 12;
		}
		assertTrue(enemy.dead);
		assertTrue(fell);
	}

	@Test
	public void dyingEnemiesAndBrokenCratesDropWhatFirePicksUp() throws Exception {
		Phone.newGame(1);
		Actor hero = Game.hero;
		hero.health = 50;
		// Each row gives the kind that dies, the forced roll, the expected item kind and the
		// item's state. Picking up all three must turn the shield on, add 300 to the score and
		// bring health back to 100.
		int[][] drops = { { 1, 0, 14, 0 }, { 1, 4, 9, 1 }, { 8, 2, 9, 5 } };
		for (int[] drop : drops) {
			Game.rng = rolls(drop[1]);
			Actor dying = Game.spawn(drop[0]);
			dying.posX = hero.posX + 10;
			dying.posY = hero.posY;
			dying.destroy();
			Game.rng = new Random(7);
			Actor item = Phone.find(drop[2], -1);
			assertEquals(drop[3], item.state);
			Phone.press(Phone.FIRE);
			assertTrue(item.dead);
			assertEquals(18, hero.state);
			Phone.untilIdle();
		}
		assertTrue(Actor.shieldOn);
		assertEquals(3, Actor.shieldCount);
		assertEquals(300, Game.score);
		assertEquals(100, hero.health);
	}

	@Test
	public void cratesBlockAndBreakAndTrapsHurt() throws Exception {
		Game game = Phone.newGame(1);
		Actor hero = Game.hero;
		Actor crate = Game.spawn(8);
		crate.posX = hero.posX + 50;
		crate.posY = hero.posY;
		game.keyPressed(Phone.RIGHT);
		// Walking right into the crate stops the hero 30 pixels short of it.
		Phone.ticks(12);
		game.keyReleased(Phone.RIGHT);
		Phone.ticks(2);
		assertEquals(crate.posX - 30, hero.posX);
		Phone.press(Phone.FIRE);
		Phone.ticks(20);
		assertTrue(crate.dead);
		assertEquals(1, Phone.count(9));
		Actor trap = Game.spawn(7);
		trap.posX = hero.posX + 40;
		trap.posY = hero.posY;
		// Setting the trap to state 2 arms it 40 pixels ahead of the hero.
		trap.setState(2, false);
		Phone.ticks(10);
		assertEquals(90, hero.health);
		assertTrue(trap.dead);
	}

	@Test
	public void onLevel0Enemy8ComingWithin140SetsTrap6Going() throws Exception {
		Phone.newGame(1);
		Game.hero.posX = 450;
		Phone.ticks(3);
		Actor trap = Phone.find(7, 6);
		assertEquals(0, trap.state);
		assertEquals(0, Actor.triggerFired[0]);
		Game.hero.posX = 430;
		Phone.ticks(2);
		assertEquals(1, Actor.triggerFired[0]);
		assertEquals(2, trap.state);
	}

	@Test
	public void onLevel5FlyersComeAndKind5EnemiesLeaveOnceTheirTriggersFired() throws Exception {
		Phone.newGame(1);
		Phone.level(5);
		// cheatOn keeps the hero at full health, so damage cannot end the walk.
		Game.cheatOn = true;
		// Moves the hero 40 pixels at a time. The mid event fires past 500 and the late one past
		// 984, and each brings at least two more flyers.
		for (int x = 200; x <= 1000; x += 40) {
			int flyers = Phone.count(11);
			Game.hero.posX = x;
			Phone.ticks(4);
			assertEquals(x > 500, Game.midEventDone);
			assertEquals(x > 984, Game.lateEventDone);
			if (x == 520 || x == 1000)
				assertTrue(Phone.count(11) >= flyers + 2);
		}
		assertTrue(Game.lateEventDone);
		for (int i = 5; i <= 8; i++)
			assertEquals(1, Actor.triggerFired[i]);
		Phone.ticks(300);
		assertEquals(0, Phone.count(5));
		Game.cheatOn = false;
	}

	@Test
	public void theArenaReplacesEnemiesUntilTheBossFallsThenEnds() throws Exception {
		Game game = Phone.newGame(1);
		Phone.level(8);
		Game.cheatOn = true;
		Game.hero.posX = 260;
		Phone.ticks(2);
		Actor boss = Phone.find(6, 33);
		Actor guard = Phone.find(4, 32);
		// rolls(7) makes the guard's death bring a replacement, so one actor of kind 4 remains.
		Game.rng = rolls(7);
		guard.destroy();
		assertEquals(1, Phone.count(4));
		Game.rng = new Random(7);
		boss.onHit(-10, Game.hero);
		game.tick();
		assertSame(boss, Game.boss);
		int[] bar = new int[1];
		((javax.microedition.lcdui.Image) Phone.field(Game.class, game, "buffer")).getRGB(bar, 0, 1, 5, 13, 1, 1);
		assertEquals(0x8000C0, bar[0] & 0xFFFFFF);
		boss.destroy();
		assertTrue(Game.bossDefeated);
		Phone.ticks(3);
		assertEquals(0, Phone.count(3) + Phone.count(4));
		assertEquals(8, Game.levelId);
		// Moving the defeat time back 2 seconds ends the wait that checkLevel keeps after the boss
		// falls.
		Game.bossDefeatTime -= 2000;
		game.tick();
		assertEquals(9, Game.levelId);
		Game.cheatOn = false;
	}

	/**
	 * Resets every actor of kind 1 to 6, the kinds checkLevel waits on.
	 */
	private static void clearEnemies() {
		for (Actor a : Game.actors)
			if (a.kind >= 1 && a.kind <= 6)
				a.reset();
	}

	@Test
	public void clearingALevelLoadsTheNextAndLevel12IsTheLast() throws Exception {
		Game game = Phone.newGame(1);
		Phone.level(1);
		clearEnemies();
		game.tick();
		assertEquals(1, Game.levelId);
		// Records further on keep the level open until the camera reaches them. At 880 they spawn,
		// and level 2 loads only once those enemies are cleared too.
		Game.hero.posX = 880;
		Phone.ticks(2);
		assertEquals(1, Game.levelId);
		clearEnemies();
		game.tick();
		assertEquals(2, Game.levelId);
		assertEquals(40, Game.hero.posX);
		assertEquals(0, Game.cameraX);
		Phone.level(12);
		Game.hero.posX = 340;
		Phone.ticks(2);
		clearEnemies();
		game.tick();
		assertEquals(0, Game.gameMode);
	}

	@Test
	public void losingAllHealthCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
		Game game = Phone.newGame(1);
		Actor hero = Game.hero;
		Actor blow = new Actor();
		blow.setKind(1);
		// A -150 hit empties 100 health, and ticking goes on until a life is lost.
		hero.onHit(-150, blow);
		for (int t = 0; t < 40 && Game.lives == 3; t++)
			game.tick();
		assertEquals(2, Game.lives);
		assertEquals(100, hero.health);
		Phone.ticks(20);
		assertEquals(0, hero.state);
		Game.lives = 1;
		hero.onHit(-150, blow);
		for (int t = 0; t < 40 && Game.gameMode == 2; t++)
			game.tick();
		assertEquals(0, Game.lives);
		assertEquals(0, Game.gameMode);
	}

	@Test
	public void spawningKeepsPartnersSlotsPassesRecordIdsAndSurvivesFullSlots() throws Exception {
		Phone.newGame(1);
		Actor enemy = Game.spawn(1);
		assertEquals(15, enemy.partner.kind);
		assertFalse(enemy.partner.dead);
		assertNotSame(enemy.partner, Game.spawn(9));
		Game.hero.posX = 300;
		Phone.ticks(2);
		assertEquals(300, Phone.find(1, 8).posX);
		// Claims every slot, so the next spawn gets the Actor outside the pool.
		while (Game.findFreeSlot() >= 0)
			;
		Actor detached = Game.spawn(9);
		for (Actor a : Game.actors)
			assertNotSame(detached, a);
	}

	@Test
	public void theCameraFollowsTheHeroForwardOnlyAndStopsAtTheLevelsEnd() throws Exception {
		Game game = Phone.newGame(1);
		Game.hero.posX = 500;
		game.tick();
		// With a 176-wide screen, the camera stays at 412 when the hero goes back, and it stops at
		// 1000 - 176 at this level's end.
		assertEquals(412, Game.cameraX);
		assertEquals(500, Game.scrollX);
		Game.hero.posX = 100;
		game.tick();
		assertEquals(412, Game.cameraX);
		Game.hero.posX = 5000;
		game.tick();
		assertEquals(1000 - 176, Game.cameraX);
	}
}
