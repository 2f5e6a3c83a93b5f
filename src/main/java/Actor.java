/*
 * Drives the game's objects: the player, several enemy kinds, shots, traps, breakables, pickups,
 * partner sprites and the menu. Each is picked by kind and run by a per-kind state number that is
 * also the animation index. Static tables are filled first: initTables sizes them, loadSprites
 * reads each image page's source rectangles, and loadFrames reads a kind's frames and per-state
 * step lists, so they must be in place before setState or drawing touches that kind. Each tick,
 * act runs the kind's behaviour, which sets velocities and changes state; applyMotion and
 * applyPlatforms then trim the velocity before it is added to the position. drawAt renders the
 * current frame and then advances the animation, raising animEnded for the behaviours to react to,
 * while actors share state through statics such as player, the trigger and trap flags, the combo
 * window and the shield fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {
	/**
	 * Chooses follow-up states. Player state 10 ends in 11 when it is 2, otherwise in 12. Enemy
	 * state 8 goes to 9 or 10 for values 1 or 2, and the combo finisher uses state 9 only when it
	 * is 0.
	 */
	public static byte shotMode = 0;
	/**
	 * Per kind, the facing the artwork is drawn in, as 0 for right and 1 for left. Frames are
	 * mirrored when the actor's facing, coded the same way, differs from its entry.
	 */
	public byte[] facingTable = { 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Starting health by [Game.difficulty][kind]. For example, difficulty 1 gives kind 1 a value
	 * of 200 and kind 6 a value of 1000.
	 */
	public static final short[][] healthTable = { { 100, 100, 100, 100, 100, 100, 500, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 100, 200, 200, 200, 200, 200, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 100, 400, 400, 400, 400, 400, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	public int posX;
	public int posY;
	public boolean facingRight;
	public int kind;
	public int recordId;
	/**
	 * Set by init only for a kind 0 actor with a non-negative recordId. Enemy AI, pickups and the
	 * combo logic all read it.
	 */
	public static Actor player;
	/**
	 * Companion actor of kind 15, placed on this actor's position and switched between states 0
	 * and 1 by syncChild each tick.
	 */
	public Actor partner = null;
	/**
	 * Short. Behaviours test health < 0 to choose death or defeat states, while isDead treats zero
	 * as dead too.
	 */
	public short health;
	public boolean dead;
	public static boolean paused = false;
	private int velX;
	private int velY;
	private byte[] payload;
	/**
	 * Both the behaviour state read by the control methods and the row index into this kind's step
	 * tables.
	 */
	public int state;
	/**
	 * Frame id taken from the current step. A value of -1 stops advanceFrame and computeHitBox
	 * from reading tables.
	 */
	private int frame;
	private int step;
	/**
	 * Counts draw calls spent on the current step. advanceFrame compares it with the step
	 * duration.
	 */
	private byte frameTimer;
	/**
	 * Set by setState when the state's last step has duration 0. The animation then parks on its
	 * last step instead of wrapping to step 0.
	 */
	private boolean looping;
	/**
	 * Raised when the step index runs past the last step, and cleared only by setState. Behaviours
	 * poll it to leave one-shot states.
	 */
	public boolean animEnded;
	/**
	 * Four bytes holding left, top, right and bottom relative to posX/posY, already mirrored for
	 * facing. The array is reused, so each call overwrites it.
	 */
	private byte[] hitBox;
	private byte drawLayer;
	private int phase;
	/**
	 * Indexed by the byte values held in menuItems. loadMenuItems stores id 3 instead of id 2 when
	 * sound is off.
	 */
	private static final String[] menuLabels = { "新游戏", "对战模式", "音效 开", "音效 关", "震动 开", "震动 关", "高分榜", "退出", "主菜单", "继续", "帮助", "关于", "简单", "普通",
			"困难", "普通模式", "记时模式", "技能系统" };
	/**
	 * Position within menuItems. It is moved with wrap, so it stays in 0 to length-1.
	 */
	private static int menuIndex = 0;
	private static byte[] menuItems = null;
	private static int menuState = 0;
	/**
	 * Each of the four lists below holds menuLabels indices. selectMenuItem switches on these ids,
	 * not on positions.
	 */
	private static final byte[] mainMenuItems = { 0, 9, 10, 11, 6, 7 };
	private static final byte[] modeMenuItems = { 8, 15, 16, 1 };
	private static final byte[] gameMenuItems = { 9, 8, 10, 7 };
	private static final byte[] difficultyMenuItems = { 12, 13, 14, 8 };
	private String label;
	/**
	 * One array per image page, with four shorts per rectangle: x, y, width and height in the
	 * sheet.
	 */
	private static short[][] spriteRects;
	/**
	 * Nine bytes per frame of a kind: masked flags, then a four-byte hit box read by
	 * computeHitBox, then four more bytes.
	 */
	private static byte[][] frameData;
	/**
	 * Per kind and frame, four bytes per drawn part: rectangle index, attribute bits, x offset and
	 * y offset.
	 */
	private static byte[][][] frameParts;
	/**
	 * Per kind and state, pairs of (frame id, duration) for each step. A zero duration on the last
	 * pair makes the state hold.
	 */
	private static byte[][][] frameDurations;
	/**
	 * Per kind and state, the number of steps. The last valid step index is this count minus 1.
	 */
	private static byte[][] stepCount;
	private static byte[][] stepFlags;
	private static short[][] stepData;
	/**
	 * Set together with lastBonusTime when the player's third combo hit starts the finisher.
	 */
	public static boolean bonusActive = false;
	public static long lastBonusTime = 0L;
	/**
	 * Enemy AI timer. Negative values are idle frames counting up to 0; positive values are
	 * remaining walk frames counting down.
	 */
	private int waitTimer = -1;
	/**
	 * 0 after a horizontal walk and 1 after a vertical one. It changes the odds of the next walk
	 * direction in controlEnemy.
	 */
	private int lastTurn = 0;
	/**
	 * Shared trigger flags, index 0 to 19. triggerFired marks a scripted trigger as fired;
	 * trapSignal signals the matching trap (kind 7).
	 */
	public static int[] trapSignal = new int[20];
	public static int[] triggerFired = new int[20];
	public static boolean ready = false;
	private static byte moveDirection = 0;
	/**
	 * -1 means closed. The ranges 0 to 2, 10 to 12 and 15 to 17 are the first, second and third
	 * combo windows, advanced by onHit and counted down by controlPlayer.
	 */
	public static int comboWindow = 0;
	private static int spawnCount = 0;
	/**
	 * Set by damageNearby when a shield attack (player states 19 to 21) lands. onHit then spends
	 * one shield charge and clears it.
	 */
	private static boolean pendingHit = false;
	/**
	 * Frames a trap has spent in state 3. After more than 10 frames it may move on to state 4.
	 */
	private int shotCounter = 0;
	public static boolean shieldOn = false;
	/**
	 * Charges left on the shield. pickUpItems sets 3, each enemy struck by a shield attack removes
	 * one, and below 1 the shield turns off.
	 */
	public static int shieldCount = 0;
	public static int shieldType = 0;
	/**
	 * Indexed by kind, then by the level taken from hitLevels; each value is the reaction state
	 * to enter. Row 0 is empty because the player never reads this table.
	 */
	public static final int[][] hitReactions = { new int[0], { 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 },
			{ 5, 6, 7, 8, 11, 9, 10 }, { 5, 6, 7, 8, 11, 9, 10 } };
	/**
	 * Row 0 lists player attack states; row a+1 lists the steps of state attackSteps[0][a] that
	 * count for reactions, and {-1} means any step. Example: state 19 is index 9, whose row 10 is
	 * {-1}, so hitLevels[kind][9][0] = 4 applies at every step and gives reaction state 11.
	 */
	public static final int[][] attackSteps = { { 3, 4, 6, 7, 8, 9, 10, 11, 13, 19, 20, 21 }, { 3, 4, 5 }, { 2, 3, 4, 5 }, { 0, 1 }, { 2, 3, 4 }, { 2, 3, 4 }, { 3, 4, 5 }, { 3, 4 }, { 2, 3 },
			{ -1 }, { 2, 3, 4 }, { 2, 3, 4 }, { 2, 3, 4 } };
	/**
	 * Indexed [kind][attack index a][step index b], matching the shapes in attackSteps; kind 0 has
	 * no entries.
	 */
	public static final int[][][] hitLevels = { new int[0][], { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 3, 3 }, { 6, 6 }, { 4 },
			{ 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } }, { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 },
			{ 4, 4, 4 }, { 4, 4, 4 } }, { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 },
			{ 4, 4, 4 } }, { { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
			{ { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } },
			{ { 2, 2, 2 }, { 2, 2, 2, 2 }, { 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 3, 3 }, { 6, 6 }, { 4 }, { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } } };
	/**
	 * Row 0 lists kinds; row a+1 lists the states in which kind invulnerableStates[0][a] cannot be
	 * hit. Example: kind 3 maps to row 4, which contains 12, so a knocked-down kind 3 ignores
	 * hits. Kinds 8 and 9 have empty rows.
	 */
	private static int[][] invulnerableStates = { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 3, 4, 9, 10, 11, 12, 13, 16, 17, 18, 22, 23, 24 }, { 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 },
			{ 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 }, { 9, 10, 11, 12, 13, 14 }, new int[0], new int[0], new int[0] };
	/**
	 * Collision width per kind, used by resolvePlatform: 30 for the player and kind 8, 32 for kind
	 * 7, and 0 for the rest.
	 */
	private static byte[] sizeTable = { 30, 0, 0, 0, 0, 0, 0, 32, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int cheatKeys = 0;

	public Actor() {
		this.phase = 0;
		this.label = null;
		this.drawLayer = 0;
		// Fifteen bytes per actor. readEntity copies its payload here, so a level record's payload
		// length must not exceed 15.
		this.payload = new byte[15];
	}

	public final void setKind(int kind) {
		// A recordId of -1 marks an actor built at run time rather than read from level data, and
		// keeps init from registering a kind 0 as the player.
		this.recordId = -1;
		this.kind = kind;
		this.state = 0;
	}

	/**
	 * Record layout from ptr: 2 skipped bytes, kind, state, 1 skipped byte, payload length, x and
	 * y as two-byte values, 8 skipped bytes, then the payload at ptr+18. recordId is not set here.
	 */
	public final void readEntity(byte[] data, int ptr) {
		ptr += 2;
		this.kind = data[ptr++];
		this.state = data[ptr++];
		ptr++;
		// Only the player starts facing right. Every other kind read from a record starts facing
		// left.
		this.facingRight = (this.kind == 0);
		byte len = data[ptr++];
		this.posX = Game.readShortAt(data, ptr);
		ptr += 2;
		this.posY = Game.readShortAt(data, ptr);
		ptr += 2;
		ptr += 8;
		if (len > 0) {
			// A length of zero or less copies nothing, leaving the payload as it was.
			System.arraycopy(data, ptr, this.payload, 0, len);
		}
	}

	public final void setState(int state, boolean force) {
		// -1 is the "no reaction" value, so table lookups that yield it leave the actor untouched.
		if (state == -1)
			return;
		// Re-entering the current state without force does not restart its animation. Behaviours
		// call setState every frame relying on this.
		if (state == this.state && !force)
			return;
		this.phase = 0;
		this.animEnded = false;
		this.state = state;
		this.step = 0;
		// The player's state 12 begins at step 2, skipping its first two steps.
		if ((this.kind == 0) && (this.state == 12))
			this.step = 2;
		this.frameTimer = 0;
		try {
			this.frame = getStepFrame(this.state, this.step, this.kind);
			this.looping = false;
			computeHitBox();
			// Every state change zeroes velocity, so a behaviour must set speed again after
			// switching, and a state change stops motion.
			this.velX = 0;
			this.velY = 0;
			// Example: with 4 steps the last pair starts at index 6, so index 7 holds the final
			// duration.
			int count = stepCount[this.kind][this.state] - 1;
			// a zero duration on the last step holds the animation on that step
			if (frameDurations[this.kind][this.state][count * 2 + 1] == 0) {
				this.looping = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void advanceFrame() {
		// A frame of -1 or a negative timer freezes the animation entirely.
		if (this.frame == -1)
			return;
		if (this.frameTimer < 0)
			return;
		// The timer is increased before the comparison, so a duration of 3 shows a step for three
		// draws: the timer reads 1, 2 and 3, and at 3 the step advances.
		this.frameTimer = ((byte) (this.frameTimer + 1));
		byte frameLen = frameDurations[this.kind][this.state][this.step * 2 + 1];
		// These overrides force a two-draw step regardless of the table for listed kinds, states
		// and steps, speeding up those animations.
		if ((this.kind == 0) && ((this.state == 16) || (this.state == 18) || (this.state == 13) || (this.state == 22))) {
			frameLen = 2;
		}
		if ((this.kind > 0) && (this.kind < 7) && ((this.state == 11) || (this.state == 13))) {
			frameLen = 2;
		}
		if ((this.kind == 0) && (this.state == 11) && ((this.step == 0) || (this.step == 1) || (this.step == 2) || (this.step == 3))) {
			frameLen = 2;
		}
		if (((this.kind == 1) || (this.kind == 2)) && (this.state == 10)
				&& ((this.step == 0) || (this.step == 1) || (this.step == 2))) {
			frameLen = 2;
		}
		if (this.kind == 8) {
			frameLen = 2;
		}
		if (this.frameTimer < frameLen)
			return;
		this.step += 1;

		int count = stepCount[this.kind][this.state] - 1;
		// Running past the last step sets animEnded. Looping states stay on the last step, and the
		// rest restart at step 0 and keep cycling until a behaviour changes state.
		if (this.step > count) {
			if (this.looping) {
				this.step = count;
			} else {
				this.step = 0;
			}
			this.animEnded = true;
		}
		this.frame = getStepFrame(this.state, this.step, this.kind);
		// The hit box follows the new frame, so collision always matches what will be drawn next.
		computeHitBox();
		this.frameTimer = 0;
	}

	public final void drawAt(int camX, int camY, boolean debug) {
		try {
			// Drawn 16 pixels above posY, so posY acts as the foot line. Mirroring uses the same
			// facingTable test as computeHitBox.
			drawFrame(this.posX - camX, this.posY - camY - 16, !((this.facingRight ? 0 : 1) == this.facingTable[this.kind]), false, this.frame, this.drawLayer, debug, this.kind);
			if (!paused) {
				// Advancing after drawing means a state set this tick shows its first frame before
				// any step change. Paused actors keep their frame.
				advanceFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final byte[] computeHitBox() {
		boolean flip = !((this.facingRight ? 0 : 1) == this.facingTable[this.kind]);
		if (this.hitBox == null) {
			this.hitBox = new byte[4];
		}
		try {
			byte[] source = frameData[this.kind];
			// Without frame data the previous box contents are returned unchanged; a new array is
			// all zero, which overlapsBox treats as no box.
			if ((this.frame == -1) || (source == null) || (source.length == 0))
				return this.hitBox;
			this.hitBox[1] = source[(this.frame * 9 + 1 + 1)];
			this.hitBox[3] = source[(this.frame * 9 + 1 + 3)];
			// Mirroring swaps and negates the horizontal edges. Example: a box of left -10, right
			// 6 becomes left -6, right 10.
			if (flip) {
				this.hitBox[0] = ((byte) (-source[(this.frame * 9 + 1 + 2)]));
				this.hitBox[2] = ((byte) (-source[(this.frame * 9 + 1 + 0)]));
			} else {
				this.hitBox[0] = source[(this.frame * 9 + 1 + 0)];
				this.hitBox[2] = source[(this.frame * 9 + 1 + 2)];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.hitBox;
	}

	public final void setFacing(boolean facing) {
		if (this.facingRight == facing)
			return;
		this.facingRight = facing;
	}

	private final boolean collidesWith(Actor other) {
		// A vertical band check via inRange comes first, then the other actor's box is tested
		// against this one.
		if (!inRange(other, false))
			return false;
		return overlapsBox(other.posX, other.posY, other.computeHitBox(),
				0);
	}

	private final boolean overlapsBox(int x, int y, byte[] box, int pad) {
		// A box with equal left and right edges, including the all-zero default, never collides.
		if (box[0] == box[2])
			return false;
		byte[] other = computeHitBox();
		// Offsets translate the other box into this actor's coordinates before the edge
		// comparisons.
		int odx = x - this.posX;
		int ody = y - this.posY;
		// The comparisons are inclusive, so boxes that only touch count as overlapping; pad widens
		// this actor's box on all sides.
		return (odx + box[0] <= other[2] + pad) && (ody + box[1] <= other[3] + pad) && (odx + box[2] >= other[0] - pad) && (ody + box[3] >= other[1] - pad);
	}

	public final void init() {
		// Forcing restarts the record's initial state so the frame, hit box and looping flag are
		// valid before the first draw.
		setState(this.state, true);
		this.health = healthTable[Game.difficulty][this.kind];
		switch (this.kind) {
			case 0:
				// setKind leaves recordId at -1, so a kind 0 actor set up that way is not registered
				// as the player.
				if (this.recordId >= 0) {
					player = this;
					Game.hero = this;
					// The registered player is placed at x 40 whatever its record said.
					this.posX = 40;
					spawnChildFromSlot();
					resetToStart();
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Enemies get a kind 15 partner and settle in state 0. If state was already 0, the
				// second call does nothing because it is not forced.
				spawnChildFromSlot();
				setState(0, false);
		}

	}

	private final void resetToStart() {
		this.health = healthTable[Game.difficulty][0];
		// Raises Game.pendingReset and refills the player's health to the difficulty maximum.
		Game.pendingReset = true;
		this.drawLayer = 0;
	}

	public final void destroy() {
		// Destroys an attached partner first, except the player's, which stays alive.
		if ((this.partner != null) && (this.kind != 0)) {
			this.partner.destroy();
			this.partner = null;
		}
		// Only kinds 1 to 6, 8 and 9 go through dropItems; kind 9 has no case there, so nothing
		// drops for it.
		if (((this.kind > 0) && (this.kind < 7)) || (this.kind == 8) || (this.kind == 9)) {
			dropItems();
		}
		// reset marks the actor dead, freeing its slot.
		reset();
	}

	private final void dropItems() {
		// One roll decides everything below through seed % 10 or seed % 2. Example: 34 gives 4, so
		// a kind 3 drops kind 9 in state 1.
		int seed = Math.abs(Game.rng.nextInt());
		switch (this.kind) {
			case 3:
				// Kind 3 drops: a roll of 0 to 3 gives a kind 14 pickup in state 2, 4 or 5 gives
				// kind 9 in state 1 or 2, and 6 to 9 gives nothing.
				if (seed % 10 < 2) {
					Actor s = Game.spawn(14);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(2, false);
					// These breaks leave the switch at once, so on rolls 0 to 3 the level 8
					// replacement below is not spawned.
					break;
				} else if ((seed % 10 < 4) && (seed % 10 >= 2)) {
					Actor s = Game.spawn(14);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(2, false);
					break;
				} else if (seed % 10 == 4) {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(1, false);
				} else if (seed % 10 == 5) {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(2, false);
				}
				// Until the boss is beaten on level 8, each kind 3 killed on rolls 4 to 9 is
				// replaced.
				if ((Game.levelId == 8) && (!Game.bossDefeated)) {
					Actor e = Game.spawn(3);
					// Replacements enter 60 pixels left of the camera when cameraX is over 150,
					// otherwise at the right screen edge, both at y 180.
					if (Game.cameraX > 150)
						e.posX = (Game.cameraX - 60);
					else
						e.posX = (Game.cameraX + Game.screenW);
					e.posY = 180;
					e.setState(0, false);
				}
				break;
			case 4:
				if ((Game.levelId == 8) && (!Game.bossDefeated)) {
					Actor e = Game.spawn(4);
					if (Game.cameraX > 150)
						e.posX = (Game.cameraX - 60);
					else
						e.posX = (Game.cameraX + Game.screenW);
					e.posY = 180;
					e.setState(0, false);
				}
				break;
			case 2:
			case 1:
				// Kinds 1 and 2 use the same roll bands as kind 3, but the shield pickup takes
				// state 0 or 1, which selects shieldType in pickUpItems.
				if (seed % 10 < 2) {
					Actor s = Game.spawn(14);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(0, false);
					break;
				} else if ((seed % 10 < 4) && (seed % 10 >= 2)) {
					Actor s = Game.spawn(14);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(1, false);
					break;
				} else if (seed % 10 == 4) {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(1, false);
				} else if (seed % 10 == 5) {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(2, false);
				}
				if ((Game.levelId == 12) && (!Game.bossDefeated)) {
					// On level 12 the replacement's kind comes from the roll's parity: even gives
					// kind 1 and odd gives kind 2.
					Actor e = Game.spawn(seed % 2 == 0 ? 1 : 2);
					if (Game.cameraX > 150)
						e.posX = (Game.cameraX - 60);
					else
						e.posX = (Game.cameraX + Game.screenW);
					e.posY = 180;
					e.setState(0, false);
				}
				break;
			case 6:
				// Clearing Game.boss happens on every level; the defeat flag is set only on levels
				// 8 and 12.
				Game.boss = null;
				// Killing kind 6 on level 8 or 12 sets bossDefeated, which destroys remaining enemies
				// and stops replacements.
				if ((Game.levelId == 8) || (Game.levelId == 12)) {
					Game.bossDefeated = true;
					Game.bossDefeatTime = System.currentTimeMillis();
				}
				break;
			case 7:
				// An even roll gives a kind 14 pickup in state 3, and an odd roll one in state 6.
				if (seed % 2 == 0) {
					Actor s = Game.spawn(14);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(3, false);
				} else {
					Actor s = Game.spawn(14);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(6, false);
				}
				break;
			case 8:
				// A breakable always drops a kind 9 pickup: state 3 for rolls 0 to 1, state 5 for
				// rolls 2 to 3, and state 6 otherwise.
				if (seed % 10 < 2) {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(3, false);
				} else if ((seed % 10 < 4) && (seed % 10 >= 2)) {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(5, false);
				} else {
					Actor s = Game.spawn(9);
					s.posX = this.posX;
					s.posY = this.posY;
					s.setState(6, false);
				}
		}
	}

	private final void spawnChildFromSlot() {
		// A negative slot means no free actor, and the owner then has no partner. The slot's actor
		// is retyped to kind 15.
		int slot = Game.findFreeSlot();
		if (slot >= 0) {
			this.partner = Game.actors[slot];
			this.partner.setKind(15);
			this.partner.setState(0, true);
		}
	}

	public final void act() {
		// Kind 15 partners have no case; syncChild moves them from their owner.
		switch (this.kind) {
			case 0:
				controlPlayer();
				break;
			case 4:
			case 3:
			case 6:
			case 2:
			case 1:
			case 5:
				controlEnemy();
				break;
			case 13:
				moveHighShot();
				break;
			case 12:
				moveShot();
				break;
			case 26:
				runMenu();
				break;
			case 8:
				behaveBreakable();
				break;
			case 7:
				behaveTrap();
				break;
			case 9:
				despawnBehind();
				break;
			case 11:
				behaveFlyer();
				break;
			case 10:
				steerTowardPlayer();
				break;
			case 14: {
				cullIfBehind();
				break;
			}
		}

		// Clamps and platform checks trim velocity using the current position, and only then is
		// velocity added. Velocity persists between ticks until a behaviour or setState changes
		// it.
		applyMotion();
		applyPlatforms();
		this.posX += this.velX;
		this.posY += this.velY;
	}

	private final void controlEnemy() {
		// A single roll per tick drives all random choices in this method.
		int d = Math.abs(Game.rng.nextInt());
		int disX = distanceX(player);
		// Once the boss is defeated, every enemy running this method is removed on its next tick.
		if (Game.bossDefeated) {
			destroy();
			return;
		}
		// Scripted triggers fire once for an enemy with a matching recordId when the player comes
		// within 140 px (120 on levels 5, 6 and 10).
		if (Game.levelId == 0) {
			if ((this.recordId == 8) && (triggerFired[0] == 0)) {
				if (disX >= 140)
					return;
				setState(2, false);
				trapSignal[0] = 1;
				triggerFired[0] = 1;
			} else if ((this.recordId == 9) && (triggerFired[1] == 0)) {
				if (disX >= 140)
					return;
				setState(2, false);
				trapSignal[1] = 1;
				triggerFired[1] = 1;
			}
			if ((this.recordId == 18) && (triggerFired[2] == 0)) {
				if (disX >= 140)
					return;
				setState(2, false);
				trapSignal[2] = 1;
				triggerFired[2] = 1;
			} else if ((this.recordId == 19) && (triggerFired[3] == 0)) {
				if (disX >= 140)
					return;
				setState(2, false);
				trapSignal[3] = 1;
				triggerFired[3] = 1;
			}
		}
		if (Game.levelId == 5) {
			if ((this.recordId == 11) && (triggerFired[5] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[5] = 1;
			}
			if ((this.recordId == 12) && (triggerFired[6] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[6] = 1;
			}
			if ((this.recordId == 13) && (triggerFired[7] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[7] = 1;
			}
			if ((this.recordId == 14) && (triggerFired[8] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[8] = 1;
			}
		} else if (Game.levelId == 6) {
			if ((this.recordId == 10) && (triggerFired[13] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[13] = 1;
			}
			if ((this.recordId == 11) && (triggerFired[14] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[14] = 1;
			}
			if ((this.recordId == 12) && (triggerFired[15] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[15] = 1;
			}
			if ((this.recordId == 13) && (triggerFired[16] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[16] = 1;
			}
		}
		if (Game.levelId == 2) {
			if ((this.recordId == 15) && (triggerFired[9] == 0)) {
				if (disX >= 140)
					return;
				setState(3, false);
				trapSignal[9] = 1;
				triggerFired[9] = 1;
			} else if ((this.recordId == 16) && (triggerFired[10] == 0)) {
				if (disX >= 140)
					return;
				setState(3, false);
				trapSignal[10] = 1;
				triggerFired[10] = 1;
			}
		}
		if (Game.levelId == 3) {
			if ((this.recordId == 10) && (triggerFired[11] == 0)) {
				if (disX >= 140)
					return;
				setState(3, false);
				trapSignal[11] = 1;
				triggerFired[11] = 1;
			} else if ((this.recordId == 11) && (triggerFired[12] == 0)) {
				if (disX >= 140)
					return;
				setState(3, false);
				trapSignal[12] = 1;
				triggerFired[12] = 1;
			}
		} else if (Game.levelId == 10) {
			if ((this.recordId == 4) && (triggerFired[17] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[17] = 1;
			}
			if ((this.recordId == 5) && (triggerFired[18] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[18] = 1;
			}
			if ((this.recordId == 6) && (triggerFired[19] == 0)) {
				if (disX >= 120)
					return;
				setState(4, false);
				triggerFired[19] = 1;
			}
		}
		// Enemies further right than half a screen beyond Game.scrollX are removed. The switch
		// below still runs on the reset actor this tick.
		if (this.posX > Game.scrollX + Game.screenW / 2)
			destroy();
		switch (this.state) {
			case 0:
				// State 0 idles facing the player. A negative waitTimer counts up; at 0 a new
				// action is chosen.
				faceTarget(player);
				this.velX = 0;
				this.velY = 0;
				if (this.waitTimer < 0) {
					this.waitTimer += 1;
				} else if (this.waitTimer == 0) {
					// If chooseMove starts an attack, the walk branches below replace it with
					// state 1, so the attack is kept only on the roll d % 5 == 4, which also sets
					// a 5-frame wait.
					chooseMove();
					if (d % 5 == 4) {
						this.waitTimer = -5;
					} else if (d % 5 < (this.lastTurn == 0 ? 1 : 3)) {
						this.lastTurn = 0;
						setState(1, false);
						if (d % 100 < 15)
							this.velX = (-1 * facingSign());
						else {
							this.velX = (1 * facingSign());
						}
						this.waitTimer = (d % 10 + 20);
						this.velY = 0;
					} else {
						this.lastTurn = 1;
						setState(1, false);
						// Vertical walks normally close the y gap to the player, reversed on 15 of
						// 100 rolls, for 10 to 19 frames.
						if (d % 100 < 15)
							this.velY = (this.posY < player.posY ? -1 : 1);
						else {
							this.velY = (this.posY < player.posY ? 1 : -1);
						}
						this.waitTimer = (d % 10 + 10);
						this.velX = 0;
					}
				}
				break;
			case 1:
				// Once all four level 5 triggers have fired, these scripted kind 5 enemies run
				// right at 8 pixels per tick each time their animation ends.
				if ((Game.levelId == 5) && (this.kind == 5)
						&& ((this.recordId == 11) || (this.recordId == 12) || (this.recordId == 13) || (this.recordId == 14)) && (triggerFired[8] == 1)
						&& (triggerFired[7] == 1) && (triggerFired[6] == 1) && (triggerFired[5] == 1)) {
					if (this.animEnded) {
						setFacing(true);
						setState(1, false);
						this.velX = (8 * facingSign());
					}
				} else if ((Game.levelId == 6) && (this.kind == 5)
						&& ((this.recordId == 10) || (this.recordId == 11) || (this.recordId == 12) || (this.recordId == 13)) && (triggerFired[13] == 1)
						&& (triggerFired[14] == 1) && (triggerFired[15] == 1) && (triggerFired[16] == 1)) {
					if (this.animEnded) {
						setFacing(true);
						setState(1, false);
						this.velX = (8 * facingSign());
					}
				} else if ((Game.levelId == 10) && (this.kind == 3) && ((this.recordId == 4) || (this.recordId == 5) || (this.recordId == 6))
						&& (triggerFired[17] == 1) && (triggerFired[18] == 1) && (triggerFired[19] == 1)) {
					if (this.animEnded) {
						setFacing(true);
						setState(1, false);
						this.velX = (8 * facingSign());
					}
				} else {
					// Walking keeps facing the player and may break into an attack through
					// chooseMove. When the timer runs out, waitTimer 0 makes the next idle tick
					// choose again.
					faceTarget(player);
					this.waitTimer -= 1;
					chooseMove();
					if (this.waitTimer <= 0) {
						setState(0, false);
						this.waitTimer = 0;
					}
				}
				break;
			case 2:
				// Melee damage is tested on every tick that step 2 is showing.
				if ((((this.kind == 1) || (this.kind == 2))) && (this.step == 2))
					attackPlayer();
				if (this.animEnded) {
					setState(0, false);
					// After an attack the enemy idles for 0 to 9 frames, since d % 10 is negated.
					this.waitTimer = (-(d % 10));
				}
				break;
			case 3:
				if (((this.kind == 1) || (this.kind == 2) || (this.kind == 3))) {
					if (this.step == 2)
						attackPlayer();
				} else if (this.kind == 4) {
					if (this.step == 2)
						attackPlayer();
				} else if ((this.kind == 6) && (((this.step == 1) || (this.step == 2) || (this.step == 3)))) {
					attackPlayer();
				}
				if (this.animEnded) {
					setState(0, false);
					this.waitTimer = (-(d % 10));
				}
				break;
			case 4:
				if ((this.kind == 1) || (this.kind == 2)) {
					if (this.step == 2)
						attackPlayer();
					if (this.animEnded) {
						setState(0, false);
						this.waitTimer = (-(d % 10));
					}
				} else if (this.kind == 3) {
					// Kind 3 fires a kind 12 shot 18 pixels ahead on each tick that step 2 is
					// showing.
					if (this.step == 2) {
						Actor b = Game.spawn(12);
						b.facingRight = this.facingRight;
						b.posX = (this.posX + 18 * facingSign());
						b.posY = this.posY;
						b.setState(0, false);
					}
					if ((Game.levelId == 10) && ((this.recordId == 4) || (this.recordId == 5) || (this.recordId == 6)) && (triggerFired[17] == 1)
							&& (triggerFired[18] == 1) && (triggerFired[19] == 1)) {
						if (this.animEnded) {
							setFacing(true);
							setState(1, false);
							this.velX = (8 * facingSign());
						}
					} else if (this.animEnded) {
						setState(0, false);
						this.waitTimer = -25;
					}
				} else if ((this.kind == 5) || (this.kind == 4)) {
					// Kinds 4 and 5 fire a kind 13 shot 18 pixels ahead and 10 pixels higher.
					if (this.step == 2) {
						Actor b = Game.spawn(13);
						b.facingRight = this.facingRight;
						b.posX = (this.posX + 18 * facingSign());
						b.posY = (this.posY - 10);
						b.setState(0, false);
					}
					if ((Game.levelId == 5) && (this.kind == 5)
							&& ((this.recordId == 11) || (this.recordId == 12) || (this.recordId == 13) || (this.recordId == 14)) && (triggerFired[8] == 1)
							&& (triggerFired[7] == 1) && (triggerFired[6] == 1) && (triggerFired[5] == 1)) {
						if (this.animEnded) {
							setFacing(true);
							setState(1, false);
							this.velX = (8 * facingSign());
						}
					} else if ((Game.levelId == 6) && (this.kind == 5)
							&& ((this.recordId == 10) || (this.recordId == 11) || (this.recordId == 12) || (this.recordId == 13)) && (triggerFired[13] == 1)
							&& (triggerFired[14] == 1) && (triggerFired[15] == 1) && (triggerFired[16] == 1)) {
						if (this.animEnded) {
							setFacing(true);
							setState(1, false);
							this.velX = (8 * facingSign());
						}
					} else if (this.animEnded) {
						setState(0, false);
						this.waitTimer = -25;
					}
				} else {
					// Any other kind leaves state 4 alone here.
					if (this.kind != 6)
						break;
					if (((this.step == 1) || (this.step == 2) || (this.step == 3)))
						attackPlayer();
					if (this.animEnded) {
						setState(0, false);
						this.waitTimer = -20;
					}
				}
				break;
			case 5:
				// States 5 and 6 are light hit reactions. The knockback velocity from onHit
				// applies only during step 0, then the enemy stops and returns to idle.
				if (this.step != 0) {
					this.velX = 0;
				}
				if (this.animEnded) {
					setState(0, false);
					this.waitTimer = 0;
				}
				break;
			case 6:
				if (this.step != 0) {
					this.velX = 0;
				}
				if (this.animEnded) {
					setState(0, false);
					this.waitTimer = 0;
				}
				break;
			case 7:
				// State 7 slides 15 pixels per tick away from the facing direction for three
				// steps, then falls into state 11.
				if ((this.step == 0) || (this.step == 1) || (this.step == 2))
					this.velX = (-15 * facingSign());
				else
					this.velX = 0;
				if (this.animEnded)
					setState(11, false);
				break;
			case 8:
				if ((this.step == 0) || (this.step == 1) || (this.step == 2))
					this.velX = (-15 * facingSign());
				else
					this.velX = 0;
				if (this.animEnded) {
					// When shotMode is 0, nothing here leaves state 8.
					if (shotMode == 1) {
						setState(9, false);
					} else if (shotMode == 2) {
						setState(10, false);
					}
				}
				break;
			case 9:
				if (this.animEnded)
					setState(12, false);
				break;
			case 10:
				// State 10 throws the enemy 35 pixels back on step 4 only.
				if (this.step == 4) {
					this.velX = (-35 * facingSign());
				} else {
					this.velX = 0;
				}
				if (this.animEnded)
					setState(12, false);
				break;
			case 11:
				if (this.step != 0) {
					this.velX = 0;
				}
				if (this.animEnded)
					setState(12, false);
				break;
			case 12:
				// After a fall, an enemy whose health has gone negative enters the dying state 14;
				// others get up through state 13.
				if (this.animEnded) {
					if (this.health < 0) {
						setState(14, false);
					} else
						setState(13, false);
				}
				break;
			case 13:
				if (this.animEnded) {
					setState(0, false);
					this.waitTimer = 0;
				}
				break;
			case 14:
				// Dying ends with destroy, which also makes the drops.
				if (this.animEnded)
					destroy();
				break;
			case 15:
				if (this.animEnded) {
					setState(13, false);
				}
				break;
		}
		// The partner follows after any movement choice this tick, though velocity is applied
		// later in act.
		syncChild();
	}

	private final void chooseMove() {
		// disY is signed, but each check below allows ±5; disX is the absolute horizontal gap.
		int disX = distanceX(player);
		int disY = distanceY(player);
		int seed = Math.abs(Game.rng.nextInt());
		switch (this.kind) {
			case 1:
			case 2:
				// Kinds 1 and 2 attack only when within 5 pixels vertically and 30 horizontally,
				// picking state 2, 3 or 4 from seed % 3.
				if ((disY < -5) || (disY > 5) || (disX > 30))
					break;
				if (seed % 3 == 0) {
					setState(2, false);
				} else if (seed % 3 == 1) {
					setState(3, false);
				} else {
					setState(4, false);
				}
				break;
			case 3:
			case 4:
				// Kinds 3 and 4 use melee state 3 up close and ranged state 4 beyond 80 pixels;
				// between 31 and 80 they do nothing.
				if ((disY >= -5) && (disY <= 5) && (disX <= 30)) {
					setState(3, false);
				}
				if ((disY < -5) || (disY > 5) || (disX <= 80))
					break;
				setState(4, false);
				break;
			case 5:
				if ((disY < -5) || (disY > 5) || (disX <= 80))
					break;
				setState(4, false);
				break;
			case 6:
				// The boss strikes within 40 pixels, choosing state 3 or 4 by the roll's parity.
				if (disY >= -5 && disY <= 5 && disX <= 40)
					if (seed % 2 == 0) {
						setState(3, false);
					} else if (seed % 2 == 1) {
						setState(4, false);
					}
		}
	}

	private final void controlPlayer() {
		// Level scripts: crossing an x threshold spawns two kind 11 flyers at the right screen
		// edge, and the Game flags keep each wave to one spawn.
		if (Game.levelId == 5) {
			if ((this.posX > 500) && (!Game.midEventDone)) {
				Actor e1 = Game.spawn(11);
				e1.posX = (Game.cameraX + Game.screenW);
				e1.posY = 120;
				Actor e2 = Game.spawn(11);
				e2.posX = (Game.cameraX + Game.screenW);
				e2.posY = 160;
				Game.midEventDone = true;
			}
			if ((this.posX > 984) && (!Game.lateEventDone)) {
				Actor e1 = Game.spawn(11);
				e1.posX = (Game.cameraX + Game.screenW);
				e1.posY = 160;
				Actor e2 = Game.spawn(11);
				e2.posX = (Game.cameraX + Game.screenW);
				e2.posY = 180;
				Game.lateEventDone = true;
			}
		} else if (Game.levelId == 6) {
			if ((this.posX > 800) && (!Game.midEventDone)) {
				Actor e1 = Game.spawn(11);
				e1.posX = (Game.cameraX + Game.screenW);
				e1.posY = 160;
				Actor e2 = Game.spawn(11);
				e2.posX = (Game.cameraX + Game.screenW);
				e2.posY = 180;
				Game.midEventDone = true;
			}
		}
		// combo windows: each hit opens the next window, which closes after three idle frames
		if (this.state <= 2) {
			if ((comboWindow >= 0) && (comboWindow < 3)) {
				comboWindow += 1;
				if (comboWindow >= 3)
					comboWindow = -1;
			} else if ((comboWindow >= 10) && (comboWindow < 13)) {
				comboWindow += 1;
				if (comboWindow >= 13)
					comboWindow = -1;
			} else if ((comboWindow >= 15) && (comboWindow < 18)) {
				comboWindow += 1;
				if (comboWindow >= 18)
					comboWindow = -1;
			}
		}
		switch (this.state) {
			case 0:
				// Idle counts up a negative waitTimer, which a dash sets to -3 when released.
				if (this.waitTimer < 0)
					this.waitTimer += 1;
				// Keys 20 to 23 move, and moveDirection keeps the direction (0 negative y, 1 positive
				// y, 2 left, 3 right). The same key in both previous keyHistory entries dashes
				// (state 2) instead of walking.
				if (Game.keyCode == 20) {
					moveDirection = 0;
					if ((Game.keyHistory[0] == 20) && (Game.keyHistory[1] == 20)) {
						setState(2, false);
					} else {
						setState(1, false);
					}
				} else if (Game.keyCode == 21) {
					moveDirection = 1;
					if ((Game.keyHistory[0] == 21) && (Game.keyHistory[1] == 21)) {
						setState(2, false);
					} else {
						setState(1, false);
					}
				} else if (Game.keyCode == 22) {
					moveDirection = 2;
					if ((Game.keyHistory[0] == 22) && (Game.keyHistory[1] == 22)) {
						setState(2, false);
					} else {
						setState(1, false);
					}
				} else if (Game.keyCode == 23) {
					moveDirection = 3;
					if ((Game.keyHistory[0] == 23) && (Game.keyHistory[1] == 23)) {
						setState(2, false);
					} else {
						setState(1, false);
					}
				} else if (Game.keyCode == Canvas.KEY_NUM1) {
					setFacing(false);
					setState(3, false);
				} else if (Game.keyCode == Canvas.KEY_NUM3) {
					setFacing(true);
					setState(3, false);
				} else if (Game.takeKey(24)) {
					// Collecting items takes priority: when anything is picked up, no attack
					// starts.
					if (pickUpItems()) {
						break;
					}
					// With a charged shield the attack key uses one of the shield attacks, states
					// 19 to 21, chosen by shieldType.
					if ((shieldOn) && (shieldCount > -1)) {
						if (shieldType == 0)
							setState(19, false);
						else if (shieldType == 1)
							setState(20, false);
						else
							setState(21, false);
					} else if ((comboWindow >= 0) && (comboWindow < 3))
						setState(7, false);
					else if ((comboWindow >= 10) && (comboWindow < 13))
						setState(8, false);
					else if ((comboWindow >= 15) && (comboWindow < 18)) {
						// The third combo hit scores 50 and starts a finisher, closing the window
						// so it cannot repeat.
						Game.score += 50;
						bonusActive = true;
						lastBonusTime = System.currentTimeMillis();
						if (shotMode == 0) {
							setState(9, false);
						} else
							setState(10, false);
						comboWindow = -1;
					} else
						setState(5, false);
				} else if ((Game.keyCode == Canvas.KEY_NUM0) && (this.health > 10)) {
					setState(13, false);
					this.health = ((short) (this.health - 10));
				}
				break;
			case 1:
				// Walking moves 4 pixels per tick; vertical moves leave facing unchanged.
				if (moveDirection == 0)
					this.velY = -4;
				else if (moveDirection == 1)
					this.velY = 4;
				else if (moveDirection == 2) {
					setFacing(false);
					this.velX = (4 * facingSign());
				} else if (moveDirection == 3) {
					setFacing(true);
					this.velX = (4 * facingSign());
				}
				setState(1, false);
				// When Game.keyCode is 0, the return to idle also zeroes velocity through
				// setState.
				if (Game.keyCode == 0) {
					setState(0, false);
				}
				break;
			case 2:
				if (moveDirection == 0)
					this.velY = -6;
				else if (moveDirection == 1)
					this.velY = 6;
				else if (moveDirection == 2) {
					setFacing(false);
					this.velX = (8 * facingSign());
				} else if (moveDirection == 3) {
					setFacing(true);
					this.velX = (8 * facingSign());
				}
				// Pressing attack during a dash turns it into the dash attack, state 4.
				if (Game.keyCode == 24) {
					setState(4, false);
					break;
				}
				if (Game.keyCode != 0)
					break;
				setState(0, false);
				this.waitTimer = -3;
				break;
			case 3:
				// The charging attack moves 6 pixels per tick forward and hits on steps 3 to 5.
				this.velX = (6 * facingSign());
				if ((this.step == 3) || (this.step == 4) || (this.step == 5))
					damageNearby(3);
				if (this.animEnded)
					setState(0, false);
				break;
			case 4:
				this.velX = (3 * facingSign());
				if ((this.step == 2) || (this.step == 3) || (this.step == 4) || (this.step == 5))
					damageNearby(2);
				if (this.animEnded)
					setState(0, false);
				break;
			case 5:
				if (this.step == 1)
					damageNearby(5);
				if (this.animEnded)
					setState(0, false);
				break;
			case 6:
				if (this.animEnded)
					setState(0, false);
				break;
			case 7:
				if ((this.step == 2) || (this.step == 3) || (this.step == 4))
					damageNearby(5);
				if (this.animEnded)
					setState(0, false);
				break;
			case 8:
				if ((this.step == 2) || (this.step == 3) || (this.step == 4))
					damageNearby(5);
				if (this.animEnded)
					setState(0, false);
				break;
			case 9:
				if ((this.step == 3) || (this.step == 4) || (this.step == 5))
					damageNearby(5);
				if (this.animEnded)
					setState(0, false);
				break;
			case 10:
				// The finisher lunges 15 pixels per tick on steps 4 and 5 while hitting.
				if ((this.step == 4) || (this.step == 5)) {
					this.velX = (15 * facingSign());
					damageNearby(5);
				} else
					this.velX = 0;
				if (this.animEnded)
					if (shotMode == 1)
						setState(12, false);
					else if (shotMode == 2)
						setState(11, false);
					else
						setState(12, false);
				break;
			case 11:
				if (this.step == 4) {
					this.velX = (15 * facingSign());
				} else {
					this.velX = 0;
				}
				if (this.animEnded)
					setState(12, false);
				break;
			case 12:
				if (this.animEnded)
					setState(0, false);
				break;
			case 13:
				damageNearby(20);
				if (this.animEnded) {
					setState(0, false);
				}
				break;
			case 14:
				// States 14 and 15 are hurt recoils, pushing the player 2 pixels per tick
				// backward.
				this.velX = (-2 * facingSign());
				if (this.animEnded)
					setState(0, false);
				break;
			case 15:
				this.velX = (-2 * facingSign());
				if (this.animEnded)
					setState(0, false);
				break;
			case 16:
				// Knockdown slides the player back 6 pixels on steps 1 and 2.
				if (this.step == 1)
					this.velX = (-6 * facingSign());
				else if (this.step == 2)
					this.velX = (-6 * facingSign());
				else
					this.velX = 0;
				// With negative health the knockdown leads to state 24, which costs a life;
				// otherwise the player gets up through state 17.
				if (this.health < 0) {
					if (this.animEnded)
						setState(24, false);
				} else if (this.animEnded)
					setState(17, false);
				break;
			case 17:
				if (this.animEnded)
					setState(23, false);
				break;
			case 18:
				if (this.animEnded)
					setState(0, false);
				break;
			case 21:
			case 20:
			case 19:
				// Shield attacks hit for 20 per tick on steps 2 to 4 and set pendingHit through
				// damageNearby.
				if ((this.step == 2) || (this.step == 3) || (this.step == 4)) {
					damageNearby(10);
				}
				if (this.animEnded)
					setState(0, false);
				break;
			case 22:
				// A trap blow slides the player back 8 pixels on steps 2 and 3, then goes to the
				// get-up state.
				if (this.step == 2)
					this.velX = (-8 * facingSign());
				else if (this.step == 3) {
					this.velX = (-8 * facingSign());
				} else
					this.velX = 0;
				if (this.animEnded)
					setState(17, false);
				break;
			case 23:
				if (this.animEnded)
					setState(0, false);
				break;
			case 24:
				// Losing a life refills health and plays the get-up animation; nothing here checks
				// lives for zero.
				if (this.animEnded) {
					Game.lives -= 1;
					this.health = healthTable[Game.difficulty][0];
					setState(17, false);
				}
				break;
		}

		syncChild();
	}

	private final void syncChild() {
		if (this.partner == null)
			return;
		this.partner.posX = this.posX;
		this.partner.posY = this.posY;
		// The player's partner shows state 1 during knockdown and the finisher states 10 and 11.
		if (this.kind == 0) {
			if ((this.state == 16) || (this.state == 10) || (this.state == 11))
				this.partner.setState(1, false);
			else {
				this.partner.setState(0, false);
			}
		}
		// An enemy's partner shows state 1 while it is knocked back or down (states 8 to 11 and
		// 13).
		if ((this.kind >= 1) && (this.kind <= 6)) {
			if ((this.state == 8) || (this.state == 9) || (this.state == 10) || (this.state == 11) || (this.state == 13))
				this.partner.setState(1, false);
			else {
				this.partner.setState(0, false);
			}
		}
	}

	private final void despawnBehind() {
		// Kind 9 pickups vanish once they fall left of the camera.
		if (this.posX < Game.cameraX)
			destroy();
	}

	private final void behaveBreakable() {
		// Breakables wait in their state until onHit puts them in state 1, then vanish when its
		// animation ends, which triggers their drops.
		switch (this.state) {
			case 1:
				if (this.animEnded)
					destroy();
				break;
		}
	}

	private final void behaveTrap() {
		// Traps are removed once more than a full screen left of the camera.
		if (this.posX < Game.cameraX - Game.screenW)
			destroy();
		// Reacts to the trapSignal flag set by the matching scripted enemy and clears it, so the
		// reaction runs once.
		if (Game.levelId == 0) {
			if ((this.recordId == 6) && (trapSignal[0] == 1)) {
				setState(2, false);
				trapSignal[0] = 0;
			}
			if ((this.recordId == 7) && (trapSignal[1] == 1)) {
				setState(2, false);
				trapSignal[1] = 0;
			}
			if ((this.recordId == 16) && (trapSignal[2] == 1)) {
				setState(2, false);
				trapSignal[2] = 0;
			}
			if ((this.recordId == 17) && (trapSignal[3] == 1)) {
				setState(2, false);
				trapSignal[3] = 0;
			}
		} else if (Game.levelId == 2) {
			if ((this.recordId == 13) && (trapSignal[9] == 1)) {
				setState(2, false);
				trapSignal[9] = 0;
			}
			if ((this.recordId == 14) && (trapSignal[10] == 1)) {
				setState(2, false);
				trapSignal[10] = 0;
			}
		} else if (Game.levelId == 3) {
			if ((this.recordId == 8) && (trapSignal[11] == 1)) {
				setState(2, false);
				trapSignal[11] = 0;
			}
			if ((this.recordId == 9) && (trapSignal[12] == 1)) {
				setState(2, false);
				trapSignal[12] = 0;
			}
		}
		switch (this.state) {
			case 2:
				// A triggered trap rolls left 5 pixels per tick and hits anything overlapping it
				// on step 3.
				this.velX = -5;
				if (this.step == 3) {
					hitOverlapping(10);
				}
				break;
			case 3:
				// After being struck (onHit sets state 3) the trap counts ticks; after more than
				// 10 it enters state 4 once the animation has ended.
				this.shotCounter += 1;
				if ((this.shotCounter > 10) && (this.animEnded)) {
					setState(4, false);
					this.shotCounter = 0;
				} else {
					setState(3, false);
				}
				break;
			case 4:
				// In state 4 the trap hits overlapping actors for 5 per tick until its animation
				// ends.
				hitOverlapping(5);
				if (this.animEnded)
					destroy();
				break;
		}
	}

	private final void behaveFlyer() {
		// Flyers cross leftward at 6 pixels per tick, hitting everything they overlap on the way.
		this.velX = -6;
		hitOverlapping(10);
		if (this.posX < Game.cameraX - Game.screenW)
			destroy();
	}

	private final void moveHighShot() {
		// Kind 13 shots stay alive from one screen left of the camera to two screens right.
		if ((this.posX < Game.cameraX - Game.screenW) || (this.posX > Game.cameraX + Game.screenW + Game.screenW))
			destroy();
		this.velX = (8 * facingSign());
		attackPlayer();
	}

	private final void moveShot() {
		// Kind 12 shots are removed as soon as they leave the visible screen.
		if ((this.posX < Game.cameraX) || (this.posX > Game.cameraX + Game.screenW))
			destroy();
		this.velX = (8 * facingSign());
		attackPlayer();
	}

	private final void cullIfBehind() {
		if (this.posX < Game.cameraX)
			destroy();
	}

	private final void steerTowardPlayer() {
		if (this.state == 0) {
			// Kind 10 turns left when more than a screen right of the player and right when more
			// than half a screen left of it, so it patrols around the player.
			if (this.posX - player.posX > Game.screenW) {
				setFacing(false);
			}
			if (player.posX - this.posX > Game.screenW / 2) {
				setFacing(true);
			}
			this.velX = (2 * facingSign());
			if (this.animEnded) {
				// A new vertical drift is rolled at each animation end: rolls below 4 give 3
				// downward, a roll of 8 gives 6, and the rest give 3 upward.
				int roll = Game.randomInt(0, 10);
				if (roll < 4)
					this.velY = 3;
				else
					this.velY = -3;
				if (roll == 8)
					this.velY = 6;
			}
			// y is then forced into the band 20 to 40; below 20 it snaps to 25.
			if (this.posY < 20)
				this.posY = 25;
			else if (this.posY > 40)
				this.posY = 40;
		}
	}

	private final void applyPlatforms() {
		// Only the player and enemies, kinds 0 to 6, are blocked; live kinds 7 and 8 act as
		// obstacles.
		if (this.kind > 6)
			return;
		for (int a = 0; a < 30; a++) {
			if ((Game.actors[a].dead) || ((Game.actors[a].kind != 7) && (Game.actors[a].kind != 8)))
				continue;
			resolvePlatform(Game.actors[a]);
		}
	}

	private final boolean pickUpItems() {
		boolean result = false;
		int a = 0;
		while (a < 30) {
			// Kinds 9 and 14 are the collectable items; each live one touching the player is
			// collected in the same pass.
			if ((!Game.actors[a].dead) && ((Game.actors[a].kind == 9) || (Game.actors[a].kind == 14))) {
				Actor s = Game.actors[a];
				// The test runs from the item's side, so the player's y must be within 5 pixels of
				// the item's.
				if (s.isHitBy(this)) {
					result = true;
					if (s.kind == 14) {
						shieldOn = true;
						// A shield pickup gives three charges; its state picks the shield type,
						// with any state above 1 giving type 2.
						shieldCount = 3;
						if (s.state == 0)
							shieldType = 0;
						else if (s.state == 1)
							shieldType = 1;
						else {
							shieldType = 2;
						}
					}

					// Kind 9 states 0 to 3 add score and 4 to 7 add 40 to 80 health; health is
					// capped at the difficulty maximum.
					if (s.kind == 9) {
						switch (s.state) {
							case 0:
								Game.score += 100;
								break;
							case 1:
								Game.score += 300;
								break;
							case 2:
								Game.score += 500;
								break;
							case 3:
								Game.score += 70;
								break;
							case 4:
								player.health += 40;
								break;
							case 5:
								player.health += 50;
								break;
							case 6:
								player.health += 60;
								break;
							case 7:
								player.health += 80;
						}
						if (player.health > healthTable[Game.difficulty][0]) {
							player.health = healthTable[Game.difficulty][0];
						}
					}
					s.destroy();
					// The pickup animation replaces whatever the player was doing.
					player.setState(18, false);
				}
			}
			a++;
		}
		return result;
	}

	private final void attackPlayer() {
		// The player cannot be hit in the states listed in invulnerableStates.
		if (!player.canBeHit())
			return;
		// Shots use their own vertical band in inRange, so damage also needs a y match, not just
		// box overlap.
		if (collidesWith(player))
			switch (this.kind) {
				case 1:
				case 2:
					player.onHit(-3, this);
					break;
				case 3:
				case 4:
				case 5:
					player.onHit(-4, this);
					break;
				case 6:
					player.onHit(-5, this);
					break;
				case 13:
				case 12:
					player.onHit(-10, this);
					// A shot removes itself after one hit.
					destroy();
			}
	}

	public final void onHit(int damage, Actor attacker) {
		// Live enemies turn to face their attacker; the player turns separately below, and only
		// for listed attacker kinds.
		if (((!isDead()) && (this.kind != 0))) {
			faceTarget(attacker);
		}
		// damage is negative for a hit, so health falls; it can go below zero.
		this.health = ((short) (this.health + damage));

		switch (this.kind) {
			case 6:
			case 5:
			case 4:
			case 3:
			case 2:
			case 1:
				if (this.kind == 6) {
					Game.bossHit = true;
					Game.boss = this;
				}

				// Combo chain: a landed basic attack (damageNearby has already moved the player to
				// state 6) opens window 0; attacking within three idle ticks gives state 7, whose
				// hit moves the window to 10; state 8's hit moves it to 15, where the next attack
				// is the finisher.
				switch (player.state) {
					case 6:
						if (comboWindow < 0) {
							comboWindow = 0;
						}
						break;
					case 7:
						if ((comboWindow >= 0) && (comboWindow < 3))
							comboWindow = 10;
						break;
					case 8:
						if ((comboWindow >= 10) && (comboWindow < 13))
							comboWindow = 15;
						break;
				}
				// One shield charge is spent per enemy struck, since pendingHit is set again
				// before each target's onHit.
				if (pendingHit) {
					shieldCount -= 1;
					if (shieldCount < 1) {
						shieldOn = false;
					}
					pendingHit = false;
				}
				// Negative health sends the enemy straight into the fall, state 11, skipping the
				// reaction table.
				if (this.health < 0) {
					setState(11, false);
				} else {
					// pick the reaction state from the player's attack state and step
					for (int a = 0; a < attackSteps[0].length; a++) {
						// Reaction lookup. attackSteps[0] lists player attack states, and row a+1
						// lists the steps that count. hitLevels[kind][a][b] picks an index into
						// hitReactions[kind], whose value is the reaction state. Example: player
						// state 3 at step 4 gives a=0, b=1, level 2, and hitReactions[kind][2] = 7,
						// so the enemy enters state 7.
						if (attackSteps[0][a] == player.state) {
							if (attackSteps[(a + 1)][0] == -1)
								setState(hitReactions[this.kind][hitLevels[this.kind][a][0]], false);
							else {
								for (int b = 0; b < attackSteps[(a + 1)].length; b++) {
									if (attackSteps[(a + 1)][b] == player.step) {
										setState(hitReactions[this.kind][hitLevels[this.kind][a][b]], false);
									}
								}
							}
						}
					}
					// Knockback: within 35 pixels the enemy gets velocity (distance - 35) times
					// facing, e.g. 20 pixels apart gives -15; facing the attacker, that pushes it
					// away. It is set after the reaction's setState, which would otherwise zero
					// it.
					if (distanceX(player) < 35)
						this.velX = ((distanceX(player) - 35) * facingSign());
					// Trap and flyer blows override the table reaction. A rolling trap (state 2)
					// and a flyer are consumed by the hit.
					if (attacker.kind == 7)
						if (attacker.state == 2) {
							setState(11, false);
							attacker.destroy();
						} else if (attacker.state == 4)
							setState(15, false);
					if (attacker.kind == 11) {
						setState(11, false);
						attacker.destroy();
					}
				}
				break;
			case 8:
				// Any hit breaks a breakable, starting the state that behaveBreakable ends with
				// destroy.
				setState(1, false);
				break;
			case 0:
				// The player turns toward hostile attackers, facing left when the attacker is at
				// the same x.
				if (((attacker.kind > 0) && (attacker.kind <= 7)) || (attacker.kind == 11) || (attacker.kind == 12) || (attacker.kind == 13)) {

					if (attacker.posX <= this.posX)
						setFacing(false);
					else
						setFacing(true);
				}
				// Projectiles and flyers knock the player down; ordinary blows only cause a
				// recoil, state 14.
				if ((attacker.kind == 11) || (attacker.kind == 12) || (attacker.kind == 13))
					setState(16, false);
				else if (attacker.kind == 7) {
					if (attacker.state == 2) {
						setState(16, false);
						attacker.destroy();
					} else if (attacker.state == 4) {
						setState(22, false);
					}
				} else {
					setState(14, false);
				}
				// A blow that drops health below zero always ends in knockdown, overriding the
				// choice above.
				if (this.health < 0)
					setState(16, false);
				break;
			case 7:
				// A struck trap starts its state 3 countdown.
				setState(3, false);
		}

	}

	/**
	 * False when this actor's kind and current state appear in invulnerableStates.
	 */
	private final boolean canBeHit() {
		boolean result = true;
		// Every matching kind entry is checked, and any listed state clears the result.
		for (int a = 0; a < invulnerableStates[0].length; a++) {
			if (invulnerableStates[0][a] != this.kind)
				continue;
			for (int b = 0; b < invulnerableStates[(a + 1)].length; b++) {
				if (invulnerableStates[(a + 1)][b] != this.state)
					continue;
				result = false;
			}
		}
		return result;
	}

	private final void applyMotion() {
		switch (this.kind) {
			// Scripted kind 3 and kind 5 runners clamp only vertically, so they can leave the
			// screen sideways; otherwise they stay in view.
			case 3:
				if ((Game.levelId == 10) && ((this.recordId == 4) || (this.recordId == 5) || (this.recordId == 6)) && (triggerFired[17] == 1) && (triggerFired[18] == 1)
						&& (triggerFired[19] == 1))
					clampY();
				else
					clampMotion();
				break;
			case 5:
				if ((Game.levelId == 5) && (this.kind == 5)
						&& ((this.recordId == 11) || (this.recordId == 12) || (this.recordId == 13) || (this.recordId == 14)) && (triggerFired[8] == 1)
						&& (triggerFired[7] == 1) && (triggerFired[6] == 1) && (triggerFired[5] == 1))
					clampY();
				else if ((Game.levelId == 6) && (this.kind == 5)
						&& ((this.recordId == 10) || (this.recordId == 11) || (this.recordId == 12) || (this.recordId == 13)) && (triggerFired[13] == 1)
						&& (triggerFired[14] == 1) && (triggerFired[15] == 1) && (triggerFired[16] == 1))
					clampY();
				else
					clampMotion();
				break;
		}

		// The player, kinds 1, 2, 4 and the boss are always kept inside the screen margins and the
		// vertical limits.
		switch (this.kind) {
			case 1:
			case 2:
			case 0:
			case 4:
			case 6:
				clampMotion();
		}

	}

	private final boolean isHitBy(Actor other) {
		// Dead actors, the striker itself, the player and partners of kind 15 are never targets of
		// this test.
		if (this.dead)
			return false;
		if (this == other)
			return false;
		if (this.kind == 0)
			return false;
		if (this.kind == 15) {
			return false;
		}

		// Overlap is checked from this actor's side, so this actor's kind picks the inRange band.
		return (canBeHit()) && (collidesWith(other));
	}

	private final boolean damageNearby(int amount) {
		// The amount is doubled; damageNearby(5) takes 10 health per hit.
		int damage = amount * 2;
		boolean result = false;
		for (int a = 0; a < 30; a++) {
			Actor s = Game.actors[a];
			if ((!s.dead)) {
				// Targets must be at or ahead of the player's facing; e.g. facing right needs
				// target x ≥ player x. In the area attack, state 13, every direction counts.
				if ((((player.facingSign() >= 0) || (player.posX >= s.posX)) && ((player.facingSign() <= 0) || (player.posX <= s.posX))) || (player.state == 13)) {
					// Enemy kinds must also be within 42 pixels horizontally; kinds above 6 rely
					// on box overlap alone.
					if ((s.kind > 6) || (s.distanceX(player) <= 42)) {
						if (s.isHitBy(this)) {
							if ((player.state == 19) || (player.state == 20) || (player.state == 21)) {
								pendingHit = true;
							}
							// Switching from state 5 to 6 before onHit lets onHit open the combo
							// window for this hit.
							if (player.state == 5) {
								player.setState(6, false);
							}
							s.onHit(-damage, this);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Dead slots are skipped; other targets are filtered only by canBeHit and overlap,
	 * so the player is included.
	 */
	private final void hitOverlapping(int damage) {
		for (int a = 0; a < 30; a++) {
			Actor s = Game.actors[a];
			if ((!s.dead)) {
				if ((this != s)) {
					if ((s.canBeHit()) && (collidesWith(s))) {
						s.onHit(-damage, this);
					}
				}
			}
		}
	}

	private final boolean inRange(Actor other, boolean strict) {
		if (other == null)
			return false;
		int py = other.posY;
		// During the player's area attack every vertical offset passes, for any pair of actors.
		if (player.state == 13) {
			return true;
		}
		// For traps and breakables the other actor may be from 6 pixels above to 12 below this
		// one.
		if ((this.kind == 7) || (this.kind == 8)) {
			if ((py >= this.posY - 6) && (py <= this.posY + 12)) {
				return true;
			}
		} else if ((this.kind == 12) || (this.kind == 13)) {
			// For shots the other actor's y must be from this y to 10 below it; kind 13 shots
			// spawn 10 above the shooter, so a player level with the shooter sits at the bottom of
			// this band.
			if ((py - 10 <= this.posY) && (py >= this.posY)) {
				return true;
			}
		} else if ((py >= this.posY - 5) && (py <= this.posY + 5)) {
			return true;
		}
		return false;
	}

	public final void reset() {
		// The payload is cleared to -1; kind, recordId and position stay as they were.
		for (int a = 0; a < 15; a++) {
			this.payload[a] = -1;
		}
		this.frame = 0;
		this.label = null;
		this.velY = (this.velX = 0);
		this.health = -1;
		this.state = 0;
		this.waitTimer = 0;
		this.animEnded = false;

		// dead marks the slot free for the scans over Game.actors.
		this.dead = true;
		this.step = 0;
		this.phase = 0;
	}

	private final int facingSign() {
		return isFacingRight() ? 1 : -1;
	}

	private final void faceTarget(Actor target) {
		if (target.posX < this.posX)
			setFacing(false);
		else if (target.posX >= this.posX)
			setFacing(true);
	}

	private final boolean isDead() {
		// Zero counts as dead here, unlike the health < 0 checks in the behaviours.
		return this.health <= 0;
	}

	private final int distanceX(Actor a) {
		return Math.abs(this.posX - a.posX);
	}

	private final int distanceY(Actor a) {
		// Positive when this actor is below the other, since y grows downward.
		return this.posY - a.posY;
	}

	private final boolean isFacingRight() {
		return this.facingRight;
	}

	private final void clampY() {
		// Only velocity pushing further out is cancelled, so an actor already past a limit can
		// move back; since the current position is tested, it can pass the limit by one tick's
		// movement.
		if ((this.velY > 0) && (this.posY > Game.limitBottom) || (this.velY < 0) && (this.posY < Game.limitTop))
			this.velY = 0;
	}

	private final void clampX() {
		// Keeps actors 22 pixels inside the camera's left and right edges, using the same
		// outward-only rule as clampY.
		if ((this.velX > 0) && (this.posX > Game.cameraX + Game.screenW - 22) || (this.velX < 0) && (this.posX < Game.cameraX + 22))
			this.velX = 0;
	}

	private final boolean resolvePlatform(Actor platform) {
		boolean result = false;
		int top = 0;
		int bottom = 0;
		// Vertical bands around the platform's y: 0 to 8 for kind 8 and -3 to 8 for kind 7.
		if (platform.kind == 8) {
			top = 0;
			bottom = 8;
		} else if (platform.kind == 7) {
			top = -3;
			bottom = 8;
		}
		int nextX = this.posX + this.velX;
		int nextY = this.posY + this.velY;
		// Inside the band, moving into a side snaps the actor flush. Example: player width 30
		// against a kind 8 at x 100 moving right ends at x 70 (100 - 15 - 15).
		if ((this.posY >= platform.posY + top) && (this.posY <= platform.posY + bottom)) {
			if ((this.velX > 0) && (this.posX <= platform.posX) && (nextX + sizeTable[this.kind] / 2 > platform.posX - sizeTable[platform.kind] / 2)) {
				this.velX = 0;
				this.posX = (platform.posX - sizeTable[platform.kind] / 2 - sizeTable[this.kind] / 2);
			} else if ((this.velX < 0) && (this.posX >= platform.posX) && (nextX - sizeTable[this.kind] / 2 < platform.posX + sizeTable[platform.kind] / 2)) {
				this.velX = 0;
				this.posX = (platform.posX + sizeTable[platform.kind] / 2 + sizeTable[this.kind] / 2);
			}
		}
		// When horizontally overlapping and the next y would land inside the band, vertical
		// movement stops.
		if ((this.posX > platform.posX - sizeTable[platform.kind] / 2 - sizeTable[this.kind] / 2) && (this.posX < platform.posX + sizeTable[platform.kind] / 2 + sizeTable[this.kind] / 2)
				&& (nextY >= platform.posY + top) && (nextY <= platform.posY + bottom)) {
			this.velY = 0;
		}
		return result;
	}

	private final void clampMotion() {
		clampX();
		clampY();
	}

	public static final int wrap(int i, int range, int step) {
		// Valid for step ≥ -range. Example: wrap(0, 4, -1) = 3 and wrap(3, 4, 1) = 0.
		return (i + step + range) % range;
	}

	private final void runMenu() {
		switch (this.state) {
			case 0:
				// In mode 0 the main menu opens at once; in mode 2 key 26 opens the in-game menu
				// and pauses animation.
				if (Game.gameMode == 0) {
					Game.keyCode = 0;
					menuState = 0;
					openMenu(true);
					this.state = 1;
				} else if ((Game.gameMode == 2) && (Game.takeKey(26)) && (!Game.gameMenuOpen)) {
					menuState = 2;
					openMenu(true);
					this.state = 1;
					Game.gameMenuOpen = true;
					paused = true;
				}
				break;
			case 1:
				// tracks the secret key sequence entered in the in-game menu
				if (menuState == 2) {
					// Keys #, *, 3 and 1 set bits 1, 2, 4 and 8 in that order. A key out of
					// order clears the sequence, and all four bits turn the cheat on.
					if (Game.takeKey(Canvas.KEY_POUND)) {
						cheatKeys |= 1;
					} else if (Game.takeKey(Canvas.KEY_STAR)) {
						if ((cheatKeys & 1) != 0)
							cheatKeys |= 2;
						else
							cheatKeys = 0;
					} else if (Game.takeKey(Canvas.KEY_NUM3)) {
						if ((cheatKeys & 2) != 0)
							cheatKeys |= 4;
						else
							cheatKeys = 0;
					} else if (Game.takeKey(Canvas.KEY_NUM1)) {
						if ((cheatKeys & 4) != 0)
							cheatKeys |= 8;
						else
							cheatKeys = 0;
					}
				}
				// The cheat turns on once all four bits are set; cheatKeys itself is not cleared
				// here.
				if ((cheatKeys & 0xF) == 15) {
					Game.cheatOn = true;
				}
				if (Game.isSelectPressed()) {
					selectMenuItem();
				} else if ((Game.takeKey(20)) || (Game.takeKey(22))) {
					if (menuState != 2)
						Game.drawIcon(Game.graphics, Game.iconSheet, 27, 175, 16, 16, 0, 0);
					menuIndex = wrap(menuIndex, menuItems.length, -1);

				} else if ((Game.takeKey(21)) || (Game.takeKey(23))) {
					if (menuState != 2)
						Game.drawIcon(Game.graphics, Game.iconSheet, 134, 175, 16, 16, 16, 0);
					menuIndex = wrap(menuIndex, menuItems.length, 1);
				}
				break;
		}
	}

	private final void loadMenuItems(byte[] items) {
		menuItems = null;
		System.gc();
		menuItems = new byte[items.length];
		for (int a = 0; a < items.length; a++) {
			// Label id 2 is stored as 3 when sound is off, so the shown toggle follows
			// Game.soundOn.
			if (items[a] == 2) {
				if (Game.soundOn) {
					menuItems[a] = 2;
				} else
					menuItems[a] = 3;
			} else
				menuItems[a] = items[a];
		}
	}

	/**
	 * menuState 0 uses mainMenuItems, 1 difficultyMenuItems, 2 gameMenuItems and 3 modeMenuItems.
	 * States 1 and 3 always start on the second entry.
	 */
	private final void openMenu(boolean reset) {
		Game.gameMenuOpen = false;
		// A reset starts at position 1 when Game.hapticOn is set; states 1 and 3 override this
		// below.
		if (reset)
			menuIndex = (Game.hapticOn ? 1 : 0);
		if (menuState == 1) {
			menuIndex = 1;
		}
		if (menuState == 3) {
			menuIndex = 1;
		}
		switch (menuState) {
			case 0:
				loadMenuItems(mainMenuItems);
				break;
			case 1:
				loadMenuItems(difficultyMenuItems);
				break;
			case 2:
				Game.gameMenuOpen = true;
				loadMenuItems(gameMenuItems);
				break;
			case 3:
				loadMenuItems(modeMenuItems);
		}

	}

	private final void selectMenuItem() {
		// Switches on the label id at the current position, not on the position.
		switch (menuItems[menuIndex]) {
			case 0:
				// Id 0 opens the difficulty list (menuState 1), starting on its second entry, id
				// 13.
				closeMenu();
				menuState = 1;
				openMenu(false);
				this.state = 1;
				break;
			case 1:
			// Here closeMenu runs after openMenu, so the game menu flag is cleared, a reset is
			// requested and the menu still stays open, as state is set back to 1.
			case 15:
			case 16:
				menuState = 1;
				openMenu(false);
				closeMenu();
				this.state = 1;
				break;
			case 2:
			case 3:
				// The toggle reloads the list without a reset, so the cursor stays on the toggled
				// entry while its label swaps.
				Game.soundOn = !Game.soundOn;
				openMenu(false);
				break;
			case 6:
				Game.sound.play(10);
				break;
			case 7:
				// Id 7 only sets Game.gameMode to 3; this method does nothing further.
				Game.gameMode = 3;
				break;
			case 8:
				Game.sound.play(0);
				// In the in-game menu id 8 just closes it; otherwise it returns to the main list
				// and unpauses.
				if (Game.gameMode == 2) {
					closeMenu();
				} else {
					menuState = 0;
					paused = false;
					openMenu(true);
				}
				break;
			case 9:
				closeMenu();
				if (Game.gameMode == 0)
					Game.sound.play(9);
				break;
			case 10:
				Game.sound.play(7);
				if ((Game.gameMode == 0) || (Game.gameMode == 2)) {
					closeMenu();
				}
				break;
			case 11:
				closeMenu();
				Game.sound.play(8);
				break;
			case 12:
			case 13:
			case 14:
				closeMenu();
				this.state = 0;
				// Ids 12 to 14 map to difficulty 0 to 2, the row used in healthTable; e.g. id 13
				// gives 1.
				Game.difficulty = ((byte) (menuItems[menuIndex] - 12));
				Game.sound.stop();
				Game.sound.play(1);
		}

	}

	private final void closeMenu() {
		// State 0 makes runMenu wait again for the next trigger.
		this.state = 0;
		Game.gameMenuOpen = false;
		Game.pendingReset = true;
		paused = false;
	}

	public final void drawMenu() {
		if (this.state != 1)
			return;
		// Only the selected entry's label is drawn; the in-game menu places it 5 pixels higher.
		if ((menuState == 0) || (menuState == 1) || (menuState == 3)) {
			Game.graphics.setClip(0, 0, Game.screenW, Game.screenH);
			Game.drawText(Game.graphics, 127, 172, 253, menuLabels[menuItems[menuIndex]], 1, 41, 190, 88, 175, Graphics.HCENTER | Graphics.TOP, Game.font);
		} else {
			Game.graphics.setClip(0, 0, Game.screenW, Game.screenH);
			Game.drawText(Game.graphics, 127, 172, 253, menuLabels[menuItems[menuIndex]], 1, 41, 190, 88, 170, Graphics.HCENTER | Graphics.TOP, Game.font);
		}
	}

	public static final void initTables(int count) {
		// Must run before loadFrames, with count greater than every kind id loaded.
		frameData = new byte[count][];
		frameParts = new byte[count][][];
		frameDurations = new byte[count][][];
		stepCount = new byte[count][];
		stepFlags = new byte[count][];
		stepData = new short[count][];
	}

	/**
	 * Reads a page count, then per page an entry count and entries of x and y as two bytes each
	 * and width and height as one byte each.
	 */
	public static final void loadSprites(DataInputStream reader) {
		try {
			byte pageCount = reader.readByte();
			spriteRects = new short[pageCount][];
			for (int a = 0; a < pageCount; a++) {
				short entryCount = reader.readShort();
				spriteRects[a] = new short[entryCount * 4];
				for (int b = 0; b < entryCount; b++) {
					spriteRects[a][4 * b + 0] = reader.readShort();
					spriteRects[a][4 * b + 1] = reader.readShort();
					spriteRects[a][4 * b + 2] = reader.readByte();
					spriteRects[a][4 * b + 3] = reader.readByte();
					// Masking makes width and height unsigned, 0 to 255.
					spriteRects[a][4 * b + 2] = (short) (spriteRects[a][4 * b + 2] & 255);
					spriteRects[a][4 * b + 3] = (short) (spriteRects[a][4 * b + 3] & 255);
				}
			}
			// The reader is closed here, also when reading ends early through an exception.
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per frame: one skipped byte, a flags byte, a part count and four bytes per part. Then per
	 * state: a length byte, a step count, the step pairs, one skipped byte and padding.
	 */
	public static final void loadFrames(DataInputStream reader, int kind) {
		try {
			short count = reader.readShort();
			frameData[kind] = new byte[count * 9];
			frameParts[kind] = new byte[count][];
			for (int a = 0; a < count; a++) {
				reader.readByte();
				byte flags = reader.readByte();
				byte len = reader.readByte();
				frameParts[kind][a] = new byte[len * 4];
				reader.readFully(frameParts[kind][a], 0, len * 4);
				// Only the low six flag bits are kept at offset 0.
				frameData[kind][(a * 9 + 0)] = ((byte) (flags & 63));
				// Flag bit 7 brings the hit box into bytes 1 to 4; frames without it keep a zero
				// box and never collide. Bit 6 fills bytes 5 to 8.
				if ((flags & 128) != 0) {
					reader.readFully(frameData[kind], a * 9 + 1, 4);
				}
				if ((flags & 64) != 0)
					reader.readFully(frameData[kind], a * 9 + 5, 4);
			}
			short stepEntries = reader.readShort();
			stepCount[kind] = new byte[stepEntries];
			frameDurations[kind] = new byte[stepEntries][];
			stepFlags[kind] = new byte[stepEntries];
			stepData[kind] = new short[stepEntries * 4];
			for (int b = 0; b < stepEntries; b++) {
				byte len = reader.readByte();
				byte steps = reader.readByte();
				stepCount[kind][b] = steps;
				frameDurations[kind][b] = new byte[steps * 2];
				reader.readFully(frameDurations[kind][b], 0, steps * 2);
				reader.readUnsignedByte();
				// The length byte counts itself, the pairs, the skipped byte and the padding
				// shorts. Example: length 10 with 3 steps skips (10 - 1 - 6 - 1) / 2 = 1 short.
				int skippedShorts = (len - 1 - steps * 2 - 1) / 2;
				for (int i = 0; i < skippedShorts; i++)
					reader.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a read failure, leaving the kind's tables partly filled.
		System.gc();
	}

	private static final int getStepFrame(int state, int step, int kind) {
		// Frame ids are stored as unsigned bytes, so a stored -56 means frame 200.
		int value = frameDurations[kind][state][step * 2];
		if (value < 0)
			value += 256;
		return value;
	}

	private final void drawFrame(int x, int y, boolean flipX, boolean flipY, int frameId, byte layer, boolean debug, int kind) {
		// Debug drawing shifts the frame 20 pixels down.
		if (debug)
			y += 20;
		drawParts(x, y, flipX, flipY, frameId, 0, kind);
	}

	private static final void drawParts(int x, int y, boolean flipX, boolean flipY, int frameId, int index, int kind) {
		// Parts are drawn in array order, so later parts cover earlier ones.
		byte[] parts = frameParts[kind][frameId];
		for (int a = 0; a < parts.length; a += 4) {
			// The rectangle index is unsigned, allowing 256 rectangles per page.
			int rectOff = (parts[(a + 0)] & 0xFF) * 4;
			int attrs = parts[(a + 1)] & 0xFF;
			// Attribute bits 3 to 7 pick the page (0 to 31); bit 0 mirrors horizontally, bit 1
			// vertically, and bit 2 rotates by swapping width and height.
			int page = (attrs & 0xF8) >> 3;
			short rectX = spriteRects[page][(rectOff + 0)];
			short rectY = spriteRects[page][(rectOff + 1)];
			short rectW = spriteRects[page][(rectOff + 2)];
			short rectH = spriteRects[page][(rectOff + 3)];
			boolean flipX2 = (attrs & 0x1) != 0 ? !flipX : flipX;
			boolean flipY2 = (attrs & 0x2) != 0 ? !flipY : flipY;
			int destX = x;
			int destY = y;
			// Offsets mirror with the whole frame, while the part's own mirror bits only flip its
			// image.
			if (flipX)
				destX -= parts[(a + 2)];
			else
				destX += parts[(a + 2)];
			if (flipY)
				destY -= parts[(a + 3)];
			else {
				destY += parts[(a + 3)];
			}
			Image img = Game.images[page];
			int transform = Sprite.TRANS_NONE;
			boolean swapAxes = (attrs & 0x4) != 0;
			short w;
			short h;
			if (swapAxes) {
				w = rectH;
				h = rectW;
			} else {
				w = rectW;
				h = rectH;
			}
			// Mirrored parts extend left of their anchor. Example: a part at offset 5 with width
			// 12 covers x+5 to x+17 normally and x-17 to x-5 when the frame is mirrored.
			int ax = destX - (swapAxes ^ flipX2 ? w : 0);
			int ay = destY - (flipY2 ? h : 0);
			// build the MIDP sprite transform from the mirror and rotation flags
			transform ^= (flipX2 ^ flipY2 ? Sprite.TRANS_MIRROR : 0);
			// Mirroring on both axes without rotation cancels TRANS_MIRROR and yields
			// TRANS_ROT180; mirroring on one axis yields TRANS_MIRROR alone.
			transform ^= (((!flipX2) && (!flipY2)) || ((!swapAxes) && (!flipY2)) || ((swapAxes) && (!flipX2)) ? 0 : Sprite.TRANS_ROT180);
			transform ^= (swapAxes ? Sprite.TRANS_ROT90 : 0);
			// Parts wholly above the screen are skipped.
			if (ay + h < 0)
				continue;
			// The clip limits drawing to the part's box, trimmed at the top edge when the part
			// starts above the screen.
			if (ay >= 0)
				Game.graphics.setClip(ax, ay, w, h);
			else
				Game.graphics.setClip(ax, 0, w, ay + h);
			// An untransformed part draws the whole sheet shifted so the clip exposes only its rect.
			if (transform == Sprite.TRANS_NONE)
				Game.graphics.drawImage(img, ax - rectX, ay - rectY, Graphics.TOP | Graphics.LEFT);
			else
				Game.graphics.drawRegion(img, rectX, rectY, rectW, rectH, transform, ax, ay, Graphics.TOP | Graphics.LEFT);
		}
	}
}
