/*
 * Runs the game as a full-screen MIDP canvas. A 70 ms loop calls tick, which opens any requested
 * screen, takes one key press, draws the level or a screen into an off-screen buffer, lets pooled
 * actors act, spawns level records as the camera advances, and checks for the level's end. State
 * is shared through public statics that Actor and the menu actor read, and the constructor points
 * sound at the newest instance. Levels come from resources as big-endian records, and progress and
 * high scores persist in records 1 and 2 of the RecordStore "save".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
	public static Game sound;
	/**
	 * A fixed pool of 30 actors. A dead actor is a free slot that findFreeSlot hands out, and
	 * tick, draw and checkLevel walk all 30 of them every frame.
	 */
	public static Actor[] actors = new Actor[30];
	public static Actor hero;
	public static int screenW;
	public static int screenH;
	/**
	 * The left edge of the view in level pixels; within a level it only grows, and loadLevel
	 * resets it to 0.
	 */
	public static int cameraX;
	/**
	 * The level x of the view's centre: cameraX plus half the screen width.
	 */
	public static int scrollX;
	/**
	 * Read from the level header; draw starts the ground band 10 pixels above it.
	 */
	public static int limitTop;
	public static int limitBottom;
	public static int levelId;
	public static byte difficulty;
	public static int score;
	public static int lives;
	/**
	 * 0 main menu, 1 an information screen, 2 playing, 3 quit.
	 */
	public static int gameMode;
	/**
	 * The key held now, as mapped by keyPressed; 0 when none is held, and takeKey clears it once
	 * the key is used.
	 */
	public static int keyCode;
	/**
	 * The last two presses, newest at index 0. They shift only when a new press arrives, so a
	 * repeated key shows up in both entries.
	 */
	public static int[] keyHistory = new int[2];
	/**
	 * The shared source for randomInt; tests swap it to fix the rolls.
	 */
	public static Random rng = new Random();
	public static boolean bossDefeated;
	public static long bossDefeatTime;
	public static boolean midEventDone;
	public static boolean lateEventDone;
	public static boolean bossHit;
	public static Actor boss;
	/**
	 * When set, the next tick drops keyCode and the key history before it reads the new press.
	 */
	public static boolean pendingReset;
	public static boolean gameMenuOpen;
	public static boolean soundOn = true;
	public static boolean hapticOn = false;
	public static int soundCount;
	public static boolean cheatOn;
	public static Graphics graphics;
	public static Font font;
	public static Image[] images;
	public static Image iconSheet;
	/**
	 * The five best scores, best first; record 2 of the RecordStore.
	 */
	public static int[] highScores = new int[5];
	/**
	 * The off-screen image that every frame is drawn into; paint only copies it.
	 */
	private Image buffer;
	private Actor menu;
	/**
	 * The raw level resource: an 8-byte header of shorts followed by variable-length records
	 * sorted by x.
	 */
	private byte[] level;
	private int levelWidth;
	private int recordCount;
	/**
	 * nextRecord is the index of the next unspawned record, and recordPtr its byte offset.
	 */
	private int nextRecord;
	private int recordPtr;
	/**
	 * The screen id that play asked for, or -1 when none is pending.
	 */
	private int screen = -1;
	private int infoScreen;
	/**
	 * The gameMode to return to when an info screen is dismissed.
	 */
	private int returnMode;
	/**
	 * pressed and released carry key events from the event thread to the next tick.
	 */
	private int pressed;
	private boolean released;
	private Player playing;

	public Game() {
		sound = this;
		setFullScreenMode(true);
		screenW = getWidth();
		screenH = getHeight();
		this.buffer = Image.createImage(screenW, screenH);
		graphics = this.buffer.getGraphics();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// Every slot starts reset, so the whole pool begins free.
		for (int a = 0; a < 30; a++) {
			actors[a] = new Actor();
			actors[a].reset();
		}
		// The menu actor lives outside the pool, so findFreeSlot never hands it out.
		this.menu = new Actor();
		this.menu.setKind(26);
		try {
			// f.p holds a kind count, then each kind's frames in order. initTables must run before
			// loadFrames fills the tables.
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(readResource("/f.p")));
			int kinds = reader.readByte();
			Actor.initTables(kinds);
			for (int k = 0; k < kinds; k++)
				Actor.loadFrames(reader, k);
			byte[] rects = readResource("/r.p");
			Actor.loadSprites(new DataInputStream(new ByteArrayInputStream(rects)));
			// The first byte of r.p also gives the number of numbered PNG images.
			images = new Image[rects[0]];
			for (int a = 0; a < images.length; a++)
				images[a] = Image.createImage("/" + a + ".png");
			iconSheet = Image.createImage("/m.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		new SoundLoader().loadSounds();
		// The zeroed table stays when record 2 is missing or is not exactly 20 bytes.
		int[] saved = load(2, 5);
		if (saved != null)
			highScores = saved;
		// Queues screen 0 for the first tick and starts sound 0 if it is loaded.
		play(0);
	}

	/**
	 * Reads the whole resource in 1 KB chunks until read returns 0 or less.
	 */
	private final byte[] readResource(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		for (int n = in.read(chunk); n > 0; n = in.read(chunk))
			out.write(chunk, 0, n);
		in.close();
		return out.toByteArray();
	}

	public final void run() {
		while (gameMode != 3) {
			long start = System.currentTimeMillis();
			tick();
			// A fixed 70 ms frame. The sleep is the time left after tick, at least 1 ms, so a slow
			// tick runs late and is not caught up. Example: a 25 ms tick sleeps 45 ms.
			long wait = 70 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The loop's only exit is gameMode 3, after which the MIDlet is destroyed.
		GameMIDlet.instance.destroyApp(true);
	}

	/**
	 * One frame: the screen play asked for, the keys, drawing, acting, then the menu on top.
	 */
	public final void tick() {
		try {
			// openScreen clears keyCode, but a press still held in pressed is taken later in this
			// same tick.
			if (this.screen >= 0) {
				openScreen(this.screen);
				this.screen = -1;
			}
			if (pendingReset) {
				keyCode = 0;
				keyHistory[0] = keyHistory[1] = 0;
				pendingReset = false;
			}
			// The press is taken first. A release that arrived with it stays set and clears
			// keyCode on the following tick, so even a quick tap is seen for one whole tick.
			if (this.pressed != 0) {
				keyHistory[1] = keyHistory[0];
				keyHistory[0] = keyCode = this.pressed;
				this.pressed = 0;
			} else if (this.released) {
				keyCode = 0;
				this.released = false;
			}
			// Any key on an info screen is used up and returns play to the mode that opened the
			// screen.
			if ((gameMode == 1) && (keyCode != 0)) {
				keyCode = 0;
				gameMode = this.returnMode;
			}
			// Drawing comes before acting, so each frame shows positions from before this tick's
			// moves.
			draw();
			// Actor.paused freezes the actors, spawning and the camera, while the menu below still
			// runs.
			if ((gameMode == 2) && (!Actor.paused)) {
				for (int a = 0; a < 30; a++) {
					if (!actors[a].dead)
						actors[a].act();
				}
				spawnRecords();
				// The camera only moves right, keeping the hero centred, and stops at levelWidth
				// minus the screen width. Example: with a 176-wide screen, a hero at 500 gives 500
				// - 88 = 412.
				if (hero.posX - screenW / 2 > cameraX)
					cameraX = Math.min(hero.posX - screenW / 2, this.levelWidth - screenW);
				scrollX = cameraX + screenW / 2;
				checkLevel();
			}
			// The menu actor acts and draws last, so it sits on top; it is not run on info
			// screens.
			if ((gameMode == 0) || (gameMode == 2)) {
				this.menu.act();
				this.menu.drawMenu();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Id 0 is the main menu, 1 a new game and 9 continue. Any other id opens an info screen that
	 * remembers the current mode.
	 */
	private final void openScreen(int id) {
		keyCode = 0;
		if (id == 0) {
			gameMode = 0;
		} else if (id == 1) {
			score = 0;
			lives = 3;
			loadLevel(0);
		} else if (id == 9) {
			int[] saved = load(1, 4);
			// Continue with no valid record 1 starts level 0 at the current difficulty, with score
			// 0 and 3 lives.
			if (saved == null) {
				saved = new int[] { 0, difficulty, 0, 3 };
			}
			difficulty = (byte) saved[1];
			score = saved[2];
			lives = saved[3];
			loadLevel(saved[0]);
		} else {
			this.infoScreen = id;
			this.returnMode = gameMode;
			gameMode = 1;
		}
	}

	private final void loadLevel(int id) {
		levelId = id;
		gameMode = 2;
		for (int a = 0; a < 30; a++) {
			actors[a].reset();
			actors[a].partner = null;
		}
		// The 20 trap signals and trigger flags start at 0 on every level.
		for (int a = 0; a < 20; a++) {
			Actor.trapSignal[a] = 0;
			Actor.triggerFired[a] = 0;
		}
		bossDefeated = midEventDone = lateEventDone = bossHit = false;
		boss = null;
		cameraX = 0;
		scrollX = screenW / 2;
		try {
			this.level = readResource("/l" + id + ".p");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The header shorts are signed and big-endian: width at byte 0, limitTop at 2, limitBottom
		// at 4 and the record count at 6. Records start at byte 8.
		this.levelWidth = readShortAt(this.level, 0);
		limitTop = readShortAt(this.level, 2);
		limitBottom = readShortAt(this.level, 4);
		this.recordCount = readShortAt(this.level, 6);
		this.recordPtr = 8;
		this.nextRecord = 0;
		// Progress is saved on entering each level, so continue resumes at the start of the last
		// level reached, with the score and lives it had then.
		save(1, new int[] { id, difficulty, score, lives });
		// Spawns the records that already lie within the first screen.
		spawnRecords();
	}

	/**
	 * Spawns the level records, sorted by x, that the view's right edge has reached.
	 */
	private final void spawnRecords() {
		// A record's x is the short at offset 6, and a record spawns once its x is at most cameraX
		// + screenW. With no free slot the loop stops, and the same record is tried again next
		// tick.
		while ((this.nextRecord < this.recordCount) && (readShortAt(this.level, this.recordPtr + 6) <= cameraX + screenW)) {
			int slot = findFreeSlot();
			if (slot < 0)
				return;
			actors[slot].readEntity(this.level, this.recordPtr);
			actors[slot].recordId = readShortAt(this.level, this.recordPtr);
			actors[slot].init();
			// A record is 18 bytes plus the extra length in its byte 5, with a negative length
			// counted as 0.
			this.recordPtr += 18 + Math.max(0, this.level[this.recordPtr + 5]);
			this.nextRecord++;
		}
	}

	private final void checkLevel() {
		// With cheatOn, the hero's health is refilled to the difficulty's maximum every tick.
		if (cheatOn)
			hero.health = Actor.healthTable[difficulty][0];
		if (lives <= 0) {
			endGame();
			return;
		}
		// The level stays open while records remain unspawned, or for 2 seconds after the boss
		// falls.
		if ((this.nextRecord < this.recordCount) || (bossDefeated && (System.currentTimeMillis() - bossDefeatTime < 2000)))
			return;
		// Any live actor of kind 1 to 6 also keeps the level open.
		for (int a = 0; a < 30; a++) {
			if ((!actors[a].dead) && (actors[a].kind >= 1) && (actors[a].kind <= 6))
				return;
		}
		// Level 12 is the last; clearing it ends the game, just as losing the last life does.
		if (levelId == 12)
			endGame();
		else
			loadLevel(levelId + 1);
	}

	/**
	 * A won or lost game: its score goes into the table, which shows before the main menu.
	 */
	private final void endGame() {
		// The score takes the first slot it beats, and the slots below shift down one, dropping
		// the fifth. Example: with a table of 600,500,400,300,200, a score of 400 goes in at index
		// 3, after the equal 400.
		stop();
		for (int a = 0; a < 5; a++) {
			if (score > highScores[a]) {
				System.arraycopy(highScores, a, highScores, a + 1, 4 - a);
				highScores[a] = score;
				break;
			}
		}
		save(2, highScores);
		// Mode 0 plus a request for screen 10. Because openScreen records mode 0 as the mode to
		// return to, dismissing the table leads to the main menu.
		gameMode = 0;
		play(10);
	}

	private final void draw() {
		Graphics g = graphics;
		g.setClip(0, 0, screenW, screenH);
		g.setFont(font);
		if (gameMode == 2) {
			g.setColor(90, 140, 220);
			// Sky fills above limitTop - 10 and ground from there down.
			g.fillRect(0, 0, screenW, limitTop - 10);
			g.setColor(110, 90, 60);
			g.fillRect(0, limitTop - 10, screenW, screenH);
			g.setColor(80, 65, 45);
			// The ground lines, 64 pixels apart, shift with cameraX. Example: at cameraX 412 they
			// start at -28 (412 % 64 is 28).
			for (int x = -(cameraX % 64); x < screenW; x += 64)
				g.drawLine(x, limitTop - 10, x, screenH);
			for (int a = 0; a < 30; a++) {
				if (!actors[a].dead)
					actors[a].drawAt(cameraX, 0, false);
			}
			g.setClip(0, 0, screenW, screenH);
			// The hero's bar scales against column 0 of healthTable and the boss's against column
			// 6.
			drawBar(g, 4, 4, hero.health, Actor.healthTable[difficulty][0], 0xE02020);
			if (bossHit && (boss != null))
				drawBar(g, 4, 12, boss.health, Actor.healthTable[difficulty][6], 0x8000C0);
			g.setColor(255, 255, 255);
			g.drawString(score + "  x" + lives, screenW - 4, 2, Graphics.TOP | Graphics.RIGHT);
		} else if (gameMode == 0) {
			g.setColor(20, 20, 60);
			g.fillRect(0, 0, screenW, screenH);
			g.setColor(110, 90, 60);
			g.fillRect(0, screenH * 2 / 3, screenW, screenH);
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenW, screenH);
			String[] lines;
			// Info screen 7 is help, 8 shows the MIDlet name and version, and any other id shows
			// the high-score table.
			if (this.infoScreen == 7) {
				lines = new String[] { "帮助", "方向键 移动", "连按两次 冲刺", "确定键 攻击 拾取", "1 3 跳踢", "0 绝招", "软键 菜单" };
			} else if (this.infoScreen == 8) {
				lines = new String[] { "关于", GameMIDlet.instance.getAppProperty("MIDlet-Name"), GameMIDlet.instance.getAppProperty("MIDlet-Version") };
			} else {
				lines = new String[6];
				lines[0] = "高分榜";
				for (int a = 0; a < 5; a++)
					lines[a + 1] = (a + 1) + ".  " + highScores[a];
			}
			for (int a = 0; a < lines.length; a++)
				drawText(g, 127, 172, 253, lines[a], 1, 41, 190, screenW / 2, 20 + a * (font.getHeight() + 6), Graphics.HCENTER | Graphics.TOP, font);
		}
	}

	private final void drawBar(Graphics g, int x, int y, int value, int max, int colour) {
		g.setColor(255, 255, 255);
		g.drawRect(x, y, 61, 5);
		g.setColor(colour);
		// The fill is value/max of 60 pixels, with value clamped to 0..max. Example: health 45 of
		// 100 fills 45*60/100 = 27 pixels.
		g.fillRect(x + 1, y + 1, Math.max(0, Math.min(value, max)) * 60 / max, 4);
	}

	protected final void paint(Graphics g) {
		g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Arrows and Enter become 20 to 24, the soft keys 26; digits, * and # keep their codes. The
	 * next tick takes the press; a release clears keyCode on the tick after that.
	 */
	protected final void keyPressed(int code) {
		// A new press cancels any release not yet taken.
		this.released = false;
		if (((code >= KEY_NUM0) && (code <= KEY_NUM9)) || (code == KEY_STAR) || (code == KEY_POUND)) {
			this.pressed = code;
		} else if ((code == -6) || (code == -7)) {
			this.pressed = 26;
		} else {
			// Other keys map through their game action; a key with no matching action leaves
			// pressed unchanged.
			switch (getGameAction(code)) {
				case UP:
					this.pressed = 20;
					break;
				case DOWN:
					this.pressed = 21;
					break;
				case LEFT:
					this.pressed = 22;
					break;
				case RIGHT:
					this.pressed = 23;
					break;
				case FIRE:
					this.pressed = 24;
			}
		}
	}

	protected final void keyReleased(int code) {
		this.released = true;
	}

	/**
	 * Claims the first dead slot by marking it alive, so the caller must fill it. Returns -1 when
	 * all 30 are live.
	 */
	public static final int findFreeSlot() {
		for (int a = 0; a < 30; a++) {
			if (actors[a].dead) {
				actors[a].dead = false;
				return a;
			}
		}
		return -1;
	}

	public static final Actor spawn(int kind) {
		int slot = findFreeSlot();
		// With the pool full, the caller gets a new Actor outside actors; it is never acted on or
		// drawn, and callers need no null check.
		if (slot < 0)
			return new Actor();
		actors[slot].setKind(kind);
		actors[slot].init();
		return actors[slot];
	}

	public static final int readShortAt(byte[] data, int p) {
		// A signed big-endian 16-bit value. Example: bytes 0xFF 0x9C give -100.
		return (short) (((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF));
	}

	public static final int randomInt(int min, int max) {
		// Uniform from min inclusive to max exclusive.
		return min + rng.nextInt(max - min);
	}

	/**
	 * Takes the press, so a menu moves one item a press.
	 */
	public static final boolean takeKey(int k) {
		if (keyCode != k)
			return false;
		keyCode = 0;
		return true;
	}

	public static final boolean isSelectPressed() {
		return takeKey(24);
	}

	/**
	 * Draws the outline colour at the four one-pixel offsets, then the fill colour over them.
	 */
	public static final void drawText(Graphics g, int r1, int g1, int b1, String text, int r2, int g2, int b2, int x, int y, int anchor, Font f) {
		g.setFont(f);
		g.setColor(r1, g1, b1);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(r2, g2, b2);
		g.drawString(text, x, y, anchor);
	}

	public static final void drawIcon(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
		g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Asks for screen id, switched to at the start of the next tick, and plays the sound of that
	 * id when there is one.
	 */
	public final void play(int id) {
		this.screen = id;
		// With sound off, or no player loaded for this id, only the screen request is kept.
		if ((!soundOn) || (SoundLoader.sounds == null) || (id >= SoundLoader.sounds.length) || (SoundLoader.sounds[id] == null))
			return;
		// The current tune stops before the new one starts looping forever.
		stop();
		try {
			this.playing = SoundLoader.sounds[id];
			this.playing.setLoopCount(-1);
			this.playing.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		try {
			if (this.playing != null)
				this.playing.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record 1 of the RecordStore is the progress (level, difficulty, score, lives), record 2 the
	 * high scores.
	 */
	private final void save(int record, int[] values) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int a = 0; a < values.length; a++)
				out.writeInt(values[a]);
			RecordStore store = RecordStore.openRecordStore("save", true);
			// Adds empty records until this id exists, because setRecord needs an existing record;
			// record ids start at 1.
			while (store.getNextRecordID() <= record)
				store.addRecord(null, 0, 0);
			// Each int takes 4 big-endian bytes.
			store.setRecord(record, bytes.toByteArray(), 0, values.length * 4);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when nothing is saved in that record.
	 */
	private final int[] load(int record, int count) {
		int[] values = null;
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			// A record of the wrong size is treated as if it were absent.
			if ((store.getNextRecordID() > record) && (store.getRecordSize(record) == count * 4)) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
				values = new int[count];
				for (int a = 0; a < count; a++)
					values[a] = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}
}
