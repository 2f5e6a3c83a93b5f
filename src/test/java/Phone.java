import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet once per test JVM in MicroEmulator (system class loader, so tests see
 * Game's statics), with the jar's manifest as its application properties.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
	static Game game;
	static GameMIDlet launched;

	static Game start() throws Exception {
		if (launched == null) {
			File jad = File.createTempFile("game", ".jad");
			try (JarFile jar = new JarFile("target/game.jar"); FileOutputStream out = new FileOutputStream(jad)) {
				jar.getManifest().write(out);
			}
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet", "--propertiesjad", jad.getPath() });
			waitFor(() -> GameMIDlet.instance != null && label() != null);
			launched = GameMIDlet.instance;
			game = launched.canvas;
		}
		return game;
	}

	/**
	 * Ends the MIDlet's loop the way 退出 does and starts the MIDlet again without its thread, so
	 * the test runs the ticks itself; one tick opens the main menu.
	 */
	static Game restart() throws Exception {
		start();
		if (!destroyed()) {
			Game.gameMode = 3;
			waitFor(Phone::destroyed);
		}
		game = new GameMIDlet().canvas;
		Game.rng = new Random(7);
		game.tick();
		return game;
	}

	static boolean destroyed() throws Exception {
		return (Boolean) field(MIDlet.class, launched, "destroyed");
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The menu item the menu actor shows, or null while no menu is open. */
	static String label() throws Exception {
		byte[] items = (byte[]) field(Actor.class, null, "menuItems");
		Actor menu = GameMIDlet.instance == null || GameMIDlet.instance.canvas == null ? null : (Actor) field(Game.class, GameMIDlet.instance.canvas, "menu");
		if (items == null || menu == null || menu.state != 1)
			return null;
		return ((String[]) field(Actor.class, null, "menuLabels"))[items[(Integer) field(Actor.class, null, "menuIndex")]];
	}

	/** A press and its release, each followed by a tick. */
	static void press(int key) {
		game.keyPressed(key);
		game.tick();
		game.keyReleased(key);
		game.tick();
	}

	/** 新游戏, then 简单 (0), 普通 (1) or 困难 (2), as a player chooses them. */
	static Game newGame(int difficulty) throws Exception {
		restart();
		press(FIRE);
		if (difficulty != 1)
			press(difficulty == 0 ? LEFT : RIGHT);
		press(FIRE);
		return game;
	}

	static void level(int id) throws Exception {
		Method load = Game.class.getDeclaredMethod("loadLevel", int.class);
		load.setAccessible(true);
		load.invoke(game, id);
	}

	/** The live actor of that kind and record id, or null. */
	static Actor find(int kind, int recordId) {
		for (Actor a : Game.actors)
			if (!a.dead && a.kind == kind && a.recordId == recordId)
				return a;
		return null;
	}

	static int count(int kind) {
		int n = 0;
		for (Actor a : Game.actors)
			n += !a.dead && a.kind == kind ? 1 : 0;
		return n;
	}

	/** Players that note what is asked of them, in place of the tunes this machine cannot play. */
	static void tunes() {
		played.clear();
		SoundLoader.sounds = new Player[] { tune("menu"), tune("game") };
	}

	static final List<String> played = new ArrayList<>();

	private static Player tune(String name) {
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class }, (p, m, a) -> {
			played.add(name + " " + m.getName());
			return null;
		});
	}

	/** Ticks until the hero stands idle again. */
	static void untilIdle() {
		for (int t = 0; t < 100 && Game.hero.state != 0; t++)
			game.tick();
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++)
			game.tick();
	}
}
