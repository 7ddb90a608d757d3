/*
 * Runs the overworld side of the game: loading scenes, the per-frame walking loop with collision,
 * doors, random encounters and regeneration, and the modal screens for the party, items, codex,
 * shops, storage, breeding and fusion. The constructor must run first, because it builds the
 * shared static mapView and battleEngine and sets instance. A game starts through startGame or
 * startScriptGame, which reset state, load a scene and hand control to runMainLoop; the player,
 * the companion and the party monsters live in static fields here and in GameState. Each modal
 * screen is its own loop of GameLoop.beginFrame, input, drawing, GameCanvas.repaintNow and
 * GameLoop.endFrame, and it returns to its caller when done. exitRequested is checked again after
 * scene loads and door moves, so a quit or a game over unwinds out of runMainLoop.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	/**
	 * Drawing surface taken from the canvas once in the constructor; most screens draw here, while
	 * some dialogs and menus draw on GameCanvas.frameGraphics instead.
	 */
	public Graphics graphics;
	/**
	 * Set by the constructor to the most recently constructed screen.
	 */
	public static GameScreen instance;

	/**
	 * Shared map renderer sized 240 by 320, created in the constructor; scene loading, drawing,
	 * collision checks and the radar's scale all use it.
	 */
	public static MapView mapView = null;
	/**
	 * Battle screen created in the constructor; triggerEncounter runs fights on it, and
	 * showPartyMenu draws its frame behind the menu when opened with isSelect.
	 */
	public static BattleScreen battleEngine = null;

	public GameCanvas canvas = null;

	public static int sceneState = 0;

	/**
	 * Labels for the number pad in inputNumber, indexed by cell 1 to 13; index 0 has no cell.
	 * Cells 1 to 9 append that digit, 10 appends a zero, 11 drops the last digit, 12 clears and 13
	 * confirms.
	 */
	public static final String digitLabels[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "B", "C", "OK" };

	private Image starImage = null;

	/**
	 * Map object 0 of the current scene, reassigned by loadScene; all movement, door and
	 * interaction code moves this object.
	 */
	public static MapObject player = null;
	/**
	 * Map object 1 of the current scene; it is attached to the player, except while speedBoost is
	 * on, when it is detached and parked at x = -999, off the map.
	 */
	public static MapObject companion = null;
	/**
	 * Looked up once when the class loads; findInteractTarget sets its animation and draws it
	 * above whatever object the player faces.
	 */
	public static MapObject emoteEffect = MapObject.find("emote");
	/**
	 * When true, the player walks with animation ids 8 to 11 instead of 4 to 7, the step ramp may
	 * reach 10 instead of 6, the companion is hidden, and runMainLoop skips random encounters.
	 * Scene loads keep the flag and apply the boosted setup again.
	 */
	public static boolean speedBoost = false;

	/**
	 * Pixels moved per frame while a direction is held. It grows by one per frame up to 6, or up
	 * to 10 under speedBoost, and drops to 0 when no direction is held or a scene loads. Example:
	 * with the boost on, successive frames give 2, 4, 6, 7, 8, 9, 10, 10.
	 */
	private static int moveBonus = 0;

	/**
	 * Quit flag, set by the system menu and by triggerGameOver. startGame, loadScene, enterMapAt,
	 * changeMap, movePlayer and runMainLoop stop early when it is true, and startNewGame clears
	 * it.
	 */
	public static boolean exitRequested = false;

	/**
	 * Codex stage labels; row i in showCodex lists the monsters whose id ends in digit i + 1.
	 */
	private static final String stageNames[] = { "一阶", "二阶", "三阶", "四阶", "五阶", "六阶", "七阶", "八阶" };

	/**
	 * Indexed directly by monster id, where the last digit is the stage 1 to 8 and the tens digit
	 * picks one of five lines; index 0 and the ids ending in 0 or 9 hold empty strings. Example:
	 * listCodexNames(3) reads ids 3, 13, 23, 33 and 43.
	 */
	private static final String monsterNames[] = { "", "\u8c46\u8747", "\u871c\u8702", "\u9b54\u5316\u98de\u9e5e",
			"\u9b54\u5316\u5de8\u9e70", "\u98ce\u7cbe", "\u9f99\u5377", "\u5de8\u9570", "\u5f02\u7fc5\u5de8\u87d2", "",
			"", "\u8c46\u86db", "\u5c0f\u8759\u8760", "\u96f7\u9e1f", "\u706f\u795e", "\u7535\u9b42", "\u96f7\u9b44",
			"\u96f7\u8001\u864e", "\u60ca\u96f7\u4f7f\u8005", "", "", "\u8c46\u732a", "\u8f6f\u6ce5\u602a",
			"\u9b54\u5316\u5de8\u874e", "\u9b54\u5316\u91ce\u732a", "\u571f\u7cbe", "\u77f3\u7075",
			"\u539a\u571f\u9f99\u86ed", "\u77f3\u543c", "", "", "\u9b3c\u706b", "\u7075\u80fd\u706b",
			"\u9b54\u5316\u730e\u72ac", "\u706b\u773c\u86ee\u725b", "\u6cb9\u7cbe", "\u708e\u9b42",
			"\u8d64\u708e\u517d", "\u7126\u571f\u884c\u8005", "", "", "\u6c34\u6ce1", "\u7070\u6ce5\u602a",
			"\u5927\u773c\u775b", "\u9b54\u5316\u51f6\u9cc4", "\u6c34\u7cbe", "\u51b0\u7075", "\u6495\u88c2\u8005",
			"\u5de8\u9f7f", "", "" };

	// father entry of each breeding recipe, index into monsterNames
	private static final byte recipeFathers[] = { -99, -99, 1, 2, 3, 4, 5, 6, 7, -99, -99, -99, 11, 12, 13, 14, 15, 16, 17, -99,
			-99, -99, 21, 22, 23, 24, 25, 26, 27, -99, -99, -99, 31, 32, 33, 34, 35, 36, 37, -99, -99, -99, 41, 42, 43,
			44, 45, 46, 47, -99 };
	// mother entry of each breeding recipe, index into elementNames
	private static final byte recipeMotherElements[] = { -99, -99, 1, 1, 1, 1, 1, 2, 3, -99, -99, -99, 2, 2, 2, 2, 2, 3, 4, -99, -99, -99,
			3, 3, 3, 3, 3, 4, 0, -99, -99, -99, 0, 0, 0, 0, 1, 2, 3, -99, -99, -99, 4, 4, 4, 0, 1, 2, 3, -99 };
	// material entry of each breeding recipe, index into materialNames
	private static final byte recipeMaterials[] = { -99, -1, -1, -1, -1, 0, 1, 2, 3, -99, -99, -1, -1, -1, -1, 4, 5, 6, 7, -99, -99,
			-1, -1, -1, -1, 8, 9, 10, 11, -99, -99, -1, -1, -1, -1, 12, 13, 14, 15, -99, -99, -1, -1, -1, -1, 16, 17,
			18, 19, -99 };

	/**
	 * Indexed by the values in recipeMotherElements.
	 */
	private static final String elementNames[] = { "任意风系", "任意雷系", "任意地系", "任意水系", "任意火系" };

	/**
	 * Indexed by the values in recipeMaterials. The -1 entries there mean any item and -99 means no
	 * recipe.
	 */
	private static final String materialNames[] = { "\u98ce\u4e4b\u6c14\u606f", "\u98ce\u4e4b\u7cbe\u534e",
			"\u98ce\u4e4b\u5143\u7d20", "\u75be\u98ce\u4e4b\u8bc9", "\u96f7\u4e4b\u6c14\u606f",
			"\u96f7\u4e4b\u7cbe\u534e", "\u96f7\u4e4b\u5143\u7d20", "\u95ea\u7535\u4e4b\u8bc9",
			"\u571f\u4e4b\u6c14\u606f", "\u571f\u4e4b\u7cbe\u534e", "\u571f\u4e4b\u5143\u7d20",
			"\u5927\u5730\u4e4b\u8bc9", "\u708e\u4e4b\u6c14\u606f", "\u708e\u4e4b\u7cbe\u534e",
			"\u708e\u4e4b\u5143\u7d20", "\u70c8\u708e\u4e4b\u8bc9", "\u6c34\u4e4b\u6c14\u606f",
			"\u6c34\u4e4b\u7cbe\u534e", "\u6c34\u4e4b\u5143\u7d20", "\u6e90\u6c34\u4e4b\u8bc9" };

	/**
	 * Row captions for showCodexEntry: index 0 prefixes the nature name, 1 heads the recipe block,
	 * and 2 to 4 label the father, mother and material rows.
	 */
	private static final String detailLabels[] = { "属性 ", "合成配方:", "父亲", "母亲", "融合物" };

	/**
	 * True until the player faces an object; findInteractTarget uses it so the emote animation
	 * restarts only on the first frame of facing, and sets it back to true once nothing is faced.
	 */
	private static boolean firstStep = true;

	/**
	 * Scratch result reused by handleMovement for its trial collision checks, so probing a shorter
	 * or sideways step never overwrites the MoveInfo owned by runMainLoop; it is reset before each
	 * probe.
	 */
	private static MoveInfo collisionInfo = new MoveInfo();

	/**
	 * Builds the shared map view and battle screen and registers this screen as instance; every
	 * other method assumes this has run, since they all use mapView, battleEngine or graphics.
	 */
	public GameScreen(GameCanvas gameCanvas) {

		mapView = new MapView(gameCanvas, 240, 320);
		this.canvas = gameCanvas;
		this.graphics = canvas.getGraphics();

		battleEngine = new BattleScreen(gameCanvas);
		instance = this;

	}
    /**
     * Reads the object section of a scene file: an unsigned 16-bit count, then that many 32-bit
     * ints, which are read and discarded, then the rest of the stream goes to MapObject.loadAll.
     * Example: a count of 3 skips 12 bytes before the object data.
     */
    private static void loadSceneData(DataInputStream stream) throws Exception {
        int count = stream.readUnsignedShort();

        for (int i = 0; i < count; ++i) {
            stream.readInt();
        }

        MapObject.loadAll(stream);
    }

	/**
	 * Puts every global the game keeps across scenes back to a blank state, so a fresh game or a
	 * loaded save inherits no script variables, items, gold or monsters from the previous session.
	 */
	public void resetWorld() {
		// All 1000 script variable slots are marked unused, with id -1 and value 0.
		for (int i = 0; i < 1000; i++) {
			ScriptEngine.variableIds[i] = -1;
			ScriptEngine.variableValues[i] = 0;
		}
		
		Item.clearAll();
		
		GameState.gold = 100;
		

		// Images are released before each reference is dropped. The same is done for every slot up
		// to monsterCapacity, both carried and stored.
		if (GameState.mainMonster != null)
		{
			GameState.mainMonster.releaseImages();
			GameState.mainMonster = null;
		}
		
		for (int i = 0; i < GameState.monsterCapacity; i++) {
			if (GameState.monsters[i] != null)
			{
				GameState.monsters[i].releaseImages();
				GameState.monsters[i] = null;
			}
			
		}
		

		GameLoop.reset();

	}

	/**
	 * Resets everything through resetWorld, clears the quit flag and gives the player a new main
	 * monster; no scene is loaded here, so callers load one next.
	 */
	public void startNewGame() {

		resetWorld();

		exitRequested = false;
		GameState.mainMonster = new Monster(51, 1);


		GameState.bonusCount = 0;

	}

	/**
	 * Fresh-game entry: fades out, resets, loads scene 78 and then, unless exitRequested became
	 * true during the load, fades in and enters the walking loop, which returns only once
	 * exitRequested is set.
	 */
	public void startGame() {
		showFadeOut();
		startNewGame();
		loadScene(78);

		if (exitRequested)
		{
			return;
		}
		drawFadeIn();
		runMainLoop();
	}

	/**
	 * Continue-from-save entry. player and companion are pointed at the object named script before
	 * loadProgress runs, and the position later passed to enterMapAt is read back from player, so
	 * it is whatever loadProgress stored there. A false result from loadProgress returns at once,
	 * leaving the faded-out black screen and no map loaded.
	 */
	public void startScriptGame() {
		showFadeOut();
		startNewGame();
		player = MapObject.find("script");
		companion = MapObject.find("script");

		if (!GameState.loadProgress()) {
			return;
		}

		enterMapAt(GameState.mapId, player.x, player.y, player.layer);
		drawFadeIn();
		runMainLoop();
	}

	/**
	 * Full-screen radar that runs until any key is pressed. It plots up to 20 map objects, scaled
	 * into a 230 by 310 area set 5 pixels in from the edges, then animates a sweeping bar that
	 * lights each blip as it passes. type 0 selects objects whose linkIndex divided by 1000 is 2;
	 * type 1 selects objects with a non-negative target.
	 */
	public void showSearchRadar(int type) {
		int radarWidth = 240 - 10;
		int radarHeight = 320 - 10;
		int px = 0;
		int len = 20;
		int lx[] = new int[len];
		int ly[] = new int[len];
		int lc[] = new int[len];
		// -999 marks an unused slot. Scaling skips such slots and the later +5 turns them into
		// -994, which the draw test lx > 0 rejects and the sweep test never matches.
		for (int i = 0; i < len; i++) {
			lx[i] = -999;
			ly[i] = -999;
			lc[i] = -999;
		}

		int sweep_color[] = new int[] { 0x24FF00, 0x1FD901, 0x1AB001, 0x138201, 0x0D5900 };

		for (int i = 0; i < MapObject.list.length; ++i) {

			MapObject e = MapObject.get(i);
			if ((type == 0 && e.linkIndex / 1000 == 2) || (type == 1 && e.target >= 0)) {
				// Each matching object takes the first free slot; once all 20 are used, further
				// matches are dropped.
				for (int ii = 0; ii < len; ++ii) {
					if (lx[ii] == -999) {
						lx[ii] = e.x;
						ly[ii] = e.y;
						break;
					}
				}
			}
		}

		// Map size in pixels: tiles are 16 pixels, hence the shift by 4.
		int mapWidth = mapView.mapTilesW << 4;
		int mapHeight = mapView.mapTilesH << 4;

		for (int i = 0; i < len; i++) {
			if (lx[i] == -999) {
				continue;
			}
			// Integer scaling into radar space. Example: on a 40 by 30 tile map (640 by 480
			// pixels), an object at x = 320 lands at 320 * 230 / 640 = 115, and at 120 after the
			// 5-pixel margin.
			lx[i] = lx[i] * radarWidth / mapWidth;
			ly[i] = ly[i] * radarHeight / mapHeight;
		}
		int playerX = player.x * radarWidth / mapWidth;
		int playerY = player.y * radarHeight / mapHeight;
		playerX += 5;
		playerY += 5;

		for (int i = 0; i < len; i++) {
			lx[i] += 5;
			ly[i] += 5;
		}
		// Frame loop: redraws the background, the sweep, the blips and the red player dot each
		// frame until a key press ends the radar.
		while (true) {
			GameLoop.beginFrame();
			GameCanvas.fillBackground(0);
			// The sweep is a 1-pixel bright line at px with darker bands to its left, forming a
			// trailing tail about 9 pixels wide.
			graphics.setColor(sweep_color[0]);
			graphics.fillRect(px, 0, 1, 320);

			graphics.setColor(sweep_color[1]);
			graphics.fillRect(px - 1, 0, 2, 320);
			graphics.setColor(sweep_color[2]);
			graphics.fillRect(px - 3, 0, 3, 320);
			graphics.setColor(sweep_color[3]);
			graphics.fillRect(px - 6, 0, 3, 320);
			graphics.setColor(sweep_color[4]);
			graphics.fillRect(px - 9, 0, 3, 320);
			px += 5;
			// The bar runs 100 pixels past the radar's right edge before wrapping to 0, which
			// leaves a pause between sweeps.
			if (px > radarWidth + 100) {
				px = 0;
			}
			for (int i = 0; i < len; i++) {
				// A blip lights when the bar is 1 to 9 pixels to its right; its life counter is
				// set to 49 and drops by one for each frame it is drawn.
				if (px - lx[i] < 10 && px - lx[i] > 0) {
					lc[i] = 49;
				}
				if (lc[i] > 0 && lx[i] > 0) {
					// Life picks the shade: 49 to 40 gives index 0 (brightest), 39 to 30 index 1,
					// and so on down to 9 to 1, which gives index 4. At 0 the blip stops drawing
					// until the bar passes it again.
					int ci = 4 - (lc[i] / 10);
					graphics.setColor(sweep_color[ci]);
					graphics.fillArc(lx[i] - 1, ly[i] - 1, 3, 3, 0, 360);
					lc[i]--;
				}
			}
			graphics.setColor(0xFF0000);
			graphics.fillArc(playerX - 1, playerY - 1, 3, 3, 0, 360);
			GameCanvas.repaintNow();
			if (GameCanvas.isAnyKeyPressed()) {
				break;
			}
			GameLoop.endFrame();
		}
	}

	/**
	 * Inn: shows the price and asks with a two-option menu. On the first option, with enough gold,
	 * it takes the gold and fills hp and mp of the main monster and of each occupied carried slot
	 * 0 to 2; stored monsters are not healed.
	 */
	public void stayAtInn(int price) {
		UiDraw.drawDialog(graphics, "系统", 
				new StringBuffer().append("住宿将恢复所有生命和魔法，需要金钱")
				.append(price).append("，要住宿吗？")
				.toString(), -1);
		// Only index 0 acts; the second option or a cancel leaves gold and stats unchanged.
		int sel = UiDraw.runMenu(graphics, new String[] { "是", "否" });
		if (sel == 0) {
			
			// Not enough gold shows error 0 and charges nothing.
			if (GameState.gold < price) {
				GameState.showError(0);
				return;
			}
			
			GameState.gold -= price;
			for (int i = 0; i < 3; i++) {
				GameState.mainMonster.hp = GameState.mainMonster.maxHp;
				GameState.mainMonster.mp = GameState.mainMonster.maxMp;
				if (GameState.monsters[i] != null) {
					GameState.monsters[i].hp = GameState.monsters[i].maxHp;
					GameState.monsters[i].mp = GameState.monsters[i].maxMp;
				}
			}
			UiDraw.showSystemMessage("你和你的怪兽感觉体力充沛。");
			
		}
	}
	/**
	 * Loads scene mapId in a fixed order, moving the loading tip from 0 to 100 percent: reset
	 * per-scene state, read the scene file, load the monster encounter data, load the map and
	 * tileset, bind player and companion, and run the map script last so it sees the new objects.
	 */
	private void loadScene(int mapId) {
		int progress = 0;

		UiDraw.drawTip(graphics, progress);
		// A new scene starts with no walking momentum and no spotlight mark.
		moveBonus = 0;

		isCircleMarkShown = false;

		GameState.stopMusic();

		GameState.mapId = mapId;

		// A non-zero domain is replaced by domain 0 after its icon is unloaded, so each scene
		// begins with the default balance table.
		if (GameState.balanceTable.domainId != 0) {
			GameState.balanceTable.unloadIcon();
			GameState.balanceTable = new Domain(0);
		}
		
		mapView.unloadTileset();

		GameLoop.reset();

		progress = 5;
		UiDraw.drawTip(graphics, progress);

		try {

			DataInputStream din = null;
			// The .bin file is preferred; if it does not exist, the .gz path is opened instead.
			String path = new StringBuffer().append("/scenes/").append( mapId ).append(".bin").toString();

			if (!GameLoop.exists(path))
			{
				path = new StringBuffer().append("/scenes/").append( mapId ) .append(".gz").toString();
			}
			din = GameLoop.openStream(path);

			progress = 15;
			UiDraw.drawTip(graphics, progress);
			// The player and companion taken below come from the objects this call loads.
			loadSceneData(din);
			progress = 60;
			UiDraw.drawTip(graphics, progress);
			din.close();
			din = null;
            MonsterMap.loadMap(mapId);
			progress = 75;
			UiDraw.drawTip(graphics, progress);

		} catch (Exception e) {

			// A read failure is only printed. Loading goes on with whatever objects were read, and
			// the map, tileset and script still load.
			e.printStackTrace();

		}

		mapView.loadMap(mapId);

		
		// If the quit flag is already set, the tileset, the player binding and the map script are
		// all skipped.
		if (exitRequested)  {
			return ;
		}

		progress = 80;
		UiDraw.drawTip(graphics, progress);
		
		mapView.loadTileset();
		
		progress = 85;
		UiDraw.drawTip(graphics, progress);
		
		// Objects 0 and 1 of each scene become the player and the companion.
		player = MapObject.get(0);
		companion = MapObject.get(1);
		companion.setMode(0);
		// The companion follows the player; speedBoost undoes this just below.
		companion.attachTo(player, 4);
		
		// Walking animation ids by direction: index 0 up, 1 down, 2 left, 3 right, the order
		// runMainLoop and handleMovement use. Both 4 to 7 and 8 to 11 reduce to 0 to 3 modulo 4,
		// so the idle pose for a direction is animId % 4.
		player.dirAnimIds[0] = 4;
		player.dirAnimIds[1] = 5;
		player.dirAnimIds[2] = 6;
		player.dirAnimIds[3] = 7;
		
		// Keeps the boosted state across scene loads; toggleSpeedBoost(true) makes the same
		// assignments.
		if (speedBoost)
		{
			player.dirAnimIds[0] = 8;
			player.dirAnimIds[1] = 9;
			player.dirAnimIds[2] = 10;
			player.dirAnimIds[3] = 11;
			companion.attachTo(null, 0);
			companion.x = -999;
		}
		
		progress = 90;
		UiDraw.drawTip(graphics, progress);
		
		// The map script runs with this screen, so it can call back into its menus and
		// transitions.
		ScriptEngine.runMapScript(mapId, this);
		
		progress = 100;
		UiDraw.drawTip(graphics, progress);

	}
	/**
	 * Door walk. It does nothing unless the collision check reported a target map. It walks 33
	 * pixels (11 frames of 3) in the entry direction, changes maps through changeMap, then walks
	 * 30 pixels (10 frames of 3) in the direction changeMap returns, so the player clears the
	 * arrival door. Direction 0 is up, 1 down, 2 left, 3 right.
	 */
	private void movePlayer(MoveInfo info) {

		if (info.mapId < 0)
			return;
		for (int i = 0; i < 11; i++) {
			GameLoop.beginFrame();
			drawFrame();
			if (info.direction == 0)
				player.y -= 3;
			else if (info.direction == 1)
				player.y += 3;
			else if (info.direction == 2)
				player.x -= 3;
			else if (info.direction == 3)
				player.x += 3;
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
		int index = changeMap(info.mapId, info.doorId);
		
		// A quit during the load skips the walk-out.
		if (exitRequested)
		{
			return;
		}
		
		for (int i = 0; i < 10; i++) {
			GameLoop.beginFrame();
			drawFrame();
			if (index == 0)
				player.y -= 3;
			else if (index == 1)
				player.y += 3;
			else if (index == 2)
				player.x -= 3;
			else if (index == 3)
				player.x += 3;
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
	}

	/**
	 * Teleport with a wipe: covers the screen top-down over five frames, loads the scene, places
	 * the player at x, y on layer, then uncovers the screen over five frames. Unlike changeMap, it
	 * looks for no door and does not clear ScriptData's cache.
	 */
	public void enterMapAt(int mapId, int x, int y, int layer) {
		int w = 240, h = 320;
		// step is 64, so the covering bar grows through 0, 64, 128, 192 and 256 pixels; the full
		// black fill after the loop completes the cover.
		int step = h / 5;

		for (int i = 0; i < 5; i++) {
			GameLoop.beginFrame();
			graphics.setColor(0);
			graphics.fillRect(0, 0, w, step * i);
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
		GameCanvas.fillBackground(0);
		GameCanvas.repaintNow();
		loadScene(mapId);

		if (exitRequested)
		{
			return;
		}
		
		
		// The position is set after loadScene, overriding the player object's position from the
		// scene file.
		player.x = x;
		player.y = y;
		player.layer = (short) layer;
		
		for (int i = 0; i < 5; i++) {
			GameLoop.beginFrame();
			drawFrame();
			graphics.setColor(0);

			// Black runs from step * i down to the bottom, so the visible map grows from the top:
			// none at i = 0, 256 pixels at i = 4. The caller's next drawFrame shows all of it.
			graphics.fillRect(0, step * i, w, 320);
			GameCanvas.repaintNow();
			GameLoop.endFrame();

		}
	}

	/**
	 * Door-based map change: covers the screen with a loading text, clears the script cache, loads
	 * the scene, finds the arrival door and places the player on it, then uncovers the screen. It
	 * returns the door's animId, which movePlayer uses as the walk-out direction, or 0 if a quit
	 * was requested during the load.
	 */
	public int changeMap(int mapId, int doorId) {
		System.out.println(
				new StringBuffer().append("ChangeMap TO: Map[").append(mapId).append("] Door[").append(doorId).append("]").toString());
		int w = 240, h = 320;
		int step = h / 5;
		String loadingText = "读取中，请稍候。";
		// The loading text is centred with the current font metrics on the 240 by 320 screen.
		int strX = w / 2 - graphics.getFont().stringWidth(loadingText) / 2;
		int strY = h / 2 - graphics.getFont().getHeight() / 2;
		for (int i = 0; i < 5; i++) {
			GameLoop.beginFrame();
			graphics.setColor(0);

			graphics.fillRect(0, 0, w, step * i);
			UiDraw.drawShadowText(graphics, loadingText, strX, strY);
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
		GameCanvas.fillBackground(0);

		UiDraw.drawShadowText(graphics, loadingText, strX, strY);
		GameCanvas.repaintNow();

		ScriptData.clearCache();

		loadScene(mapId);
		
		if (exitRequested)
		{
			return 0;
		}
		
		MapObject p = null;
		// The arrival door is the first object named door_1 whose target equals doorId. If none
		// matches, the loop ends with p on the last object scanned, and the player is placed
		// there.
		for (int i = 0; i < MapObject.count; i++) {
			p = MapObject.get(i);
			if (p.isNamed("door_1")) {
				if (p.target == doorId) {
					break;
				}
			}
		}
		
		player.x = p.x;
		player.y = p.y;
		player.layer = p.layer;
		// The door's animId doubles as a direction index 0 to 3 into dirAnimIds, so door data has
		// to keep it in that range.
		int n = p.animId;

		player.setAnimState(player.dirAnimIds[n], true);

		for (int i = 0; i < 5; i++) {
			GameLoop.beginFrame();

			drawFrame();
			graphics.setColor(0);

			graphics.fillRect(0, step * i, w, 320);
			UiDraw.drawShadowText(graphics, loadingText, strX, strY);
			GameCanvas.repaintNow();
			GameLoop.endFrame();

		}
		afterMapEnter();

		return n;
	}

	private void afterMapEnter() {
	}
	/**
	 * Field menu with five entries: view party, items, codex, domain and system. It returns false
	 * on every path, so runMainLoop keeps looping; quitting is signalled through exitRequested
	 * instead.
	 */
	private boolean showMainMenu() {

		int option = 0;
		String[] menuItems = { "查看", "物品", "图鉴", "领域", "系统" };
		UiDraw.setBoundsPreset(3);
		option = UiDraw.runMenu(graphics, menuItems);
		if (option == 0) {
			showPartyMenu(false);

		} else if (option == 1) {
			// Any exception from the item screen is printed and the player goes back to the map
			// instead of leaving the game loop.
			try {
				showItemMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (option == 2) {
			showCodex();
		} else if (option == 3) {
			// The domain entry shows the secondary table's name if there is one, and the balance
			// table's name when there is no secondary table or the balance table's icon id is not
			// 0.
			boolean secondaryDrawn = false;
			if (GameState.secondaryTable != null) {
				GameState.secondaryTable.drawName(graphics);
				secondaryDrawn = true;
			}
			if (secondaryDrawn == false || GameState.balanceTable.getIconId() != 0) {
				GameState.balanceTable.drawName(graphics);
			}

		} else if (option == 4) {
			showSystemMenu();
			
		}

		return false;
	}

	/**
	 * System menu: save, load, hint, music toggle, network mode and quit.
	 */
	private void showSystemMenu() {		
		UiDraw.setBoundsPreset(14);
		
		String[] menuItems = { "保存游戏", "读取游戏", "剧情帮助", "打开音乐","网络设置", "退出游戏" };
		
		// The label shows the action that toggling the music will perform.
		if (GameState.musicEnabled) {
			menuItems[3] = "关闭音乐";
		} else {
			menuItems[3] = "打开音乐";
		}
		
		int opt = UiDraw.runMenu(GameCanvas.frameGraphics, menuItems);
		if (opt == 0) {
			GameState.saveProgress();
		} else if (opt == 1) {

			// Loading first wipes the current session with startNewGame so nothing carries over,
			// then enters the saved map at the position loadProgress left in player. Unlike
			// startScriptGame, it does not check the result of loadProgress.
			startNewGame();
			GameState.loadProgress();
			enterMapAt(GameState.mapId, player.x, player.y, player.layer);

		} else if (opt == 2) {
			showRandomTip();
		} else if (opt == 3) {
			// Music is stopped before the flag flips, then GameLoop.musicTrack is started again
			// under the new setting.
			GameState.stopMusic();


			GameState.musicEnabled = !GameState.musicEnabled;

			GameState.playMusic(GameLoop.musicTrack);
		} else if (opt == 4) {
			GameState.chooseNetworkMode();
		} else if (opt == 5) {

			// runMainLoop sees this at its next loop test and returns to startGame or
			// startScriptGame.
			exitRequested = true;
		}

	}

	/**
	 * Shows the quest hint chosen by script variable 9999, clamped into the hint array. Example:
	 * with 5 hints, a value of -2 shows hint 0 and a value of 7 shows hint 4.
	 */
	public void showRandomTip() {
		
		
		int tipIndex = ScriptEngine.getVariable(9999);
		
		if (tipIndex < 0) {
			tipIndex = 0;
		}
		
		if (tipIndex < GameState.questHints.length) {
			UiDraw.showSystemMessage(GameState.questHints[tipIndex]);
		} else {
			UiDraw.showSystemMessage(GameState.questHints[GameState.questHints.length - 1]);
		}
		
	}
	/**
	 * Modal number pad. It returns the entered value, 0 to 99999, or -1 when the left soft key
	 * cancels.
	 */
	public int inputNumber() {

		int bx = GameCanvas.wideCharWidth;
		int by = GameCanvas.fontHeight;

		int frameW = bx * 3 + 30;
		int frameH = by * 6 + 50;
		int startX = 20;
		int startY = 40;
		int tx = startX + 5;
		int ty = startY + (5 + by);
		// Cell positions by index: 1 to 12 fill four rows of three from left to right, and 13, the
		// confirm cell, sits alone at the start of a fifth row; index 0 is a placeholder.
		int px[] = {
					0, tx, tx + (10 + bx)
					,tx + 2*(10 + bx)
					,tx, tx + (10 + bx)
					,tx + 2*(10 + bx)
					,tx, tx + (10 + bx)
					,tx + 2*(10 + bx)
					,tx, tx + (10 + bx)
					,tx + 2*(10 + bx)
					,tx
				};
		int py[] = {
					0, ty, ty
					,ty
					,ty + (10 + by), ty + (10 + by)
					,ty + (10 + by)
					,ty + 2*(10 + by), ty + 2*(10 + by)
					,ty + 2*(10 + by)
					,ty + 3*(10 + by), ty + 3*(10 + by)
					,ty + 3*(10 + by)
					,ty + 4*(10 + by)
				};
		int sel = 1;
		int num = 0;
		while (true) {
			GameLoop.beginFrame();
			UiDraw.drawFrame(GameCanvas.frameGraphics, startX, startY, frameW, frameH);
			UiDraw.drawText(GameCanvas.frameGraphics, new StringBuffer().append("PWD:").append(num).toString(), 20, 40);
			

			// Cell 13 is drawn three cells wide, and the selected cell gets outlined highlight
			// text.
			for (int i = 1; i < 14; i++) {
				if (i == 13) {
					UiDraw.drawFrame(GameCanvas.frameGraphics, px[i], py[i], bx * 3, by);
				} else {
					UiDraw.drawFrame(GameCanvas.frameGraphics, px[i], py[i], bx, by);
				}

				if (i == sel) {
					UiDraw.drawOutlinedText(GameCanvas.frameGraphics, digitLabels[i], px[i], py[i], UiDraw.highlightColor, UiDraw.selectColor);
				} else {
					UiDraw.drawText(GameCanvas.frameGraphics, digitLabels[i], px[i], py[i]);
				}
			}

			GameCanvas.repaintNow();
			if (GameCanvas.isLeftSoftKeyPressed()) {
				return -1;
			}
			if (GameCanvas.isSoftKeyAltPressed()) {
				// Confirm acts on the selected cell: 13 returns, 12 clears, 11 drops the last
				// digit, 10 appends a zero and 1 to 9 append that digit. Example: 42 with cell 7
				// becomes 427; with cell 11 it becomes 4.
				if (sel == 13) {
					return num;
				} else if (sel == 12) {
					num = 0;
				} else if (sel == 11) {
					num /= 10;
				} else if (sel == 10) {
					num *= 10;
				} else {
					num *= 10;
					num += sel;
				}
				if (num < 0) {
					num = 0;
				}
				// The value is capped after every edit, so appending a digit to 99999 keeps 99999.
				if (num > 99999) {
					num = 99999;
				}
			} else if (GameCanvas.isKeyFourPressed()) {
				sel--;
			} else if (GameCanvas.isKeyOnePressed()) {
				sel -= 3;
			} else if (GameCanvas.isKeySixPressed()) {
				sel += 1;
			} else if (GameCanvas.isKeyEightPressed()) {
				sel += 3;
			}

			// Wraps the selection into 1 to 13 whatever the move. Example: moving up by 3 from 1
			// gives -2, and (-2 + 12) % 13 + 1 = 11; moving right from 13 gives 14, and 26 % 13 +
			// 1 = 1.
			sel = (sel + 12) % 13 + 1;

			GameLoop.endFrame();
		}

	}

	/**
	 * Maps an item menu tab to item categories: tab 0 takes category 0, tab 1 category 1, tab 2
	 * categories 2 to 4, tab 3 category 5, and tab 4 everything. Any other tab matches nothing.
	 */
	private boolean matchesItemCategory(Item item, int category) {
		if (category == 0) {
			if (item.getCategory() == 0)
				return true;
		}

		if (category == 1) {
			if (item.getCategory() == 1)
				return true;
		}

		if (category == 2 && (item.getCategory() == 2 || item.getCategory() == 3 || item.getCategory() == 4)) {
			return true;
		}

		if (category == 3 && (item.getCategory() == 5)) {
			return true;
		}

		if (category == 4)
			return true;

		return false;
	}

	/**
	 * Builds the display names for a tab in two passes over item slots 0 to 206. The first pass
	 * counts matches so the array is exactly sized; the second fills it in slot order.
	 */
	private String[] listItemNames(int category) {
		int count = 0;
		for (int i = 0; i < 207; i++) {
			if (Item.getItem(i) != null && matchesItemCategory(Item.getItem(i), category)) {
				count += 1;
			}
		}

		String[] itemNames = new String[count];

		int no = 0;
		for (int i = 0; i < 207; i++) {
			if (Item.getItem(i) != null && matchesItemCategory(Item.getItem(i), category)) {
				itemNames[no] = Item.getItem(i).getName();
				// Stack counts appear only above one, and equipped slots get a leading star.
				// Example: an equipped slot holding 3 of item N shows as *Nx3.
				if (Item.getItem(i).getQuantity() > 1) {
					itemNames[no] = new StringBuffer().append(itemNames[no]).append("x").append( Item.getItem(i).getQuantity()).toString();
				}

				if (i == GameState.lastSlotA || i == GameState.lastSlotB) {
					itemNames[no] = new StringBuffer().append("*").append(itemNames[no]).toString();
				}

				no++;
			}
		}

		return itemNames;
	}

	/**
	 * Slot numbers with the same filter and order as listItemNames, so position k in one array is
	 * the slot of entry k in the other; callers must rebuild both together after any change.
	 */
	private int[] listItemIndices(int category) {
		int count = 0;
		for (int i = 0; i < 207; i++) {
			if (Item.getItem(i) != null && matchesItemCategory(Item.getItem(i), category)) {
				count += 1;
			}
		}

		int[] indices = new int[count];

		int no = 0;
		for (int i = 0; i < 207; i++) {
			if (Item.getItem(i) != null && matchesItemCategory(Item.getItem(i), category)) {
				indices[no++] = i;

			}
		}

		return indices;
	}

	/**
	 * Inventory screen with two focus modes: tab mode moves between the five tabs, and list mode
	 * moves among the items of the current tab. In list mode the confirm key opens a menu to view,
	 * use or equip, or drop the selected item.
	 */
	private void showItemMenu() {
		int category = 0, sel = -1;
		GameLoop.beginFrame();

		GameLoop.playBgm(0);

		String categories[] = { "武器", "防具", "道具", "其它", "全部" };
		String[] itemNames = listItemNames(0);
		String options[] = { "查看", "装备", "丢弃" };
		String emptyList[] = { "空" };

		int[] itemIndices = listItemIndices(0);
		int fontHeight = graphics.getFont().getHeight();

		int y = 15, x = 5;
		int x2 = x + graphics.getFont().stringWidth(categories[0]) + 25;
		int y2 = y;

		// Starts in tab mode. The left soft key first leaves list mode, and exits the screen only
		// from tab mode.
		boolean selectCategory = true;

		while (true) {
			GameLoop.beginFrame();

			// If the list empties in list mode, for example after the last item is dropped, focus
			// falls back to the tabs.
			if (!selectCategory && itemNames.length <= 0) {
				selectCategory = true;
			}

			// Changing tab rebuilds the names and slot arrays together.
			if (GameCanvas.isKeyOnePressed() && selectCategory) {
				category--;
				if (category < 0) {
					category = categories.length - 1;
				}
				itemNames = null;
				itemNames = listItemNames(category);
				itemIndices = listItemIndices(category);
			} else if (GameCanvas.isKeyEightPressed() && selectCategory) {
				category++;
				category = category % categories.length;
				itemNames = null;
				itemNames = listItemNames(category);
				itemIndices = listItemIndices(category);
			} else if (GameCanvas.isKeyOnePressed() && !selectCategory) {
				sel--;
			} else if (GameCanvas.isKeyEightPressed() && !selectCategory) {
				sel++;
				sel = sel % itemNames.length;
			} else if (GameCanvas.isLeftSoftKeyPressed() && selectCategory) {
				break;
			} else if (GameCanvas.isLeftSoftKeyPressed() && !selectCategory) {
				selectCategory = true;
				sel = -1;
			} else if (GameCanvas.isSoftKeyAltPressed() && selectCategory) {
				// Entering list mode needs at least one item; the selection starts at the top.
				if (itemNames != null && itemNames.length > 0) {
					selectCategory = false;
					sel = 0;
				}
			} else if (GameCanvas.isSoftKeyAltPressed() && !selectCategory) {
				// The selected position is turned back into a slot number through itemIndices.
				Item it = Item.getItem(itemIndices[sel]);
				if (it == null) {
					break;
				}
				// The second option's label follows the item category: 0 and 1 equip, 2 to 4 use,
				// and 5 gets an empty label. Item id 207 is the scratch card and goes through
				// drawLottery instead.
				if (it.getCategory() < 2) {
					options[1] = "装备";
				} else if (it.getCategory() < 5) {
					options[1] = "使用";
				} else {
					options[1] = "";
				}
				if (it.getItemId() == 207) {
					options[1] = "刮卡";
				}
				UiDraw.setBoundsPreset(4);
				int optSel = UiDraw.runMenu(graphics, options);
				if (optSel == 0) {
					showItemInfo(itemIndices[sel]);
				} else if (optSel == 1) {
					if (it.getItemId() == 207) {
						drawLottery(it);
					} else {
						useItem(itemIndices[sel]);
						itemNames = null;
						itemNames = listItemNames(category);
						itemIndices = listItemIndices(category);
					}
				} else if (optSel == 2) {
					// Dropping refuses unpriced items (error 10) and equipped slots (error 9);
					// otherwise one unit is removed and both lists are rebuilt.
					if (Item.getItem(itemIndices[sel]).getBasePrice() == 0) {
						GameState.showError(10);
					} else if (itemIndices[sel] == GameState.lastSlotB || itemIndices[sel] == GameState.lastSlotA) {

						GameState.showError(9);
					} else {
						UiDraw.showSystemMessage( new StringBuffer().append(Item.getItem(itemIndices[sel]).getName()).append("被丢弃了。").toString());
						Item.getItem(itemIndices[sel]).consumeOne();

						itemNames = null;
						itemNames = listItemNames(category);
						itemIndices = listItemIndices(category);
					}
				}
			}

			// Selection fixes run after input: in list mode a position below 0 wraps to the last
			// item, and a position past the end, as after the list shrinks, is clamped to the last
			// item.
			if (category < 0)
				category = categories.length - 1;
			if (sel < 0 && !selectCategory)
				sel = itemNames.length - 1;
			else if (sel >= itemNames.length)
				sel = itemNames.length - 1;

			drawFrame();
			UiDraw.drawShadowText(graphics, new StringBuffer().append("金钱:").append(GameState.gold).toString(), x, y - 5);

			// Tabs and items are drawn in two columns under the gold line; an empty tab shows a
			// single placeholder row with no highlight.
			UiDraw.drawList(graphics, categories, x, y + fontHeight + 10, category);
			if (itemNames.length > 0) {
				UiDraw.drawList(graphics, itemNames, x2, y2 + fontHeight + 10, sel);
			} else {

				UiDraw.drawList(graphics, emptyList, x2, y2 + fontHeight + 10, -1);

			}
			
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}

	}
	/**
	 * Scratch card for item id 207. The six bonus fields of the item hold the six scratched
	 * numbers, with 0 meaning not yet scratched. Each scratch fills the next unscratched number
	 * with a random value, and the prize name depends on how many numbers are equal.
	 */
	private void drawLottery(Item it) {

		if (it == null)
			return;
		if (it.getItemId() != 207)
			return;

		String options[] = { "刮卡" };

		int nums[] = new int[6];

		nums[0] = it.getBonusAttack();
		nums[1] = it.getBonusDefense();
		nums[2] = it.getBonusSpeed();
		nums[3] = it.getBonusLife();
		nums[4] = it.getBonusMagic();
		nums[5] = it.getBonusMagicAttack();

		int optSel = 0;
		// Loops until the menu is cancelled or the sixth number is set. Numbers fill in order, so
		// a non-zero sixth number means the card is complete.
		while (optSel != -1) {
			if (it.getBonusMagicAttack() > 0) {
				options[0] = "返回";
			}
			it.drawDetails(graphics, 40, 40);
			UiDraw.setBoundsPreset(17);
			optSel = UiDraw.runMenu(graphics, options);
			if (optSel == 0) {
				// The new value goes into the first zero slot only, so earlier numbers never
				// change.
				int r = GameLoop.randomInt(1, 5);

				for (int i = 0; i < 6; i++) {
					if (nums[i] == 0) {
						nums[i] = r;
						break;
					}
				}
			}
			
			if (it.getBonusMagicAttack() > 0) {
				break;
			}
			// Written back each round, so a card left halfway keeps its scratched numbers for next
			// time.
			it.setBonusAttack(nums[0]);
			it.setBonusDefense(nums[1]);
			it.setBonusSpeed(nums[2]);
			it.setBonusLife(nums[3]);
			it.setBonusMagic(nums[4]);
			it.setBonusMagicAttack(nums[5]);
		}
		// Read again from the item, so the ranking also covers a card that was already complete on
		// entry.
		nums[0] = it.getBonusAttack();
		nums[1] = it.getBonusDefense();
		nums[2] = it.getBonusSpeed();
		nums[3] = it.getBonusLife();
		nums[4] = it.getBonusMagic();
		nums[5] = it.getBonusMagicAttack();
		int maxEq = 0;
		String name = "";
		boolean empty = false;

		// the prize depends on how many of the six scratched numbers are equal
		for (int i = 0; i < 6; i++) {
			int eq = 0;
			for (int j = 0; j < 6; j++) {
				if (nums[i] == nums[j]) {
					eq += 1;
				}
				if (nums[i] == 0) {
					empty = true;
				}
			}
			if (eq > maxEq) {
				maxEq = eq;
			}
		}
		// Three to six equal numbers pick among the four prize names, rising with the count.
		// Example: 2, 2, 4, 2, 1, 3 has three 2s, so maxEq is 3.
		if (maxEq == 3) {
			name = "四等奖的彩票";
		} else if (maxEq == 4) {
			name = "三等奖的彩票";
		} else if (maxEq == 5) {
			name = "二等奖的彩票";
		} else if (maxEq == 6) {
			name = "一等奖的彩票";
		}
		// Any unscratched number replaces the prize name with the unfinished name; a complete card
		// with fewer than three equal numbers gets the no-prize name.
		if (empty) {
			name = "没刮完的彩票";
		}

		if (maxEq < 3 && !empty) {
			name = "没中奖的彩票";
		}
		it.setName(name);
		UiDraw.drawDialog(graphics, "系统", 
		new StringBuffer().append("你获得了")
		.append(it.getName()).append("。").toString(), -1);

		// The card's name holds the result; the counter is bumped and both the save and the game
		// state are written right away.
		GameState.recordInt8++;
		GameState.saveProgress();
		GameState.saveGameState();
	}
	/**
	 * Adds an item's effect to the main monster. Power goes to attack for category 0 or to defense
	 * for category 1, and all six bonuses add to their stats, raising hp and mp along with their
	 * maximums; a null item does nothing. Example: power 10 with a bonus attack of 2 adds 12
	 * attack.
	 */
	private void applyItemStats(Item it) {
		if (it==null) { return; }
		if (it.getCategory() == 0) {
			GameState.mainMonster.attack += it.getPower();
		} else if (it.getCategory() == 1) {
			GameState.mainMonster.defense += it.getPower();
		}
		GameState.mainMonster.attack += it.getBonusAttack();
		GameState.mainMonster.defense += it.getBonusDefense();
		GameState.mainMonster.speed += it.getBonusSpeed();

		GameState.mainMonster.maxHp += it.getBonusLife();
		GameState.mainMonster.hp += it.getBonusLife();
		GameState.mainMonster.maxMp += it.getBonusMagic();
		GameState.mainMonster.mp += it.getBonusMagic();
		GameState.mainMonster.magicAttack += it.getBonusMagicAttack();
	}
	/**
	 * Exact inverse of applyItemStats, so pairing the two leaves the main monster unchanged;
	 * current hp and mp fall along with their maximums.
	 */
	private void removeItemStats(Item it) {
		if (it == null)
			return;
		if (it.getCategory() == 0) {
			GameState.mainMonster.attack -= it.getPower();
		} else if (it.getCategory() == 1) {
			GameState.mainMonster.defense -= it.getPower();
		}
		GameState.mainMonster.attack -= it.getBonusAttack();
		GameState.mainMonster.defense -= it.getBonusDefense();
		GameState.mainMonster.speed -= it.getBonusSpeed();

		GameState.mainMonster.maxHp -= it.getBonusLife();
		GameState.mainMonster.hp -= it.getBonusLife();
		GameState.mainMonster.maxMp -= it.getBonusMagic();
		GameState.mainMonster.mp -= it.getBonusMagic();
		GameState.mainMonster.magicAttack -= it.getBonusMagicAttack();
	}
	/**
	 * Uses or equips the item in slot index. Categories 0 and 1 swap the item equipped in slot A
	 * or B, categories 2 and 4 dispatch on item id, and other categories do nothing. Most monster
	 * effects ask for a target with selectPartyMember, where 999 means the main monster and a
	 * negative result means cancel; only the hp and mp restoratives accept the main monster.
	 */
	public void useItem(int index) {
		Item it = Item.getItem(index);
		if (it == null) {
			System.out.println("Error in useItem(int). cannot find this item.");
			return;
		} else if (it.getCategory() == 0) {
			// The stats of the currently equipped item come off before the new item's go on, so
			// re-equipping the item already worn leaves stats unchanged.
			removeItemStats(Item.getItem(GameState.lastSlotA));

			applyItemStats(it);
			
			GameState.lastSlotA = index;
		} else if (it.getCategory() == 1) {
			removeItemStats(Item.getItem(GameState.lastSlotB));

			applyItemStats(it);
			
			GameState.lastSlotB = index;
		} else if (it.getCategory() == 2 || it.getCategory() == 4) {
			if (it.getItemId() < 0) {
				return;
			}
			// Rank rises by one up to 5. At 5 the rank stays and a different message appears, but
			// the item is still used up.
			if (it.getItemId() == 194) {
				int sel = selectPartyMember();
				// The same pattern repeats below: choosing the main monster (999) shows error 6
				// and is treated as a cancel.
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					

					GameState.monsters[sel].rank += 1;
					if (GameState.monsters[sel].rank > 5) {
						GameState.monsters[sel].rank = 5;
						UiDraw.showSystemMessage(
								new StringBuffer().append( GameState.monsters[sel].monsterName).append("的身体似乎没什么变化。").toString());
					} else {
						UiDraw.showSystemMessage( new StringBuffer().append( GameState.monsters[sel].monsterName).append("的身体发生了某些变化。").toString());
					}
					
					it.consumeOne();
				}
			} else if (it.getItemId() == 158 || it.getItemId() == 159) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					if (it.getItemId() == 158) {

						// Id 158 sets affinity to 100 and id 159 adds 10; either way the result is
						// capped at 100.
						GameState.monsters[sel].affinity = 100;
					} else {

						GameState.monsters[sel].affinity += 10;
					}
					if (GameState.monsters[sel].affinity > 100) {

						GameState.monsters[sel].affinity = 100;
					}
					it.consumeOne();

					UiDraw.showSystemMessage( new StringBuffer().append(GameState.monsters[sel].monsterName).append("的亲和度增加了。").toString());
				}
			} else if (it.getItemId() == 180) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];

					mon.magicAttack += 1;

					UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的魔攻增加了1点。").toString());
					it.consumeOne();

				}
			} else if (it.getItemId() == 181) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];
					mon.speed += 1;

					UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的速度增加了1点。").toString());
					it.consumeOne();

				}
			} else if (it.getItemId() == 182) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];
					mon.maxMp += 1;

					UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的魔上限制增加了1点。").toString());
					it.consumeOne();

				}
			} else if (it.getItemId() == 183) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];
					mon.maxHp += 1;

					UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的血上限增加了1点。").toString());
					it.consumeOne();

				}
			} else if (it.getItemId() == 184) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];
					mon.defense += 1;

					UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的防御力增加了1点。").toString());
					it.consumeOne();

				}
			} else if (it.getItemId() == 185) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];
					mon.attack += 1;

					UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的攻击力增加了1点。").toString());
					it.consumeOne();

				}
			} else if (it.getItemId() == 186) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {
					Monster mon = null;

					mon = GameState.monsters[sel];
					// Adds one skill slot, up to 10. A new array one longer is filled with -1
					// (empty), the old ids are copied to its front, and the slot count is updated.
					// At 10 slots the item is not used.
					if (mon.skillSlots < 10) {
						UiDraw.showSystemMessage( new StringBuffer().append(mon.monsterName).append("的技能格增加了一个！").toString());

						byte newSkillIds[] = new byte[mon.skillSlots + 1];

						for (int i = 0; i < newSkillIds.length; i++) {
							newSkillIds[i] = -1;
						}
						for (int i = 0; i < mon.skillSlots; i++) {
							newSkillIds[i] = mon.skillIds[i];
						}
						mon.skillSlots = (byte) newSkillIds.length;
						mon.skillIds = newSkillIds;
						it.consumeOne();
					} else {
						UiDraw.showSystemMessage(new StringBuffer().append( mon.monsterName).append("的技能格已经是最大了。").toString());
					}

				}
			} else if (it.getItemId() == 187) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {

					// Flips the gender flag, which selectMonsterSlot uses to filter breeding
					// candidates.
					GameState.monsters[sel].male = !GameState.monsters[sel].male;

					UiDraw.showSystemMessage(
						new StringBuffer().append(GameState.monsters[sel].monsterName)
						.append( "的性别神奇的被改变了！").toString());
					it.consumeOne();

				}
			}

			else if (it.getItemId() >= 195 && it.getItemId() <= 199) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.showError(6);
					sel = -1;
				}
				if (sel >= 0) {

					// Ids 195 to 199 each set one fixed trait value.
					if (it.getItemId() == 195) {
						GameState.monsters[sel].trait = 10;
					} else if (it.getItemId() == 196) {
						GameState.monsters[sel].trait = 4;
					} else if (it.getItemId() == 197) {
						GameState.monsters[sel].trait = 9;
					} else if (it.getItemId() == 198) {
						GameState.monsters[sel].trait = 3;
					} else if (it.getItemId() == 199) {
						GameState.monsters[sel].trait = 1;
					}
					it.consumeOne();
					UiDraw.showSystemMessage(new StringBuffer().append( GameState.monsters[sel].monsterName).append("的性格改变了。").toString());
				}
			} else if (it.getItemId() == 200) {
				// Ids 200 to 205 are not consumed here. 200 and 201 need an ability flag first, or
				// show errors 5 and 4. 201 toggles the speed boost, and 204 and 205 open the radar
				// for objects with targets and for objects whose link group is 2.
				if (GameState.returnSpellLearned) {
					ScriptEngine.runScript(this, 11, -1);
				} else {
					GameState.showError(5);
				}
			} else if (it.getItemId() == 201) {
				if (GameState.skateboardLearned) {
					if (speedBoost) {
						toggleSpeedBoost(false);
					} else {
						toggleSpeedBoost(true);
					}
				} else {
					GameState.showError(4);
				}
			} else if (it.getItemId() == 202) {
				ScriptEngine.runScript(this, 12, -1);
			} else if (it.getItemId() == 203) {
			} else if (it.getItemId() == 204) {
				showSearchRadar(1);
			} else if (it.getItemId() == 205) {
				showSearchRadar(0);
			}

			else if (it.getItemId() >= 141 && it.getItemId() <= 145) {
				// Hp restoratives add the item's power, capped at the maximum; the main monster is
				// allowed here.
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.mainMonster.hp += it.getPower();
					if (GameState.mainMonster.hp > GameState.mainMonster.maxHp) {
						GameState.mainMonster.hp = GameState.mainMonster.maxHp;
					}
					it.consumeOne();
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append(
							GameState.mainMonster.monsterName).append("恢复了").append( it.getPower()).append("点生命。").toString(), -1);
				} else if (sel >= 0) {

					GameState.monsters[sel].hp += it.getPower();
					if (GameState.monsters[sel].hp > GameState.monsters[sel].maxHp) {
						GameState.monsters[sel].hp = GameState.monsters[sel].maxHp;
					}
					it.consumeOne();
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append(
							GameState.monsters[sel].monsterName).append("恢复了").append( it.getPower()).append("点生命。").toString(), -1);
				}

			} else if (it.getItemId() >= 146 && it.getItemId() <= 150) {
				int sel = selectPartyMember();
				if (sel == 999) {
					GameState.mainMonster.mp += it.getPower();
					if (GameState.mainMonster.mp > GameState.mainMonster.maxMp) {
						GameState.mainMonster.mp = GameState.mainMonster.maxMp;
					}
					it.consumeOne();
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append(
							GameState.mainMonster.monsterName).append("恢复了").append( it.getPower()).append("点魔法。").toString(), -1);
				} else if (sel >= 0) {

					GameState.monsters[sel].mp += it.getPower();
					if (GameState.monsters[sel].mp > GameState.monsters[sel].maxMp) {
						GameState.monsters[sel].mp = GameState.monsters[sel].maxMp;
					}
					it.consumeOne();
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append(
							GameState.monsters[sel].monsterName).append("恢复了").append( it.getPower()).append("点魔法。").toString(), -1);
				}

			} else if (it.getItemId() == 151 || it.getItemId() == 152) {
				int sel = selectPartyMember();
				if (sel == 999) {
					// Ids 151 and 152 restore a percentage set by power: maxHp * power * 10 /
					// 1000. Example: maxHp 250 with power 30 restores 75 hp.
					GameState.mainMonster.hp += GameState.mainMonster.maxHp * it.getPower() * 10 / 1000;
					if (GameState.mainMonster.hp > GameState.mainMonster.maxHp) {
						GameState.mainMonster.hp = GameState.mainMonster.maxHp;
					}
					GameState.mainMonster.mp += GameState.mainMonster.maxMp * it.getPower() * 10 / 1000;
					if (GameState.mainMonster.mp > GameState.mainMonster.maxMp) {
						GameState.mainMonster.mp = GameState.mainMonster.maxMp;
					}
					it.consumeOne();
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append(
							GameState.mainMonster.monsterName).append("恢复了").append( it.getPower()).append("%的生命和魔法。").toString(), -1);
				} else if (sel >= 0) {

					GameState.monsters[sel].hp += GameState.monsters[sel].maxHp * it.getPower() * 10 / 1000;
					GameState.monsters[sel].mp += GameState.monsters[sel].maxMp * it.getPower() * 10 / 1000;
					if (GameState.monsters[sel].hp > GameState.monsters[sel].maxHp) {
						GameState.monsters[sel].hp = GameState.monsters[sel].maxHp;
					}
					if (GameState.monsters[sel].mp > GameState.monsters[sel].maxMp) {
						GameState.monsters[sel].mp = GameState.monsters[sel].maxMp;
					}
					it.consumeOne();
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", 
							new StringBuffer().append(GameState.monsters[sel].monsterName).append("恢复了").append( it.getPower()).append("%的生命和魔法。").toString(), -1);
				}

			}
		}
	}
	/**
	 * Party screen. A row of up to four members (the main monster, then carried slots 0 to 2) is
	 * switched with keys 4 and 6, and the tabs under it with keys 1 and 8. The skill tab, and the
	 * main monster's equipment tab, also have a row selection, sel2. With isSelect true, the
	 * screen draws over the battle frame and disables skill use and the fight setting.
	 */
	public void showPartyMenu(boolean isSelect) {
		int sel = 0, sel2 = -1;
		GameLoop.beginFrame();

		GameLoop.playBgm(0);

		// p[0] holds the main monster and p[k] holds GameState.monsters[k - 1], so
		// GameState.ballCount + 1 is the member index of the monster set to fight.
		Monster p[] = new Monster[4];

		p[0] = GameState.mainMonster;
		p[1] = GameState.monsters[0];
		p[2] = GameState.monsters[1];
		p[3] = GameState.monsters[2];

		// The main monster has three tabs (stats, skills, equipment); the other members have four,
		// the last being the fight setting.
		String mainTabs[] = { "属性", "技能", "装备" };
		String skillLabels[] = null;
		String monsterTabs[] = { "属性", "技能", "特点", "战斗" };
		String emptyList[] = { "空" };

		int fontHeight = graphics.getFont().getHeight();

		int x = 5, y = 5;
		int x2 = x + graphics.getFont().stringWidth(mainTabs[0]) + 25;

		int hh = fontHeight * 8 + 10;
		int ww = graphics.getFont().stringWidth("血 9999/9999 ");

		int pSel = 0;
		boolean selectCategory = true;

		while (true) {
			GameLoop.beginFrame();

			if (GameCanvas.isKeyOnePressed() && selectCategory) {
				sel--;
			} else if (GameCanvas.isKeyEightPressed() && selectCategory) {
				// The tab index wraps modulo 3 for the main monster and modulo 4 for the others.
				if (pSel == 0) {
					sel += 1;
					sel = sel % 3;
				} else {
					sel += 1;
					sel = sel % 4;
				}
			} else if (GameCanvas.isKeyOnePressed() && !selectCategory) {
				// Moving up from row 0 wraps to the last row: row 1 on the equipment tab, which
				// has two rows, and the last skill elsewhere.
				sel2--;
				if (sel2 < 0) {
					if (pSel == 0 && sel == 2) {
						sel2 = 1;
					} else
						sel2 = skillLabels.length - 1;
				}
			} else if (GameCanvas.isKeyEightPressed() && !selectCategory) {
				if (pSel == 0 && sel == 2) {
					sel2 += 1;
					sel2 = sel2 % 2;
				} else if (skillLabels.length > 0) {
					sel2 += 1;
					sel2 = sel2 % skillLabels.length;
				}
			} else if (GameCanvas.isKeyFourPressed()) {
				// Changing member returns to tab mode on the first tab and drops the cached skill
				// labels, so they are reloaded for the new member.
				pSel-=1;
				selectCategory = true;
				sel2 = -1;
				sel = 0;
				skillLabels = null;
			} else if (GameCanvas.isKeySixPressed()) {
				pSel+=1;
				pSel = pSel%4;
				selectCategory = true;
				sel2 = -1;
				sel = 0;
				skillLabels = null;
			} else if (GameCanvas.isLeftSoftKeyPressed() && selectCategory) {
				break;
			} else if (GameCanvas.isLeftSoftKeyPressed() && !selectCategory) {
				selectCategory = true;
				sel2 = -1;
			} else if (GameCanvas.isSoftKeyAltPressed() && selectCategory) {
				System.out.println(new StringBuffer().append("Psel:").append( pSel).append(" sel:").append(sel).append(" sel2:").append(
						sel2).append(" isSel:").append(selectCategory).toString());
				sel2 = 0;
				selectCategory = false;
				// Only the skills tab, or the main monster's equipment tab, keeps row mode; other
				// tabs undo the switch.
				if (sel != 1 && (pSel != 0 || sel != 2)) {
					selectCategory = true;
					sel2 = -1;
				}

				// Fight tab: joining needs purchaseLevel2 + 1 to be at least the monster's stage,
				// where the stage is id % 10 and 0 counts as 10. Example: id 27 is stage 7, so
				// purchaseLevel2 must be 6 or more, or error 2 is shown.
				if (pSel != 0 && sel == 3 && !isSelect) {
					UiDraw.drawDialog(graphics, "系统", 
							"要让这个怪兽参加战斗吗？", -1);
					if (UiDraw.runMenu(graphics, new String[] { "参战", "待命" }) == 0) {
						int effectiveLevel = (GameState.monsters[pSel - 1].id % 10);
						if (effectiveLevel == 0) {
							effectiveLevel = 10;
						}
						if (GameState.purchaseLevel2 + 1 < effectiveLevel) {
							GameState.showError(2);
						} else {

							// Only one monster fights at a time; standby clears the setting only
							// if it pointed at this monster.
							GameState.ballCount = pSel - 1;
							monsterTabs[3] = "参战";
						}
					} else {
						if (GameState.ballCount == pSel - 1) {
							GameState.ballCount = -1;
						}
						monsterTabs[3] = "待命";
					}
				}
			} else if (GameCanvas.isSoftKeyAltPressed() && !selectCategory) {
				System.out.println(new StringBuffer().append("Psel:").append(
							pSel).append(" sel:").append(sel).append(" sel2:").append(sel2).toString());
				if (sel == 1) {
					int[] skills = p[pSel].getSkillIds();
					if (skills.length > 0) {
						Skill skill = Skill.loadSkill( skills[sel2]);
						int co = -1;

						// Healing skills (type 1 with a level above 0) can be cast outside battle;
						// in this code, level is the hp healed and range is the mp cost.
						if (skill.type == 1 && skill.level > 0 && !isSelect) {
							String options2[] = { "查看", "使用" };
							co = UiDraw.runMenu(graphics, options2);
						} else {
							co = UiDraw.runMenu(graphics, new String[] { "查看" });
						}
						if (co == 0) {
							UiDraw.drawDialog(graphics, skill.name, skill.description, -1);
						} else if (co == 1) {

							if (p[pSel].mp < skill.range) {
								UiDraw.drawDialog(graphics, "系统", "魔力不足无法释放。", -1);
							} else {
								int s = selectPartyMember();
								if (s >= 0) {
									p[pSel].mp -= skill.range;
									Monster mon = GameState.mainMonster;
									// selectPartyMember's 999 stands for the main monster; the
									// target is shown as 自己 when it has the caster's name.
									if (s != 999) {
										mon = GameState.monsters[s];
									}
									mon.hp += skill.level;
									if (mon.hp > mon.maxHp) {
										mon.hp = mon.maxHp;
									}
									String str = mon.monsterName;
									if (str.equals(p[pSel].monsterName)) {
										str = "自己";
									}
									str = new StringBuffer().append(p[pSel].monsterName).append( "使用技能").append(skill.name).append( "为").append(str).append("恢复了").append( skill.level).append( "点生命。").toString();
									UiDraw.drawDialog(graphics, "系统", str, -1);
								}
							}
						}
					}
				}
			}

			// The member index wraps to 3 below 0, and the loop then steps in the held direction
			// until it reaches an occupied member.
			if (pSel < 0)
				pSel = 3;
			while (p[pSel] == null) {
				if (GameCanvas.isKeyFourPressed()) {
					pSel -=1;
				} else if (GameCanvas.isKeySixPressed()) {
					pSel += 1;
					pSel = pSel % 4;
				}
				if (pSel < 0)
					pSel = 3;
			}

			// The fight tab label is recomputed from ballCount every frame, so it follows changes
			// made elsewhere.
			if (GameState.ballCount + 1 == pSel) {
				monsterTabs[3] = "参战";
			} else {
				monsterTabs[3] = "待命";
			}

			if (skillLabels == null)
				skillLabels = p[pSel].getSkillLabels();
			// A tab index below 0 wraps to tab 2 for every member.
			if (sel < 0) {
				sel = 2;
			}
			if (sel2 < 0 && !selectCategory)
				sel2 = skillLabels.length - 1;

			if (isSelect) {
				battleEngine.drawFrame();
			} else {
				drawFrame();
			}
			// Names form one row. The selected member is drawn 5 pixels higher, and the second
			// pass draws it again so it sits on top of its neighbours.
			int xx = x;
			for (int i = 0; i < 4; i++) {
				if (p[i] != null) {
					if (pSel == i) {
						UiDraw.drawShadowText(graphics, p[i].monsterName, xx, y - 5);
					} else {
						UiDraw.drawShadowText(graphics, p[i].monsterName, xx, y);
					}

					xx += graphics.getFont().stringWidth(p[i].monsterName);

				}
			}

			xx = x;
			for (int i = 0; i < 4; i++) {
				if (p[i] != null) {
					if (pSel == i) {

						UiDraw.drawShadowText(graphics, p[i].monsterName, xx, y - 5);
					}
					xx += graphics.getFont().stringWidth(p[i].monsterName);
				}
			}

			if (pSel == 0) {
				UiDraw.drawList(graphics, mainTabs, x, y + fontHeight + 10, sel);
			} else {
				UiDraw.drawList(graphics, monsterTabs, x, y + fontHeight + 10, sel);
			}

			if (sel == 0) {
				// Panels are drawn twice, first in the shadow colour one pixel down and right,
				// which gives the text a drop shadow.
				UiDraw.drawFrame(graphics, x2, y + fontHeight + 10, ww, hh + fontHeight + 5);
				drawMonsterStats(p[pSel], x2 + 1, 1 + y + fontHeight + 10, UiDraw.shadowColor);
				drawMonsterStats(p[pSel], x2, y + fontHeight + 10, UiDraw.textColor);
			} else if (sel == 1) {
				UiDraw.drawShadowText(graphics, 
						new StringBuffer().append("技能格 ").append( p[pSel].countLearnedSkills()).append("/").append( p[pSel].skillSlots).toString(), x2, y + fontHeight + 10);
				if (skillLabels.length > 0) {
					UiDraw.drawList(graphics, skillLabels, x2, y + 2 * fontHeight + 20, sel2);
				} else {
					UiDraw.drawList(graphics, emptyList, x2, y + 2 * fontHeight + 20, -1);
				}
			} else if (sel == 2 && pSel == 0) {
				UiDraw.drawFrame(graphics, x2, y + fontHeight + 10, ww, hh);
				drawEquipment(x2, y + fontHeight + 10, ww, -1);
			} else if (sel == 2 && pSel != 0) {
				UiDraw.drawFrame(graphics, x2, y + fontHeight + 10, ww, hh);
				drawMonsterDetail(p[pSel], x2 + 1, 1 + y + fontHeight + 10, UiDraw.shadowColor);
				drawMonsterDetail(p[pSel], x2, y + fontHeight + 10, UiDraw.textColor);
			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
	}
	/**
	 * Draws the stats block from the top down, with rows fH + 2 apart; speed and the special stat
	 * share rows with attack and defense in a second column.
	 */
	private void drawMonsterStats(Monster mon, int x, int y, int color) {
		int fH = graphics.getFont().getHeight();
		graphics.setColor(color);
		graphics.drawString(
			new StringBuffer().append("等级 ").append(mon.level).toString(),
			x, y, 0);
		y += fH + 2;
		graphics.drawString(
			new StringBuffer().append("血 ")
				.append(mon.hp).append("/").append(mon.maxHp).toString(),
			x, y, 0);
		y += fH + 2;
		graphics.drawString(
			new StringBuffer().append("魔 ")
				.append(mon.mp).append("/").append( mon.maxMp).toString(),
			x, y, 0);
		y += fH + 2;
		graphics.drawString("经验 ", x, y, 0);
		y += fH + 2;
		// Experience is shown scaled by level on both sides. Example: exp 30 and expToNextLevel
		// 100 at level 4 show as 120/400.
		graphics.drawString(
			new StringBuffer().append(mon.exp*mon.level).append("/")
				.append(mon.expToNextLevel*mon.level).toString(),
			x, y, 0);
		y += fH + 2;
		graphics.drawString(new StringBuffer().append("攻 ").append(mon.attack).toString(), x, y, 0);
		y += fH + 2;
		graphics.drawString(new StringBuffer().append("防 ").append( mon.defense).toString(), x, y, 0);
		// Steps back one row so speed sits beside attack, and then the special stat beside
		// defense.
		y -= fH + 2;
		graphics.drawString(new StringBuffer().append("速 ").append( mon.speed).toString(), x + graphics.getFont().stringWidth("攻 999"), y, 0);
		y += fH + 2;
		graphics.drawString(new StringBuffer().append("特 ").append( mon.magicAttack).toString(), x + graphics.getFont().stringWidth("攻 999"), y, 0);
		y += fH + 2;
		
		// Only the main monster gets the extra row showing purchaseLevel2.
		if (mon == GameState.mainMonster) {
			graphics.drawString(
					new StringBuffer().append("御兽等级 ").append(GameState.purchaseLevel2).toString(),
					x, y, 0);
			y += fH + 2;
		}
	}
	/**
	 * Draws nature, stage, rank stars, trait, affinity and gender. The star image is loaded on
	 * first use and kept; a load failure is printed and leaves it null.
	 */
	private void drawMonsterDetail(Monster mon, int x, int y, int color) {

		if (starImage == null) {
			try {
				starImage = Image.createImage("/star.png");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int fH = graphics.getFont().getHeight();
		graphics.setColor(color);
		graphics.drawString( new StringBuffer().append("属性 ").append(mon.getNatureName()).toString(), x, y, 0);
		y += fH + 2;
		// The stage is the last digit of the id.
		graphics.drawString(
			new StringBuffer().append(mon.id % 10).append("阶").toString(),
			x, y, 0);
		y += fH + 2;
		// One star per rank point, 13 pixels apart.
		for (int i = 0; i < mon.rank; i++) {
			graphics.drawImage(starImage, x + 3 + i * 13, y, 0);
		}
		y += fH + 2;
		graphics.drawString(new StringBuffer().append("性格 ").append( mon.getTraitName()).toString(), x, y, 0);
		y += fH + 2;
		graphics.drawString(
			new StringBuffer().append("亲和 ").append(mon.affinity).append("%").toString(),
			x, y, 0);
		y += fH + 2;
		graphics.drawString(new StringBuffer().append("性别 ").append(mon.getGender()).toString(), x, y, 0);
		y += fH + 2;

	}
	/**
	 * Draws the names of the weapon (slot A) and the armor (slot B), with the none label for an
	 * empty slot. Everything is drawn once in the shadow colour at +1, +1 and again in the text
	 * colour; sel 0 or 1 highlights a row, and -1 highlights none.
	 */
	private void drawEquipment(int x, int y, int width, int sel) {
		int fH = graphics.getFont().getHeight();

		Item weaponItem = Item.getItem(GameState.lastSlotA);
		Item armorItem = Item.getItem(GameState.lastSlotB);

		int yy = y;

		String weapon = "无";
		String armor = "无";
		if (weaponItem != null) {
			weapon = weaponItem.getName();
		}
		if (armorItem != null) {
			armor = armorItem.getName();
		}
		graphics.setColor(UiDraw.shadowColor);

		graphics.drawString("武器：", x + 1, y + 1, 0);
		y += fH + 2;
		if (sel == 0) {
			graphics.setColor(UiDraw.selectColor);
			graphics.fillRect(x - 1, y - 1, width, fH);
			graphics.setColor(UiDraw.shadowColor);
		}
		graphics.drawString(weapon, x + 1, y + 1, 0);
		y += fH + 2;
		graphics.drawString("防具：", x + 1, y + 1, 0);
		y += fH + 2;
		if (sel == 1) {
			graphics.setColor(UiDraw.selectColor);
			graphics.fillRect(x - 1, y - 1, width, fH);
			graphics.setColor(UiDraw.shadowColor);
		}
		graphics.drawString(armor, x + 1, y + 1, 0);

		y = yy;
		graphics.setColor(UiDraw.textColor);
		graphics.drawString("武器：", x, y, 0);
		y += fH + 2;
		if (sel == 0) {
			graphics.setColor(UiDraw.highlightColor);
		}
		graphics.drawString(weapon, x, y, 0);
		graphics.setColor(UiDraw.textColor);

		y += fH + 2;
		graphics.drawString("防具：", x, y, 0);
		y += fH + 2;
		if (sel == 1) {
			graphics.setColor(UiDraw.highlightColor);
		}
		graphics.drawString(armor, x, y, 0);
		graphics.setColor(UiDraw.textColor);
	}
	/**
	 * Switches the walking style. Requesting the state already in force does nothing and shows no
	 * message.
	 */
	public void toggleSpeedBoost(boolean enable) {

		if (player == null || companion == null) {
			return;
		}

		if (enable && !speedBoost) {
			player.dirAnimIds[0] = 8;
			player.dirAnimIds[1] = 9;
			player.dirAnimIds[2] = 10;
			player.dirAnimIds[3] = 11;
			companion.attachTo(null, 0);
			companion.x = -999;

			speedBoost = true;
			UiDraw.showSystemMessage("你的速度获得了提升。");
		} else if (!enable && speedBoost) {
			// Turning the boost off restores walking ids 4 to 7, reattaches the companion and
			// moves it onto the player, since it was parked at x = -999.
			player.dirAnimIds[0] = 4;
			player.dirAnimIds[1] = 5;
			player.dirAnimIds[2] = 6;
			player.dirAnimIds[3] = 7;

			companion.setMode(0);
			companion.attachTo(player, 4);
			companion.x = player.x;
			companion.y = player.y;

			speedBoost = false;
			UiDraw.showSystemMessage("你的速度提升效果解除了。");
		}
	}


	/**
	 * Walking loop, once per frame until exitRequested: draw, turn the held directions into a step
	 * of moveBonus pixels, handle the menu and interaction keys, resolve collisions and doors, run
	 * the triggered script, move, then roll encounters and apply per-step regeneration.
	 */
	private void runMainLoop() {
		MoveInfo moveInfo = new MoveInfo();

		int dx = 0;
		int dy = 0;
		int heldDirections = 0;
		int mapStepCount = 0;

		while (!exitRequested) {
			GameLoop.beginFrame();
			drawFrame();
			

			// Keys 1, 16, 64 and 4 are up, down, left and right. Holding any of them grows the
			// step, and releasing all of them resets it.
			if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(4)) {
				

				if (moveBonus < 6) {
					moveBonus++;
				}
				if (speedBoost) {
					if (moveBonus < 10) {
						moveBonus++;
					}
				}
			} else {
				moveBonus = 0;
			}

			heldDirections = 0;
			dx = 0;
			dy = 0;
			

			// Up and down exclude each other, as do left and right. Each held axis counts once in
			// heldDirections and turns the player to that direction's walking animation.
			if (GameCanvas.isKeyDown(1)) {
				dy = -moveBonus;
				if (player.animId != player.dirAnimIds[0]) {
					player.setAnimState(player.dirAnimIds[0], true);
				}
				heldDirections++;
			} else if (GameCanvas.isKeyDown(16)) {
				dy = moveBonus;
				if (player.animId != player.dirAnimIds[1]) {
					player.setAnimState(player.dirAnimIds[1], true);
				}
				heldDirections++;
			}
			if (GameCanvas.isKeyDown(64)) {
				dx = -moveBonus;
				if (player.animId != player.dirAnimIds[2]) {
					player.setAnimState(player.dirAnimIds[2], true);
				}
				heldDirections++;
			} else if (GameCanvas.isKeyDown(4)) {
				dx = moveBonus;
				if (player.animId != player.dirAnimIds[3]) {
					player.setAnimState(player.dirAnimIds[3], true);
				}
				heldDirections++;
			}

			// With nothing held and no direction tapped, the player stops and shows the idle pose
			// animId % 4.
			if (!GameCanvas.isKeyOnePressed() && !GameCanvas.isKeyEightPressed() && !GameCanvas.isKeyFourPressed()
					&& !GameCanvas.isKeySixPressed() && heldDirections == 0) {
				dx = 0;
				dy = 0;
				player.setAnimState(player.animId % 4, true);
			} else if (heldDirections > 1) {
				// diagonal input: stand still
				dx = 0;
				dy = 0;
				player.setAnimState(player.animId % 4, true);
			}

			// Called every frame, also so that it draws the emote above the faced object.
			MapObject agent = findInteractTarget();

			// Keys 4096 and 8192 open the shop and the field menu; confirm runs the faced object's
			// script when it has a link.
			if (GameCanvas.isKeyPressed(4096)) {
				showShop();
			} else if (GameCanvas.isKeyPressed(8192)) {
				if (showMainMenu())
					return;
			} else if (GameCanvas.isSoftKeyAltPressed()) {
				if (agent != null && agent.linkIndex >= 0) {
					ScriptEngine.runScript(this, agent.linkIndex, agent.index);
				}
			} else if (GameCanvas.isKeyNinePressed()) {
				showRandomTip();
			} else if (GameCanvas.isKeySevenPressed() && ScriptEngine.getVariable(1020) == 1) {
				// The speed toggle on key 7 works only once script variable 1020 is 1, and it also
				// needs the learned flag.
				if (GameState.skateboardLearned) {
					if (speedBoost) {
						toggleSpeedBoost(false);
					} else {
						toggleSpeedBoost(true);
					}
				} else {
					GameState.showError(4);
				}
			}

			agent = null;

			// moveInfo receives the collision result, any door target and any action to run;
			// movePlayer acts only when a door was hit.
			player.checkCollision(dx, dy, mapView, moveInfo);
			movePlayer(moveInfo);
			
			if (exitRequested)
			{
				return ;
			}

			// Scripts triggered by walking run before the step is applied.
			ScriptEngine.runScript(this, moveInfo.actionId, moveInfo.actionParam);
			handleMovement(moveInfo.result, dx, dy);
			// Map state is saved only on frames with no door and no action.
			if (moveInfo.mapId < 0 && moveInfo.actionId < 0) {
				GameState.saveMapState();
			}
			GameCanvas.repaintNow();

			GameState.playMusic(GameState.musicTrack);

			// Encounter step count, from the steps since the last battle and the balance table's
			// bonus. Example: 400 steps with a bonus of 5 give 400 * 5 / 1000 = 2.
			int encounterSteps = (mapStepCount * GameState.balanceTable.getBonus(0, 0, 0, 0)) / 1000;
			// Steps and encounters count only while walking without the speed boost.
			if (heldDirections > 0 && !speedBoost) {
				mapStepCount++;

				// Each encounter zone at the player's position gets a roll of 20 in 100. The first
				// success starts a battle, resets the step count and ends the rolls for this
				// frame; a main monster at 0 hp gets no battles.
				int zoneCount = MonsterMap.countMapsAt(player.x, player.y, encounterSteps);

				for (int i = 0; i < zoneCount; i++) {
					int mapIndex = MonsterMap.findMapIndex(player.x, player.y, encounterSteps, i);
					int encounterChance = 20;
					if (GameLoop.randomInt(0, 100) < encounterChance && mapIndex >= 0 && GameState.mainMonster.hp > 0) {
						int battleResult = triggerEncounter(mapIndex);
						// Battle result 1 ends the game.
						if (battleResult == 1)
						{
							triggerGameOver();
						}
						mapStepCount = 0;
						break;
					}
				}

			}
			// Regeneration while walking: the balance table is asked for hp and mp amounts, using
			// index 5 for the main monster and each carried monster's nature for the others. Any
			// value above 100 counts as 0, and the results are capped at the maximums.
			if (heldDirections > 0) {

				int r = -1, r2 = -1;
				r = GameState.balanceTable.getBonus(0, 0, 0, 5);
				r2 = GameState.balanceTable.getBonus(0, 0, 0, 5);
				if (r > 100) {
					r = 0;
				}
				if (r2 > 100) {
					r2 = 0;
				}
				GameState.mainMonster.hp += r;
				GameState.mainMonster.mp += r2;
				if (GameState.mainMonster.hp > GameState.mainMonster.maxHp) {
					GameState.mainMonster.hp = GameState.mainMonster.maxHp;
				}
				if (GameState.mainMonster.mp > GameState.mainMonster.maxMp) {
					GameState.mainMonster.mp = GameState.mainMonster.maxMp;
				}
				for (int i = 0; i < 3; i++) {

					Monster mon = GameState.monsters[i];

					if (mon != null) {
						r = GameState.balanceTable.getBonus(0, 0, 0,
										GameState.monsters[i].nature);
						r2 = GameState.balanceTable.getBonus(0, 0, 0, GameState.monsters[i].nature);
						if (r > 100) {
							r = 0;
						}
						if (r2 > 100) {
							r2 = 0;
						}

						GameState.monsters[i].hp += r;
						GameState.monsters[i].mp += r2;
						if (GameState.monsters[i].hp > GameState.monsters[i].maxHp) {
							GameState.monsters[i].hp = GameState.monsters[i].maxHp;
						}
						if (GameState.monsters[i].mp > GameState.monsters[i].maxMp) {
							GameState.monsters[i].mp = GameState.monsters[i].maxMp;
						}
					}

				}

			}

			GameLoop.endFrame();
		}
	}
	
	/**
	 * Ends the session: runMainLoop returns at its next check, and service 12 is requested from
	 * GameState.
	 */
	public void triggerGameOver() {
		exitRequested = true;
		GameState.buyService(12);
	}

	/**
	 * Paid service menu drawn over the world; it repeats until cancelled.
	 */
	public void showShop() {
		

		String options[] = { "双倍经验", "购买金钱" };
		while (true) {
			GameLoop.beginFrame();
			UiDraw.setBoundsPreset(18);
			drawWorld();
			int sel = UiDraw.runMenu(graphics, options);
			if (sel == -1) {
				break;
			}
			if (sel == 0) {
				GameState.buyService(10);
			} else if (sel == 1) {

				GameState.buyService(11);
			}
			GameLoop.endFrame();
		}
	}
	/**
	 * Names for codex pages 1 to 8: row i shows monster id i * 10 + page. From page 4 on, ids not
	 * unlocked through script variable 9000 + id get a leading star. Example: row 2 of page 5 is
	 * id 25, with flag 9025.
	 */
	private String[] listCodexNames(int page) {
		String names[] = new String[] { "", "", "", "", "" };
		int firstLockedPage = 4;
		for (int i = 0; i < 5; i++) {
			int index = i * 10 + page;

			if (page >= firstLockedPage && ScriptEngine.getVariable(9000 + index) == 0) {
				names[i] = new StringBuffer().append("*").append( monsterNames[index]).toString();
			} else {
				names[i] = monsterNames[index];
			}
		}

		return names;
	}
	/**
	 * Codex: a list of eight stages on the left and the five monsters of the selected stage on the
	 * right. Confirm on a stage moves focus to its monsters; confirm on a monster opens its entry
	 * or offers to unlock it.
	 */
	public void showCodex() {
		int px = 10;
		int py = 10;
		int lh = GameCanvas.fontHeight + 1;
		int cw = GameCanvas.wideCharWidth;
		// Layout: the stage list is 2 wide characters wide and 8 rows tall; the monster list
		// starts 3 characters to the right and is 6 wide and 5 rows tall.
		int cw2 = cw * 2;
		int ch = lh * 8;
		int cw3 = cw * 6;
		int ch2 = lh * 5;
		String pageNames[] = listCodexNames(1);
		int stageSel = 0;
		int subSel = 0;
		boolean isSelPage = false;
		boolean isDone = false;
		// Tracks the stage the names were built for, so the list is rebuilt only when the stage
		// changes; 0 matches the initial page 1.
		int lastSel = 0;
		while (!isDone) {
			GameLoop.beginFrame();

			// Keys 1 and 4 move up and keys 8 and 6 move down, wrapping in both lists.
			if (!isSelPage) {
				if (GameCanvas.isKeyOnePressed()) {
					stageSel--;
				} else if (GameCanvas.isKeyFourPressed()) {
					stageSel--;
				} else if (GameCanvas.isKeyEightPressed()) {
					stageSel++;
				} else if (GameCanvas.isKeySixPressed()) {
					stageSel++;
				} else if (GameCanvas.isSoftKeyAltPressed()) {
					isSelPage = true;
					subSel = 0;
				} else if (GameCanvas.isLeftSoftKeyPressed()) {
					isDone = true;
				}
				stageSel = stageSel % stageNames.length;
				if (stageSel < 0) {
					stageSel = stageNames.length - 1;
				}
				if (stageSel != lastSel) {
					pageNames = listCodexNames(stageSel + 1);
					lastSel = stageSel;
				}
			} else {
				if (GameCanvas.isKeyOnePressed()) {
					subSel--;
				} else if (GameCanvas.isKeyFourPressed()) {
					subSel--;
				} else if (GameCanvas.isKeyEightPressed()) {
					subSel++;
				} else if (GameCanvas.isKeySixPressed()) {
					subSel++;
				} else if (GameCanvas.isSoftKeyAltPressed()) {
					// Rebuilds the monster id the same way listCodexNames does. Entries with stageSel
					// below 3, meaning stages 1 to 3, are always open. Others cost 500 gold once
					// and are saved.
					int monsterId = subSel * 10 + stageSel + 1;
					int openStages = 3;
					if (stageSel < openStages || ScriptEngine.getVariable(9000 + monsterId) != 0) {
						showCodexEntry(monsterId);
					} else {
						UiDraw.showSystemMessage("这个图鉴还没有解封，要花500解封图鉴吗？");
						// Unlocking needs 500 gold; with less, error 0 is shown and nothing
						// changes.
						if (UiDraw.isYesSelected(graphics)) {
							if (GameState.gold < 500) {
								GameState.showError(0);
							}
							if (GameState.gold >= 500) {
								GameState.gold -= 500;
								ScriptEngine.setVariable(9000 + monsterId, "=", 1);

								GameState.saveProgress();
								// The names are rebuilt so the star disappears at once.
								pageNames = listCodexNames( stageSel + 1);
								showCodexEntry(monsterId);
							}
						}
					}

				} else if (GameCanvas.isLeftSoftKeyPressed()) {
					isSelPage = false;
				}
				// -1 % 5 is -1 in Java, so the negative check completes the upward wrap.
				subSel = subSel % pageNames.length;
				if (subSel < 0) {
					subSel = pageNames.length - 1;
				}
			}

			// Each frame redraws the world underneath.
			drawWorld();
			UiDraw.drawFrame(graphics, px, py, cw2, ch);
			for (int i = 0; i < stageNames.length; i++) {
				if (stageSel == i) {
					graphics.setColor(UiDraw.selectColor);
					graphics.fillRect(px, py + i * lh, cw2, lh);
				}
				UiDraw.drawText(graphics, stageNames[i], px, py + i * lh);

			}
			UiDraw.drawFrame(graphics, px + cw * 3, py, cw3, ch2);
			for (int i = 0; i < pageNames.length; i++) {

				if (isSelPage && subSel == i) {
					graphics.setColor(UiDraw.selectColor);
					graphics.fillRect(px + cw * 3, py + i * lh, cw3, lh);
				}
				UiDraw.drawText(graphics, pageNames[i], px + cw * 3, py + i * lh);

			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
	}

	/**
	 * Shows one monster's codex card and waits for input. It uses an owned monster with the same
	 * id if there is one, otherwise a temporary Monster(monsterId, 1); either way its images are
	 * released after drawing.
	 */
	private void showCodexEntry(int monsterId) {
		int py = 10;
		int lh = GameCanvas.fontHeight + 1;
		int cw = GameCanvas.wideCharWidth;
		int cw3 = cw * 10;
		int ch2 = lh * 10;
		// The card is 10 characters wide and centred on x = 120.
		int px = 120 - cw3 / 2;
		Monster pet = null;

		int index = 0;

		index = monsterId % 10;

		for (int i = 0; i < GameState.monsterCapacity; i++) {
			if (GameState.monsters[i] != null && GameState.monsters[i].id == monsterId) {
				pet = GameState.monsters[i];
				break;
			}
		}

		if (pet == null) {
			pet = new Monster(monsterId, 1);
		}

		// Stage-1 entries, and any id whose last digit is outside 2 to 8, keep the monster's own
		// name in the father and mother rows and the any-material label.
		String mName = pet.monsterName;
		String fatherName = pet.monsterName;
		String motherName = pet.monsterName;
		String materialName = "任意";

		int recipe[] = new int[3];
		recipe[0] = -99;
		recipe[1] = -99;
		recipe[2] = -99;

		index = monsterId % 10;

		if (index == 0) {
			mName = pet.monsterName;
			fatherName = pet.monsterName;
			motherName = pet.monsterName;
			materialName = "任意";
		}

		// Stages 2 to 8 read the recipe tables by id. Example: id 26 gives father
		// monsterNames[25], mother elementNames[3] and material materialNames[9].
		if (index > 1 && index < 9) {
			recipe[0] = recipeFathers[monsterId];
			recipe[1] = recipeMotherElements[monsterId];
			recipe[2] = recipeMaterials[monsterId];
			if (recipe[0] == -99) {
				fatherName = "未知";
			} else {
				fatherName = monsterNames[recipe[0]];
			}
			if (recipe[1] == -99) {
				motherName = "未知";
			} else {
				motherName = elementNames[recipe[1]];
			}
			if (recipe[2] == -99) {
				materialName = "未知";
			} else if (recipe[2] == -1) {
				materialName = "任意物品";
			} else {
				materialName = materialNames[recipe[2]];
			}

		}

		// The main image is loaded just for this card and placed at its top right.
		pet.loadMainImage();

		UiDraw.drawFrame(graphics, px, py, cw3, ch2);

		int ty = py;
		UiDraw.drawText(graphics, mName, px, ty += lh);
		UiDraw.drawText(graphics, new StringBuffer().append(detailLabels[0]).append(pet.getNatureName()).toString(), px, ty += lh);

		ty += lh + lh;
		UiDraw.drawText(graphics, detailLabels[1], px, ty);
		UiDraw.drawText(graphics, detailLabels[2], px, ty += lh);
		UiDraw.drawText(graphics, fatherName, px + 4 * cw + 2, ty);

		UiDraw.drawText(graphics, detailLabels[3], px, ty += lh);
		UiDraw.drawText(graphics, motherName, px + 4 * cw + 2, ty);

		UiDraw.drawText(graphics, detailLabels[4], px, ty += lh);
		UiDraw.drawText(graphics, materialName, px + 4 * cw + 2, ty);

		graphics.drawImage(pet.image, px + cw3 - pet.image.getWidth(), py, 0);

		GameCanvas.repaintNow();

		// The drawn card stays on screen after the images are released; the wait lasts until input
		// or 360000 ms.
		pet.releaseImages();
		pet = null;
		GameLoop.reset();
		GameCanvas.waitForInputOrTimeout(360000L);

	}
	/**
	 * Random battle: rolls how many enemies the zone sends (up to three), creates and varies each
	 * one, runs the battle and, on result 0, hands out drops. It returns the battle result, and
	 * runMainLoop treats 1 as game over.
	 */
	private int triggerEncounter(int mapIndex) {
		int ec = 1;

		ec = MonsterMap.rollMonsterCount(mapIndex);

		Monster mon0 = null, mon1 = null, mon2 = null;

		mon0 = MonsterMap.createMonster(mapIndex);

		if (ec > 1) {
			mon1 = MonsterMap.createMonster(mapIndex);
		}

		if (ec > 2) {
			mon2 = MonsterMap.createMonster(mapIndex);
		}

		if (mon0 != null)
			mon0.varyStats();
		if (mon1 != null)
			mon1.varyStats();
		if (mon2 != null)
			mon2.varyStats();


		int rank = battleEngine.runBattle(mon0, mon1, mon2, (byte) 50);



		if (rank == 0) {
			int di = -1;
			MonsterMap.printMaps();
			if (mon0 != null) {
				// Each defeated enemy gets its own drop roll, and a found item is added at that
				// enemy's level.
				di = MonsterMap.pickDropItem(mapIndex, mon0.id);
				if (di >= 0) {
					Item.addItemRandomized(di,1, mon0.level);
					// The dialog names the item in the slot that Item.findSlot returns for the
					// dropped id.
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append("发现物品").append(
							Item.getItem(Item.findSlot(di)).getName()).toString(), -1);
				}
			}
			if (mon1 != null) {
				di = MonsterMap.pickDropItem(mapIndex, mon1.id);
				if (di >= 0) {
					Item.addItemRandomized(di,1,mon1.level);
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append("发现物品").append(
							Item.getItem(Item.findSlot(di)).getName()).toString(), -1);
				}
			}
			if (mon2 != null) {
				di = MonsterMap.pickDropItem(mapIndex, mon2.id);
				if (di >= 0) {
					Item.addItemRandomized(di,1, mon2.level);
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", new StringBuffer().append("发现物品").append(
									Item.getItem(Item.findSlot(di)).getName()).toString(), -1);
				}
			}

			// One more roll with -1 as the monster id. Its item level is random between half and
			// all of a running average of enemy levels. Example: levels 10, 20 and 30 give (10 +
			// 20) / 2 = 15, then (15 + 30) / 2 = 22, so randomInt(11, 22).
			di = MonsterMap.pickDropItem(mapIndex, -1);
			if (di >= 0) {
				int lv = 0;
				if (mon0 != null)
					lv = mon0.level;
				if (mon1 != null) {
					if (lv != 0)
						lv = (lv + mon1.level) / 2;
					else
						lv = mon1.level;
				}
				if (mon2 != null) {
					if (lv != 0)
						lv = (lv + mon2.level) / 2;
					else
						lv = mon2.level;
				}

				Item.addItemRandomized(di,1,  GameLoop.randomInt(lv / 2, lv));

				UiDraw.drawDialog(GameCanvas.frameGraphics, "系统",new StringBuffer().append( "发现物品").append(Item.getItem(Item.findSlot(di)).getName()).toString(), -1);
			}
		}
		return rank;
	}
	public void showFadeOut() {

		int w = 240, h = 320;
		// Closes from top and bottom in 5 steps of 32 pixels, leaving a black screen with the
		// music stopped.
		int step = h / 10;

		for (int i = 0; i < 5; i++) {
			GameLoop.beginFrame();
			graphics.setColor(0);
			graphics.fillRect(0, 0, w, step * i);
			graphics.fillRect(0, h - step * i, w, h);
			GameCanvas.repaintNow();
			GameLoop.endFrame();

		}
		GameLoop.beginFrame();
		GameCanvas.fillBackground(0);
		GameCanvas.repaintNow();

		// The music stops only after the screen is fully black.
		GameState.stopMusic();
		
		GameLoop.endFrame();
	}

	/**
	 * Reverse of showFadeOut: starts the scene's music, shows a black frame, then opens bars of
	 * 160, 128, 96, 64 and 32 pixels from the top and bottom over the drawn map, ending on a plain
	 * frame. The first pair of 160-pixel bars covers the whole 320-pixel screen.
	 */
	public void drawFadeIn() {
		GameState.playMusic(GameState.musicTrack);

		GameLoop.beginFrame();
		GameCanvas.fillBackground(0);
		GameCanvas.repaintNow();
		GameLoop.endFrame();
		
		
		int w = 240, h = 320;
		int step = h / 10;

		for (int i = 5; i > 0; i--) {
			GameLoop.beginFrame();
			drawFrame();
			graphics.setColor(0);

			graphics.fillRect(0, 0, w, step * i);
			graphics.fillRect(0, h - step * i, w, h);

			GameCanvas.repaintNow();
			GameLoop.endFrame();

		}
		
		// The last frame is drawn outside beginFrame and endFrame; the caller's loop takes over
		// from here.
		drawFrame();
		
		GameCanvas.repaintNow();
	}

	
	/**
	 * Finds the object the player faces and handles the emote. Two probe points lie 4 pixels
	 * beyond the player's hit box on the facing side, one at each corner, and the first is tried
	 * first. It returns null when neither point hits an object.
	 */
	private MapObject findInteractTarget() {
		MapObject agent = null;
		int px = player.x + player.hitLeft, py = player.y + player.hitTop;
		int px2 = player.x + player.hitRight, py2 = player.y + player.hitBottom;

		int dx = 0;
		int dx2 = 0, dy2 = 0, dy = 0;
		// Facing comes from the animation id: 0 is up, 1 down, 2 left and anything else right,
		// matching the order of dirAnimIds.
		int aa = player.animId % 4;
		if (aa == 0) {
			dx = px;
			dy = py - 4;

			dx2 = px2;
			dy2 = py - 4;
		} else if (aa == 1) {
			dx = px;
			dy = py2 + 4;

			dx2 = px2;
			dy2 = py2 + 4;
		} else if (aa == 2) {
			dx = px - 4;
			dy = py;

			dx2 = px - 4;
			dy2 = py2;
		} else {
			dx = px2 + 4;
			dy = py;

			dx2 = px2 + 4;
			dy2 = py2;
		}
		
		agent = MapObject.findAt(player.layer, dx, dy, 2);
		if (agent == null) {
			agent = MapObject.findAt(player.layer, dx2, dy2, 2);
		}

		// The emote is hidden by default and drawn only below, so it shows only on frames where an
		// object is faced.
		emoteEffect.visible = false;
		if (agent != null) {
			// The emote is chosen by the link's thousands group: 2 gives animation 1, 3 gives 0, 5
			// gives 2, 8 gives 4, and any other group 2. It is set only on the first facing frame,
			// so it plays through rather than restarting each frame.
			if (firstStep && agent.linkIndex != -1) {
				int t = agent.linkIndex / 1000;
				int d = 0;
				
				if (t == 2) {
					d = 1;
				} else if (t == 3) {
					d = 0;
				} else if (t == 5) {
					d = 2;
				} else if (t == 8) {
					d = 4;
				} else {
					d = 2;
				}
				emoteEffect.setAnimState(d, true);
			}
			firstStep = false;
			if (!emoteEffect.hidden && agent.linkIndex != -1) {
				// The emote is placed 10 pixels left of the object's x and at the top of its hit
				// box, in screen coordinates.
				int xx = agent.x - mapView.cameraX - 10, yy = agent.y - mapView.cameraY + agent.hitTop;
				emoteEffect.drawAt(graphics, xx, yy);
			}
			emoteEffect.updateFrame();
		} else {
			// Facing nothing rearms the emote; moving straight from one object to another does
			// not.
			firstStep = true;
		}
		
		return agent;
	}
	/**
	 * Applies the step that runMainLoop checked. result is a bit set from checkCollision: with bit
	 * 0x10 masked off, 0 means the step is free. A result of exactly 0x10 counts as blocked but
	 * with no slide direction (sd = -1).
	 */
	private void handleMovement(int result, int dx, int dy) {

		int sx = dx, sy = dy;
		int sd;
		if ((result & 0xffef) == 0 && result != 0) {
			sd = -1;
		} else {
			sd = result & 0xffef;
		}

		// Blocked: the step shrinks by one pixel per axis toward zero until a trial position is
		// free or the step reaches zero, and that step is taken. Example: dx = 6 with 5 still
		// blocked and 4 free moves 4 pixels.
		if (sd != 0) {
			sx = dx;
			sy = dy;
			// shrink the step until it no longer collides
			while (sx != 0 || sy != 0) {
				if (sx > 0) {
					sx--;
				} else if (sx < 0) {
					sx++;
				}
				if (sy > 0) {
					sy--;
				} else if (sy < 0) {
					sy++;
				}
				collisionInfo.reset();
				if (player.checkCollision(sx, sy, mapView, collisionInfo).result == 0) {
					break;
				}
			}
			player.x += sx;
			player.y += sy;
		}
		// Free: the full step is taken.
		if (sd == 0) {
			player.x += dx;
			player.y += dy;
		} else {
			// slide along the blocking edge
			sx = 0;
			sy = 0;
			// A slide happens only when sd is exactly 1, 2, 4 or 8 and the player faces a matching
			// direction. It nudges the player 2 pixels sideways if that spot is free, which helps
			// round corners, while combined bits give no slide. Example: sd 1 while facing up
			// moves 2 pixels right.
			if (sd == 1 && player.animId == player.dirAnimIds[0]) {
				sx = 2;
			} else if (sd == 1 && player.animId == player.dirAnimIds[2]) {
				sy = 2;
			} else if (sd == 2 && player.animId == player.dirAnimIds[0]) {
				sx = -2;
			} else if (sd == 2 && player.animId == player.dirAnimIds[3]) {
				sy = 2;
			} else if (sd == 4 && player.animId == player.dirAnimIds[2]) {
				sy = -2;
			} else if (sd == 4 && player.animId == player.dirAnimIds[1]) {
				sx = 2;
			} else if (sd == 8 && player.animId == player.dirAnimIds[3]) {
				sy = -2;
			} else if (sd == 8 && player.animId == player.dirAnimIds[1]) {
				sx = -2;
			}
			collisionInfo.reset();
			if (player.checkCollision(sx, sy, mapView, collisionInfo).result == 0) {
				player.x += sx;
				player.y += sy;
			}

		}
	}
	/**
	 * Draws the map and objects without moving the camera and without the name banner; menus use
	 * it as a backdrop. Drawing order: ground, layer-0 objects, tile layer, layer-1 objects, the
	 * spotlight mark, then the domain icons at the top left, the second 24 pixels to the right
	 * when both exist.
	 */
	public void drawWorld() {
		GameCanvas.fillBackground(0);
		mapView.drawMap();
		MapObject.drawAll(graphics, mapView, 0);
		mapView.drawTiles();
		MapObject.drawAll(graphics, mapView, 1);

		if (isCircleMarkShown) {
			drawCircleMark(player.x, player.y - 10);
		}
		
		int x2 = 2, y2 = 2;
		if (GameState.balanceTable.icon != null) {
			graphics.drawImage(GameState.balanceTable.icon, x2, y2, 0);
			x2 += 24;
		}
		if (GameState.secondaryTable != null) {
			if (GameState.secondaryTable.icon == null) {
				// The secondary table's icon is loaded the first time it is drawn.
				GameState.secondaryTable.loadIcon();
			}
			graphics.drawImage(GameState.secondaryTable.icon, x2, y2, 0);
		}
	}

	/**
	 * Per-frame world drawing for the walking loop and the transitions. When showMapLayer is true
	 * the camera first follows object 0; objects are drawn with MapObject.drawAllNoSort, and the
	 * map-name banner comes last.
	 */
	public void drawFrame() {
		if (showMapLayer) {
			MapObject ld = MapObject.get(0);
			mapView.followTarget(ld.x, ld.y);
			ld = null;
		}

		GameCanvas.fillBackground(0);
		mapView.drawMap();
		MapObject.drawAllNoSort(graphics, mapView, 0);

		mapView.drawTiles();
		MapObject.drawAllNoSort(graphics, mapView, 1);

		if (isCircleMarkShown) {
			drawCircleMark(player.x, player.y - 10);
		}

		int x2 = 2, y2 = 2;
		if (GameState.balanceTable.icon != null) {
			graphics.drawImage(GameState.balanceTable.icon, x2, y2, 0);
			x2 += 24;
		}
		if (GameState.secondaryTable != null) {
			if (GameState.secondaryTable.icon == null) {
				GameState.secondaryTable.loadIcon();
			}
			graphics.drawImage(GameState.secondaryTable.icon, x2, y2, 0);
		}
		drawBannerIfNeeded();
	}

	/**
	 * Shows an item's detail panel, waits for input, then shows its name and description in a
	 * dialog.
	 */
	public void drawItemPreview(Item item) {
		item.drawDetails(graphics, 45, 40);
		GameCanvas.repaintNow();
		GameCanvas.waitForInput();

		UiDraw.drawDialog(GameCanvas.frameGraphics, item.getName(), item.getDescription(), -1);
	}

	/**
	 * Fusion setup screen: picks equipment (category 0 or 1), a monster from any slot and an
	 * optional category-5 item, then confirms into fuseItem. The five focus boxes cycle with keys
	 * 4 and 1 going back and keys 6 and 8 going forward.
	 */
	public void showEquipMenu() {

		GameCanvas.repaintNow();

		int fH = GameCanvas.fontHeight;
		int charWidth = GameCanvas.wideCharWidth;
		int x = 5, y = 15;
		int w = 165;
		int h = 2 * fH;
		int x2 = (240) / 2 - charWidth * 2 - 15;
		int x3 = (240) / 2 + 15;
		int w2 = charWidth * 2;

		int x4 = x + charWidth * 5 + 2;

		// -1 in each index means nothing has been chosen yet.
		int itemIndex = -1, monstIndex = -1, extraIndex = -1, sel = 0;

		String labels[] = { "无[装备]", "无[怪兽]", "无[道具]" };

		String fieldLabels[] = { "等级 ", "性别 ", "属性 ", "确定", "取消", "类别 " };
		String itemOptions[] = { "查看", "确定", "取消" };

		while (true) {
			GameLoop.beginFrame();

			UiDraw.drawFrame(graphics, x, y, w, h);
			UiDraw.drawFrame(graphics, x, y + 2 * fH + 15, w, h);
			UiDraw.drawFrame(graphics, x, y + 4 * fH + 30, w, fH);
			UiDraw.drawFrame(graphics, x2, y + 6 * fH + 45, w2, fH);
			UiDraw.drawFrame(graphics, x3, y + 6 * fH + 45, w2, fH);

			graphics.setColor(UiDraw.selectColor);
			if (sel == 0) {
				graphics.fillRect(x, y, w, h);
			} else if (sel == 1) {
				graphics.fillRect(x, y + 2 * fH + 15, w, h);
			} else if (sel == 2) {
				graphics.fillRect(x, y + 4 * fH + 30, w, fH);
			} else if (sel == 3) {
				graphics.fillRect(x2, y + 6 * fH + 45, w2, fH);
			} else if (sel == 4) {
				graphics.fillRect(x3, y + 6 * fH + 45, w2, fH);
			}

			UiDraw.drawText(graphics, labels[0], x, y);
			if (itemIndex >= 0) {
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[5]).append(Item.getItem(itemIndex).getCategoryName()).toString(),x4, y + fH);
			}
			UiDraw.drawText(graphics, labels[1], x, y + 2 * fH + 15);
			if (monstIndex >= 0) {
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[0]).append(GameState.monsters[monstIndex].level).toString(),x4, y + 2 * fH + 15);

				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[1]).append( GameState.monsters[monstIndex].getGender()).toString(),x, y + 2 * fH + 15 + fH);
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[2]).append(GameState.monsters[monstIndex].getNatureName()).toString(),x4, y + 2 * fH + 15 + fH);
			}
			UiDraw.drawText(graphics, labels[2], x, y + 4 * fH + 30);
			
			UiDraw.drawText(graphics, fieldLabels[3], x2, y + 6 * fH + 45);
			UiDraw.drawText(graphics, fieldLabels[4], x3, y + 6 * fH + 45);

			if (GameCanvas.isKeyFourPressed()) {
				// (sel + 4) % 5 steps back one with wrapping, so 0 goes to 4.
				sel = (sel + 4) % 5;
			} else if (GameCanvas.isKeyOnePressed()) {
				sel = (sel + 4) % 5;
			} else if (GameCanvas.isKeySixPressed()) {
				sel = (sel + 1) % 5;
			} else if (GameCanvas.isKeyEightPressed()) {
				sel = (sel + 1) % 5;
			} else if (GameCanvas.isLeftSoftKeyPressed()) {
				break;
			} else if (GameCanvas.isSoftKeyAltPressed()) {
				if (sel == 0) {
					itemIndex = selectItem(0, 1);

					if (Item.getItem(itemIndex) != null) {
						int itemOption = -1;
						// Viewing returns to the same menu; confirm sets the label, and cancel
						// clears the choice.
						do {
							itemOption = UiDraw.runMenu(graphics, itemOptions);
							if (itemOption == 0) {
								drawItemPreview(Item.getItem(itemIndex));
							} else if (itemOption == 1) {
								labels[0] = Item.getItem(itemIndex).getName();
							} else if (itemOption == 2) {
								labels[0] = "无[装备]";
								itemIndex = -1;
							}
						} while (itemOption == 0);
					} else {
						labels[0] = "无[装备]";
						itemIndex = -1;
					}

				} else if (sel == 1) {
					monstIndex = selectAnyMonster();
					if (monstIndex >= 0 && GameState.monsters[monstIndex] != null) {
						labels[1] = GameState.monsters[monstIndex].monsterName;
					} else {
						labels[1] = "无[怪兽]";
						monstIndex = -1;
					}
				} else if (sel == 2) {
					extraIndex = selectItem(5, -1);
					if (Item.getItem(extraIndex) != null) {
						labels[2] = Item.getItem(extraIndex).getName();
					} else {
						labels[2] = "无[道具]";
						extraIndex = -1;
					}
				} else if (sel == 3) {
					// Confirm leaves the screen even when fuseItem does nothing because the
					// equipment or the monster is missing.
					fuseItem(itemIndex, monstIndex, extraIndex);
					break;
				} else if (sel == 4) {
					break;
				}
			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}

	}
	/**
	 * Breeding setup screen: a male slot as father, a female slot as mother and an optional
	 * category-5 item. Confirming needs both parents, asks for consent to save, runs script 14 and
	 * then calls breedMonsters.
	 */
	public void showBreedMenu() {
		GameCanvas.repaintNow();
		int fH = GameCanvas.fontHeight;
		int x = 5, y = 15;
		int charWidth = GameCanvas.wideCharWidth;
		int w = 165;
		int h = 2 * fH;
		int x2 = (240) / 2 - charWidth * 2 - 15;
		int x3 = (240) / 2 + 15;
		int w2 = charWidth * 2;

		int x4 = x + charWidth * 5 + 2;

		int index = -1, sel = 0;

		String labels[] = { "无[怪兽父系]", "无[怪兽母系]", "无[道具]" };

		String fieldLabels[] = { "等级 ", "性别 ", "属性 ", "确定", "取消" };

		// Slots of the father and mother in GameState.monsters, -1 while unset.
		int indices[] = { -1, -1 };

		while (true) {
			GameLoop.beginFrame();

			drawWorld();

			UiDraw.drawFrame(graphics, x, y, w, h);
			UiDraw.drawFrame(graphics, x, y + 2 * fH + 15, w, h);
			UiDraw.drawFrame(graphics, x, y + 4 * fH + 30, w, fH);
			UiDraw.drawFrame(graphics, x2, y + 6 * fH + 45, w2, fH);
			UiDraw.drawFrame(graphics, x3, y + 6 * fH + 45, w2, fH);

			graphics.setColor(UiDraw.selectColor);
			if (sel == 0) {
				graphics.fillRect(x, y, w, h);
			} else if (sel == 1) {
				graphics.fillRect(x, y + 2 * fH + 15, w, h);
			} else if (sel == 2) {
				graphics.fillRect(x, y + 4 * fH + 30, w, fH);
			} else if (sel == 3) {
				graphics.fillRect(x2, y + 6 * fH + 45, w2, fH);
			} else if (sel == 4) {
				graphics.fillRect(x3, y + 6 * fH + 45, w2, fH);
			}

			UiDraw.drawText(graphics, labels[0], x, y);
			if (indices[0] >= 0) {
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[0]).append(GameState.monsters[indices[0]].level).toString(),
						x4, y);

				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[1]).append( GameState.monsters[indices[0]].getGender()).toString(),x, y + fH);
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[2]).append(GameState.monsters[indices[0]].getNatureName()).toString(),x4, y + fH);
			}
			UiDraw.drawText(graphics, labels[1], x, y + 2 * fH + 15);
			if (indices[1] >= 0) {
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[0]).append(GameState.monsters[indices[1]].level).toString(),
						x4, y + 2 * fH + 15);

				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[1]).append( GameState.monsters[indices[1]].getGender()).toString(),x, y + 2 * fH + 15 + fH);
				UiDraw.drawText(graphics, new StringBuffer().append(fieldLabels[2]).append(GameState.monsters[indices[1]].getNatureName()).toString(),x4, y + 2 * fH + 15 + fH);
			}
			UiDraw.drawText(graphics, labels[2], x, y + 4 * fH + 30);
			
			UiDraw.drawText(graphics, fieldLabels[3], x2, y + 6 * fH + 45);
			UiDraw.drawText(graphics, fieldLabels[4], x3, y + 6 * fH + 45);

			if (GameCanvas.isKeyFourPressed()) {
				sel = (sel + 4) % 5;
			} else if (GameCanvas.isKeyOnePressed()) {
				sel = (sel + 4) % 5;
			} else if (GameCanvas.isKeySixPressed()) {
				sel = (sel + 1) % 5;
			} else if (GameCanvas.isKeyEightPressed()) {
				sel = (sel + 1) % 5;
			} else if (GameCanvas.isLeftSoftKeyPressed()) {
				break;
			} else if (GameCanvas.isSoftKeyAltPressed()) {
				if (sel == 0 || sel == 1) {
					if (sel == 0) {
						// The father is picked from monsters with male true and the mother from
						// those with male false.
						indices[sel] = selectMonsterSlot(false);
					} else {
						indices[sel] = selectMonsterSlot(true);
					}
					if (indices[sel] >= 0) {
						labels[sel] = GameState.monsters[indices[sel]].monsterName;
					} else {
						if (sel == 0) {
							labels[sel] = "无[怪兽父系]";
						} else {
							labels[sel] = "无[怪兽母系]";
						}
						indices[sel] = -1;
					}
				} else if (sel == 2) {
					index = selectItem(5, -1);
					if (Item.getItem(index) != null) {
						labels[2] = Item.getItem(index).getName();
					} else {
						labels[2] = "无[道具]";
						index = -1;
					}
				} else if (sel == 3) {
					if (indices[0] >= 0 && indices[1] >= 0) {
						UiDraw.showSystemMessage("宠物合成时必须存档，是否继续进行？");
						if (UiDraw.isYesSelected(graphics)) {
							ScriptEngine.runScript(this, 14, -1);
							breedMonsters(indices[0], indices[1], index);
						}
						// With both parents set, the screen closes after the question whatever the
						// answer; without them, a dialog is shown and the screen stays open.
						break;
					}
					UiDraw.drawDialog(graphics, "系统", "必须有两个怪兽才可以合成。", -1);
				} else if (sel == 4) {
					break;
				}
			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}

	}

	/**
	 * Breeds two slots. The child id comes from /makem/<father id>.bin, which holds six results
	 * and then six requirements, both indexed by the mother's nature, so the nature must be 0 to
	 * 5. One parent's slot is always cleared; keeping the child costs one unit of item 206, and on
	 * success both parent slots are cleared.
	 */
	private Monster breedMonsters(int fatherIndex, int motherIndex, int itemIndex) {
		if (fatherIndex >= 0 && motherIndex >= 0) {
			// The counter and game state are saved before the outcome is known.
			GameState.recordInt4++;
			GameState.saveGameState();
			Monster father = GameState.monsters[fatherIndex];
			Monster mother = GameState.monsters[motherIndex];
			Item item = Item.getItem(itemIndex);
			int[] results = new int[6];
			int[] requirements = new int[6];
			try {
				// If the file cannot be read, the catch leaves all twelve values at 0, so the
				// rules below choose results[nature], which is 0.
				DataInputStream din = GameLoop.openStream(new StringBuffer().append("/makem/").append(father.id).append(".bin").toString());
				for (int i = 0; i < 6; i++) {
					results[i] = din.readShort();
				}
				for (int i = 0; i < 6; i++) {
					requirements[i] = din.readShort();
				}
				din.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			int special = 0;
			// Personality is the mother's trait, except that when an item is supplied and the
			// chosen rule does not match it, the item id modulo 10 is used instead. Example: item
			// 113 gives trait 3.
			int personality = mother.trait;
			int childId;
			// -999 in the first slot marks a single special recipe
			if (special == 0 && requirements[0] == -999) {
				// -999 marks a single fixed recipe: requirements 1 to 4 hold the father id, mother
				// id, item id and child id. Without an exact match, the child is two ids below the
				// father; for example, father 14 gives 12.
				if (requirements[1] == father.id && requirements[2] == mother.id && item != null && requirements[3] == item.getItemId()) {
					childId = requirements[4];
				} else {
					if (item != null) {
						personality = item.getItemId() % 10;
					}
					childId = father.id - 2;
				}
			} else if (requirements[mother.nature] > 0) {
				// A positive requirement for the mother's nature is the item id that unlocks
				// results[nature]; without that item, the child is one id below the father.
				if (item != null && requirements[mother.nature] == item.getItemId()) {
					childId = results[mother.nature];
				} else {
					if (item != null) {
						personality = item.getItemId() % 10;
					}
					childId = father.id - 1;
				}
			} else {
				if (item != null) {
					personality = item.getItemId() % 10;
				}
				// With no requirement, results[nature] is the child whatever the item.
				childId = results[mother.nature];
			}
			// One specific pairing of father, mother and item overrides every rule above.
			if (father.id == 5 && mother.id == 35 && item != null && item.getItemId() == 116) {
				childId = 10;
			}
			Monster child = new Monster(childId, 1);
			child.trait = (byte) personality;
			child.initialTrait = child.trait;
			// An even roll clears the father's slot and an odd roll the mother's; the dialogs name
			// the lost parent the same way.
			int lost = GameLoop.randomInt(0, 100) % 2;
			GameState.monsters[fatherIndex].releaseImages();
			GameState.monsters[motherIndex].releaseImages();
			if (lost == 0) {
				GameState.monsters[fatherIndex] = null;
			} else {
				GameState.monsters[motherIndex] = null;
			}
			// The item is consumed whatever the outcome.
			if (item != null) {
				item.consumeOne();
			}
			UiDraw.drawDialog(graphics, "系统",
					new StringBuffer().append(child.monsterName).append("\u8bde\u751f\u4e86\uff01").toString(), -1);
			battleEngine.drawMonsterInfo(child, true);
			UiDraw.drawDialog(graphics, "系统", "\u662f\u5426\u7528\u7075\u9b42\u7403\u8ba9\u5b83\u5b75\u5316\uff1f", -1);
			// Any answer other than the first option, including cancel, keeps the loss of the one
			// parent and discards the child.
			if (UiDraw.runMenu(graphics, new String[] { "是", "否" }) != 0) {
				GameState.saveProgress();
				String lostName = father.monsterName;
				if (lost == 1) {
					lostName = mother.monsterName;
				}
				UiDraw.drawDialog(graphics, "系统",
						new StringBuffer().append("\u5b75\u5316\u5931\u8d25\u4e86\uff0c").append(lostName)
						.append("\u6b7b\u6389\u4e86\u3002").toString(), -1);
			} else {
				// Error 1 is shown when no item 206 is held; the check is then repeated to choose
				// the branch.
				Item soulBall = Item.getItem(Item.findSlot(206));
				if (soulBall == null || soulBall.getQuantity() <= 0) {
					GameState.showError(1);
				}
				Item ball = Item.getItem(Item.findSlot(206));
				if (ball != null && ball.getQuantity() > 0) {
					ball.consumeOne();
					// Both parent slots are cleared, and the fight setting is cleared if it
					// pointed at either of them.
					GameState.monsters[fatherIndex] = null;
					GameState.monsters[motherIndex] = null;
					if (GameState.ballCount == fatherIndex || GameState.ballCount == motherIndex) {
						GameState.ballCount = -1;
					}
					// addMonster puts the child in the first free slot, carried or stored, or asks
					// which stored monster to replace.
					addMonster(child);
					GameState.saveProgress();
					UiDraw.drawDialog(graphics, "系统",
							new StringBuffer().append("\u5b75\u5316\u6210\u529f\uff0c\u83b7\u5f97\u4e86")
							.append(child.monsterName).append("\u3002").toString(), -1);
				} else {
					GameState.saveProgress();
					String lostName = father.monsterName;
					if (lost == 1) {
						lostName = mother.monsterName;
					}
					UiDraw.drawDialog(graphics, "系统",
							new StringBuffer().append("\u5b75\u5316\u5931\u8d25\u4e86\uff0c").append(lostName)
							.append("\u6b7b\u6389\u4e86\u3002").toString(), -1);
				}
			}
			return child;
		}
		return null;
	}

	/**
	 * Fusion: rewrites the six bonuses of the equipment in itemIndex from /makei/<monster id>.bin,
	 * scaled by the monster's level, and uses up the monster and the extra item. Nothing happens
	 * unless both the equipment and monster indices are set, and the method returns null on every
	 * path.
	 */
	private Item fuseItem(int itemIndex, int monsterIndex, int extraIndex) {
		if (itemIndex >= 0 && monsterIndex >= 0) {
			GameState.recordInt5++;
			GameState.saveGameState();
			Monster mon = GameState.monsters[monsterIndex];
			Item item = Item.getItem(itemIndex);
			Item extra = Item.getItem(extraIndex);
			int[] bonuses = new int[6];
			try {
				DataInputStream din = GameLoop.openStream(new StringBuffer().append("/makei/").append(mon.id).append(".bin").toString());
				for (int i = 0; i < 6; i++) {
					bonuses[i] = din.readShort();
				}
				din.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Positive values are scaled to value * level / 50 + 1. Example: 20 at level 25 gives
			// 11; zero and negative values stay as read.
			for (int i = 0; i < 6; i++) {
				if (bonuses[i] > 0) {
					bonuses[i] = bonuses[i] * mon.level / 50 + 1;
				}
			}
			// The extra item is consumed, but it does not enter the bonus values.
			if (extra != null) {
				extra.consumeOne();
			}
			GameState.monsters[monsterIndex].releaseImages();
			GameState.monsters[monsterIndex] = null;
			// The fight setting is cleared if it pointed at the fused monster.
			if (GameState.ballCount == monsterIndex) {
				GameState.ballCount = -1;
			}
			// Worn equipment gives up its old bonuses and takes on the new ones.
			boolean worn = itemIndex == GameState.lastSlotA || itemIndex == GameState.lastSlotB;
			if (worn) {
				removeItemStats(item);
			}
			// The six bonuses replace the old ones outright.
			item.setBonusAttack(bonuses[0]);
			item.setBonusDefense(bonuses[1]);
			item.setBonusSpeed(bonuses[2]);
			item.setBonusLife(bonuses[3]);
			item.setBonusMagic(bonuses[4]);
			item.setBonusMagicAttack(bonuses[5]);
			if (worn) {
				applyItemStats(item);
			}
			UiDraw.drawColoredText(graphics,
					new StringBuffer().append("\u6210\u529f\u7684\u5408\u6210\u51fa\u4e86").append(item.getHexLabel())
					.append("\uff01").toString());
			drawItemPreview(item);
			return null;
		}
		return null;
	}

	/**
	 * Item picker: lists slots whose category equals either argument, or every item when both are
	 * -1, and returns the chosen slot from UiDraw.selectValueByIndex. The arrays are sized from
	 * Item's counts, so those counts must agree with this scan.
	 */
	public int selectItem(int category, int category2) {
		UiDraw.setBoundsPreset(5);
		int count = Item.countByCategory(category) + Item.countByCategory(category2);
		// With category -1, the size comes from countItems.
		if (category == -1) {
			count = Item.countItems();
		}
		System.out.println(new StringBuffer().append("Count:").append(count).toString());
		String[] names = new String[count];
		int[] indices = new int[count];
		int n = 0;
		for (int i = 0; i < 207; i++) {
			Item it = Item.getItem(i);
			if (it != null && (it.getCategory() == category || it.getCategory() == category2)) {
				names[n] = it.getName();
				if (it.getQuantity() > 1) {
					names[n] = new StringBuffer().append(names[n]).append("x").append(it.getQuantity()).toString();
				}
				indices[n++] = i;
			} else if (it != null && category == -1 && category2 == -1) {
				names[n] = it.getName();
				if (it.getQuantity() > 1) {
					names[n] = new StringBuffer().append(names[n]).append("x").append(it.getQuantity()).toString();
				}
				indices[n++] = i;
			}
		}
		// An empty list shows the no-items message and still opens the picker.
		if (names.length <= 0) {
			UiDraw.showSystemMessage("你没有任何物品");
		}
		return UiDraw.selectValueByIndex(graphics, names, indices);
	}

	/**
	 * Sell list of every held item with its sell price (a quarter of the base price) and quantity;
	 * confirm opens sellDialog. It closes when nothing is left or on the left soft key.
	 */
	public void showSellMenu() {

		int fH = GameCanvas.fontHeight;
		int charWidth = GameCanvas.wideCharWidth;

		int x = 5, y = 5, w = 230, h = 310;

		int col2 = x + charWidth * 6 + 3;
		int col3 = x + charWidth * 8 + 8;
		String titles[] = { "名称", "卖价", "拥有", "现金 " };
		int sel = 0;

		boolean isChanged = true;

		Item[] items = null;

		while (true) {
			GameLoop.beginFrame();

			int len = Item.countItems();

			if (len <= 0)
				break;

			// The list is rebuilt after each sale and the selection goes back to the top.
			if (isChanged) {
				items = null;
				items = new Item[len];

				int j = 0;
				for (int i = 0; i < 207; i++) {
					if (Item.getItem(i) != null)
						items[j++] = Item.getItem(i);
				}
				isChanged = false;
				sel = 0;
			}

			UiDraw.drawFrame(graphics, x, y, w, h);

			graphics.setColor(UiDraw.shadowColor);
			UiDraw.drawText(graphics, new StringBuffer().append(titles[3]).append(GameState.gold).toString(), x, y);
			UiDraw.drawText(graphics, titles[0], x, y + fH);
			UiDraw.drawText(graphics, titles[1], col2, y + fH);
			UiDraw.drawText(graphics, titles[2], col3, y + fH);

			int yy = y + fH + fH;
			// Rows are clipped to the list area under the header.
			GameCanvas.saveAndSetClip(graphics, x, yy, w, h - yy);

			// Past the sixth row, the list scrolls so the selection stays on row six. Example:
			// selection 8 shifts the rows up by 3.
			if (sel > 5) {
				yy -= (sel - 5) * fH;
			}

			for (int i = 0; i < len; i++) {

				// Rows scrolled more than 30 pixels above the top are skipped, and drawing stops
				// once a row passes y = 320.
				if (yy > -30) {
					if (i == sel) {
						graphics.setColor(UiDraw.selectColor);
						graphics.fillRect(x, yy, w, fH);
						UiDraw.drawOutlinedText(graphics, items[i].getName(), x, yy, UiDraw.highlightColor, UiDraw.shadowColor);
						UiDraw.drawOutlinedText(graphics,new StringBuffer().append( "").append(items[i].getBasePrice() / 4).toString(),col2, yy,UiDraw.highlightColor, UiDraw.shadowColor);
						UiDraw.drawOutlinedText(graphics,new StringBuffer().append("").append(items[i].getQuantity()).toString(),col3, yy,UiDraw.highlightColor, UiDraw.shadowColor);
					} else {
						UiDraw.drawText(graphics, items[i].getName(), x, yy);
						UiDraw.drawText(graphics, new StringBuffer().append( "").append(items[i].getBasePrice() / 4).toString(),col2, yy);
						UiDraw.drawText(graphics, new StringBuffer().append( "").append(items[i].getQuantity()).toString(), col3, yy);
					}
				}

				yy += fH;
				if (yy > 320) {
					break;
				}
			}
			GameCanvas.restoreClip(graphics);

			// All four direction keys wrap; adding len - 1 moves back one without going negative.
			if (GameCanvas.isKeyFourPressed()) {
				sel = (sel + len - 1) % len;
			} else if (GameCanvas.isKeyOnePressed()) {
				sel = (sel + len - 1) % len;
			} else if (GameCanvas.isKeyEightPressed()) {
				sel = (sel + 1) % len;
			} else if (GameCanvas.isKeySixPressed()) {
				sel = (sel + 1) % len;
			} else if (GameCanvas.isLeftSoftKeyPressed()) {
				break;
			} else if (GameCanvas.isSoftKeyAltPressed()) {
				// Equipped slots cannot be sold (error 9).
				if (items[sel].getSlot() == GameState.lastSlotA || items[sel].getSlot() == GameState.lastSlotB) {
					GameState.showError(9);
				} else {
					sellDialog(items[sel]);

					isChanged = true;
				}
			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}

	}


	/**
	 * Skill trainer, which needs at least one carried monster. It lists ScriptEngine's offered
	 * skills with prices, then shows or teaches the chosen skill to a carried monster, charging
	 * only when the skill is learned.
	 */
	public void studySkill() {

		boolean canStudy = false;
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null) {
				canStudy = true;
				break;
			}
		}

		if (!canStudy) {
			UiDraw.drawDialog(graphics, "系统", "你没带任何怪兽，怎么学习怪兽技能？", -1);
			return;
		}

		String items[] = null;
		int[] ids = ScriptEngine.slotIds;
		int[] prices = ScriptEngine.slotCounts;

		String opts[] = { "查看", "学习" };

		// Counts the non-negative ids among the 20 offers and lists that many from the front, so
		// the offers are expected to be packed at the start of slotIds.
		int len = 0;
		for (int i = 0; i < 20; i++) {
			if (ids[i] >= 0) {
				len++;
			}
		}

		items = new String[len];

		for (int i = 0; i < len; i++) {
			items[i] = new StringBuffer().append(Skill.loadSkill(ids[i]).name).append(" ").append(prices[i]).toString();
		}

		int index = -1;

		while (true) {
			UiDraw.drawShadowText(graphics,
					new StringBuffer().append("金钱:").append(GameState.gold).toString(), 10, 10);

			UiDraw.setBoundsPreset(5);
			index = UiDraw.runMenu(GameCanvas.frameGraphics, items);

			if (index < 0) {
				break;
			}
			Skill sk = Skill.loadSkill(ids[index]);
			int price = prices[index];

			int action = UiDraw.runMenu(GameCanvas.frameGraphics, opts);
			if (action == 0) {
				UiDraw.drawColoredText(GameCanvas.frameGraphics, new StringBuffer().append(sk.name).append(" ").append(sk.description).toString());
			} else if (action == 1) {
				if (GameState.gold < price) {
					GameState.showError(0);
				} else {
					UiDraw.drawDialog(GameCanvas.frameGraphics, "系统",
							"要给哪个怪物学习这个技能呢？", -1);

					int n = 0;
					for (int i = 0; i < 3; i++) {
						if (GameState.monsters[i] != null) {
							n++;
						}
					}

					String names[] = new String[n];
					int slots[] = new int[n];
					int j = 0;
					for (int i = 0; i < 3; i++) {
						if (GameState.monsters[i] != null) {
							names[j] = GameState.monsters[i].monsterName;
							slots[j] = i;
							j++;
						}
					}

					int s = UiDraw.selectValueByIndex(GameCanvas.frameGraphics, names, slots);

					if (s >= 0) {

						Monster mon = GameState.monsters[s];

						// -2: no free slot, -1: already known, otherwise the first free slot
						int emI = -2;
						// emI ends as the first empty slot, or -1 if the monster already knows the
						// skill (this wins even after a free slot was found), or -2 if there is no
						// empty slot. Example: with ids {3, -1, 7}, learning 7 gives -1 and
						// learning 5 gives 1.
						for (int i = 0; i < mon.skillIds.length; i++) {
							if (emI == -2) {
								if (mon.skillIds[i] < 0) {
									emI = i;
								}
							}
							if (mon.skillIds[i] == ids[index]) {
								emI = -1;
								break;
							}
						}

						if (emI == -1) {
							UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "已经有这个技能了。", -1);
						} else if (emI >= 0) {

							mon.addSkillId(ids[index]);
							GameState.gold -= price;
							UiDraw.drawDialog(GameCanvas.frameGraphics, "系统",new StringBuffer().append( mon.monsterName).append("学会了技能").append(sk.name).append( "。").toString(), -1);

						} else if (emI == -2) {

							UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "要替换掉哪个技能？", -1);

							// With no free slot, tryLearnSkill handles replacement, and gold is
							// taken only if it returns true.
							if (mon.tryLearnSkill(ids[index])) {
								GameState.gold -= price;
								UiDraw.drawDialog(GameCanvas.frameGraphics, "系统",
										new StringBuffer().append(
												mon.monsterName).append("学会了技能") .append(sk.name).append("。").toString(), -1);
							}
						}

					}
				}
			}

		}
	}
	/**
	 * Buy list of the shop's stored items, with the price and how many of that item id the player
	 * already holds; confirm offers view or buy. The array is sized by countStoredItems and filled
	 * from the 20 stored slots, skipping nulls.
	 */
	public void showBuyMenu() {

		Item[] items = null;
		int len = ScriptEngine.countStoredItems();
		int j = 0;
		items = new Item[len];
		for (int i = 0; i < 20; i++) {
			if (ScriptEngine.storedItems[i] != null)
				items[j++] = ScriptEngine.storedItems[i];
		}

		int fH = GameCanvas.fontHeight;
		int charWidth = GameCanvas.wideCharWidth;

		int x = 5, y = 5, w = 230, h = 310;

		int col2 = x + charWidth * 6 + 3;
		int col3 = x + charWidth * 8 + 8;
		String titles[] = { "名称", "价格", "已有", "现金 " };
		String options[] = { "查看", "购买" };

		int sel = 0;

		while (true) {
			GameLoop.beginFrame();

			UiDraw.drawFrame(graphics, x, y, w, h);

			graphics.setColor(UiDraw.shadowColor);
			UiDraw.drawText(graphics, new StringBuffer().append(titles[3]).append(GameState.gold).toString(), x, y);
			UiDraw.drawText(graphics, titles[0], x, y + fH);
			UiDraw.drawText(graphics, titles[1], col2, y + fH);
			UiDraw.drawText(graphics, titles[2], col3, y + fH);

			int yy = y + fH + fH;

			GameCanvas.saveAndSetClip(graphics, x, yy, w, h - yy);

			// Scrolls the same way as the sell list, but every row is drawn.
			if (sel > 5) {
				yy -= (sel - 5) * fH;
			}

			for (int i = 0; i < len; i++) {
				if (i == sel) {
					graphics.setColor(UiDraw.selectColor);
					graphics.fillRect(x, yy, w, fH);
					UiDraw.drawOutlinedText(graphics, items[i].getName(), x, yy, UiDraw.highlightColor, UiDraw.shadowColor);
					UiDraw.drawOutlinedText(graphics, new StringBuffer().append("").append(items[i].getBasePrice()).toString(),col2, yy, UiDraw.highlightColor, UiDraw.shadowColor);
					UiDraw.drawOutlinedText(graphics, new StringBuffer().append("").append(Item.totalQuantity(items[i].getItemId())).toString(),col3+5, yy, UiDraw.highlightColor, UiDraw.shadowColor);
				} else {
					UiDraw.drawText(graphics, items[i].getName(), x, yy);
					UiDraw.drawText(graphics, new StringBuffer().append( "").append(items[i].getBasePrice()).toString(),col2, yy);
					UiDraw.drawText(graphics, new StringBuffer().append( "").append(Item.totalQuantity(items[i].getItemId())).toString(),col3+5, yy);
				}
				yy += fH;

			}
			GameCanvas.restoreClip(graphics);

			if (GameCanvas.isKeyFourPressed()) {
				sel = (sel + len - 1) % len;
			} else if (GameCanvas.isKeyOnePressed()) {
				sel = (sel + len - 1) % len;
			} else if (GameCanvas.isKeyEightPressed()) {
				sel = (sel + 1) % len;
			} else if (GameCanvas.isKeySixPressed()) {
				sel = (sel + 1) % len;
			} else if (GameCanvas.isLeftSoftKeyPressed()) {
				for (int i = 0; i < len; i++) {
					items[i] = null;
				}
				items = null;
				break;
			} else if (GameCanvas.isSoftKeyAltPressed()) {
				UiDraw.setBoundsPreset(-1);
				int selop = UiDraw.runMenu(graphics, options);
				if (selop == 0) {
					drawItemPreview(items[sel]);
				} else if (selop == 1) {
					showBuyDialog(items[sel]);
				}
			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}

	}
	/**
	 * Deletes a monster from any slot, carried or stored; the monster set to fight is refused.
	 */
	public void discardPet() {
		int len = countMonsters();
		String[] names = new String[len];
		int[] slots = new int[len];
		int j = 0;
		// Slots 0 to 2 are carried and slots 3 to purchaseLevel1 + 2 are storage; this range
		// recurs through the storage methods.
		for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null) {
				names[j] = GameState.monsters[i].monsterName;
				slots[j] = i;
				j++;
			}

		}

		if (j <= 0) {
			UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "你没有任何宠物。", -1);
			return;
		}
		int idx = UiDraw.selectValueByIndex(GameCanvas.frameGraphics, names, slots);

		if (idx < 0) {
			return;
		}
		if (idx == GameState.ballCount) {
			UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "这只宠物正在参加战斗，无法丢弃。", -1);
			return;
		}

		// Images are released before the slot is cleared.
		GameState.monsters[idx].releaseImages();
		GameState.monsters[idx] = null;
	}
	/**
	 * Moves a carried monster into the first free storage slot. When storage is full, it offers a
	 * swap with a stored monster, refused with error 12 if either monster is set to fight.
	 */
	public void storePet() {
		int len = 0;
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null) {
				len++;
			}

		}
		if (len <= 0) {
			UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "你身上没有宠物可以存。", -1);
		}

		String[] names = new String[len];
		int[] slots = new int[len];
		int j = 0;
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null) {
				names[j] = GameState.monsters[i].monsterName;
				slots[j] = i;
				j++;
			}

		}

		int idx = UiDraw.selectValueByIndex(GameCanvas.frameGraphics, names, slots);

		if (idx < 0) {
			return;
		}

		for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] == null) {
				GameState.monsters[i] = GameState.monsters[idx];
				GameState.monsters[idx] = null;

				if (idx == GameState.ballCount)
					GameState.ballCount = -1;
				return;
			}
		}

		// Error 3 is shown while purchaseLevel1 is below 35, and the free-slot search then runs
		// again.
		if (GameState.purchaseLevel1 < 35) {
			GameState.showError(3);
		}

		for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] == null) {
				GameState.monsters[i] = GameState.monsters[idx];
				GameState.monsters[idx] = null;

				if (idx == GameState.ballCount)
					GameState.ballCount = -1;
				return;
			}
		}

		UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "你的仓库满了，要替换哪只宠物？", -1);

		// Storage spans slots 3 to purchaseLevel1 + 2, so this list holds purchaseLevel1 entries.
		names = new String[GameState.purchaseLevel1];
		slots = new int[GameState.purchaseLevel1];

		for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
			names[i - 3] = GameState.monsters[i].monsterName;
			slots[i - 3] = i;
		}
		int idx0 = -1;

		idx0 = UiDraw.selectValueByIndex(GameCanvas.frameGraphics, names, slots);
		if (idx0 < 0) {
			return;
		}

		if (idx == GameState.ballCount || idx0 == GameState.ballCount) {
			GameState.showError(12);
			return;
		}
		// After the swap, the stored monster sits in carried slot idx and the carried one in
		// storage slot idx0.
		Monster mon = GameState.monsters[idx];
		GameState.monsters[idx] = GameState.monsters[idx0];
		GameState.monsters[idx0] = mon;

		if (idx0 == GameState.ballCount)
			GameState.ballCount = -1;
		mon = null;

	}
	/**
	 * Moves a stored monster into the first free carried slot. If all three carried slots are
	 * occupied, it offers a swap with a carried monster, refused if that one is set to fight.
	 */
	public void withdrawPet() {
		int len = 0;
		for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null) {
				len++;
			}

		}
		if (len <= 0) {
			UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "你的仓库里没有任何宠物。", -1);
		}

		String[] names = new String[len];
		int[] slots = new int[len];
		int j = 0;
		for (int i = 3; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null) {
				names[j] = GameState.monsters[i].monsterName;
				slots[j] = i;
				j++;
			}

		}

		int idx = UiDraw.selectValueByIndex(GameCanvas.frameGraphics, names, slots);

		if (idx < 0) {
			return;
		}

		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] == null) {
				GameState.monsters[i] = GameState.monsters[idx];
				GameState.monsters[idx] = null;

				return;
			}
		}

		UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", 
				"你身上无法携带更多的宠物了，要替换哪只宠物？", -1);

		// All three carried slots are occupied here, since the free-slot search failed.
		names = new String[3];
		slots = new int[3];

		for (int i = 0; i < 3; i++) {
			names[i] = GameState.monsters[i].monsterName;
			slots[i] = i;
		}
		int idx0 = -1;

		idx0 = UiDraw.selectValueByIndex(GameCanvas.frameGraphics, names, slots);
		if (idx0 < 0) {
			return;
		}

		if (idx0 == GameState.ballCount) {

			GameState.showError(12);
			return;
		}

		Monster mon = GameState.monsters[idx];
		GameState.monsters[idx] = GameState.monsters[idx0];
		GameState.monsters[idx0] = mon;
		mon = null;

	}
	/**
	 * Sell quantity dialog for one item. A null, unpriced or equipped item goes straight to error
	 * 7; otherwise the dialog returns after a sale or a cancel.
	 */
	public void sellDialog(Item it) {

		if (it != null && it.getBasePrice() != 0 && it.getSlot() != GameState.lastSlotB && it.getSlot() != GameState.lastSlotA) {
			int px = 10, py = 10, amount = 1;

			// amount cycles from 0 to the quantity. Confirming sells amount units at a quarter of
			// the base price each.
			int max = it.getQuantity() + 1;
			int fH = GameCanvas.fontHeight;
			int charWidth = GameCanvas.wideCharWidth;
			int x3 = px + charWidth * 2 + 15;

			int ww = charWidth * 7;
			int hh = fH * 3;

			while (true) {
				GameLoop.beginFrame();
				UiDraw.drawFrame(graphics, px, py, charWidth * 2, fH);
				UiDraw.drawText(graphics, "卖出", px, py);

				UiDraw.drawFrame(graphics, x3, py, ww, hh);
				UiDraw.drawText(graphics, it.getName(), x3, py);
				UiDraw.drawText(graphics, new StringBuffer().append(amount).append("/").append(max - 1).toString(), x3, py + fH);
				// Example: base price 120 and amount 3 earn 3 * 120 / 4 = 90 gold.
				UiDraw.drawText(graphics, new StringBuffer().append("获金 ").append(amount * it.getBasePrice() / 4).toString(), x3, py + fH + fH);

				if (GameCanvas.isKeyOnePressed()) {
					amount = (amount + max - 1) % max;
				} else if (GameCanvas.isKeyFourPressed()) {
					amount = (amount + max - 1) % max;
				} else if (GameCanvas.isKeyEightPressed()) {
					amount = (amount + 1) % max;
				} else if (GameCanvas.isKeySixPressed()) {
					amount = (amount + 1) % max;
				} else if (GameCanvas.isLeftSoftKeyPressed()) {
					return;
				} else if (GameCanvas.isSoftKeyAltPressed()) {
					// Confirm sells the current amount; amount 0 sells nothing but still closes
					// the dialog.
					if (amount <= it.getQuantity()) {
						Item.removeQuantity(it.getSlot(), amount);
						GameState.gold += amount * it.getBasePrice() / 4;
						return;
					}
				}
				GameCanvas.repaintNow();
				GameLoop.endFrame();
			}
		}
		GameState.showError(7);
	}
	/**
	 * Buy quantity dialog; the cost turns red when gold is short, and confirm then shows error 0.
	 */
	public void showBuyDialog(Item it) {

		int px = 10, py = 10, amount = 1;

		// Purchases are capped so the total held stays below 100. amount cycles from 0 to max - 1.
		int max = 100 - Item.totalQuantity(it.getItemId());
		int fH = GameCanvas.fontHeight;
		int charWidth = GameCanvas.wideCharWidth;
		int x3 = px + charWidth * 2 + 15;

		int ww = charWidth * 7;
		int hh = fH * 3;
		int y3 = py + hh + 15;

		while (true) {
			GameLoop.beginFrame();
			UiDraw.drawFrame(graphics, px, py, charWidth * 2, fH);
			UiDraw.drawText(graphics, "购买", px, py);

			UiDraw.drawFrame(graphics, x3, py, ww, hh);
			UiDraw.drawText(graphics, it.getName(), x3, py);
			UiDraw.drawText(graphics, new StringBuffer().append(" < ").append(amount).append("/")
			.append(max-1).append(" > ").toString(), x3, py + fH);
			// Example: holding 97 leaves max at 3, so the amount cycles 0, 1, 2 and the total held
			// can reach 99.
			if (GameState.gold >= amount * it.getBasePrice()) {
				UiDraw.drawText(graphics, new StringBuffer().append("花费 ").append(amount * it.getBasePrice()).toString(), x3, py + fH + fH);
			} else {
				UiDraw.drawOutlinedText(graphics, new StringBuffer().append("花费 ").append(amount * it.getBasePrice()).toString(), x3, py + fH + fH,
						16711680, UiDraw.shadowColor);
			}

			if (GameCanvas.isKeyOnePressed()) {
				amount = (amount + max - 1) % max;
			} else if (GameCanvas.isKeyFourPressed()) {
				amount = (amount + max - 1) % max;
			} else if (GameCanvas.isKeyEightPressed()) {
				amount = (amount + 1) % max;
			} else if (GameCanvas.isKeySixPressed()) {
				amount = (amount + 1) % max;
			} else if (GameCanvas.isLeftSoftKeyPressed()) {
				break;
			} else if (GameCanvas.isSoftKeyAltPressed()) {

				if (GameState.gold < amount * it.getBasePrice()) {
					GameState.showError(0);
				} else if (GameState.gold >= amount * it.getBasePrice()) {

					// Categories 2 and up are added in one call; equipment (categories 0 and 1) is
					// added with one call per unit.
					if (it.getCategory() >= 2) {

						Item.addItem(it.getItemId(), amount);
					} else {

						for (int i = 0; i < amount; i++) {
							Item.addItem(it.getItemId(), 1);
						}
					}
					GameState.gold -= amount * it.getBasePrice();
					break;
				}
			}
			it.drawDetails(graphics, x3, y3);
			GameCanvas.repaintNow();

			GameLoop.endFrame();
		}
	}
	/**
	 * Wishing pool: keeps offering to throw an item in. Each of seven listed item ids turns into a
	 * random monster; any other item adds half its base price to a credit kept in
	 * GameState.recordInt6, which can be spent on a random gift.
	 */
	public void showWishingPool() {
		int[] monsterItems = { 117, 118, 119, 120, 154, 160, 161 };
		UiDraw.setBoundsPreset(16);
		String[] options = { "\u6254\u4e1c\u897f", "\u79bb\u5f00" };
		while (true) {
			int sel = UiDraw.runMenu(graphics, options);
			if (sel == 0) {
				int slot = selectItem(-1, -1);
				// Unpriced items (error 10) and equipped slots (error 9) are refused.
				if (slot >= 0 && Item.getItem(slot).getBasePrice() == 0) {
					GameState.showError(10);
					slot = -1;
				} else if (slot >= 0 && (slot == GameState.lastSlotB || slot == GameState.lastSlotA)) {
					GameState.showError(9);
					slot = -1;
				}
				drawFrame();
				if (slot >= 0) {
					GameState.recordInt7++;
					GameState.saveGameState();
					Item item = Item.getItem(slot);
					int found = -1;
					for (int i = 0; i < 7; i++) {
						if (item.getItemId() == monsterItems[i]) {
							found = i;
							break;
						}
					}
					if (found >= 0) {
						// The item's position in monsterItems is the stage minus one, and a roll
						// picks one of five lines. Example: item 154 is at position 4, and a roll
						// of 37 gives 37 % 5 = 2, so the id is 2 * 10 + 5 = 25.
						int monsterId = GameLoop.randomInt(0, 100) % 5 * 10 + found + 1;
						Monster mon = new Monster(monsterId, 1);
						addMonster(mon);
						UiDraw.drawDialog(graphics, "\u8bb8\u613f\u6c60\u5c0f\u65b0",
								"\u54e6\u54e6\u54e6~ \u8fd9\u4e2a\u602a\u517d\u662f\u4f60\u7684\u4e86\uff01", 3);
						UiDraw.showSystemMessage(new StringBuffer().append("\u4f60\u83b7\u5f97\u4e86\u602a\u517d").append(mon.monsterName).toString());
					} else {
						GameState.recordInt6 += item.getBasePrice() / 2;
						// A random item id is loaded, and a gift is given only when its price is
						// above 0 and below the credit, which then drops by that price. A price
						// exactly equal to the credit matches no branch, so nothing is said or
						// given.
						int giftId = GameLoop.randomInt(0, 207);
						Item gift = new Item();
						gift.setItemId(giftId);
						gift.loadDefinitionOrReset();
						if (gift.getBasePrice() <= 0) {
							UiDraw.drawDialog(graphics, "\u8bb8\u613f\u6c60\u5c0f\u65b0",
									"\u201c\u554a\uff0c\u6211\u6682\u65f6\u6ca1\u4ec0\u4e48\u4e1c\u897f\u53ef\u4ee5\u7ed9\u4f60\uff0c\u4e0d\u8fc7\u4f60\u7684\u60c5\u8c0a\u6211\u4f1a\u8bb0\u4f4f\u7684\u201d",
									3);
						} else if (gift.getBasePrice() > GameState.recordInt6) {
							UiDraw.drawDialog(graphics, "\u8bb8\u613f\u6c60\u5c0f\u65b0",
									"\u201c\u554a\uff0c\u6211\u6682\u65f6\u6ca1\u4ec0\u4e48\u4e1c\u897f\u53ef\u4ee5\u7ed9\u4f60\uff0c\u4e0d\u8fc7\u4f60\u7684\u60c5\u8c0a\u6211\u4f1a\u8bb0\u4f4f\u7684\u201d",
									3);
						} else if (gift.getBasePrice() < GameState.recordInt6) {
							GameState.recordInt6 -= gift.getBasePrice();
							UiDraw.drawDialog(graphics, "\u5c0f\u65b0",
									"\u8fd9\u5c31\u662f\u4f60\u7ed9\u6211\u9001\u7684\u793c\u7269\u5417\u3002", 3);
							UiDraw.drawDialog(graphics, "\u5c0f\u65b0",
									"\u597d\u628a\uff0c\u90a3\u6211\u5c31\u52c9\u4e3a\u5176\u96be\u6536\u4e0b\u4e86\u3002",
									3);
							UiDraw.drawDialog(graphics, "\u5c0f\u65b0",
									"\u8fd9\u4e2a\u5c31\u4f5c\u4e3a\u56de\u793c\u9001\u7ed9\u4f60\u5427\u3002", 3);
							UiDraw.drawDialog(graphics, "系统",
									new StringBuffer().append("\u4f60\u83b7\u5f97\u4e86").append(gift.getHexLabel())
									.append("\u3002").toString(), -1);
							Item.addItem(giftId, 1);
						}
					}
					// The thrown item is consumed and the game is saved in both branches.
					item.consumeOne();
					GameState.saveProgress();
				}
				continue;
			}
			// The second option or a cancel leaves; anything else loops.
			if (sel == 1 || sel == -1) {
				return;
			}
		}
	}
	/**
	 * Picker for breeding: lists monsters in any slot whose male flag differs from female, so
	 * false asks for males and true for females, each labelled with its level. It shows a dialog
	 * and returns -1 when none qualify.
	 */
	public int selectMonsterSlot(boolean female) {
		UiDraw.setBoundsPreset(6);
		int n = 0;
		for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null)
				if (GameState.monsters[i].male != female)
					n++;
		}

		if (n <= 0) {
			UiDraw.drawDialog(GameCanvas.frameGraphics, "系统", "没有合适的怪兽。", -1);
			return -1;
		}

		String names[] = new String[n];
		int slots[] = new int[n];
		int j = 0;
		for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null) {
				if (GameState.monsters[i].male != female) {
					names[j] = new StringBuffer().append(GameState.monsters[i].monsterName).append(" Lv")
					.append(GameState.monsters[i].level).toString();
					slots[j] = i;
					j++;
				}
			}
		}
		return UiDraw.selectValueByIndex(graphics, names, slots);

	}
	/**
	 * Picker over every carried and stored monster, with no empty-list check.
	 */
	public int selectAnyMonster() {
		UiDraw.setBoundsPreset(6);
		int n = countMonsters();

		String names[] = new String[n];
		int slots[] = new int[n];
		int j = 0;
		for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null) {
				names[j] = new StringBuffer().append(GameState.monsters[i].monsterName).append(" Lv")
				.append(GameState.monsters[i].level).toString();
				slots[j] = i;
				j++;
			}
		}
		return UiDraw.selectValueByIndex(graphics, names, slots);

	}
	/**
	 * Picker for item targets: the main monster first, as 999, then each carried monster by slot
	 * number.
	 */
	public int selectPartyMember() {
		UiDraw.setBoundsPreset(6);
		int n = 0;
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null)
				n++;
		}

		String names[] = new String[n + 1];
		int slots[] = new int[n + 1];
		int j = 1;
		// 999 stands for the main character
		names[0] = GameState.mainMonster.monsterName;
		slots[0] = 999;
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null) {
				names[j] = new StringBuffer().append(GameState.monsters[i].monsterName).append(" Lv")
				.append(GameState.monsters[i].level).toString();
				slots[j] = i;
				j++;
			}
		}
		return UiDraw.selectValueByIndex(graphics, names, slots);

	}
	/**
	 * Adds a monster to the first free slot, carried slots first, then storage with a notice. When
	 * all are full, it lists the new monster and every stored one and drops the one chosen; on
	 * cancel the new monster is dropped.
	 */
	public void addMonster(Monster mon) {
		
		for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] == null) {
				GameState.monsters[i] = mon;
				if (i >= 3) {
					UiDraw.showSystemMessage(
						new StringBuffer().append("身上的怪兽满了，").append(mon.monsterName).append("将自动存放到仓库里。").toString());
				}
				return;
			}
		}

		// Error 3 is shown while purchaseLevel1 is below 35, and the free-slot search then runs
		// again.
		if (GameState.purchaseLevel1 < 35) {
			GameState.showError(3);
			for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
				if (GameState.monsters[i] == null) {
					UiDraw.showSystemMessage("你身上的怪物满了，所以怪兽自己回到仓库去了。");
					GameState.monsters[i] = mon;
					return;
				}
			}
		}

		UiDraw.showSystemMessage("仓库已经满了，请选择丢弃一个怪兽。");

		// Menu entry 0 is the new monster and entry k is storage slot k + 2. Example: entry 1
		// replaces slot 3.
		String names[] = new String[GameState.purchaseLevel1 + 1];
		names[0] = mon.monsterName;
		for (int i = 0; i < GameState.purchaseLevel1; i++) {
			names[i + 1] = GameState.monsters[i + 3].monsterName;
		}
		int s = UiDraw.runMenu(graphics, names);

		if (s == -1 || s == 0) {
			mon.releaseImages();
			mon = null;
		} else {
			GameState.monsters[s + 2].releaseImages();
			GameState.monsters[s + 2] = null;
			GameState.monsters[s + 2] = mon;
		}

	}

	/**
	 * Counts the occupied slots among carried and stored.
	 */
	public int countMonsters() {
		int n = 0;
		for (int i = 0; i < GameState.purchaseLevel1 + 3; i++) {
			if (GameState.monsters[i] != null)
				n++;
		}
		return n;

	}

	/**
	 * Negative indices, which mean no choice, are ignored.
	 */
	public void showItemInfo(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		Item item = Item.getItem(itemIndex);
		
		if (item != null) {
			drawItemPreview(item);
		}
	}

	/**
	 * Map-name banner. Setting showMessage starts a 10-call countdown, and each call while it runs
	 * draws the name centred on a band wider than the screen. messageTimer starts at 30, so the
	 * first 30 calls after the class loads show the banner too.
	 */
	public void drawBannerIfNeeded() {
		if (showMessage) {
			messageTimer = 10;
			showMessage = false;
		}
		
		if (messageTimer<=0) {
			return;
		}
		
		messageTimer--;

		int px = 240 / 2, py = 320 / 2;

		int h = GameCanvas.fontHeight;

		py -= h / 2;
		UiDraw.drawFrame(graphics, -100, py, 400, h);

		px -= graphics.getFont().stringWidth(GameState.mapName) / 2;
		UiDraw.drawText(graphics, GameState.mapName, px, py);
	}

	/**
	 * Spotlight image, loaded on first use by drawCircleMark.
	 */
	private Image markImage = null;

	/**
	 * When true, both world-drawing methods add the spotlight around the player; loadScene turns
	 * it off.
	 */
	public static boolean isCircleMarkShown = false;
	/**
	 * When true, drawFrame centres the camera on object 0 every frame.
	 */
	public static boolean showMapLayer = true;

	/**
	 * One-shot request for the banner; drawBannerIfNeeded clears it when starting the countdown.
	 */
	public static boolean showMessage = false;
	private static int messageTimer = 30;

	/**
	 * Pulse of the spotlight corners: markPos moves by markStep and reverses once it leaves the
	 * range markMin to markMax, so with 0, 1 and 2 it runs 1, 2, 3, 2, 1, 0, -1, 0, 1 and so on.
	 * With markAnimate false it stays at markBase.
	 */
	public byte markPos = 0;
	public byte markStep = 1;
	public byte markMin = 0;
	public byte markMax = 2;
	public byte markBase = 0;
	public boolean markAnimate = true;

	/**
	 * Draws a spotlight: blacks out the screen outside a square centred on x, y and draws the mark
	 * image in its four corners, mirrored with drawTransformed and each pushed outward by markPos.
	 */
	public void drawCircleMark(int x, int y) {
		if (markImage == null) {
			try {
				markImage = Image.createImage("/circlemark.png");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		markPos += markStep;

		if (markPos < markMin || markPos > markMax) {
			markStep = (byte) -markStep;
		}
		// Each quarter is 36 pixels, so the square is 72 pixels across before the pulse offset.
		int markSize = 12 * 3;

		if (!markAnimate) {
			markPos = markBase;
		}

		// Map coordinates become screen coordinates.
		x -= mapView.cameraX;
		y -= mapView.cameraY;

		int px[] = { 0, 0, 0, 0 }, py[] = { 0, 0, 0, 0 };

		px[0] = x - markSize;
		py[0] = y - markSize;

		px[1] = x;
		py[1] = y - markSize;

		px[2] = x - markSize;
		py[2] = y;

		px[3] = x;
		py[3] = y;

		// darken everything outside the marked square
		graphics.setColor(0);

		// Four black bands cover the areas above, below, left and right of the square, each moved
		// outward by the current pulse.
		graphics.fillRect(0, 0, 240, py[0] - markPos);
		graphics.fillRect(0, py[3] + markSize + markPos, 240, 320);
		graphics.fillRect(0, 0, px[0] - markPos, 320);
		graphics.fillRect(px[1] + markSize + markPos, 0, 240, 320);

		graphics.drawImage(markImage, px[0] - markPos, py[0] - markPos, 0);

		canvas.drawTransformed(markImage, px[1] + markPos, py[1] - markPos, true, false);
		canvas.drawTransformed(markImage, px[2] - markPos, py[2] + markPos, false, true);
		canvas.drawTransformed(markImage, px[3] + markPos, py[3] + markPos, true, true);

	}

}
