/*
 * Runs one turn-based monster battle on a 240x320 canvas, from the flashing transition to the
 * rewards. runBattle calls setupBattle to free map resources and load battle images, then loops
 * frame by frame: the player picks actions for slots 0 and 1 through the command menu and the
 * target pickers, runEnemyAI fills in actions for slots 3 to 5, and playRound runs every action in
 * speed order through performAction and its animations. Per-slot arrays (battlers, actions,
 * targets, slotX and slotY) are shared by all of these, and targetMask holds the slots currently
 * drawn blinking. teardownBattle must run last to release images and restore the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slots 0 and 1 hold the lead and the chosen reserve pet, setupBattle always leaves slot 2 empty,
 * and slots 3 to 5 hold the three Monster arguments of runBattle, the opposing side. An action
 * code is -1 for none, 0 for attack, 1 for defend, 2 for flee, 1000 plus a skill id or 2000 plus
 * an item slot. Results are 0 for a win, 1 for a loss, 2 for a flee and 4 to keep fighting.
 */
public class BattleScreen {
	private GameCanvas canvas;
	private Graphics graphics;
	/**
	 * Taken from GameState.mainMonster in setupBattle; teardownBattle calls releaseImages on it,
	 * so setup must have run before teardown.
	 */
	private Monster leadPet = null;
	/**
	 * The same array object as GameState.monsters; only its first three entries are treated as the
	 * carried party.
	 */
	private Monster[] partyPets = null;
	/**
	 * Index into partyPets of the pet in slot 1, copied from GameState.ballCount; a negative value
	 * leaves slot 1 empty.
	 */
	private int partyIndex = 0;
	/**
	 * An entry becomes null once its battler is knocked out or captured, and that is how every
	 * loop here tells the living from the gone.
	 */
	private Monster[] battlers = new Monster[6];
	/**
	 * Knocked-out battlers kept by slot after removeBattler, so offerRecruit can still reach
	 * defeated opponents and teardownBattle can release their images.
	 */
	private Monster[] fallen = new Monster[6];
	private static final int[] baseSlotY = { 15, 35, 55, 195, 215, 235 };
	/**
	 * Angle in degrees of each slot on the battle ellipse; updateSlots turns these into screen
	 * positions, and camera turns add the same offset to all six.
	 */
	private int[] angles = { 15, 35, 55, 195, 215, 235 };
	/**
	 * Screen anchor of each slot (horizontal centre and foot line); rewritten by updateSlots and
	 * moved for a while by the attack animations.
	 */
	private int[] slotX = { 0, 0, 0, 0, 0, 0 };
	private int[] slotY = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Both flags come from the slot's angle quadrant in updateSlots: mirrored selects
	 * canvas.drawTransformed over a plain draw, and useBattleImage picks battleImage over image.
	 */
	private boolean[] mirrored = { true, true, true, true, true, true };
	private boolean[] useBattleImage = { true, true, true, true, true, true };
	/**
	 * Bit n set means slot n is hit by the action chosen for that slot, in the same bit layout as
	 * targetMask.
	 */
	private int[] targets = { -1, -1, -1, -1, -1, -1 };
	private int[] actions = { -1, -1, -1, -1, -1, -1 };
	private Image groundImage = null;
	private Image skyImage = null;
	/**
	 * Horizontal offset of the background, fed through scrollHistory so it trails the lead's x
	 * position.
	 */
	private static int scrollX = 0;
	/**
	 * menuCursor indexes this directly: 0 to 3 is the top menu (fight, pet, flee, status), 4 to 7
	 * the lead's commands (attack, skill, defend, item) and 8 to 10 the reserve's commands, which
	 * have no item entry.
	 */
	private static final String[] commandLabels = { "战斗", "宠物", "逃跑", "状态", "攻击",
			"技能", "防御", "物品", "攻击", "技能", "防御" };
	/**
	 * When false, drawStatusPanel draws nothing, so the target pickers clear it to hide the panels
	 * and the command box.
	 */
	private boolean showMenu = true;
	/**
	 * Flipped once per drawFrame; highlighted sprites and low hp numbers are hidden on alternate
	 * frames, which makes them blink.
	 */
	private boolean blinkPhase = false;
	private boolean inputEnabled = true;
	/**
	 * Two-entry delay line for scrollX; each pushScroll shifts in a new value and releases the
	 * oldest one.
	 */
	private int[] scrollHistory = new int[2];
	private MapObject menuSprite = null;
	private MapObject missSprite = null;
	private static MapObject arrowSprite = null;
	/**
	 * One status icon sprite per slot, drawn beside each active status of that battler.
	 */
	private static MapObject[] bulletSprites = null;
	/**
	 * Built per occupied slot in setupBattle from the battler's initialTrait and read by the enemy
	 * decision methods for slots 3 to 5.
	 */
	private static AiProfile[] aiProfiles = new AiProfile[6];
	/**
	 * Indexed by the map's tileset index in setupBattle; the front image is drawn as the ground
	 * and the back image as the slower sky layer.
	 */
	private static final String[] frontBgPaths = { "/fbg1_0.png", "/fbg2_0.png",
			"/fbg3_0.png", "/fbg4_0.png", "/fbg5_0.png", "/fbg6_0.png" };
	private static final String[] backBgPaths = { "/fbg1_1.png", "/fbg2_1.png",
			"/fbg3_1.png", "/fbg4_1.png", "/fbg5_1.png", "/fbg6_1.png" };
	/**
	 * Current index into commandLabels; the wrap step at the end of each input frame in runBattle
	 * keeps it inside the active menu.
	 */
	private int menuCursor = 0;
	/**
	 * Bitmask of the slots highlighted right now; bit n is slot n, changed through setTargetMask
	 * or by direct copies from targets.
	 */
	private int targetMask = 0;
	/**
	 * Percent chance that a flee attempt succeeds; starts at the diff passed to runBattle and
	 * rises by 25 after each failed attempt while it is above zero. A value of zero or less also
	 * turns off recruiting in offerRecruit.
	 */
	private byte fleeChance = 50;
	/**
	 * Levels of slots 3 to 5 saved at setup, since those slots are emptied as opponents fall but
	 * the reward still needs the levels.
	 */
	private int[] enemyLevels = { 0, 0, 0 };
	/**
	 * Set from diff; attemptCapture refuses every capture while it is zero.
	 */
	private static int encounterLevel = 0;
	/**
	 * Lead and slot 4 positions recorded right after the intro spin; playSkillEffect draws player
	 * group skills at these fixed spots.
	 */
	private static int leadX = 0;
	private static int leadY = 0;
	private static int enemyX = 0;
	private static int enemyY = 0;
	/**
	 * Slot numbers in acting order for the current round, filled by sortTurnOrder and allocated on
	 * first use.
	 */
	private int[] turnOrder = null;
	/**
	 * Degrees the whole ring is turned for the current actor; lastMomentum is the turn already
	 * applied, so each action tweens only the difference and playRound undoes the total at the
	 * end.
	 */
	private static int momentum = 0;
	private static int lastMomentum = 0;
	/**
	 * Per-slot amounts for the current action only, zeroed by clearDamage; a negative value heals.
	 * hitDamage is taken by the targets and selfDamage by the actor.
	 */
	private static int[] hitDamage = new int[6];
	private static int[] selfDamage = new int[6];
	/**
	 * Set by performAction when a randomInt(0, 100) roll for a plain attack is below 5; the attack
	 * animations flash the screen red while it is set.
	 */
	private boolean critical = false;
	private static MapObject hitEffect = null;

	/**
	 * Caches the canvas Graphics, which every draw call in this class uses.
	 */
	public BattleScreen(GameCanvas c) {
		canvas = c;
		graphics = canvas.getGraphics();
	}

	/**
	 * Clears the screen, then tiles 240-pixel-wide copies of the sky at half of scrollX and of the
	 * ground at full scrollX, which gives the parallax; only copies whose x lies strictly between
	 * -240 and 240 are drawn. For scrollX 100 the sky copies fall at -430, -190, 50 and 290, so
	 * only -190 and 50 are drawn. Both layers share the top edge 250 minus the ground image
	 * height, so setupBattle must have loaded both images first.
	 */
	private void drawBackground() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		int groundY = 250 - groundImage.getHeight();
		for (int i = -2; i < 2; i++) {
			int x = scrollX / 2 + i * 240;
			if (x > -240 && x < 240) {
				graphics.drawImage(skyImage, x, groundY, 0);
			}
		}

		for (int i = -2; i < 2; i++) {
			int x = scrollX + i * 240;
			if (x > -240 && x < 240) {
				graphics.drawImage(groundImage, x, groundY, 0);
			}
		}
	}

	/**
	 * Lays out one panel per occupied slot 0 to 2 from the right edge leftwards: each panel starts
	 * 10 pixels left of the previous one and is as wide as its widest row, so a widest row of 60
	 * pixels puts the first panel at 245 - 10 - 60 = 175. The hp row turns red on alternate frames
	 * while hp is below half of maxHp: 49 of 100 blinks, 50 of 100 does not.
	 */
	private void drawStatusPanel() {
		// Vertical shift that moves the command box and its sprite towards the bottom of the
		// screen.
		int addY = 80;

		int rowHeight = GameCanvas.fontHeight;
		String[] panelRows = new String[3];
		int col = 240 + 5;
		if (showMenu) {
			for (int i = 0; i < 3; i++) {
				if (battlers[i] == null)
					continue;
				col -= 10;
				panelRows[0] = battlers[i].monsterName;
				panelRows[1] = battlers[i].hp + "/" + battlers[i].maxHp;
				panelRows[2] = battlers[i].mp + "/" + battlers[i].maxMp;

				int panelWidth = 0;
				for (int r = 0; r < 3; r++) {
					if (graphics.getFont().stringWidth(panelRows[r]) > panelWidth) {
						panelWidth = graphics.getFont().stringWidth(panelRows[r]);
					}
				}
				col -= panelWidth;

				UiDraw.drawFrame(graphics, col, 5, panelWidth, rowHeight * 3);
				for (int r = 0; r < 3; r++) {
					if (r == 1 && battlers[i].hp < battlers[i].maxHp / 2
							&& !blinkPhase) {
						UiDraw.drawOutlinedText(graphics, panelRows[r], col,
								5 + rowHeight * r, 0xff0000, UiDraw.shadowColor);
					} else {
						UiDraw.drawOutlinedText(graphics, panelRows[r], col,
								5 + rowHeight * r, UiDraw.textColor,
								UiDraw.shadowColor);
					}
				}
			}

			// The command box shows only the label under the cursor and is sized for two wide
			// characters, the length of every label.
			UiDraw.drawFrame(graphics, 116, 183 + addY,
					GameCanvas.wideCharWidth * 2 + 10,
					GameCanvas.fontHeight + 5);

			menuSprite.setAnimState(menuCursor, true);
			menuSprite.drawAt(graphics, 110, 206 + addY);

			// The label is drawn in black one pixel down and right, then in white, giving a drop
			// shadow.
			graphics.setColor(0);
			graphics.drawString(commandLabels[menuCursor], 118, 185 + addY, 0);
			graphics.setColor(0xffffff);
			graphics.drawString(commandLabels[menuCursor], 117, 184 + addY, 0);
		}
	}

	/**
	 * Draw order matters: background, then battlers in depth order, then the floating numbers and
	 * particles of ScreenEffect, then the panels on top. Every animation loop calls this once per
	 * frame, which also advances the blink.
	 */
	public void drawFrame() {
		drawBackground();
		drawBattlersSorted();
		ScreenEffect.renderAll(graphics);
		drawStatusPanel();
		blinkPhase = !blinkPhase;
	}

	/**
	 * Plays the given number of frames without changing any state of its own, so spawned
	 * ScreenEffect particles can run their course.
	 */
	private void animate(int frames) {
		for (int i = 0; i < frames; i++) {
			GameLoop.beginFrame();
			drawFrame();
			canvas.repaintNow();
			GameLoop.endFrame();
		}
	}

	/**
	 * Draws one slot's sprite centred on slotX with its bottom edge 5 pixels below slotY, then a
	 * row of status icons along the sprite's top edge, 10 pixels apart, one per active status
	 * whose skillId is not negative. A highlighted slot is skipped entirely on blink frames, icons
	 * included. Nothing is drawn when the chosen image is null, which playAttackAnim relies on to
	 * hide the lead.
	 */
	private void drawBattler(int index) {
		Monster m = battlers[index];
		int posX = slotX[index];
		int posY = slotY[index];
		boolean shouldFlip = mirrored[index];
		boolean isNear = useBattleImage[index];

		if (m == null)
			return;

		int imgHeight = 48;
		int imgWidth = 0;
		int drawX = posX;
		Image activeImg;
		if (isNear) {
			if (m.battleImage != null) {
				imgHeight = m.battleImage.getHeight();
				imgWidth = m.battleImage.getWidth();
			}
			activeImg = m.battleImage;
		} else {
			if (m.image != null) {
				imgHeight = m.image.getHeight();
				imgWidth = m.image.getWidth();
			}
			activeImg = m.image;
		}

		int drawY = posY - imgHeight + 5;

		int offset = imgWidth / 2;

		// Targeted battlers blink.
		if (isTargeted(index) && blinkPhase) {
			activeImg = null;
		}

		if (activeImg != null) {
			if (shouldFlip) {
				canvas.drawTransformed(activeImg, drawX - offset, drawY, true, false);
			} else {
				graphics.drawImage(activeImg, drawX - offset, drawY, 0);
			}

			int spriteX = drawX - offset;
			for (int i = 0; i < 5; i++) {
				if (battlers[index].activeSkills[i] != null
						&& battlers[index].activeSkills[i].skillId >= 0) {
					bulletSprites[index].setAnimState(
							battlers[index].activeSkills[i].skillId, false);
					bulletSprites[index].drawAt(graphics, spriteX, drawY);
					bulletSprites[index].advanceFrame();
					spriteX += 10;
				}
			}
		}

		activeImg = null;
	}

	/**
	 * Fills a 10-pixel-tall ellipse centred under the slot, as wide as the chosen image or 34
	 * pixels when that image is null.
	 */
	private void drawShadow(int index) {
		Monster m = battlers[index];
		int posX = slotX[index];
		int posY = slotY[index];
		boolean shouldFlip = mirrored[index];
		boolean isNear = useBattleImage[index];

		if (m == null)
			return;

		int imgWidth = 34;
		int drawX = posX;
		if (isNear) {
			if (m.battleImage != null) {
				imgWidth = m.battleImage.getWidth();
			}
		} else if (m.image != null) {
			imgWidth = m.image.getWidth();
		}

		int offset = imgWidth / 2;
		graphics.setColor(0x2b1900);
		graphics.fillArc(drawX - offset, posY - 5, imgWidth, 10, 0, 360);
	}

	/**
	 * Maps each angle onto an ellipse centred at (120, 213) with a horizontal radius of 97 and a
	 * vertical radius of 30; table entries are shifted right by 12, so they work as fixed-point
	 * fractions. Adding 1800 before the modulo keeps angles down to -1800 inside 0 to 359. The
	 * quadrant then picks image and mirroring: the first and last quarters use battleImage, the
	 * middle two use image, and the second half is mirrored.
	 */
	private void updateSlots() {
		for (int i = 0; i < 6; i++) {
			// Battlers sit on an ellipse around the screen center.
			int angle = (angles[i] + 1800) % 360;
			slotX[i] = GameLoop.sinTable[angle] * 97 >> 12;
			// The vertical term reads the table at 90 degrees minus the angle, a quarter turn away
			// from the horizontal one; angle 15 reads entry 15 for x and entry 75 for y.
			slotY[i] = GameLoop.sinTable[(360 - angle + 90) % 360] * 30 >> 12;
			slotX[i] += 120;
			slotY[i] += 213;

			// Angle 200, for example, falls in quadrant 2 and is drawn with image, mirrored.
			int quadrant = angle / 90;
			if (quadrant == 0) {
				useBattleImage[i] = true;
				mirrored[i] = false;
			} else if (quadrant == 1) {
				useBattleImage[i] = false;
				mirrored[i] = false;
			} else if (quadrant == 2) {
				useBattleImage[i] = false;
				mirrored[i] = true;
			} else {
				useBattleImage[i] = true;
				mirrored[i] = true;
			}
		}

		// The background follows slot 0, so it scrolls as the ring carries the lead around.
		pushScroll(slotX[0]);
	}

	/**
	 * scrollX becomes the value pushed two calls earlier; two calls with the same value, as in
	 * runBattle's intro, leave scrollX at the value pushed one frame before.
	 */
	private void pushScroll(int v) {
		scrollX = scrollHistory[0];
		scrollHistory[0] = scrollHistory[1];
		scrollHistory[1] = v;
	}

	/**
	 * Sorts slot numbers by slotY ascending, so battlers higher on the screen are painted first
	 * and nearer ones overlap them. All shadows are drawn before any sprite, so no shadow covers a
	 * neighbour's sprite.
	 */
	private void drawBattlersSorted() {
		int[] slotOrder = { 0, 1, 2, 3, 4, 5 };
		int i, j, tmp;
		for (i = 0; i < 6; i++) {
			for (j = i + 1; j < 6; j++) {
				if (slotY[slotOrder[i]] > slotY[slotOrder[j]]) {
					tmp = slotOrder[i];
					slotOrder[i] = slotOrder[j];
					slotOrder[j] = tmp;
				}
			}
		}

		for (i = 0; i < 6; i++) {
			drawShadow(slotOrder[i]);
		}
		for (i = 0; i < 6; i++) {
			drawBattler(slotOrder[i]);
		}
		slotOrder = null;
	}

	/**
	 * Frees the map tileset and every map object's animation before loading battle images, running
	 * the collector between steps and drawing the loading tip at rising values from 0 to 100. Each
	 * occupied slot has its statuses cleared, its images loaded and a fresh AiProfile built. An
	 * exception inside the try block is printed and setup goes on with the sprite lookups after
	 * it.
	 */
	private void setupBattle(Monster myPet, Monster foe1, Monster foe2) {
		UiDraw.drawTip(graphics, 0);
		GameScreen.mapView.unloadTileset();
		GameLoop.collectGarbage();
		UiDraw.drawTip(graphics, 10);

		for (int i = 0; i < MapObject.count; i++) {
			if (MapObject.objects[i] != null)
				MapObject.objects[i].releaseAnimation();
		}
		UiDraw.drawTip(graphics, 15);
		try {
			bulletSprites = new MapObject[6];
			for (int i = 0; i < 6; i++) {
				bulletSprites[i] = MapObject.find("buff");
			}

			UiDraw.drawTip(graphics, 20);
			leadPet = GameState.mainMonster;
			partyPets = GameState.monsters;
			partyIndex = GameState.ballCount;

			arrowSprite = MapObject.find("arrow");

			battlers[0] = leadPet;

			// Slot 1 gets the party pet at GameState.ballCount only when that index is not
			// negative.
			if (partyIndex >= 0) {
				battlers[1] = partyPets[partyIndex];
			} else {
				battlers[1] = null;
			}

			battlers[2] = null;
			battlers[3] = myPet;
			battlers[4] = foe1;
			battlers[5] = foe2;
			UiDraw.drawTip(graphics, 25);

			for (int s = 0; s < 6; s++) {
				if (battlers[s] == null)
					continue;
				battlers[s].clearSkills();
				battlers[s].loadImages();
				aiProfiles[s] = null;
				aiProfiles[s] = new AiProfile(battlers[s].initialTrait);
			}
			UiDraw.drawTip(graphics, 40);
			GameLoop.collectGarbage();
			// Tileset indexes 0 to 5 pick the matching background pair; any other index falls back
			// to the third pair.
			if (GameScreen.mapView.tilesetIndex == 0) {
				groundImage = Image.createImage(frontBgPaths[0]);
				skyImage = Image.createImage(backBgPaths[0]);
			} else if (GameScreen.mapView.tilesetIndex == 1) {
				groundImage = Image.createImage(frontBgPaths[1]);
				skyImage = Image.createImage(backBgPaths[1]);
			} else if (GameScreen.mapView.tilesetIndex == 2) {
				groundImage = Image.createImage(frontBgPaths[2]);
				skyImage = Image.createImage(backBgPaths[2]);
			} else if (GameScreen.mapView.tilesetIndex == 3) {
				groundImage = Image.createImage(frontBgPaths[3]);
				skyImage = Image.createImage(backBgPaths[3]);
			} else if (GameScreen.mapView.tilesetIndex == 4) {
				groundImage = Image.createImage(frontBgPaths[4]);
				skyImage = Image.createImage(backBgPaths[4]);
			} else if (GameScreen.mapView.tilesetIndex == 5) {
				groundImage = Image.createImage(frontBgPaths[5]);
				skyImage = Image.createImage(backBgPaths[5]);
			} else {
				groundImage = Image.createImage(frontBgPaths[2]);
				skyImage = Image.createImage(backBgPaths[2]);
			}
			UiDraw.drawTip(graphics, 60);
			GameLoop.collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		menuSprite = MapObject.find("fui");
		missSprite = MapObject.find("mhit");
		hitEffect = MapObject.find("phit");
		// Opponent levels are copied now, before any of slots 3 to 5 can be emptied.
		enemyLevels[0] = 0;
		enemyLevels[1] = 0;
		enemyLevels[2] = 0;

		if (battlers[3] != null)
			enemyLevels[0] = battlers[3].level;
		if (battlers[4] != null)
			enemyLevels[1] = battlers[4].level;
		if (battlers[5] != null)
			enemyLevels[2] = battlers[5].level;
		UiDraw.drawTip(graphics, 80);
		ScreenEffect.loadNumberImages();
		UiDraw.drawTip(graphics, 100);
		GameLoop.collectGarbage();
	}

	/**
	 * Undoes setupBattle in reverse: clears statuses on the main monster and on GameState.monsters
	 * below purchaseLevel1, disposes the battle sprites, releases the images of the lead, the
	 * first three party pets, every fallen and every remaining battler, then reloads the tileset
	 * and map animations and fades the map back in. Every entry of battlers and fallen is nulled,
	 * so the next battle starts empty.
	 */
	private void teardownBattle() {
		UiDraw.drawTip(graphics, 0);
		turnOrder = null;
		if (arrowSprite != null)
			arrowSprite.dispose();
		arrowSprite = null;
		GameState.mainMonster.clearSkills();

		for (int i = 0; i < GameState.purchaseLevel1; i++) {
			if (GameState.monsters[i] != null)
				GameState.monsters[i].clearSkills();
		}

		if (bulletSprites != null) {
			for (int i = 0; i < 6; i++) {
				if (bulletSprites[i] != null) {
					bulletSprites[i].dispose();
					bulletSprites[i] = null;
				}
			}
		}
		UiDraw.drawTip(graphics, 20);
		bulletSprites = null;
		if (menuSprite != null)
			menuSprite.dispose();
		menuSprite = null;
		if (missSprite != null)
			missSprite.dispose();
		missSprite = null;
		if (hitEffect != null)
			hitEffect.dispose();
		hitEffect = null;
		UiDraw.drawTip(graphics, 30);
		groundImage = null;
		skyImage = null;
		leadPet.releaseImages();
		leadPet = null;
		GameLoop.collectGarbage();

		for (int i = 0; i < 3; i++) {
			if (partyPets[i] != null)
				partyPets[i].releaseImages();
		}

		partyPets = null;

		for (int i = 0; i < 6; i++) {
			if (fallen[i] != null)
				fallen[i].releaseImages();
			fallen[i] = null;
			if (battlers[i] != null)
				battlers[i].releaseImages();
			battlers[i] = null;
		}
		GameLoop.collectGarbage();
		ScreenEffect.clearNumberImages();
		UiDraw.drawTip(graphics, 40);
		GameLoop.collectGarbage();
		GameScreen.mapView.loadTileset();
		UiDraw.drawTip(graphics, 80);
		GameLoop.collectGarbage();
		for (int i = 0; i < MapObject.count; i++) {
			if (MapObject.objects[i] != null)
				MapObject.objects[i].initAnimation();
		}
		UiDraw.drawTip(graphics, 100);
		GameLoop.collectGarbage();
		GameScreen.instance.drawFadeIn();
	}

	/**
	 * Returns 0 on a win, 1 on a loss and 2 after a successful flee; diff sets both fleeChance and
	 * encounterLevel. Before returning it hands out rewards, restores knocked-out pets to 1 hp and
	 * calls teardownBattle.
	 */
	public int runBattle(Monster myPet, Monster foe1, Monster foe2,
			byte diff) {
		// Five transition frames alternate the map view with a white screen.
		for (int i = 0; i < 5; i++) {
			GameLoop.beginFrame();
			if (i % 2 == 1) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
			} else {
				GameScreen.instance.drawFrame();
			}
			canvas.repaintNow();
			GameLoop.endFrame();
		}

		GameScreen.instance.showFadeOut();
		fleeChance = diff;
		encounterLevel = diff;
		menuCursor = 0;
		targetMask = 0;
		int outcome = 0;
		setupBattle(myPet, foe1, foe2);
		GameState.playMusic(6);
		int topBar = 159;
		int bottomBar = 160;
		// Each of the 10 intro frames turns all slots by 36 degrees, one full turn in total, so
		// every slot ends at its starting angle while two black bars open from the middle by 32
		// pixels each per frame.
		for (int i = 0; i < 10; i++) {
			GameLoop.beginFrame();

			for (int s = 0; s < 6; s++) {
				angles[s] = (angles[s] + 36) % 360;
			}
			// Two calls per frame shift the scroll delay line twice, so the background trails the
			// lead by one frame instead of two.
			updateSlots();
			updateSlots();
			drawFrame();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, topBar);
			graphics.fillRect(0, bottomBar, 240, 320);
			topBar -= 32;
			bottomBar += 32;
			canvas.repaintNow();
			GameLoop.endFrame();
		}
		// Group-skill anchors, taken once here while the ring sits at its starting angles.
		leadX = slotX[0];
		leadY = slotY[0];
		enemyX = slotX[4];
		enemyY = slotY[4];
		boolean ended = false;
		// menuMode 0 is the top menu and 1 a command submenu. phase 0 takes the lead's command, 1
		// the reserve's, 2 hides the menu, 3 runs the enemy AI and 4 plays the round; a round that
		// returns 4 sends phase back to 0.
		int menuMode = 0;
		int phase = 0;
		while (!ended) {
			GameLoop.beginFrame();
			GameState.playMusic(6);
			// The end checks run before each frame is drawn; a break here sets the result, which
			// is recomputed after the loop from the same slots.
			if (battlers[0] == null) {
				outcome = 1;
				break;
			}
			if ((battlers[3] == null) && (battlers[4] == null)
					&& (battlers[5] == null)) {
				outcome = 0;
				break;
			}

			drawFrame();

			if (phase == 0) {
				showMenu = true;
				setTargetMask(-1);
				updateSlots();
				// The arrow sits above the lead at its battleImage height, so slot 0's battle
				// image must be loaded.
				arrowSprite.drawAt(graphics, slotX[0], slotY[0] - battlers[0].battleImage.getHeight());
				arrowSprite.advanceFrame();
			}
			if (phase == 1) {
				if (battlers[1] != null) {
					setTargetMask(-1);
					arrowSprite.drawAt(graphics, slotX[1], slotY[1] - battlers[1].battleImage.getHeight());
					arrowSprite.advanceFrame();
				} else {
					// With no reserve pet, phase 1 moves on at once and the round starts after the
					// lead's command alone.
					phase++;
				}
			}

			if (phase == 2) {
				phase++;
				showMenu = false;
			}

			if (phase == 3) {
				runEnemyAI();
				phase++;
			}

			if (phase == 4) {
				setTargetMask(-1);
				outcome = playRound();
				if (outcome != 4) {
					break;
				}
				phase = 0;
				menuMode = 0;
				menuCursor = 0;
				showMenu = true;
			}

			// isKeyPressed codes 64 and 1 move the cursor back and 4 and 16 forward;
			// isSoftKeyAltPressed confirms and isLeftSoftKeyPressed goes back.
			if (phase <= 1) {
				if (canvas.isKeyPressed(64)) {
					menuCursor--;
				} else if (canvas.isKeyPressed(1)) {
					menuCursor--;
				} else if (canvas.isKeyPressed(4)) {
					menuCursor++;
				} else if (canvas.isKeyPressed(16)) {
					menuCursor++;
				} else if (canvas.isSoftKeyAltPressed()) {
					// Fight opens the lead's submenu with the cursor on attack, index 4.
					if (menuCursor == 0) {
						menuMode = 1;
						menuCursor = 4;
					} else if (menuCursor == 1) {
						// A swap takes the turn of both player slots: their actions are cleared
						// and phase skips to 2, but only when the reserve really changed, so a
						// refused or cancelled swap leaves the player in the menu.
						int oldIndex = partyIndex;
						swapReservePet();
						actions[0] = -1;
						actions[1] = -1;
						if (oldIndex != partyIndex)
							phase += 2;
					} else if (menuCursor == 2) {
						// Flee is stored as the lead's action and skips the reserve; performAction
						// rolls for it when the lead's turn comes.
						actions[0] = 2;
						actions[1] = -1;
						phase += 2;
					} else if (menuCursor == 3) {
						// The battle menu is hidden while the party screen draws over the battle.
						showMenu = false;
						GameScreen.instance.showPartyMenu(true);
						showMenu = true;
					} else if ((menuCursor == 4) || (menuCursor == 8)) {
						// One branch serves both the lead (phase 0, index 4) and the reserve
						// (phase 1, index 8), since the action goes to actions[phase]. A cursor of
						// 99 makes the wrap step below jump to the first entry of the next
						// submenu: 99 is above 10, so in phase 1 it becomes 8.
						if (selectEnemyTarget(phase)) {
							actions[phase] = 0;
							phase++;
							menuCursor = 99;
						}
					} else if ((menuCursor == 5) || (menuCursor == 9)) {
						// A cancelled skill also sets 99, which in phase 0 wraps to 4 and puts the
						// cursor back on attack.
						actions[phase] = chooseSkill(phase);
						if (actions[phase] >= 0)
							phase++;
						menuCursor = 99;
					} else if ((menuCursor == 6) || (menuCursor == 10)) {
						actions[phase] = 1;
						phase++;
						menuCursor = 99;
					} else if (menuCursor == 7) {
						// Codes of 2000 or more are accepted; anything lower, as from a cancel,
						// leaves the lead choosing.
						actions[phase] = chooseItem();
						if (actions[phase] >= 2000)
							phase++;
					}
				} else if (canvas.isLeftSoftKeyPressed()) {
					// Back leaves the lead's submenu, or from the reserve's turn returns to the
					// lead's top menu; an action already stored for the lead is kept.
					if ((menuMode == 1) && (phase == 0)) {
						menuMode = 0;
					} else if (phase == 1) {
						phase = 0;
						menuMode = 0;
					}
				}

				// Wrapping keeps the cursor inside the active list, 0 to 3, 4 to 7 or 8 to 10:
				// moving back from 4 gives 3, which is below 4 and wraps to 7.
				if (menuMode == 0) {
					if (menuCursor < 0)
						menuCursor = 3;
					else if (menuCursor > 3)
						menuCursor = 0;
				} else if (phase == 0) {
					if (menuCursor < 4)
						menuCursor = 7;
					else if (menuCursor > 7)
						menuCursor = 4;
				} else if (phase == 1) {
					if (menuCursor < 8)
						menuCursor = 10;
					else if (menuCursor > 10)
						menuCursor = 8;
				} else if (phase > 1) {
					menuCursor = 0;
				}

			}

			canvas.repaintNow();
			GameLoop.endFrame();
		}

		UiDraw.setBoundsPreset(7);
		// The slot checks override the returned result: an empty opponent side counts as a win and
		// an empty slot 0 as a loss.
		if (battlers[0] == null)
			outcome = 1;
		else if ((battlers[3] == null) && (battlers[4] == null)
				&& (battlers[5] == null))
			outcome = 0;

		// Pets knocked out in battle are left with 1 hp; the same floor is applied again after
		// teardownBattle.
		if (GameState.mainMonster.hp < 0)
			GameState.mainMonster.hp = 1;
		for (int i = 0; i < 3; i++) {
			if ((GameState.monsters[i] != null)
					&& (GameState.monsters[i].hp <= 0))
				GameState.monsters[i].hp = 1;
		}

		if (outcome == 2) {
			UiDraw.showSystemMessage("逃跑成功！");
		} else if (outcome == 1) {
			// A loss increments GameState.recordInt3 and saves the game at once.
			GameState.recordInt3++;
			GameState.saveGameState();
			UiDraw.showSystemMessage("失败了！");
		} else if (outcome == 0) {
			String msg = "战斗胜利！";
			// Each living party pet below 100 affinity gains one point and gets its own line in
			// the message, lines joined by '|'.
			for (int i = 0; i < 3; i++) {
				if (GameState.monsters[i] != null
						&& GameState.monsters[i].hp > 0
						&& GameState.monsters[i].affinity < 100) {
					msg = msg + "|" + GameState.monsters[i].monsterName
							+ "亲和度 +1";
					GameState.monsters[i].affinity++;
				}
			}
			UiDraw.showSystemMessage(msg);

			byte leadNature = battlers[0].nature;
			byte partyNature = 0;
			int weather = 0;
			if (battlers[1] != null) {
				partyNature = battlers[1].nature;
			}
			// The reward comes from the lead's level, the three saved opponent levels and both
			// natures, with weather always 0. With a reserve pet present each pet gets half of its
			// own calcReward result, so a result of 120 gives the lead 60.
			int award = GameState.calcReward(battlers[0].level, enemyLevels[0],
					enemyLevels[1], enemyLevels[2], leadNature, partyNature, weather);
			if (battlers[1] != null) {
				award /= 2;
			}
			battlers[0].gainExp(award);
			if (battlers[1] != null) {
				int award2 = GameState.calcReward(battlers[1].level,
						enemyLevels[0], enemyLevels[1], enemyLevels[2], leadNature,
						partyNature, weather) / 2;
				battlers[1].gainExp(award2);
			}
			// Only enemies knocked out into fallen can be recruited. Captured enemies are not in
			// fallen because attemptCapture clears their slot there.
			offerRecruit(fallen[3]);
			offerRecruit(fallen[4]);
			offerRecruit(fallen[5]);
		}

		teardownBattle();

		if (GameState.mainMonster.hp <= 0)
			GameState.mainMonster.hp = 1;
		for (int i = 0; i < 3; i++) {
			if ((GameState.monsters[i] != null)
					&& (GameState.monsters[i].hp <= 0)) {
				GameState.monsters[i].hp = 1;
			}
		}
		return outcome;
	}

	/**
	 * Offers to take in a defeated opponent, restored to full hp first. The chance, compared with
	 * randomInt(0, 1000), depends on stage (id mod 10, with 0 read as 10): stages 1 to 3 give 100,
	 * cut to 60 above level 10 and 30 above level 20; 5 and 6 give 15, 7 and 8 give 10, 9 gives 5,
	 * and 4 or 10 never join. A stage 2 opponent at level 15 joins only on a roll below 60.
	 */
	private void offerRecruit(Monster f) {
		if (fleeChance <= 0)
			return;
		if (f == null)
			return;
		f.hp = f.maxHp;
		int stage = f.id % 10;
		if (stage == 0)
			stage = 10;
		int chance = 0;
		int cap = 0;
		if (stage < 4) {
			chance = 100;
			if (f.level > 10)
				chance = 60;
			if (f.level > 20)
				chance = 30;
		} else if ((stage == 5) || (stage == 6)) {
			chance = 15;
		} else if ((stage == 7) || (stage == 8)) {
			chance = 10;
		} else if (stage == 9) {
			chance = 5;
		}
		if (chance <= 0)
			return;
		int roll = GameLoop.randomInt(0, 1000);
		if (roll < chance) {
			UiDraw.showSystemMessage(f.monsterName + "非常崇拜你，想和你一起冒险，要收留它吗？");
			if (UiDraw.isYesSelected(graphics)) {
				GameScreen.instance.addMonster(f);
			}
		}
	}

	/**
	 * Lists living pets among the first three party slots other than the current reserve and makes
	 * the chosen one the new reserve, in slot 1 and in GameState.ballCount. A pet whose stage (id
	 * mod 10, 0 read as 10) is above GameState.purchaseLevel2 plus one is refused with
	 * showError(2): with purchaseLevel2 at 2, stages up to 3 may fight.
	 */
	private void swapReservePet() {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (i != partyIndex) {
				if ((partyPets[i] != null) && (partyPets[i].hp > 0))
					count++;
			}
		}

		if (count <= 0) {
			UiDraw.drawColoredText(graphics, "没有可以参战的宠物了。");
			return;
		}

		String[] options = new String[count];
		int[] indices = new int[count];
		int c = 0;
		for (int i = 0; i < 3; i++) {
			if (i != partyIndex) {
				if ((partyPets[i] != null) && (partyPets[i].hp > 0)) {
					options[c] = partyPets[i].monsterName;
					indices[(c++)] = i;
				}
			}
		}

		UiDraw.setBoundsPreset(8);
		int choice = UiDraw.selectValueByIndex(graphics, options, indices);
		if (choice >= 0) {
			int stage = GameState.monsters[choice].id % 10;
			if (stage == 0)
				stage = 10;
			if (GameState.purchaseLevel2 + 1 < stage) {
				GameState.showError(2);
			} else {
				GameState.ballCount = choice;
				partyIndex = choice;
				battlers[1] = partyPets[partyIndex];
				battlers[1].loadImages();
			}
		}
	}

	/**
	 * who is the acting slot, 0 or 1. Returns 1000 plus the skill id, or -1 when the pet knows no
	 * skill, the list is cancelled or its mp is below the skill's range field, the same value
	 * performAction later deducts. The skill's slot field picks the target picker: 0 one enemy, 1
	 * all enemies, 2 a front ally, 3 both player slots, 4 the caster itself.
	 */
	private int chooseSkill(int who) {
		int skill = 0;
		int count = battlers[who].countLearnedSkills();
		if (count <= 0) {
			UiDraw.drawDialog(graphics, "系统", "还不会任何技能。", -1);
			return -1;
		}
		String[] titles = battlers[who].getSkillLabels();
		int[] values = battlers[who].getSkillIds();
		Skill sk;
		// The skill list is shown again whenever the target selection is cancelled.
		do {
			UiDraw.setBoundsPreset(9);
			skill = UiDraw.selectValueByIndex(graphics, titles, values);
			if (skill < 0)
				return -1;

			sk = Skill.loadSkill(skill);
			System.out.println("res:" + skill + " " + sk.slot);
			if (battlers[who].mp < sk.range) {
				UiDraw.drawDialog(canvas.frameGraphics, "系统", "魔力不足。", -1);
				return -1;
			}
		} while ((sk.slot != 0 || !selectEnemyTarget(who))
				&& (sk.slot != 1 || !selectEnemyGroup(who))
				&& (sk.slot != 2 || !selectFrontAlly(who))
				&& (sk.slot != 3 || !selectFriendlyGroup(who))
				&& (sk.slot != 4 || !selectSelf(who)));
		if (skill >= 0)
			skill += 1000;
		System.out.println("M" + who + " will case skill " + skill);
		return skill;
	}

	/**
	 * Offers items of category 2 or 3 from the first 100 slots, except item id 207, labelled with
	 * their count when above one. Returns 2000 plus the item slot, or the negative choice when
	 * cancelled. Ids 121 to 125 need an enemy chosen first and ids 141 to 152 a front ally, both
	 * stored in targets[0] since only the lead uses items.
	 */
	private int chooseItem() {
		int choice = 0;
		int usable = 0;
		for (int i = 0; i < 100; i++) {
			if ((Item.getItem(i) != null)
					&& (Item.getItem(i).getCategory() > 1)
					&& (Item.getItem(i).getCategory() < 4)
					&& (Item.getItem(i).getItemId() != 207)) {
				usable++;
			}
		}
		String[] names = new String[usable];
		int[] slots = new int[usable];
		int idx = 0;
		for (int i = 0; i < 100; i++) {
			if ((Item.getItem(i) != null)
					&& (Item.getItem(i).getCategory() > 1)
					&& (Item.getItem(i).getCategory() < 4)
					&& (Item.getItem(i).getItemId() != 207)) {
				names[idx] = Item.getItem(i).getName();
				if (Item.getItem(i).getQuantity() > 1)
					names[idx] = (names[idx] + "x" + Item.getItem(i)
							.getQuantity());
				slots[(idx++)] = i;
			}
		}
		UiDraw.setBoundsPreset(9);
		choice = UiDraw.selectValueByIndex(graphics, names, slots);

		if (choice >= 0) {
			int cat = Item.getItem(choice).getCategory();
			int itemId = Item.getItem(choice).getItemId();
			if (cat <= 1) {
				String[] equipOpts = new String[2];
				equipOpts[0] = "装备";
				equipOpts[1] = "取消";
				if (UiDraw.runMenu(graphics, equipOpts) == 1) {
					choice = -1;
				}
			} else if ((cat == 2) || (cat == 3)) {
				if ((itemId >= 121) && (itemId <= 125)) {
					if (!selectEnemyTarget(0))
						return -1;
				} else if ((itemId >= 141) && (itemId <= 152)
						&& (!selectFrontAlly(0)))
					return -1;
			}
		}

		if (choice >= 0)
			choice += 2000;
		return choice;
	}

	/**
	 * Runs each slot's action in turnOrder and stops at the first result other than 4, which is
	 * returned. Afterwards it turns the ring back, shows a floating number for the hp and mp
	 * change of each active status and lets every battler's statuses tick.
	 */
	private int playRound() {
		int outcome = 4;

		sortTurnOrder();
		updateSlots();

		for (int i = 0; i < 6; i++) {
			outcome = performAction(turnOrder[i]);
			if (outcome != 4) {
				break;
			}

		}

		// momentum equals the total turn applied this round, because each action tweened only
		// momentum minus lastMomentum; turning by its negative restores the starting angles.
		tweenSlots(10, -momentum);

		lastMomentum = 0;
		momentum = 0;

		for (int s = 0; s < 6; s++) {
			int posY = slotY[s];
			int posX = slotX[s];

			if (battlers[s] != null) {
				for (int i = 0; i < 5; i++) {
					StatusEffect status = battlers[s].activeSkills[i];
					if (status != null) {
						// Numbers rise from the slot, each further one 10 pixels higher; style 5
						// is used for hp gains, 3 for hp losses and 6 for mp.
						if (status.hpGain > 0) {
							ScreenEffect.spawn(posX, posY,
									0, -2, 0, 2, 0, 10, status.hpGain, 5, 0, 0);
							posY -= 10;
						} else if (status.hpGain < 0) {
							ScreenEffect.spawn(posX, posY,
									0, -2, 0, 2, 0, 10, status.hpGain, 3, 0, 0);
							posY -= 10;
						}
						if (status.mpGain > 0) {
							ScreenEffect.spawn(posX, posY,
									0, -2, 0, 2, 0, 10, status.mpGain, 6, 0, 0);
							posY -= 10;
						} else if (status.mpGain < 0) {
							ScreenEffect.spawn(posX, posY,
									0, 2, 0, 2, 0, 10, status.mpGain, 6, 0, 0);
							posY -= 10;
						}
					}
				}
				battlers[s].tickSkills();
			}
		}
		return outcome;
	}

	/**
	 * The inner scan reuses i, and bI restores it before the swap. Against the current best slot
	 * j, an occupied slot replaces an empty one, and among occupied slots the winner has the
	 * higher speed after each active status's speedBoost is applied through GameLoop.applyModifier
	 * and the side factor below.
	 */
	private void sortTurnOrder() {
		int i, j;
		if (turnOrder == null) {
			turnOrder = new int[6];
		}

		for (i = 0; i < 6; i++) {
			turnOrder[i] = i;
		}

		StatusEffect aBuff = null;
		StatusEffect bBuff = null;
		// Selection sort by effective speed, empty slots last.
		for (i = 0; i < 6; i++) {
			j = i;

			int bI = i;
			for (i = i; i < 6; i++) {
				if ((battlers[turnOrder[j]] == null)
						&& (battlers[turnOrder[i]] != null)) {
					j = i;
				}

				int score = 0;
				int topScore = 0;
				byte nature = 0;
				byte topNature = 0;
				if (battlers[turnOrder[i]] != null) {
					score = battlers[turnOrder[i]].speed;
					nature = battlers[turnOrder[i]].nature;
				}
				if (battlers[turnOrder[j]] != null) {
					topScore = battlers[turnOrder[j]].speed;
					topNature = battlers[turnOrder[j]].nature;
				}
				aBuff = null;
				bBuff = null;
				for (int b = 0; b < 5; b++) {
					if (battlers[turnOrder[i]] != null) {
						aBuff = battlers[turnOrder[i]].activeSkills[b];
					}
					if (battlers[turnOrder[j]] != null) {
						bBuff = battlers[turnOrder[j]].activeSkills[b];
					}

					if (aBuff != null) {
						score = GameLoop.applyModifier(score, aBuff.speedBoost);
					}
					if (bBuff != null) {
						topScore = GameLoop.applyModifier(topScore, bBuff.speedBoost);
					}
				}
				// Speed is scaled by its own side's balance factor in thousandths. A speed of 50
				// with a factor of 1200 becomes 60. Strict > keeps the earlier slot on ties.
				if (turnOrder[i] < 3) {
					score = score
							* GameState.balanceTable.getBonus(0, 0, 1, nature)
							/ 1000;
					topScore = topScore
							* GameState.balanceTable.getBonus(0, turnOrder[j] < 3 ? 0 : 1, 1, topNature)
							/ 1000;
				} else {
					score = score
							* GameState.balanceTable.getBonus(0, 1, 1, nature)
							/ 1000;
					topScore = topScore
							* GameState.balanceTable.getBonus(0, turnOrder[j] < 3 ? 0 : 1, 1, topNature)
							/ 1000;
				}
				if ((battlers[turnOrder[i]] != null) && (score > topScore)) {
					j = i;
				}
			}
			i = bI;
			int temp = turnOrder[i];
			turnOrder[i] = turnOrder[j];
			turnOrder[j] = temp;
		}
	}

	/**
	 * Called once per targeted action, so numbers from an earlier action never carry into the next
	 * one.
	 */
	private void clearDamage() {
		for (int i = 0; i < 6; i++) {
			hitDamage[i] = 0;
			selfDamage[i] = 0;
		}
	}

	/**
	 * Returns 4 to continue, 2 when the flee succeeds and 1 when the lead is gone after the
	 * action; an empty slot, or an action with no living target, returns 4 and does nothing.
	 */
	private int performAction(int who) {
		critical = false;
		if (battlers[who] == null) {
			return 4;
		}
		if (actions[who] == 2) {
			// fleeChance is a percent: at 50, one failed attempt raises it to 75 and a second to
			// 100.
			if (GameLoop.randomInt(0, 100) < fleeChance) {
				return 2;
			}

			if (fleeChance > 0)
				fleeChance += 25;
			UiDraw.drawDialog(canvas.frameGraphics, GameState.mainMonster.monsterName,
					"啊！逃跑失败了。", 1);
			return 4;
		}
		// A pet with low affection may disobey.
		if ((who == 1) && (battlers[1] != null)
				&& GameLoop.randomInt(0, 200) < 100 - battlers[1].affinity) {
			if (GameLoop.randomInt(0, 100) < battlers[who].affinity) {
				UiDraw.drawDialog(graphics, "系统", battlers[who].monsterName
						+ "不喜欢你。", -1);
				actions[who] = 0;
				int enemy;
				// Rolls opponent slots 3 to 5 until one is occupied, stopping if the whole side is
				// empty.
				for (enemy = GameLoop.randomInt(0, 100) % 3 + 3; battlers[enemy] == null;
						enemy = GameLoop.randomInt(0, 100) % 3 + 3) {
					if ((battlers[3] == null) && (battlers[4] == null)
							&& (battlers[5] == null))
						break;
				}

				// setTargetMask ORs bits in, so clearing first leaves only the chosen slot before
				// the mask is copied to targets and cleared again.
				setTargetMask(-1);
				setTargetMask(enemy);
				targets[who] = targetMask;
				setTargetMask(-1);
			} else if ((GameLoop.randomInt(0, 100) >= 25)
					|| (battlers[who].affinity >= 50)) {
				UiDraw.drawDialog(graphics, "系统", battlers[who].monsterName
						+ "讨厌你，拒绝你的命令。", -1);
				return 4;
			} else {
				UiDraw.showSystemMessage(battlers[who].monsterName
						+ "非常非常R讨厌你W！");
				setTargetMask(-1);
				setTargetMask(0);
				targets[who] = targetMask;
				setTargetMask(-1);
				actions[who] = 0;
			}
		}

		int type = actions[who];
		int target = -1;

		System.out.print("M" + who + " Target:");
		// The first slot in targets that holds a living battler becomes the primary target; the
		// loop also logs the slots it checked.
		for (int i = 0; i < 6; i++) {
			if (hasTargetBit(targets[who], i))
				System.out.print(" M" + i);
			if ((hasTargetBit(targets[who], i)) && battlers[i] != null) {
				System.out.print("*");
				target = i;
				break;
			}
		}
		System.out.println();

		// A player attack whose chosen target has fallen moves to the first living opponent, and
		// targetMask is restored afterwards so the highlight stays as it was.
		if (((target < 0) || (battlers[target] == null)) && (who < 3)
				&& (actions[who] == 0)) {
			for (int i = 3; i < 6; i++) {
				if (battlers[i] != null) {
					target = i;
					int old = targetMask;
					setTargetMask(target);
					targets[who] = targetMask;
					targetMask = old;
					break;
				}
			}
		}

		if ((target >= 0) && (battlers[target] != null)) {
			clearDamage();
			int effect = -1;
			byte effectProb = -1;
			byte effectArg = -1;
			int attack;
			int defense;
			// Statuses can replace either nature with their effectType, where 9 leaves it
			// unchanged; the attacker's attackBoost and the target's magicBoost scale attack and
			// defense. An attacker status with isPassive or isPhysical stops the attack with a
			// dialog and no damage.
			if (type == 0) {
				attack = battlers[who].attack;
				defense = battlers[target].defense;
				byte attackerNature = battlers[who].nature;
				byte targetNature = battlers[target].nature;
				for (int i = 0; i < 5; i++) {
					StatusEffect buff1 = battlers[who].activeSkills[i];
					StatusEffect buff2 = battlers[target].activeSkills[i];
					if (buff1 != null) {
						if (buff1.effectType != 9) {
							attackerNature = buff1.effectType;
						}
						attack = GameLoop.applyModifier(attack, buff1.attackBoost);
						if ((buff1.isPassive) || (buff1.isPhysical)) {
							UiDraw.drawDialog(graphics, "系统", battlers[who].monsterName
									+ "现在无法攻击。", -1);
							return 4;
						}

					}

					if (buff2 != null) {
						if (buff2.effectType != 9) {
							targetNature = buff2.effectType;
						}
						defense = GameLoop.applyModifier(defense, buff2.magicBoost);
					}
				}

				hitDamage[target] = GameState.calcDamage(attack, defense, attackerNature,
						targetNature);

				// A roll below 5 marks a critical hit, which recomputes the damage with defense 0
				// before the element bonus.
				if (GameLoop.randomInt(0, 100) < 5) {
					critical = true;
				}
				if (critical) {
					hitDamage[target] = GameState.calcDamage(attack, 0, attackerNature,
							targetNature);
				}

				hitDamage[target] = GameState.applyElementBonus(attackerNature, targetNature,
						hitDamage[target]);

				// A defending target takes 10 to 50 percent: 40 damage with a roll of 30 becomes
				// 12.
				if (actions[target] == 1) {
					hitDamage[target] = (hitDamage[target] * GameLoop.randomInt(10, 50) / 100);
				}
			} else if (type / 1000 * 1000 == 1000) {
				int skillId = type - 1000;
				Skill sk = Skill.loadSkill(skillId);
				if (battlers[target].findSkillById(sk.duration) != null) {
					sk.level += sk.damage;
				}
				StatusEffect existing = battlers[target].findSkillById(sk.costMp);
				if (existing != null) {
					battlers[target].activeSkills[battlers[target]
					                         .indexOfSkill(existing)].release();
					battlers[target].activeSkills[battlers[target]
					                         .indexOfSkill(existing)] = null;
				}
				effect = sk.cooldown;
				effectProb = sk.priority;
				effectArg = sk.target;
				byte casterNature = battlers[who].nature;
				byte skillElement = sk.element;
				byte targetNature = battlers[target].nature;
				attack = battlers[who].magicAttack;
				// A type 1 (healing) skill cast by an opponent at any player slot is turned back
				// onto the caster.
				if (sk.type == 1) {
					if (who >= 3)
						if ((hasTargetBit(targets[who], 0))
								|| (hasTargetBit(targets[who], 1))
								|| (hasTargetBit(targets[who], 2))) {
							int old = targetMask;
							setTargetMask(who);
							targets[who] = targetMask;
							targetMask = old;
						}
				}
				// Damage is computed for every living targeted slot: the caster's defenseBoost
				// statuses scale its magicAttack, and an isMagic or isPhysical status stops the
				// cast before any mp is taken. Type 1 damage is negated into healing.
				for (int h = 0; h < 6; h++) {
					if (hasTargetBit(targets[who], h)) {
						if (battlers[h] != null) {
							target = h;
							for (int i = 0; i < 5; i++) {
								StatusEffect buff1 = battlers[who].activeSkills[i];
								if (buff1 != null) {
									attack = GameLoop.applyModifier(attack,
											buff1.defenseBoost);
								}
								if ((buff1 != null)
										&& ((buff1.isMagic) || (buff1.isPhysical))) {
									UiDraw.drawDialog(graphics, "系统",
											battlers[who].monsterName
											+ "现在无法释放法术。",
											-1);
									return 4;
								}
							}
							hitDamage[target] = GameState.calcSkillDamage(attack,
									sk.level, skillElement, targetNature);
							hitDamage[target] = GameState.applyElementBonus(casterNature,
									targetNature, hitDamage[target]);
							if (sk.type == 1) {
								hitDamage[target] = (-hitDamage[target]);
							}

						}

					}

				}

				// The mp cost is the skill's range field, the same value chooseSkill checked.
				battlers[who].mp -= sk.range;
			}

			// For each living target, across both battlers' five statuses: an attacker status with
			// cooldown 1 or 3 adds hit times duration over 1000 to selfDamage (hit 80, duration
			// 250 gives 20); a target status with cooldown 2 or 4 turns the hit into healing of
			// hit times duration over 1000. Statuses 34 (plain attacks) and 36 (other actions)
			// reverse the hit, 35 and 37 send the whole hit back to the actor, and each of these
			// four then expires.
			for (int h = 0; h < 6; h++) {
				if (hasTargetBit(targets[who], h)) {
					if (battlers[h] != null) {
						target = h;

						for (int i = 0; i < 5; i++) {
							StatusEffect buff1 = battlers[who].activeSkills[i];
							StatusEffect buff2 = battlers[target].activeSkills[i];
							if ((buff1 != null)
									&& ((buff1.cooldown == 1) || (buff1.cooldown == 3))) {
								selfDamage[who] += hitDamage[target] * buff1.duration
										/ 1000;
							}
							if (buff2 != null) {
								if ((buff2.cooldown == 2)
										|| (buff2.cooldown == 4)) {
									hitDamage[target] = (-hitDamage[target]
											* buff2.duration / 1000);
								}
								if (((buff2.skillId == 34) && (type == 0))
										|| ((buff2.skillId == 36) && (type != 0))) {
									hitDamage[target] = (-hitDamage[target]);
									battlers[target].activeSkills[i].remainingTurns = -1;
								} else if (((buff2.skillId == 35) && (type == 0))
										|| ((buff2.skillId == 37) && (type != 0))) {
									selfDamage[who] = hitDamage[target];
									hitDamage[target] = 0;
									battlers[target].activeSkills[i].remainingTurns = -1;
								}
							}
						}
					}
				}
			}

			System.out.println("M" + who + " ActionID:" + type);
			// Each actor turns the ring to a fixed offset: 10 for the lead, 110, 100 and 90 for
			// slots 3, 4 and 5 using skills or items, 0 for any other case, and only the change
			// from the previous offset is tweened. momentum += X - momentum is simply momentum =
			// X, so slot 4 casting after the lead attacked turns the ring by 90 degrees.
			if ((type == 0) && (who == 0)) {
				momentum += 10 - momentum;
				tweenSlots(10, momentum - lastMomentum);
				playAttackAnim();
			} else if (type == 0) {
				momentum = 0;
				tweenSlots(10, momentum - lastMomentum);
				playDashAnim(who);
			} else if (type / 1000 * 1000 == 1000) {
				if (who == 0) {
					momentum += 10 - momentum;
				} else if (who == 3) {
					momentum += 110 - momentum;
				} else if (who == 4) {
					momentum += 100 - momentum;
				} else if (who == 5) {
					momentum += 90 - momentum;
				} else {
					momentum = 0;
				}
				tweenSlots(10, momentum - lastMomentum);
				playSkillEffect(who, type - 1000);
			} else if (type / 1000 * 1000 == 2000) {
				if (who == 0) {
					momentum += 10 - momentum;
				} else if (who == 3) {
					momentum += 110 - momentum;
				} else if (who == 4) {
					momentum += 100 - momentum;
				} else if (who == 5) {
					momentum += 90 - momentum;
				} else {
					momentum = 0;
				}
				int slotId = type - 2000;
				tweenSlots(10, momentum - lastMomentum);
				useItemOn(who, slotId);
			}

			// Damage lands after the animation: first on the actor, then on each targeted slot,
			// clamped at maxHp, with anyone at 0 hp or below removed.
			lastMomentum = momentum;

			if (battlers[who] != null) {
				battlers[who].hp -= selfDamage[who];
				if (battlers[who].hp <= 0) {
					removeBattler(who);
				} else if (battlers[who].hp > battlers[who].maxHp)
					battlers[who].hp = battlers[who].maxHp;
			}

			for (int h = 0; h < 6; h++) {
				if (hasTargetBit(targets[who], h)) {
					target = h;
					if (battlers[target] != null) {
						battlers[target].hp -= hitDamage[target];
						if (battlers[target].hp <= 0) {
							removeBattler(target);
						} else if (battlers[target].hp > battlers[target].maxHp) {
							battlers[target].hp = battlers[target].maxHp;
						}
					}
					// randomInt(0, 1000) % 100 is 0 to 99, so the status lands on each targeted
					// slot still holding a battler with probability equal to the chance in
					// percent; 100 or more always lands.
					if ((effect >= 0) && (GameLoop.randomInt(0, 1000) % 100 < effectProb)) {
						if (battlers[target] != null) {
							StatusEffect status = StatusEffect.create(effect, effectArg,
									battlers[who]);
							battlers[target].addActiveSkill(status);
						}
					}
				}
			}

			if ((battlers[0] == null) || (battlers[0].hp <= 0)) {
				return 1;
			}
			return 4;
		}

		return 4;
	}

	/**
	 * Always aims at the lowest slot in targets[0], since item targets are picked for the lead.
	 * Ids 121 to 125 try a capture, 141 to 145 restore hp by the item's power, 146 to 150 restore
	 * mp by its power, and 151 or 152 restore power percent of both maxima, so maxHp 200 with
	 * power 30 gives 60. Each use consumes one item, a capture included whatever its outcome.
	 */
	private void useItemOn(int srcId, int slotId) {
		int targetId = firstTargetIndex(targets[0]);
		Item item = Item.getItem(slotId);
		int itemId = item.getItemId();
		System.out.println("M" + srcId + " useItem[" + itemId + "] for M" + targetId);

		if ((itemId >= 121) && (itemId <= 125)) {
			attemptCapture(itemId, targetId, item.getPower());
			item.consumeOne();
		}

		if ((itemId >= 141) && (itemId <= 152)) {
			if ((item.getItemId() >= 141) && (item.getItemId() <= 145)) {
				battlers[targetId].hp += item.getPower();
				if (battlers[targetId].hp > battlers[targetId].maxHp)
					battlers[targetId].hp = battlers[targetId].maxHp;
				item.consumeOne();
				ScreenEffect.spawn(slotX[targetId], slotY[targetId], 0,
						-2, 0, 2, 0, 10, item.getPower(), 5, 0, 0);
			} else if ((item.getItemId() >= 146) && (item.getItemId() <= 150)) {
				battlers[targetId].mp += item.getPower();
				if (battlers[targetId].mp > battlers[targetId].maxMp)
					battlers[targetId].mp = battlers[targetId].maxMp;
				item.consumeOne();
				ScreenEffect.spawn(slotX[targetId], slotY[targetId], 0,
						-2, 0, 2, 0, 10, item.getPower(), 6, 0, 0);
			} else if ((item.getItemId() == 151) || (item.getItemId() == 152)) {
				int hpAward = battlers[targetId].maxHp * item.getPower() * 10 / 1000;
				int mpAward = battlers[targetId].maxMp * item.getPower() * 10 / 1000;
				battlers[targetId].hp += hpAward;
				battlers[targetId].mp += mpAward;
				if (battlers[targetId].hp > battlers[targetId].maxHp)
					battlers[targetId].hp = battlers[targetId].maxHp;
				if (battlers[targetId].mp > battlers[targetId].maxMp) {
					battlers[targetId].mp = battlers[targetId].maxMp;
				}
				item.consumeOne();
				ScreenEffect.spawn(slotX[targetId], slotY[targetId], 0,
						-2, 0, 2, 0, 10, hpAward, 5, 0, 0);
				ScreenEffect.spawn(slotX[targetId], slotY[targetId] - 12,
						0, -2, 0, 2, 0, 10, mpAward, 6, 0, 0);
			}

		}
	}

	/**
	 * A capture needs encounterLevel nonzero, a stage (id mod 10) of 1 to 4 and hp below maxHp.
	 * The percent threshold starts at 25 and is divided by the stage gap plus one for a weaker
	 * ball or multiplied by it for a stronger one, so stage 3 gives 8 with a power 1 ball and 50
	 * with a power 4 ball; a power 5 ball always passes the roll.
	 */
	private void attemptCapture(int ballItemId, int targetId, int itemLevel) {
		if (battlers[targetId] == null)
			return;
		boolean shouldCapture = false;
		MapObject throwBall = MapObject.find("shou");
		throwBall.setAnimState(0, true);
		while (!throwBall.finished) {
			GameLoop.beginFrame();
			drawBackground();
			drawBattlersSorted();
			ScreenEffect.renderAll(graphics);
			throwBall.drawAt(canvas.frameGraphics, slotX[targetId], slotY[targetId]);
			throwBall.advanceFrame();
			canvas.repaintNow();
			GameLoop.endFrame();
		}
		throwBall.dispose();
		if (encounterLevel != 0)
			shouldCapture = true;
		int stage = battlers[targetId].id % 10;
		if ((shouldCapture) && (stage != 1) && (stage != 2) && (stage != 3)
				&& (stage != 4))
			shouldCapture = false;

		if (battlers[targetId].hp == battlers[targetId].maxHp) {
			shouldCapture = false;
		}
		int ballSlot = Item.findSlot(ballItemId);
		Item ball = Item.getItem(ballSlot);
		int catchLevel = ball.getPower();
		int threshold = 25;
		if (catchLevel == stage)
			threshold = 25;
		else if (catchLevel < stage) { // 使用的精灵球，小于被抓精灵等级
			threshold /= stage - catchLevel + 1;
		} else if (catchLevel > stage) { // 使用的精灵球，大于被抓精灵等级
			threshold *= catchLevel - stage + 1;
		}
		if (catchLevel == 5)
			threshold = 1000;
		if (shouldCapture) {
			if (GameLoop.randomInt(0, 100) > threshold) {
				shouldCapture = false;
			}
		}
		if (!shouldCapture) {
			UiDraw.drawDialog(graphics, "系统", "捕捉失败了。", -1);
			return;
		}
		// Moving the slot far off screen hides the captured sprite before removeBattler plays its
		// fall animation.
		slotX[targetId] = -999;
		slotY[targetId] = -999;
		drawBackground();
		drawBattlersSorted();
		canvas.repaintNow();
		Monster captured = battlers[targetId];
		removeBattler(targetId);
		// Clearing fallen keeps a captured monster out of offerRecruit and out of the release loop
		// in teardownBattle.
		fallen[targetId] = null;
		UiDraw.drawColoredText(graphics, "你抓到了" + captured.monsterName + "。");
		captured.releaseImages();

		// The captured monster takes the first empty party slot of three. With a full party the
		// player sends one of the three pets, or the new one, to the first free storage slot from
		// 3 up to purchaseLevel1 plus 2; the fighting reserve cannot be picked, and a cancel sends
		// the new monster.
		int slot = -1;
		for (int b = 0; b < 3; b++) {
			if (GameState.monsters[b] == null) {
				slot = b;
				break;
			}
		}

		if (slot < 0) {
			UiDraw.drawColoredText(graphics, "你携带的怪物过多，选择一个让它回到仓库中去。");
			int choice = partyIndex;
			while (choice == partyIndex) {
				String[] opts = new String[4];
				opts[0] = GameState.monsters[0].monsterName;
				opts[1] = GameState.monsters[1].monsterName;
				opts[2] = GameState.monsters[2].monsterName;
				opts[3] = captured.monsterName;
				int[] optsIndex = { 0, 1, 2, 3 };
				choice = UiDraw.selectValueByIndex(graphics, opts, optsIndex);
				if (choice == partyIndex)
					UiDraw.drawColoredText(graphics, "这个怪兽正在战斗，无法返回。");
			}

			Monster gone = null;
			if ((choice == 3) || (choice == -1)) {
				gone = captured;
			} else {
				gone = GameState.monsters[choice];
				GameState.monsters[choice] = captured;
			}
			int slotInPC = -1;
			for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
				if (GameState.monsters[i] == null) {
					slotInPC = i;
					break;
				}
			}

			if (slotInPC < 0) {
				GameState.showError(3);
			}

			int selectIdx = -1;
			for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
				if (GameState.monsters[i] == null) {
					selectIdx = i;
					break;
				}
			}

			if (selectIdx >= 0) {
				GameState.monsters[selectIdx] = gone;

				gone.releaseImages();
				gone = null;
			} else {
				// With storage also full, the player picks which to let go: choosing the new entry
				// or cancelling drops the monster that was leaving, otherwise that monster
				// replaces the chosen party pet, which is dropped.
				UiDraw.drawColoredText(graphics, "你的仓库满了，选择丢弃一个怪兽。");
				choice = partyIndex;
				while (choice == partyIndex) {
					String[] opts = new String[4];
					opts[0] = GameState.monsters[0].monsterName;
					opts[1] = GameState.monsters[1].monsterName;
					opts[2] = GameState.monsters[2].monsterName;
					opts[3] = gone.monsterName;
					int[] optsIndex = { 0, 1, 2, 3 };
					choice = UiDraw.selectValueByIndex(graphics, opts, optsIndex);
					if (choice == partyIndex) {
						UiDraw.drawColoredText(graphics, "这个怪兽正在战斗，无法丢弃。");
					}
				}
				if ((choice == 3) || (choice == -1)) {
					gone.releaseImages();
					gone = null;
				} else {
					gone.releaseImages();
					GameState.monsters[choice].releaseImages();
					GameState.monsters[choice] = null;
					GameState.monsters[choice] = gone;
					gone = null;
				}
			}
		} else {
			GameState.monsters[slot] = captured;
		}
	}

	/**
	 * Expires all statuses of the slot, blinks it for 10 frames and on frame 8 moves it into
	 * fallen and empties the slot. A reserve pet that falls loses 10 affinity, never going below
	 * 0.
	 */
	private void removeBattler(int who) {
		for (int i = 0; i < 5; i++) {
			if (battlers[who].activeSkills[i] != null)
				battlers[who].activeSkills[i].remainingTurns = -1;
			battlers[who].tickSkills();
		}
		// setTargetMask ORs this slot into whatever is already highlighted; the whole mask is
		// cleared at the end.
		setTargetMask(who);
		for (int i = 0; i < 10; i++) {
			GameLoop.beginFrame();
			drawFrame();
			if (i == 8) {
				fallen[who] = battlers[who];
				if (who == 1) {
					UiDraw.showSystemMessage(battlers[who].monsterName
							+ "挂了，亲和度降低10点。");
					battlers[who].affinity -= 10;
					if (battlers[who].affinity < 0) {
						battlers[who].affinity = 0;
					}
				}
				battlers[who] = null;
			}

			canvas.repaintNow();
			GameLoop.endFrame();
		}
		setTargetMask(-1);
	}

	/**
	 * Turns every slot by delta degrees over steps frames and always ends at the start angle plus
	 * delta. Each frame in between adds perStep thousandths and drops the fraction: delta 90 over
	 * 10 frames moves 9 degrees per frame for 9 frames and snaps the last 9, while delta 5 gives
	 * 500 thousandths, which truncate to no movement before the final snap. A delta of zero
	 * returns at once with no frames.
	 */
	private void tweenSlots(int steps, int delta) {
		int i, j, perStep;
		if (delta == 0)
			return;
		perStep = delta * 1000 / steps;
		int[] original = { angles[0], angles[1], angles[2], angles[3],
				angles[4], angles[5] };
		for (i = 0; i < 6; i++) {
			original[i] += delta;
		}
		int s;
		for (s = 0; s < steps - 1; s++) {
			GameLoop.beginFrame();

			for (j = 0; j < 6; j++) {
				angles[j] = angles[j] * 1000 + perStep;
				angles[j] = angles[j] / 1000;
			}
			updateSlots();
			drawFrame();
			canvas.repaintNow();
			GameLoop.endFrame();
		}
		GameLoop.beginFrame();

		for (i = 0; i < 6; i++) {
			angles[i] = original[i];
		}
		updateSlots();
		drawFrame();
		canvas.repaintNow();
		GameLoop.endFrame();
	}

	/**
	 * Plays the lead's plain attack on the highest slot set in targets[0], whose image width
	 * places the second sprite. Damage numbers are spawned first; then for 11 frames the lead's
	 * battleImage is hidden while the hit effect plays at its slot, the target shakes and, on a
	 * critical hit, frames 0, 4 and 8 flash red. The real hp change comes later in performAction.
	 */
	private void playAttackAnim() {
		int target = -1;
		int i;
		for (i = 0; i < 6; i++) {
			if (hasTargetBit(targets[0], i)) {
				target = i;
			}
		}
		if (target < 0)
			return;
		int missX = slotX[target] + battlers[target].image.getWidth();
		int y = slotY[target];
		drawFrame();
		canvas.repaintNow();

		GameLoop.beginFrame();
		GameLoop.delay(300);

		if (hitDamage[target] != 0) {
			ScreenEffect.spawn(slotX[target], slotY[target], 0, -2,
					0, 2, 0, 10, hitDamage[target], 3, 0, 0);
		}

		if (selfDamage[0] != 0) {
			ScreenEffect.spawn(slotX[0], slotY[0], 0, -2, 0, 2, 0,
					10, selfDamage[0], 3, 0, 0);
		}

		setTargetMask(target);
		Image old = battlers[0].battleImage;
		battlers[0].battleImage = null;
		hitEffect.setAnimState(0, true);
		missSprite.setAnimState(2, true);
		// accsY sums to 0 and xs to -1, so the target ends one pixel left until updateSlots next
		// recomputes its slot.
		int[] accsY = { 0, 0, -1, -2, 1, 2 };
		int[] xs = { 0, 0, -1, -2, -2, -1, 1, 1, 1, 1, 1 };
		for (i = 0; i < 11; i++) {
			GameLoop.beginFrame();
			drawFrame();
			if (critical && (i % 4 == 0)) {
				GameCanvas.fillBackground(0xff0000);
			}
			hitEffect.drawAt(graphics, slotX[0], slotY[0] + 6);
			hitEffect.advanceFrame();

			if (i < accsY.length) {
				slotY[target] += accsY[i];
			}
			if (i < xs.length) {
				slotX[target] += xs[i];
			}
			if (i > 3) {
				missSprite.drawAt(graphics, missX, y - 10);
				missSprite.advanceFrame();
			}
			canvas.repaintNow();
			GameLoop.endFrame();
		}

		setTargetMask(-1);
		battlers[0].battleImage = old;
	}

	/**
	 * Plain attack by any slot but the lead: the attacker closes two thirds of the distance in two
	 * frames, then snaps beside the target, to its right from the player side and to its left from
	 * the opponent side. ox 200 and endPos 80 give steps of 40: 160, 120, then 80. Its slot
	 * position is restored after slideToPositions.
	 */
	private void playDashAnim(int who) {
		setTargetMask(-1);
		int target = -1;
		int ox = slotX[who];
		int oy = slotY[who];
		int i;
		for (i = 0; i < 6; i++) {
			if (hasTargetBit(targets[who], i)) {
				target = i;
			}
		}
		if (target < 0)
			return;
		int enemyX = slotX[target];
		int enemyY = slotY[target];
		int dashDist = enemyY - 15;
		int endPos = 0;
		int awayPost = 0;
		if (who < 3) {
			endPos = enemyX + battlers[target].image.getWidth();
			awayPost = endPos - 10;
		} else {
			endPos = enemyX - battlers[who].image.getWidth();
			awayPost = endPos + battlers[who].image.getWidth() + 10;
		}
		int toX = (ox * 1000 - endPos * 1000) / 3;
		int toY = (oy * 1000 - enemyY * 1000) / 3;
		for (i = 0; i < 2; i++) {
			GameLoop.beginFrame();
			slotX[who] = ((slotX[who] * 1000 - toX) / 1000);
			slotY[who] = ((slotY[who] * 1000 - toY) / 1000);
			// The attacker's foot is kept one pixel below the target when coming from the player
			// side and one above from the opponent side, so the depth sort draws it in front of or
			// behind the target.
			if ((slotY[who] < enemyY + 1) && (who < 3)) {
				slotY[who] = (slotY[target] + 1);
			} else if ((slotY[who] > enemyY - 1) && (who >= 3)) {
				slotY[who] = (slotY[target] - 1);
			}
			drawFrame();
			canvas.repaintNow();
			GameLoop.endFrame();
		}
		slotX[who] = endPos;
		slotY[who] = enemyY;
		drawFrame();
		canvas.repaintNow();
		GameLoop.beginFrame();
		GameLoop.delay(300);

		if (critical) {
			GameLoop.beginFrame();
			GameCanvas.fillBackground(0xff0000);
			canvas.repaintNow();
			GameLoop.endFrame();
		}
		boolean hits = false;
		for (i = 0; i < 6; i++) {
			if ((hasTargetBit(targets[who], i)) && (battlers[i] != null)) {
				target = i;
				hits = true;
				if (hitDamage[target] > 0) {
					ScreenEffect.spawn(slotX[target], slotY[target], 0,
							-2, 0, 2, 0, 10, hitDamage[target], 3, 0, 0);
				} else if (hitDamage[target] < 0) {
					ScreenEffect.spawn(slotX[target], slotY[target], 0,
							-2, 0, 2, 0, 10, hitDamage[target], 5, 0, 0);
				}
			}
		}

		if (selfDamage[who] > 0) {
			ScreenEffect.spawn(slotX[who], slotY[who], 0, -2, 0, 2,
					0, 10, selfDamage[who], 3, 0, 0);
		} else if (selfDamage[who] < 0) {
			ScreenEffect.spawn(slotX[who], slotY[who], 0, -2, 0, 2,
					0, 10, selfDamage[who], 5, 0, 0);
		}

		// Only a target that took damage, and an actor hurt by its own attack, blink during the
		// slide back.
		setTargetMask(-1);
		if (hitDamage[target] > 0) {
			setTargetMask(target);
		}
		if (selfDamage[who] > 0) {
			setTargetMask(who);
		}
		// dashDist is passed as the y position of the second sprite, 15 pixels above the target's
		// foot.
		if (hits)
			slideToPositions(who, awayPost, dashDist);
		slotX[who] = ox;
		slotY[who] = oy;
	}

	/**
	 * A who of -1 shakes damaged targets without moving an actor or drawing the second sprite.
	 */
	private void resetPositions() {
		slideToPositions(-1, 0, 0);
	}

	/**
	 * Over 10 frames, an actor with a positive slot number shakes during frames 3 to 6 if it took
	 * selfDamage, or else slides away by 15 pixels times the frame number, 675 pixels in all,
	 * which callers undo by restoring its slot; slot 0 and negative values skip this part. Each
	 * highlighted slot with positive hitDamage shakes by the accsY and xs offsets, mirrored in x
	 * on the opponent side. The sprite at (ox, oy) is drawn only for a moving actor, until it
	 * finishes.
	 */
	private void slideToPositions(int who, int ox, int oy) {
		int[] accsY = { 0, 0, -1, -2, 1, 2 };
		int[] xs = { 0, 0, -1, -2, -2, -1, 1, 1, 1, 1, 1 };

		if ((who > 0) && (who < 3)) {
			missSprite.setAnimState(1, true);
		} else {
			missSprite.setAnimState(-1, true);
		}
		for (int i = 0; i < 10; i++) {
			GameLoop.beginFrame();
			if (who > 0) {
				if ((selfDamage[who] > 0) && (i > 2) && (i < 7)) {
					slotY[who] += accsY[(i - 3)];
					if (who < 3) {
						slotX[who] -= xs[(i - 3)];
					} else {
						slotX[who] += xs[(i - 3)];
					}
				} else {
					if (who < 3) {
						slotX[who] -= i * 15;
					} else {
						slotX[who] += i * 15;
					}
				}
			}
			for (int h = 0; h < 6; h++) {
				if (isTargeted(h)) {
					if (hitDamage[h] > 0) {
						if (i < accsY.length) {
							slotY[h] += accsY[i];
						}
						if (i < xs.length) {
							if (h < 3) {
								slotX[h] -= xs[i];
							} else {
								slotX[h] += xs[i];
							}
						}
					}
				}
			}
			drawFrame();
			if (who > 0) {
				if (!missSprite.finished) {
					missSprite.drawAt(graphics, ox, oy);
					missSprite.advanceFrame();
				}
			}
			canvas.repaintNow();
			GameLoop.endFrame();
		}

		setTargetMask(-1);
	}

	/**
	 * Particles converge on the caster for 20 frames, then the skill's effect sprite, found by
	 * names built from its healing and bonus fields, plays to its end at the target. Floating
	 * numbers follow, and targetMask takes targets[who] so resetPositions shakes the hit slots.
	 */
	private void playSkillEffect(int who, int skillId) {
		setTargetMask(-1);
		Skill sk = Skill.loadSkill(skillId);

		if (battlers[who] == null) {
			return;
		}
		int target = -1;
		int sx = slotX[who];
		int sy = slotY[who];
		for (int i = 0; i < 6; i++) {
			if (hasTargetBit(targets[who], i)) {
				target = i;
			}
		}
		if (target < 0)
			return;
		System.out.println("M" + who + "Start case Skill" + skillId + " Target:"
				+ target + " MHit:" + hitDamage[target]);
		int tx = slotX[target];
		int ty = slotY[target];
		int castY = sy - battlers[who].battleImage.getHeight() / 2;
		// Particles gather around the caster.
		for (int j = 0; j < 100; j++) {
			// Positions are random within 40 pixels of the caster's middle and pushed 10 more
			// pixels outward, so no particle starts right on the caster.
			int tempX = GameLoop.randomInt(sx - 40, sx + 40);
			int tempY = GameLoop.randomInt(castY - 40, castY + 40);
			if (tempX < sx)
				tempX -= 10;
			else
				tempX += 10;
			if (tempY < castY)
				tempY -= 10;
			else
				tempY += 10;
			ScreenEffect.spawn(tempX, tempY, sx, castY,
					0, 5, 5, 10, 16777215, 4, GameLoop.randomInt(0, 10), 3);
		}
		animate(20);

		MapObject effectObj = MapObject.findPair("skill_" + sk.healing,
				"skill_" + sk.bonus);
		if (who < 3) {
			effectObj.setAnimState(1, true);
		} else {
			effectObj.setAnimState(-1, true);
		}
		int fx = tx;
		int fy = ty;

		// For casters on the player side, all-opponent skills play at slot 4's recorded spot and
		// both-ally skills at the lead's, not at the last targeted slot.
		if (who < 3) {
			if (sk.slot == 1) {
				fx = enemyX;
				fy = enemyY;
			} else if (sk.slot == 3) {
				fx = leadX;
				fy = leadY;
			}
		}

		while (!effectObj.finished) {
			GameLoop.beginFrame();
			drawFrame();
			effectObj.drawAt(graphics, fx, fy);

			canvas.repaintNow();
			effectObj.advanceFrame();
			GameLoop.endFrame();
		}

		effectObj.dispose();
		effectObj = null;
		System.gc();

		boolean hits = false;
		for (int i = 0; i < 6; i++) {
			if ((hasTargetBit(targets[who], i)) && (battlers[i] != null)) {
				target = i;
				hits = true;
				if (hitDamage[target] > 0) {
					ScreenEffect.spawn(slotX[target], slotY[target], 0,
							-2, 0, 2, 0, 10, hitDamage[target], 3, 0, 0);
				} else if (hitDamage[target] < 0) {
					ScreenEffect.spawn(slotX[target], slotY[target], 0,
							-2, 0, 2, 0, 10, hitDamage[target], 5, 0, 0);
				}
				// Skill 92 shows each target's info panel and then clears targets[who], so
				// performAction applies neither damage nor status from it afterwards.
				if (skillId == 92) {
					drawMonsterInfo(battlers[target], false);
					setTargetMask(-1);
					targets[who] = targetMask;
				}
			}

		}

		if (selfDamage[who] > 0) {
			ScreenEffect.spawn(slotX[who], slotY[who], 0, -2, 0,
					2, 0, 10, selfDamage[who], 3, 0, 0);
		} else if (selfDamage[who] < 0) {
			ScreenEffect.spawn(slotX[who], slotY[who], 0, -2, 0,
					2, 0, 10, selfDamage[who], 5, 0, 0);
		}
		targetMask = targets[who];

		if (hits)
			resetPositions();
	}

	public void drawMonsterInfo(Monster m, boolean all) {
		if (m == null)
			return;
		if (ScriptEngine.getVariable(9994) != 0) {
			all = true;
		}
		int tc = UiDraw.textColor;
		int sc = UiDraw.shadowColor;
		int cx = 40;
		int cy = 40;
		int ox = cx;
		int oy = cy;
		String[] lines = { "名字", "等级", "属性", "血", "魔", "攻", "防", "速",
				"特" };
		lines[0] = m.monsterName;

		lines[1] = ("等级 " + m.level + " " + m.getGender() + " "
				+ m.id % 10 + "阶");

		lines[2] = ("特点 " + m.getTraitName() + " " + m.getNatureName());

		lines[3] = ("血 " + m.hp + "/" + m.maxHp);
		lines[4] = ("魔 " + m.mp + "/" + m.maxMp);
		lines[5] = ("攻 " + m.attack);
		lines[6] = ("防 " + m.defense);
		lines[7] = ("速 " + m.speed);
		lines[8] = ("特 " + m.magicAttack);

		// Without full insight some values are hidden at random.
		if (!all) {
			for (int i = 0; i < 8; i++) {
				int r = GameLoop.randomInt(0, 100) % 9;
				if (r == 0) {
					lines[2] = "特点 ???";
				} else if (r == 1) {
					lines[3] = "血 ???/???";
				} else if (r == 2) {
					lines[4] = "魔 ???/???";
				} else if (r == 3) {
					lines[5] = "攻 ???";
				} else if (r == 4) {
					lines[6] = "防 ???";
				} else if (r == 5) {
					lines[7] = "速 ???";
				} else if (r == 6) {
					lines[8] = "特 ???";
				} else if (r == 5) {
					lines[3] = ("血 ???/" + m.maxHp);
				} else if (r == 6) {
					lines[4] = ("魔 ???/" + m.maxMp);
				}
			}
		}

		int h = graphics.getFont().getHeight();
		int w = graphics.getFont().stringWidth("攻 9999 防 9999");
		UiDraw.drawFrame(graphics, cx, cy - 5, w, h * 8 + 30);

		// A shadow pass one pixel right and down in shadowColor comes first, then the same text in
		// textColor at the origin.
		cx = ox + 1;
		cy = oy + 1;
		graphics.setColor(sc);
		graphics.drawString(lines[0], cx, cy, 0);
		graphics.drawString(lines[1], cx, cy += h + 2, 0);
		graphics.drawString(lines[2], cx, cy += h + 2, 0);
		graphics.drawString(lines[3], cx, cy += h + 2, 0);
		graphics.drawString(lines[4], cx, cy += h + 2, 0);
		graphics.drawString(lines[5], cx, cy += h + 2, 0);
		graphics.drawString(lines[6], cx, cy += h + 2, 0);
		graphics.drawString(lines[7], cx + graphics.getFont().stringWidth("攻 999"),
				cy -= h + 2, 0);
		graphics.drawString(lines[8], cx + graphics.getFont().stringWidth("攻 999"),
				cy += h + 2, 0);
		cx = ox;
		cy = oy;
		graphics.setColor(tc);

		graphics.drawString(lines[0], cx, cy, 0);
		graphics.drawString(lines[1], cx, cy += h + 2, 0);
		graphics.drawString(lines[2], cx, cy += h + 2, 0);
		graphics.drawString(lines[3], cx, cy += h + 2, 0);
		graphics.drawString(lines[4], cx, cy += h + 2, 0);
		graphics.drawString(lines[5], cx, cy += h + 2, 0);
		graphics.drawString(lines[6], cx, cy += h + 2, 0);
		graphics.drawString(lines[7], cx + graphics.getFont().stringWidth("攻 999"),
				cy -= h + 2, 0);
		graphics.drawString(lines[8], cx + graphics.getFont().stringWidth("攻 999"),
				cy += h + 2, 0);

		canvas.repaintNow();
		canvas.waitForInputOrTimeout(99999L);
	}

	/**
	 * Runs once per round in phase 3, after the player's commands, filling actions and targets for
	 * each living opponent.
	 */
	private void runEnemyAI() {
		for (int i = 3; i < 6; i++) {
			if (battlers[i] != null) {
				chooseEnemyAction(i);
			}
		}
	}

	/**
	 * With no skill chosen the opponent attacks. pickEnemyTarget always runs first, so a
	 * single-target skill keeps that player slot, and the other target kinds replace it or add to
	 * it.
	 */
	private void chooseEnemyAction(int enemyId) {
		if (battlers[enemyId] == null)
			return;
		int skill = -1;
		System.out.println("AI[" + aiProfiles[enemyId].aiId + "]:");
		System.out.println("B_HEAL:[" + aiProfiles[enemyId].healChance + "]:");
		System.out.println("b_MAGIC:[" + aiProfiles[enemyId].magicChance + "]:");
		// Priority 2 profiles try healing first. The others try a normal skill first, using
		// magicChance, and heal as a fallback, using healChance, both as percent chances.
		if (aiProfiles[enemyId].priority == 2) {
			if (GameLoop.randomInt(0, 1000) % 100 < aiProfiles[enemyId].healChance) {
				skill = pickHealSkill(enemyId);
			}
		}
		if ((skill < 0)
				&& (GameLoop.randomInt(0, 1000) % 100 < aiProfiles[enemyId].magicChance)) {
			skill = pickNormalSkill(enemyId);
		}
		if ((skill < 0)
				&& (GameLoop.randomInt(0, 1000) % 100 < aiProfiles[enemyId].healChance)) {
			skill = pickHealSkill(enemyId);
		}

		pickEnemyTarget(enemyId);
		if (skill < 0) {
			actions[enemyId] = 0;
		} else {
			actions[enemyId] = (1000 + skill);
			byte targetKind = Skill.loadSkill(skill).slot;
			if (targetKind == 2) {
				// A heal skill picks its target on the opponent side instead of the player slot
				// picked above.
				pickHealTarget(enemyId);
			} else if (targetKind == 3) {
				// The player slot picked above is dropped; only the enemy side is targeted.
				setTargetMask(-1);
				setTargetMask(-2);
				targets[enemyId] = targetMask;
			} else if (targetKind == 1) {
				// -3 ORs both player slots into the mask pickEnemyTarget left behind, which
				// already holds one player slot.
				setTargetMask(-3);
				targets[enemyId] = targetMask;
			} else if (targetKind == 4) {
				// Self-target skills keep only the caster's bit.
				setTargetMask(-1);
				setTargetMask(enemyId);
				targets[enemyId] = targetMask;
			}
		}
	}

	/**
	 * Picks one of player slots 0 to 2 by targetMode: 0 is slot 0 or 1 at random, 1 to 4 the
	 * lowest hp, maxHp, mp or maxMp, and 5 to 8 the highest of the same. Strict comparisons from
	 * slot 0 give ties to the lower slot, and an empty pick falls back to slot 0.
	 */
	private void pickEnemyTarget(int enemyId) {
		targets[enemyId] = 0;
		int pick = 0;
		setTargetMask(-1);
		int mode = aiProfiles[enemyId].targetMode;
		if (mode == 0) {
			pick = GameLoop.randomInt(0, 10) % 2;
		} else if (mode == 1) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].hp < battlers[pick].hp))
					pick = i;
			}
		} else if (mode == 2) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxHp < battlers[pick].maxHp))
					pick = i;
			}
		} else if (mode == 3) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].mp < battlers[pick].mp))
					pick = i;
			}
		} else if (mode == 4) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxMp < battlers[pick].maxMp))
					pick = i;
			}
		} else if (mode == 5) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].hp > battlers[pick].hp))
					pick = i;
			}
		} else if (mode == 6) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxHp > battlers[pick].maxHp))
					pick = i;
			}
		} else if (mode == 7) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].mp > battlers[pick].mp)) {
					pick = i;
				}
			}
		} else if (mode == 8) {
			for (int i = 0; i < 3; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxMp > battlers[pick].maxMp))
					pick = i;
			}
		}
		if (battlers[pick] == null)
			pick = 0;
		setTargetMask(pick);
		targets[enemyId] = targetMask;
	}

	/**
	 * Aims a healing skill at an opponent-side slot, starting from the caster. Modes 1 and 5
	 * compare maxHp divided by hp as integers, so 100 of 30 scores 3 and 100 of 60 scores 1; mode
	 * 1 takes the highest score and mode 5 the lowest. Modes 3 and 7 do the same with mp plus one,
	 * modes 2 and 4 take the lower maxHp or maxMp, 6 and 8 the higher, and unknown modes keep the
	 * caster.
	 */
	private void pickHealTarget(int enemyId) {
		int pick = enemyId;
		targets[enemyId] = 8;
		pick = enemyId;
		setTargetMask(pick);
		targets[enemyId] = targetMask;
		setTargetMask(-1);
		int mode = aiProfiles[enemyId].targetMode;
		if (mode == 0) {
			pick = GameLoop.randomInt(0, 10) % 2;
		} else if (mode == 1) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)) {
					int wd = battlers[i].maxHp * 1000
							/ battlers[i].hp / 1000;
					if (battlers[pick].maxHp * 1000 / battlers[pick].hp / 1000 < wd)
						pick = i;
				}
			}
		} else if (mode == 2) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxHp < battlers[pick].maxHp))
					pick = i;
			}
		} else if (mode == 3) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)) {
					// The +1 keeps the division valid for a battler with no mp left.
					int uv = battlers[i].maxMp * 1000
							/ (battlers[i].mp + 1) / 1000;
					if (battlers[pick].maxMp * 1000 / (battlers[pick].mp + 1) / 1000 < uv)
						pick = i;
				}
			}
		} else if (mode == 4) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxMp < battlers[pick].maxMp))
					pick = i;
			}
		} else if (mode == 5) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)) {
					int s = battlers[i].maxHp * 1000
							/ battlers[i].hp / 1000;
					int s2 = battlers[pick].maxHp * 1000
							/ battlers[pick].hp / 1000;
					if (s < s2)
						pick = i;
				}
			}
		} else if (mode == 6) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxHp > battlers[pick].maxHp))
					pick = i;
			}
		} else if (mode == 7) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)) {
					int s = battlers[i].maxMp * 1000 / (battlers[i].mp + 1)
							/ 1000;
					int s2 = battlers[pick].maxMp * 1000 / (battlers[pick].mp + 1)
							/ 1000;
					if (s < s2)
						pick = i;
				}
			}
		} else if (mode == 8) {
			for (int i = 3; i < 6; i++) {
				if ((battlers[pick] != null) && (battlers[i] != null)
						&& (battlers[i].maxMp > battlers[pick].maxMp)) {
					pick = i;
				}
			}
		} else {
			pick = enemyId;
		}
		setTargetMask(pick);
		targets[enemyId] = targetMask;
	}

	/**
	 * Returns a random damage skill (type 0) from the battler's skill slots, or -1 when it has
	 * none. The first one found is taken, and each later one replaces it with a chance that starts
	 * at 50 percent, halves after each skip and returns to 50 after a replacement. With three such
	 * skills the second wins at 50 percent and, if it did not, the third at 25.
	 */
	private int pickNormalSkill(int enemyId) {
		byte r = -1;
		int smartness = 50;
		for (int i = 0; i < battlers[enemyId].skillSlots; i++) {
			byte skillId = battlers[enemyId].skillIds[i];
			if ((skillId > 0)
					&& (Skill.loadSkill(skillId).type == 0)) {
				if (r < 0) {
					r = skillId;
				} else {
					if (GameLoop.randomInt(0, 1000) % 100 < smartness) {
						r = skillId;
						smartness = 50;
					} else {
						smartness /= 2;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Same sampling over type 1 skills, tried only while some opponent-side battler is below 80
	 * percent hp: 79 of 100 qualifies, 80 of 100 does not.
	 */
	private int pickHealSkill(int enemyId) {
		boolean needHeal = false;
		for (int i = 3; i < 6; i++) {
			if ((battlers[i] != null)
					&& (battlers[i].hp * 100 / battlers[i].maxHp < 80)) {
				needHeal = true;
			}
		}
		if (!needHeal)
			return -1;
		byte r = -1;
		int smartness = 50;
		for (int i = 0; i < battlers[enemyId].skillSlots; i++) {
			byte skillId = battlers[enemyId].skillIds[i];
			if ((skillId > 0)
					&& (Skill.loadSkill(skillId).type == 1)) {
				if (r < 0) {
					r = skillId;
				} else {
					if (GameLoop.randomInt(0, 1000) % 100 < smartness) {
						r = skillId;
						smartness = 50;
					} else {
						smartness /= 2;
					}
				}
			}
		}
		return r;
	}

	/**
	 * Cycles a highlight over occupied slots 3 to 5 until confirmed, returning true with the mask
	 * stored in targets[pos], or cancelled, returning false with targets unchanged. Empty slots
	 * are skipped upward with a wrap from 5 to 3, so at least one opponent must remain, which
	 * runBattle checks before each frame.
	 */
	private boolean selectEnemyTarget(int pos) {
		int i = 3;
		while (true) {
			GameLoop.beginFrame();
			// The status panel and command box are hidden while drawing, so the name line at the
			// bottom is the only label.
			showMenu = false;
			drawFrame();
			showMenu = true;
			if (battlers[i] != null) {
				UiDraw.drawText(graphics, battlers[i].monsterName + " "
						+ battlers[i].level + "级", 5, 320
						- GameCanvas.fontHeight);
			}
			canvas.repaintNow();
			if (canvas.isKeyPressed(64)) {
				i++;
			} else if (canvas.isKeyPressed(1)) {
				i++;
			} else if (canvas.isKeyPressed(4)) {
				i--;
			} else if (canvas.isKeyPressed(16)) {
				i--;
			}
			if (i < 3)
				i = 5;
			else if (i > 5)
				i = 3;
			while (battlers[i] == null) {
				i++;
				if (i < 3) {
					i = 5;
				} else {
					if (i <= 5)
						continue;
					i = 3;
				}
			}
			setTargetMask(-1);
			setTargetMask(i);

			if (canvas.isLeftSoftKeyPressed()) {
				return false;
			}
			if (canvas.isSoftKeyAltPressed()) {
				targets[pos] = targetMask;
				return true;
			}

			GameLoop.endFrame();
		}
	}

	/**
	 * Toggles the highlight between slots 0 and 1, moving only onto an occupied one; any of the
	 * four direction keys toggles it.
	 */
	private boolean selectFrontAlly(int pos) {
		int i = 0;
		while (true) {
			GameLoop.beginFrame();
			showMenu = false;
			drawFrame();
			showMenu = true;
			if (battlers[i] != null) {
				UiDraw.drawText(graphics, battlers[i].monsterName + " "
						+ battlers[i].level + "级", 5, 320
						- GameCanvas.fontHeight);
			}

			canvas.repaintNow();
			if (canvas.isKeyPressed(64)) {
				if ((i == 0) && (battlers[1] != null))
					i = 1;
				else if ((i == 1) && (battlers[0] != null))
					i = 0;
			}
			else if (canvas.isKeyPressed(1)) {
				if ((i == 0) && (battlers[1] != null))
					i = 1;
				else if ((i == 1) && (battlers[0] != null))
					i = 0;
			}
			else if (canvas.isKeyPressed(4)) {
				if ((i == 0) && (battlers[1] != null))
					i = 1;
				else if ((i == 1) && (battlers[0] != null))
					i = 0;
			}
			else if (canvas.isKeyPressed(16)) {
				if ((i == 0) && (battlers[1] != null))
					i = 1;
				else if ((i == 1) && (battlers[0] != null))
					i = 0;
			}

			setTargetMask(-1);
			setTargetMask(i);

			if (canvas.isLeftSoftKeyPressed()) {
				return false;
			}
			if (canvas.isSoftKeyAltPressed()) {
				targets[pos] = targetMask;
				return true;
			}
			GameLoop.endFrame();
		}
	}

	/**
	 * Highlights slots 0 and 1 together; slot 2 is never included. Confirm stores the mask and
	 * cancel returns false.
	 */
	private boolean selectFriendlyGroup(int pos) {
		setTargetMask(-1);
		setTargetMask(-3);
		while (true) {
			GameLoop.beginFrame();
			drawFrame();

			canvas.repaintNow();
			if (canvas.isLeftSoftKeyPressed()) {
				return false;
			}
			if (canvas.isSoftKeyAltPressed()) {
				targets[pos] = targetMask;
				return true;
			}
			GameLoop.endFrame();
		}
	}

	/**
	 * Highlights slots 3 to 5 together, with the same confirm and cancel handling.
	 */
	private boolean selectEnemyGroup(int pos) {
		setTargetMask(-1);
		setTargetMask(-2);
		while (true) {
			GameLoop.beginFrame();
			drawFrame();

			canvas.repaintNow();
			if (canvas.isLeftSoftKeyPressed()) {
				return false;
			}
			if (canvas.isSoftKeyAltPressed()) {
				targets[pos] = targetMask;
				return true;
			}
			GameLoop.endFrame();
		}
	}

	/**
	 * Highlights only the caster's own slot.
	 */
	private boolean selectSelf(int pos) {
		while (true) {
			GameLoop.beginFrame();
			drawFrame();

			canvas.repaintNow();
			setTargetMask(-1);
			setTargetMask(pos);
			if (canvas.isLeftSoftKeyPressed()) {
				return false;
			}
			if (canvas.isSoftKeyAltPressed()) {
				targets[pos] = targetMask;
				return true;
			}
			GameLoop.endFrame();
		}
	}

	/**
	 * Returns the lowest slot whose bit is set in mask, or -1 for an empty mask.
	 */
	private int firstTargetIndex(int mask) {
		for (int i = 0; i < 6; i++) {
			if (hasTargetBit(mask, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Slots 0 to 5 test one bit of targetMask; -1 is true when nothing is highlighted, -2 when at
	 * least one of the three opponent bits is clear and -3 when at least one of the two player
	 * bits is clear, since a product of masked bits is zero once any of them is zero. Mask 0x18
	 * tested with -2 is true because 0x20 is clear.
	 */
	private boolean isTargeted(int pos) {
		int i = 0;
		if (pos == 0)
			i = targetMask & 0x1;
		else if (pos == 1)
			i = targetMask & 0x2;
		else if (pos == 2)
			i = targetMask & 0x4;
		else if (pos == 3)
			i = targetMask & 0x8;
		else if (pos == 4)
			i = targetMask & 0x10;
		else if (pos == 5)
			i = targetMask & 0x20;
		else if (pos == -1)
			return targetMask == 0;
		else if (pos == -2)
			return (targetMask & 0x8) * (targetMask & 0x10)
					* (targetMask & 0x20) == 0;
		else if (pos == -3) {
			return (targetMask & 0x1) * (targetMask & 0x2) == 0;
		}
		if (i != 0)
			return true;
		return false;
	}

	/**
	 * Same tests as isTargeted, but on any mask, used for the per-slot targets entries.
	 */
	private boolean hasTargetBit(int mask, int pos) {
		int i = 0;
		if (pos == 0)
			i = mask & 0x1;
		else if (pos == 1)
			i = mask & 0x2;
		else if (pos == 2)
			i = mask & 0x4;
		else if (pos == 3)
			i = mask & 0x8;
		else if (pos == 4)
			i = mask & 0x10;
		else if (pos == 5)
			i = mask & 0x20;
		else if (pos == -1)
			return mask == 0;
		else if (pos == -2)
			return (mask & 0x8) * (mask & 0x10) * (mask & 0x20) == 0;
		else if (pos == -3) {
			return (mask & 0x1) * (mask & 0x2) == 0;
		}
		if (i != 0)
			return true;
		return false;
	}

	// Bit n marks slot n; -1 clears, -2 adds all enemy slots, -3 adds both player slots.
	private void setTargetMask(int pos) {
		if (pos == -1)
			targetMask = 0;
		else if (pos == -3)
			targetMask = (targetMask | 0x1 | 0x2);
		else if (pos == -2)
			targetMask = (targetMask | 0x8 | 0x10 | 0x20);
		else if (pos == 0)
			targetMask |= 1;
		else if (pos == 1)
			targetMask |= 2;
		else if (pos == 2)
			targetMask |= 4;
		else if (pos == 3)
			targetMask |= 8;
		else if (pos == 4)
			targetMask |= 16;
		else if (pos == 5)
			targetMask |= 32;
	}
}
