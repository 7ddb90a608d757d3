/*
 * Runs compiled event scripts: a ScriptData holds parallel arrays of event type, nesting flag,
 * four short operands and two strings per line, and execute walks those lines, sending each type
 * code to a handler. Handlers draw dialogs, move map objects and the camera, change game state or
 * open menus. Test handlers set conditionFailed, which execute turns into leaving one nesting
 * level; type 59 opens a level when evaluateCondition holds and type 60 closes it. Sub-scripts,
 * conditional scripts and lottery prize scripts each run in a new engine that shares the static
 * variable table, action queue, staging arrays and currentLine. Animated handlers run their own
 * frame loops between GameLoop.beginFrame and endFrame and redraw through updateFrame.
 */
import javax.microedition.midlet.MIDlet;

/**
 * 剧本执行引擎，解释剧本文件的指令系统。
 * 支持对话框显示、角色动画、镜头移动、变量判断、战斗触发、道具/金钱发放、
 * 怪兽招募/删除、地图传送、商店打开、特效播放等约60种事件指令。
 * 同时也作为状态标志的全局存储（变量表、动作表、物品槽位等）。
 */
public class ScriptEngine {

	/** 行动队列：存放正在执行的行动目标ID */
	private static int[] actionTargets = new int[100];

	/** 行动方向数组：0=上移,1=下移,2=左移,3=右移 */
	private static int[] actionTypes = new int[100];

	/** 行动参数数组：存放每个行动每帧的移动距离 */
	private static int[] actionArgs = new int[100];

	/** 行动时间数组：存放每个行动的剩余帧数 */
	private static int[] actionTimers = new int[100];

	/** 当前活动行动计数 */
	private static int actionCount = 0;

	/** 全局变量存储 - 变量ID数组：最多1000个变量 */
	public static short[] variableIds = new short[1000];

	/** 全局变量存储 - 变量当前值数组 */
	public static byte[] variableValues = new byte[1000];

	/** 缓存槽位 - 临时怪兽对象数组 */
	private Monster[] tempMonsters = new Monster[3];

	/** 缓存槽位 - 临时物品对象 */
	private Item currentItem = new Item();

	/** 引擎根引用 */
	private static GameScreen game;

	/** 脚本总行数 */
	private int scriptLength = 0;

	/** 当前执行的NPC在地图中的索引，-1表示没有指定 */
	private int actorIndex = -1;

	/** 物品暂存区 - 最多20个物品 */
	public static Item[] storedItems = new Item[20];

	/** 槽位ID数组 */
	public static int[] slotIds = new int[20];

	/** 槽位数量数组 */
	public static int[] slotCounts = new int[20];

	/** 条件不成立标志：当条件不成立时为true */
	private boolean conditionFailed = false;

	/** 当前执行的脚本行号，用于错误调试 */
	public static int currentLine = 0;

	/** 当前锁定镜头的角色ID */
	private int lockCamId = 0;

	/** 奖池脚本路径数组：4个等级对应的脚本路径 */
	private static final String[] prizeScriptPaths = {"/script/4.gz","/script/3.gz","/script/2.gz","/script/1.gz"};
	
	/** 清空变量表和行动队列 */
	public static void clearVariables() {
		// -1 is the free-slot marker that ensureVariable and countVariables test for; the values
		// are not reset here, because ensureVariable zeroes a slot when it claims it.
		for (int i = 0; i < 1000; i++) {
			variableIds[i] = -1;
		}
		// Only the targets are cleared, so an old timer can still hold a count until
		// addActorAction reuses that slot.
		for (int i = 0; i < 100; i++) {
			actionTargets[i] = -1;
		}
		actionCount = 0;
	}
	
	/**
	 * 获取变量当前值。如果变量不存在则自动创建。
	 * 
	 * @param id 变量ID
	 * @return 变量值
	 */
	public static int getVariable(int id) {
		// No byte equals the marker, so a stored -1 is found like any other value.
		int value = Integer.MIN_VALUE;
		// A linear scan over all 1000 slots; the first slot with this id wins.
		for (int i = 0; i < 1000; i++) {
			if (variableIds[i] == id) {
				// The stored value is a byte, so every variable lies in -128..127 and is
				// sign-extended here.
				value = variableValues[i];
				break;
			}
		}
		// A missing id is created with value 0, so later reads find it. For example,
		// getVariable(12) on a cleared table claims slot 0 and returns 0.
		if (value == Integer.MIN_VALUE) {
			ensureVariable(id);
			value = 0;
		}
		return value;
	}

	/** 确保变量存在，如果不存在则创建到第一个空槽位 */
	private static void ensureVariable(int id) {
		// One pass both checks whether the id is already stored and remembers the first free slot,
		// so an id stored after a freed gap is still found.
		int freeSlot = -1;
		for (int i = 0; i < 1000; i++) {
			if (variableIds[i] == id) return; // already exists
			if (variableIds[i] < 0 && freeSlot < 0) freeSlot = i;
		}
		// Needs a free slot: if all 1000 ids are taken, freeSlot stays -1 and this store throws
		// ArrayIndexOutOfBoundsException, which the catch blocks around execute print.
		variableIds[freeSlot] = (short)id;
		variableValues[freeSlot] = 0;
	}

	/**
	 * 设置变量值并按操作执行：+=（累加）、-=（累减）、=（赋值）。
	 * 
	 * @param id 变量ID
	 * @param op 操作符
	 * @param value 数值
	 */
	public static void setVariable(int id, String op, int value) {
		// Creating the variable first means the scan below always finds it. An op other than the
		// three listed leaves the new or existing value unchanged.
		ensureVariable(id);
		// find slot
		for (int i = 0; i < 1000; i++) {
			if (variableIds[i] == id) {
				// Compound assignment on a byte narrows without warning, so a value of 120 after
				// += 10 becomes -126.
				if (op.equals("+=")) variableValues[i] += value;
				else if (op.equals("-=")) variableValues[i] -= value;
				else if (op.equals("=")) variableValues[i] = (byte)value;
				break;
			}
		}
	}

	/**
	 * Counts claimed variables. It depends on clearVariables having run, because a new short array
	 * holds id 0 in every slot and would count all 1000.
	 */
	public static int countVariables() {
		int count = 0;
		for (int i = 0; i < 1000; i++) {
			if (variableIds[i] >= 0) count++;
		}
		return count;
	}

	/**
	 * 构造函数，创建脚本执行环境。
	 * 
	 * @param game 引擎根对象
	 */
	public ScriptEngine(GameScreen game) {
		// game is static, so every engine, including nested ones, draws through the GameScreen
		// given to the most recent constructor.
		this.game = game;
	}

	/**
	 * 设置当前执行的NPC所在数组中的索引位置。
	 * 同时清空行动队列。
	 * 
	 * @param index NPC在地图中的索引
	 */
	public void setActorIndex(int index) {
		// The index becomes the value that evaluateCondition reports for source -2, and the object
		// that setActorPosition moves off screen for a negative operand.
		this.actorIndex = index;
		// Resetting the count and targets gives each new script an empty action queue; timers and
		// arguments are left as they are.
		actionCount = 0;
		for (int i = 0; i < 100; i++) {
			actionTargets[i] = -1;
		}
	}

	/**
	 * 释放所有临时缓存的怪兽对象及其图像资源。
	 * 脚本执行完毕后调用。
	 */
	public void releaseObjects() {
		// Slots that recruitMonster or runCombat already set to null are skipped, so a monster
		// handed to the party keeps its images.
		for (int i = 0; i < 3; i++) {
			if (tempMonsters[i] != null) {
				tempMonsters[i].releaseImages();
				tempMonsters[i] = null;
			}
		}
	}

	/**
	 * 执行一个脚本。
	 * 加载脚本文件：先找 .bin 格式，再找 .gz 格式。
	 * 创建临时 ScriptEngine 实例执行脚本。
	 * 
	 * @param game 引擎根对象
	 * @param scriptId 脚本ID
	 * @param npcIndex 当前执行的NPC索引
	 */
	public static void runScript(GameScreen game, int scriptId, int npcIndex) {
		// -1 is the marker for an object with no script.
		if (scriptId == -1) {
			return; // no script
		}
		ScriptEngine engine = new ScriptEngine(game);
		engine.setActorIndex(npcIndex);
		System.out.println("<DOIT(" + scriptId + ")>");

		// The .bin resource is preferred; the .gz name is used without checking that it exists.
		String resName = "/script/" + scriptId + ".bin";
		if (!GameLoop.resourceExists(resName)) {
			resName = "/script/" + scriptId + ".gz";
		}
		ScriptData scriptData = ScriptData.load(resName);
		// Any exception from the script stops only this script. It is printed together with
		// currentLine, which is static and so holds the last line run by whichever engine, nested
		// or not, was active.
		try {
			engine.conditionFailed = false;
			engine.execute(scriptData);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Error Script Line:" + currentLine);
			System.out.println("Error Script ActorIndex:" + npcIndex);
		}

		// free & release script resources
		engine.releaseObjects();
		scriptData = null;
		resName = null;
		engine = null;
		System.out.println("ScriptEND.");
	}

	/**
	 * 执行地图 init 脚本。
	 * 地图ID小于86时使用 minit 通用脚本，
	 * 否则使用对应的 m+地图ID.bin/gz 脚本。
	 * 
	 * @param mapId 地图ID
	 * @param game 引擎根对象
	 */
	public static void runMapScript(int mapId, GameScreen game) {
		if (mapId < 0) {
			return;
		}
		System.out.println("<DOIT2()>");

		String resName;
		ScriptEngine engine = new ScriptEngine(game);
		// A map script has no acting NPC, so source -2 in a type-59 condition reads -1 here.
		engine.setActorIndex(-1);
		// All maps below 86 share minit.bin, and that name has no .gz fallback.
		if (mapId < 86) {
			resName = "/script/minit.bin";
		} else {
			resName = "/script/m" + mapId + ".bin";
			if (!GameLoop.resourceExists(resName)) {
				resName = "/script/m" + mapId + ".gz";
			}
		}
		ScriptData scriptData = ScriptData.load(resName);
		try {
			engine.conditionFailed = false;
			engine.execute(scriptData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// free & release script resources
		engine.releaseObjects();
		scriptData = null;
		resName = null;
		engine = null;
		System.out.println("ScriptEND.");
	}

	/**
	 * 执行剧本。按顺序逐条解析并执行事件指令。
	 * 支持条件块（type 59 条件开始 / type 60 条件结束）：
	 * 条件满足时嵌套深度+1，遇到结束指令时-1；
	 * 只有当嵌套深度等于该行的层级标志时才实际执行指令。
	 * 
	 * @param data 剧本数据
	 */
	public void execute(ScriptData data) {

		// Only data.count lines are run, even if the arrays are longer.
		this.scriptLength = data.count;
		int line = 0;
		byte depth = 0;
		currentLine = line;

		for (line = 0; line < this.scriptLength; ++line) {
			currentLine = line;
			byte eventType = data.types[line];
			byte condFlag = data.flags[line];
			if (this.conditionFailed && depth > 0) {
				--depth;
				this.conditionFailed = false;
			}

			// A line runs only when its flag equals the current depth, so lines inside a block
			// that was not entered are passed over.
			if (!this.conditionFailed && depth == condFlag) {
				// Type 0 ends the script early; the length test stops a count that is larger than
				// the type array.
				if (eventType == 0 || line >= data.types.length) {
					return;
				}

				if (eventType == 1) {
					this.showMessage(data, line);
				} else if (eventType == 2) {
					this.walkActor(data, line);
				} else if (eventType == 3) {
					this.setActorPosition(data, line);
				} else if (eventType == 4) {
					this.playAnimation(data, line);
				} else if (eventType == 5) {
					this.showEmote(data, line);
				} else if (eventType == 6) {
					this.moveCamera(data, line);
				} else if (eventType == 7) {
					this.checkVariable(data, line);
				} else if (eventType == 8) {
					this.modifyVariable(data, line);
				} else if (eventType == 9) {
					this.setTempMonster(data, line);
				} else if (eventType == 10) {
					this.setMonsterField(data, line);
				} else if (eventType == 11) {
					this.runCombat(data, line);
				} else if (eventType == 12) {
					this.recruitMonster(data, line);
				} else if (eventType == 13) {
					this.setGameFlag(data, line);
				} else if (eventType == 14) {
					this.createItem(data, line);
				} else if (eventType == 15) {
					this.setItemField(data, line);
				} else if (eventType == 16) {
					this.giveItem(data, line);
				} else if (eventType == 17) {
					this.playSound(data, line);
				} else if (eventType == 18) {
					this.removeMonster(data, line);
				} else if (eventType == 19) {
					this.checkPetCount(data, line);
				} else if (eventType == 20) {
					this.checkItemCount(data, line);
				} else if (eventType == 21) {
					this.checkAndTakePet(data, line);
				} else if (eventType == 22) {
					this.previewItem(data, line);
				} else if (eventType == 23) {
					this.clearStoredItems(data, line);
				} else if (eventType == 24) {
					this.storeCurrentItem(data, line);
				} else if (eventType == 25) {
					this.openTradeMenu(data, line);
				} else if (eventType == 26) {
					this.openBreedMenu(data, line);
				} else if (eventType == 27) {
					this.openEquipMenu(data, line);
				} else if (eventType == 28) {
					this.enterMap(data, line);
				} else if (eventType == 29) {
					this.runSubScript(data, line);
				} else if (eventType == 30) {
					this.addActorAction(data, line);
				} else if (eventType == 31) {
					this.setActorFrame(data, line);
				} else if (eventType == 32) {
					this.runActorActions(data, line);
				} else if (eventType == 33) {
					this.openWishingPool(data, line);
				} else if (eventType == 34) {
					this.runEffect(data, line);
				} else if (eventType == 35) {
					this.setCameraLock(data, line);
				} else if (eventType == 36) {
					this.setActorProperty(data, line);
				} else if (eventType == 37) {
					this.followActor(data, line);
				} else if (eventType == 38) {
					this.showMessageAlt(data, line);
				} else if (eventType == 39) {
					this.askChoice(data, line);
				} else if (eventType == 40) {
					this.runScriptIf(data, line);
				} else if (eventType == 41) {
					this.addStudySkill(data, line);
				} else if (eventType == 42) {
					this.openSkillStudy(data, line);
				} else if (eventType == 43) {
					this.openWarehouse(data, line);
				} else if (eventType == 44) {
					this.checkInputNumber(data, line);
				} else if (eventType == 45) {
					this.hideActorIf(data, line);
				} else if (eventType == 46) {
					this.showTitle(data, line);
				} else if (eventType == 47) {
					this.openUrl(data, line);
				} else if (eventType == 48) {
					this.addTempMonster(data, line);
				} else if (eventType == 49) {
					this.removeItem(data, line);
				} else if (eventType == 50) {
					this.useItem(data, line);
				} else if (eventType == 51) {
					this.showMapName(data, line);
				} else if (eventType == 52) {
					this.stayAtInn(data, line);
				} else if (eventType == 53) {
					this.playMusic(data, line);
				} else if (eventType == 54) {
					this.exchangeLottery(data, line);
				} else if (eventType == 55) {
					this.askPay(data, line);
				} else if (eventType == 56) {
					this.copyActorPosition(data, line);
				} else if (eventType == 57) {
					this.setMainMonsterName(data, line);
				} else if (eventType == 58) {
					this.showSpeech(data, line);
				} else if (eventType == 59 && this.evaluateCondition(data, line)) {
					++depth;
				} else if (eventType == 60) {
					--depth;
				}
			}
		}

	}
	
	/**
	 * 评估条件块（type 59）的条件是否满足。
	 * 根据 valuesA 的值判断数据来源：
	 *  - >= 0：从变量池取值
	 *  - -1：取当前地图ID
	 *  - -2：取当前NPC索引
	 *  - -3：取金钱（不足时调用阻断处理）
	 * 然后与 valuesB、valuesC 做比较。
	 * 
	 * @param data 剧本数据
	 * @param index 指令索引
	 * @return true表示条件满足，进入条件块
	 */
	private boolean evaluateCondition(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		int value = 0;
		// valuesA picks the source; a negative code other than -1, -2 or -3 compares 0.
		if (valuesA >= 0) {
			value = getVariable(valuesA);
		} else if (valuesA == -1) {
			value = GameState.mapId;
		} else if (valuesA == -2) {
			value = this.actorIndex;
		} else if (valuesA == -3) {
			// When gold is below valuesC, showError(0) is called before the comparison, whatever
			// the operator.
			value = GameState.gold;
			if(value < valuesC) {
				GameState.showError(0);
			}
		}

		// Operator codes follow compareValues: 0 is greater, 1 is less, 2 is equal.
		if (compareValues(value, valuesB, valuesC)) {
			return true;
		}
		return false;
	}

	/**
	 * 事件类型58 - 当变量满足条件时显示对话框。
	 * 
	 * @param data 剧本数据
	 * @param index 指令索引
	 */
	private void showSpeech(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		short valuesD = data.valuesD[index];
		String speaker = data.keys[index];
		String text = data.values[index];
		// Reading the variable creates it if absent. The dialog uses GameScreen.instance.graphics
		// and, unlike showMessage, does not redraw the world first.
		int currentVal = getVariable(valuesA);
		if (compareValues(currentVal, valuesB, valuesC)) {       
			UiDraw.drawDialog
			(GameScreen.instance.graphics, speaker, text, valuesD);
		}
	}

	/** 事件类型57 - 设置主怪兽名称 */
	private void setMainMonsterName(ScriptData data, int index) {
		String name = data.keys[index];
		GameState.mainMonster.monsterName = name;
	}

	/** 事件类型56 - valuesA为0时，把valuesC对象的坐标复制给valuesB对象 */
	private void copyActorPosition(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		// Only mode 0 acts; other modes do nothing.
		if (valuesA == 0) {
			MapObject actorDest = MapObject.get(valuesB);
			MapObject actorSrc = MapObject.get(valuesC);
			actorDest.x = actorSrc.x;
			actorDest.y = actorSrc.y;
		}
	}

	/** 事件类型55 - 询问付款，如果成功就继续执行，不成功就不执行 */
	private void askPay(ScriptData data, int index) {
		// Declining sets conditionFailed, which execute turns into leaving the current block or,
		// at depth 0, skipping the rest of the script.
		if (GameState.confirmPayment("资费1元/发送两次，要付费吗？",
			18) == false) {
			this.conditionFailed = true;
		}
	}

	/** 事件类型53 - valuesA小于0时停止音乐，否则记录并播放指定曲目 */
	private void playMusic(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		if (valuesA < 0) {
			GameState.stopMusic();
		} else {
			// The track is recorded before the restart, so GameState keeps the current track
			// number.
			GameState.musicTrack = valuesA;
			GameState.stopMusic();
			GameState.playMusic(valuesA);
		}
	}

	/** 事件类型52 - 投宿 */
	private void stayAtInn(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		game.stayAtInn(valuesA);
	}

	/** 事件类型51 - 设置地图名称并显示 */
	private void showMapName(ScriptData data, int index) {
		// Only state changes here: the name and the showMessage flag read by GameScreen.
		GameState.mapName = data.keys[index];
		GameScreen.showMessage = true;
	}

	/** 事件类型50 - 选择包裹中的道具并消耗一个 */
	private void useItem(ScriptData data, int index) {
		int slot = game.selectItem(0, 1);
		Item item = Item.getItem(slot);
		// A cancelled selection gives no item, and nothing is consumed.
		if (item != null) {
			item.consumeOne();
		}
	}

	/** 事件类型49 - 从包裹中扣除指定道具的数量 */
	private void removeItem(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short amount = data.valuesB[index];
		// The slot is looked up by item id, and the whole amount is removed from that one slot.
		int slot = Item.findSlot(valuesA);
		Item.removeQuantity(slot, amount);
	}

	/** 事件类型48 - 在第一个空的临时槽位创建怪兽 */
	private void addTempMonster(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		short valuesD = data.valuesD[index];
		int freeSlot = -1;
		// The first empty slot out of three is chosen; when all three are filled, the line does
		// nothing.
		for (int i = 0; i < 3; i++) {
			if (tempMonsters[i] == null) {
				freeSlot = i;
				break;
			}
		}
		if (freeSlot >= 0) {
			// The id and the level are each built by GameLoop.calcValue, from operand pairs (A, B)
			// and (C, D).
			int monsterId = GameLoop.calcValue(valuesA, valuesB);
			int level = GameLoop.calcValue(valuesC, valuesD);
			tempMonsters[freeSlot] = new Monster(monsterId, level);
		}
	}

	/** 事件类型47 - 确认后访问URL链接并退出程序 */
	private void openUrl(ScriptData data, int index) {
		String[] opts = {"是","否"};
		String url = data.keys[index];
		// Only the first option continues; the second option or a cancelled menu returns with
		// nothing done.
		if (UiDraw.runMenu(game.graphics, opts) != 0) {
			return;
		}

		// use platform request to close application
		GameState.saveProgress();
		// Any exception from the request or from destroyApp is swallowed, and the script then
		// carries on.
		try {
			((MIDlet)P24.instance).platformRequest(url);
			P24.instance.destroyApp(true);
		} catch (Exception e) {
			// ignore if platform request is not supported
		}
		return;
	}

	/** 事件类型46 - 触发游戏结束 */
	private void showTitle(ScriptData data, int index) {
		game.triggerGameOver();
	}

	/** 事件类型45 - 变量满足比较条件时，把指定对象移出画面 */
	private void hideActorIf(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		short valuesD = data.valuesD[index];
		// Same operator codes as compareValues. A match moves the object to x = -9999 and leaves
		// its y as it was.
		int currentValue = getVariable(valuesA);
		MapObject object = MapObject.get(valuesD);
		if (valuesB == 0 && currentValue > valuesC) {
			// 超过 >
			object.x = -9999;
		} else if (valuesB == 1 && currentValue < valuesC) {
			// 少于 <
			object.x = -9999;
		} else if (valuesB == 2 && currentValue == valuesC) {
			// 等于 =
			object.x = -9999;
		}
	}

	/** 事件类型44 - 与输入的数字比较，不相等则条件不成立 */
	private void checkInputNumber(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		// conditionFailed is set unless the entered number equals valuesA exactly.
		int input = game.inputNumber();
		if (valuesA != input) {
			this.conditionFailed = true;
		}
	}

	/** 事件类型43 - 显示仓库管理菜单 */
	private void openWarehouse(ScriptData data, int index) {
		String[] opts = {"寄存","取出","丢弃"};
		int used = 0;
		// Storage occupies monster slots 3 onward and the party uses 0-2, so with purchaseLevel1 =
		// 5 this counts slots 3-7.
		for (int i = 3; i < 3 + GameState.purchaseLevel1; i++) {
			if (GameState.monsters[i] != null) used++;
		}
		UiDraw.drawDialog(GameCanvas.frameGraphics, "仓库 容量：" +used+ "/" + GameState.purchaseLevel1, "请选择要做的事。", -1);
		int result = UiDraw.runMenu(GameCanvas.frameGraphics, opts);

		// A negative menu result means the menu was cancelled.
		if (result < 0) {
			// canceled in menu
			return;
		}
		// do the choice
		if (result == 0) {
			game.storePet();
		} else if (result == 1) {
			game.withdrawPet();
		} else if (result == 2) {
			game.discardPet();
		}
	}

	/** 事件类型40 - 变量满足比较条件时执行另一个剧本 */
	private void runScriptIf(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		short valuesD = data.valuesD[index];
		// Example: variable A holds 3, B = 1, C = 4; since 3 < 4, script D runs.
		int currentVal = getVariable(valuesA);
		boolean shouldRun = false;
		// The sub-script runs when the comparison holds. shouldRun set to true is what triggers the
		// load below.
		if (valuesB == 0 && currentVal > valuesC) {
			// 超过 >
			shouldRun = true;
		}
		if (valuesB == 1 && currentVal < valuesC) {
			// 少于 <
			shouldRun = true;
		}
		if (valuesB == 2 && currentVal == valuesC) {
			// 等于 =
			shouldRun = true;
		}
		if (shouldRun) {
			ScriptEngine engine = null;
			String eventRes = "/script/" + valuesD + ".bin";
			if(!GameLoop.resourceExists(eventRes)) {
				eventRes = "/script/" + valuesD + ".gz";
			}
			ScriptData eventScript = ScriptData.load(eventRes);
			// The child engine starts with its own conditionFailed, temporary monsters and camera
			// lock, and inherits this engine's NPC index.
			engine = new ScriptEngine(game);
			engine.setActorIndex(actorIndex);
			try {
				engine.execute(eventScript);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// free & release script resources
			engine.releaseObjects();
			eventScript = null;
			eventRes = null;
			engine = null;
		}
	}

	/** 事件类型39 - 询问当前剧本是否执行 */
	private void askChoice(ScriptData data, int index) {
		String firstOption = data.keys[index];
		String secondOption = data.values[index];
		String[] opts = {firstOption,secondOption};
		// Any result other than the first option, a cancel included, fails the condition.
		if (UiDraw.runMenu(game.graphics, opts) != 0) {
			this.conditionFailed = true;
			return;
		}
	}

	/** 事件类型38 - 同事件类型1，显示对话 */
	private void showMessageAlt(ScriptData data, int index) {
		this.showMessage(data, index);
	}

	/** 事件类型37 - 让一个角色跟随另一个角色 */
	private void followActor(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		MapObject actor = MapObject.get(valuesA);
		MapObject target = MapObject.get(valuesB);
		// The mode value 4 is passed through to attachTo as it stands.
		actor.attachTo(target, 4);
	}

	/** 事件类型17 - 停止当前声音并播放指定声音 */
	private void playSound(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		// The previous player is stopped before it is replaced, so only one script sound plays at
		// a time.
		if (GameState.soundPlayer != null) {
			GameState.soundPlayer.stop();
		}
		GameState.soundPlayer = null;
		GameState.soundPlayer = new SoundPlayer(valuesA);
		GameState.soundPlayer.play();
	}

	/** 事件类型36 - 修改地图角色的速度或坐标 */
	private void setActorProperty(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		MapObject actor = MapObject.get(valuesA);
		// B = 0 sets the speed; B = 1 and B = 2 add C to x or y, and a negative C moves the other
		// way.
		if (valuesB == 0) {
			// == 目标速度
			actor.speed = valuesC;
		} else if (valuesB == 1) {
			// == 目标X轴向左或向右位移
			actor.x += valuesC;
		} else if (valuesB == 2) {
			// == 目标Y轴向上或向下位移
			actor.y += valuesC;
		}
	}

	/** 临时渲染帧 - 绘制当前地图和角色 */
	private void updateFrame() {
		// The map-layer flag is turned off for this draw and then restored, so the caller's
		// setting survives.
		boolean tmp = game.showMapLayer;
		game.showMapLayer = false;
		// A negative lock, as set during moveCamera, turns following off. The default lock of 0
		// follows object 0.
		if (lockCamId >= 0) {
			MapObject lockObj = MapObject.get(lockCamId);
			if (lockObj != null) {
				GameScreen.mapView.followTarget(lockObj.x, lockObj.y);
			}
			lockObj = null;
		}
		game.drawFrame();
		game.showMapLayer = tmp;
	}

	/** 事件类型35 - 锁定镜头到指定的角色 */
	private void setCameraLock(ScriptData data, int index) {
		// The lock lives on this engine instance, so a nested engine starts again at 0.
		lockCamId = data.valuesA[index];
		System.out.println("LockCamID " + lockCamId);
	}

	/** 事件类型34 - 镜头与屏幕特效 */
	private void runEffect(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short times = data.valuesC[index];
		short length = data.valuesD[index];
		int drawing;
		if (valuesA == 0) {
			// 频闪白屏or黑屏
			drawing = 0;
			// Mode 0 fills one frame out of every times + 1. With times = 2 and length = 9,
			// drawing reaches 3 on the 3rd, 6th and 9th frames, and those frames are filled.
			for (int time = 0; time < length; time++) {
				GameLoop.beginFrame();
				drawing++;
				updateFrame();
				if (drawing > times) {
					// A colour code outside 0-4 sets no colour, so the fill uses whatever colour
					// the graphics already holds.
					if (valuesB == 0) {
						game.graphics.setColor(0x000000);
					} else if (valuesB == 1) {
						game.graphics.setColor(0xffffff);
					} else if (valuesB == 2) {
						game.graphics.setColor(0xff0000);
					} else if (valuesB == 3) {
						game.graphics.setColor(0x00ff00);
					} else if (valuesB == 4) {
						game.graphics.setColor(0x0000ff);
					}
					// The fill covers a fixed 240 by 320 area.
					game.graphics.fillRect(0, 0, 240, 320);
					drawing = 0;
				}
				GameCanvas.repaintNow();
				GameLoop.endFrame();
			}
		} else if (valuesA == 1) {
			// 震动，左右晃动
			for (int time = 0; time < length; time++) {
				GameLoop.beginFrame();
				updateFrame();
				if (time % 2 == 0) {
					GameCanvas.repaintAt(valuesB, times);
				} else {
					GameCanvas.repaintAt(-valuesB, -times);
				}
				GameLoop.endFrame();
			}
		}
	}

	/** 事件类型33 - 许愿池 */
	private void openWishingPool(ScriptData data, int index) {
		game.showWishingPool();
	}

	/** 事件类型32 - 批量执行所有行动事件 */
	private void runActorActions(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		int drawing = 0;
		int target = 0;
		int direct = 0;
		int spaces = 0;

		// valuesA is the number of frames to play, whether or not the queued moves have finished.
		for (int i = 0; i < valuesA; i++) {
			GameLoop.beginFrame();
			drawing = 0;
			// Each frame moves every entry that has a target and a positive timer by its per-frame
			// distance.
			for (int j = 0; j < 100; j++) {
				if (actionTargets[j] >= 0 && actionTimers[j] > 0) {
					drawing++;
					target = actionTargets[j];
					direct = actionTypes[j];
					spaces = actionArgs[j];
					MapObject actor = MapObject.get(target);
					if (direct == 0) {
						// move up
						actor.y -= spaces;
					} else if (direct == 1) {
						// move down
						actor.y += spaces;
					} else if (direct == 2) {
						// move left
						actor.x -= spaces;
					} else if (direct == 3) {
						// move right
						actor.x += spaces;
					}

					// consume one frame
					actionTimers[j]--;
					if (actionTimers[j] < 0) {
						drawing--;
						actionCount--;
					}
				}
				// The check runs after every slot, including empty ones, so the scan stops once it
				// has seen actionCount active entries. With entries in slots 0 and 5 and
				// actionCount 2, it stops at slot 5; with actionCount 0, it stops at slot 0.
				if (drawing >= actionCount) {
					break;
				}
			}
			// The scene is redrawn once per frame, after all moves for that frame.
			updateFrame();
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
	}

	/** 事件类型31 - 设置角色的动画状态 */
	private void setActorFrame(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		MapObject mapObj = MapObject.get(valuesA);
		mapObj.setAnimState(valuesB, true);
	}

	/** 事件类型30 - 把行动事件新增到行动队列，不会实时处理队列事件 */
	private void addActorAction(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		short times = data.valuesD[index];
		boolean isAdded = false;
		// A slot counts as free when its timer is 0 or below; its old target is ignored and
		// overwritten.
		for (int i = 0; i < 100; i++) {
			if (actionTimers[i] > 0) {
				continue;
			}
			isAdded = true;
			// The count grows by one for each added entry, and runActorActions uses it to stop its
			// scan early.
			actionCount++;
			actionTargets[i] = valuesA;
			actionTypes[i] = valuesB;
			actionArgs[i] = valuesC;
			actionTimers[i] = times;
			break;
		}
		// When all 100 slots are busy, the action is dropped and only logged.
		if (!isAdded) {
			System.out.println("Error! " + "ActorActionlist is full.");
		}
	}

	/** 事件类型29 - 执行另一个剧本 */
	private void runSubScript(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		ScriptEngine engine = null;
		// Same lookup as runScript: .bin first, then .gz.
		String subEevent = "/script/" + valuesA + ".bin";
		if(!GameLoop.resourceExists(subEevent)) {
			subEevent = "/script/" + valuesA + ".gz";
		}
		ScriptData subScript = ScriptData.load(subEevent);
		engine = new ScriptEngine(game);
		// The child engine inherits the NPC index but not the camera lock or temporary monsters,
		// and its failures are printed without stopping this script.
		engine.setActorIndex(actorIndex);
		try {
			engine.execute(subScript);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// free & release script resources
		engine.releaseObjects();
		subScript = null;
		subEevent = null;
		engine = null;
	}

	/** 事件类型28 - 地图传送 */
	private void enterMap(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		short valuesD = data.valuesD[index];
		// All four operands are passed to enterMapAt unchanged.
		game.enterMapAt(valuesA, valuesB, valuesC, valuesD);
	}

	/** 事件类型27 - 显示装备菜单 */
	private void openEquipMenu(ScriptData data, int index) {
		game.showEquipMenu();
	}

	/** 事件类型26 - 显示培育菜单 */
	private void openBreedMenu(ScriptData data, int index) {
		game.showBreedMenu();
	}

	/**
	 * Counts the items staged by storeCurrentItem.
	 */
	public static int countStoredItems() {
		int n = 0;
		for (int i = 0; i < 20; i++) {
			if (storedItems[i] != null)
				n++;
		}
		return n;
	}

	/** 事件类型25 - 显示交易菜单栏 */
	private void openTradeMenu(ScriptData data, int index) {
		String[] opts = {"购买","卖出"};
		// The bounds preset is set before the menu is drawn. A cancel or any other result opens
		// nothing.
		UiDraw.setBoundsPreset(0);
		int result = UiDraw.runMenu(game.graphics, opts);
		if (result == 0) {
			game.showBuyMenu();
		} else if (result == 1) {
			game.showSellMenu();
		}
	}

	/** 事件类型42 - 显示学习技能界面 */
	private void openSkillStudy(ScriptData data, int index) {
		UiDraw.setBoundsPreset(0);
		game.studySkill();
	}

	/** 事件类型41 - 在第一个空槽位记录ID和数量 */
	private void addStudySkill(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		// freeSlot defaults to 0, so when no id is negative, slot 0 is overwritten. Slots count as
		// free only after clearStoredItems has set them to -1, because a new int array holds 0.
		int freeSlot = 0;
		for (int i = 0; i < 20; i++) {
			if (slotIds[i] < 0) {
				freeSlot = i;
				break;
			}
		}
		slotIds[freeSlot] = valuesA;
		slotCounts[freeSlot] = valuesB;
	}

	/** 事件类型24 - 把当前物品放入暂存区 */
	private void storeCurrentItem(ScriptData data, int index) {
		// As in addStudySkill, slot 0 is reused when no slot is empty.
		int freeSlot = 0;
		for (int i = 0; i < 20; i++) {
			if (storedItems[i] == null) {
				freeSlot = i;
				break;
			}
		}
		// The reference itself is stored. createItem makes a new object, so later items leave this
		// one alone, but setItemField calls made before the next createItem also change the staged
		// item.
		storedItems[freeSlot] = currentItem;
	}

	/** 事件类型23 - 清除所有物品暂存区 */
	private void clearStoredItems(ScriptData data, int index) {
		for (int i = 0; i < 20; i++) {
			if (storedItems[i] != null) {
				storedItems[i] = null;
			}
			// -1 marks a slot as free for addStudySkill.
			if (slotIds[i] >= 0) {
				slotIds[i] = -1;
			}
		}
	}

	/** 事件类型22 - 显示当前物品预览 */
	private void previewItem(ScriptData data, int index) {
		game.drawItemPreview(currentItem);
	}

	/** 事件类型49 - 从包裹中扣除彩票并兑奖 */
	/** 事件类型54 - 彩票兑奖：按相同号码的最多个数执行对应奖池脚本，然后消耗彩票 */
	private void exchangeLottery(ScriptData data, int index) {
		// A negative slot means no item was picked.
		int slot = game.selectItem(0, 1);
		if (slot < 0) {
			UiDraw.showSystemMessage("你没有任何彩票哎。");
			return;
		}
		Item ticket = Item.getItem(slot);
		// 207 is the only item id accepted here.
		if (ticket.getItemId() != 207) {
			UiDraw.drawDialog(game.graphics, "系统", "只有彩票才可以兑奖。", -1);
			return;
		}
		int maxSame = 0;
		// The six bonus stats are read as the ticket's six numbers.
		int[] numbers = {ticket.getBonusAttack(), ticket.getBonusDefense(), ticket.getBonusSpeed(),
				ticket.getBonusLife(), ticket.getBonusMagic(), ticket.getBonusMagicAttack()};
		for (int i = 0; i < 6; i++) {
			int same = 0;
			// A 0 number means the ticket is not yet scratched; it returns without using the
			// ticket.
			if (numbers[i] == 0) {
				UiDraw.showSystemMessage("这张彩票还没刮开。");
				return;
			}
			// The count includes the number itself. For {3,3,7,3,1,3}, a 3 matches four times, so
			// maxSame = 4 and the script at prizeScriptPaths[1] runs.
			for (int j = 0; j < 6; j++) {
				if (numbers[i] == numbers[j]) {
					same++;
				}
			}
			if (same > maxSame) {
				maxSame = same;
			}
		}
		String prizeRes = null;
		if (maxSame == 3) {
			prizeRes = prizeScriptPaths[0];
		} else if (maxSame == 4) {
			prizeRes = prizeScriptPaths[1];
		} else if (maxSame == 5) {
			prizeRes = prizeScriptPaths[2];
		} else if (maxSame == 6) {
			prizeRes = prizeScriptPaths[3];
		} else {
			// Fewer than three equal numbers win nothing; the ticket is used up all the same.
			ticket.consumeOne();
			return;
		}
		// The prize script runs in a child engine, and the ticket is used after it even if the
		// prize script throws.
		ScriptData prizeScript = ScriptData.load(prizeRes);
		ScriptEngine engine = new ScriptEngine(game);
		engine.setActorIndex(actorIndex);
		try {
			engine.execute(prizeScript);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		engine.releaseObjects();
		prizeScript = null;
		engine = null;
		ticket.consumeOne();
	}

	/** 事件类型21 - 选择一只宠物，检查其属性是否满足条件，满足就删除 */
	private void checkAndTakePet(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short modeIdx = data.valuesB[index];
		short value = data.valuesC[index];
		short valuesD = data.valuesD[index];
		int optCount = 0;
		// The menu lists only filled party slots, 0-2.
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null) {
				optCount++;
			}
		}
		String[] monsterOpts = new String[optCount];
		int[] monsterCoors = new int[optCount];
		int monsterOptsIndex = 0;
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null) {
				monsterOpts[monsterOptsIndex] =
						GameState.monsters[i].monsterName;
				// monsterCoors pairs each menu entry with its party index, and the result is used
				// directly as an index into GameState.monsters.
				monsterCoors[monsterOptsIndex] = i;
				++monsterOptsIndex;
			}
		}
		int result = UiDraw.selectValueByIndex(game.graphics, monsterOpts, monsterCoors);

		// A cancel, or a pet whose id differs from valuesA, fails the condition.
		if (result >= 0 && GameState.monsters[result].id == valuesA) {
			Monster target = GameState.monsters[result];
			// The species is the last digit of the id, with 0 read as 10: id 37 gives 7, id 20
			// gives 10.
			int species = target.id % 10;
			if (species == 0) {
				// 余数为0时视为10
				species = 10;
			}
			// A mode outside 0-14 leaves conditionFailed false, because execute calls handlers
			// only while it is clear, so the pet is taken without any check.
			if (modeIdx == 0) {
				// == 等级
				this.conditionFailed = !compareValues(target.level,
						value, valuesD);
			} else if (modeIdx == 1) {
				// == 攻击
				this.conditionFailed = !compareValues(target.attack,
						value, valuesD);
			} else if (modeIdx == 2) {
				// == 防御
				this.conditionFailed = !compareValues(target.defense,
						value, valuesD);
			} else if (modeIdx == 3) {
				// == 魔攻
				this.conditionFailed = !compareValues(
						target.magicAttack, value, valuesD);
			} else if (modeIdx == 4) {
				this.conditionFailed = !compareValues(target.hp, value,
						valuesD);
			} else if (modeIdx == 5) {
				this.conditionFailed = !compareValues(target.maxHp,
						value, valuesD);
			} else if (modeIdx == 6) {
				this.conditionFailed = !compareValues(target.mp, value,
						valuesD);
			} else if (modeIdx == 7) {
				this.conditionFailed = !compareValues(target.maxMp,
						value, valuesD);
			} else if (modeIdx == 8) {
				// == 种族ID
				this.conditionFailed = !compareValues(species, value,
						valuesD);
			} else if (modeIdx == 9) {
				// == 速度
				this.conditionFailed = !compareValues(target.speed,
						value, valuesD);
			} else if (modeIdx == 10) {
				this.conditionFailed = !compareValues(target.rank,
						value, valuesD);
			} else if (modeIdx == 11) {
				this.conditionFailed = !compareValues(target.affinity,
						value, valuesD);
			} else if (modeIdx == 12) {
				this.conditionFailed = !compareValues(target.trait, value,
						valuesD);
			} else if (modeIdx == 13) {
				this.conditionFailed = !compareValues(target.nature,
						value, valuesD);
			} else if (modeIdx == 14) {
				// == 性别 male = 0/female = 1
				if (target.male) {
					this.conditionFailed = !compareValues(0, value,
							valuesD);
				} else {
					this.conditionFailed = !compareValues(1, value,
							valuesD);
				}
			}
			// A failed comparison keeps the pet; a passed one removes it from the party for good.
			if (this.conditionFailed) {
				return;
			}
			// 释放并移除该宠物
			GameState.monsters[result].releaseImages();
			GameState.monsters[result] = null;
		} else {
			this.conditionFailed = true;
		}

	}

	/** 比较数值：op为0时判断大于，1时判断小于，2时判断等于 */
	private boolean compareValues(int value, int op, int target) {
		// An operator code other than 0, 1 or 2 always gives false.
		if (op == 0) {
			if (value > target) {
				return true;
			}
			return false;
		}
		if (op == 1) {
			if (value < target) {
				return true;
			}
			return false;
		}
		if (op == 2) {
			if (value == target) {
				return true;
			}
			return false;
		}
		return false;
	}

	/** 事件类型20 - 统计包裹中指定道具的总数量，不满足比较条件时条件不成立 */
	private void checkItemCount(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short times = data.valuesC[index];
		int currentNumber = 0;
		// All 207 bag slots are scanned, and the quantities of every stack with the matching id
		// are added up.
		for (int i = 0; i < 207; i++) {
			if (Item.getItem(i) != null && Item.getItem(i).getItemId() == valuesA) {
				currentNumber += Item.getItem(i).getQuantity();
			}
		}
		// The test passes when the comparison holds. With 3 in the bag, B = 1 and C = 5, 3 >= 5 is
		// false, so the check passes. An unknown operator never fails.
		if (valuesB == 1 && currentNumber >= times) {
			this.conditionFailed = true;
		}
		if (valuesB == 2 && currentNumber != times) {
			this.conditionFailed = true;
		}
		if (valuesB == 0 && currentNumber <= times) {
			this.conditionFailed = true;
		}
	}

	/** 事件类型19 - 统计队伍中指定ID的宠物数量，不满足比较条件时条件不成立 */
	private void checkPetCount(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short times = data.valuesC[index];
		int currentNumber = 0;
		// Only party slots 0-2 are counted; warehouse slots are not.
		for (int i = 0; i < 3; i++) {
			if (GameState.monsters[i] != null && GameState.monsters[i].id == valuesA) {
				currentNumber++;
			}
		}
		if (valuesB == 1 && currentNumber >= times) {
			this.conditionFailed = true;
		}
		if (valuesB == 2 && currentNumber != times) {
			this.conditionFailed = true;
		}
		if (valuesB == 0 && currentNumber <= times) {
			this.conditionFailed = true;
		}
		return;
	}

	/**
	 * 事件类型18 - 删除怪兽对象，0删除临时槽位的对象，1删除队伍中的宠物
	 */
	private void removeMonster(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		// Mode 0 indexes temporary slots 0-2. Mode 1 numbers party slots from 1, so B = 1 removes
		// monsters[0].
		if (valuesA == 0) {
			// release image pointers
			if (tempMonsters[valuesB] != null) {
				tempMonsters[valuesB].releaseImages();
			}
			tempMonsters[valuesB] = null;
		} else if (valuesA == 1) {
			// release image pointers
			if (GameState.monsters[valuesB - 1] != null) {
				GameState.monsters[valuesB - 1].releaseImages();
			}
			GameState.monsters[valuesB - 1] = null;
		}
	}

	/**
	 * 事件类型16 - 将currentItem交给玩家。
	 * 类别小于2的物品放入第一个空物品槽位并记录槽位号，
	 * 其他物品按道具ID和数量加入包裹。
	 */
	private void giveItem(ScriptData data, int index) {
		System.out.println("GiveItem: ITEMID[" + currentItem.getItemId() + "] NUMBER["
				+ currentItem.getQuantity() + "] TYPE[" + currentItem.getCategory() + "]");

		// Items of category 0 or 1 each take a whole bag slot and record that slot number; other
		// items are merged by id and quantity through addItem.
		if (currentItem.getCategory() < 2) {
			// When all 207 slots are full, the item is not placed anywhere.
			for (int i = 0; i < 207; i++) {
				if (Item.items[i] == null) {
					Item.items[i] = currentItem;
					Item.items[i].setSlot(i);
					break;
				}
			}
		} else {
			// stackable items
			Item.addItem(currentItem.getItemId(),
					currentItem.getQuantity());
		}
		// After this, currentItem is null, so the next item handler needs a createItem line before
		// it.
		currentItem = null;
	}

	/** 事件类型15 - 设置临时物品的属性 */
	private void setItemField(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		if (valuesA == 0) {
			// == 价格
			currentItem.setBasePrice(valuesB);
		} else if (valuesA == 1) {
			// == 数量
			currentItem.setQuantity(valuesB);
		} else if (valuesA == 2) {
			// Code 2 sets power and code 3 sets attribute.
			currentItem.setPower(valuesB);
		} else if (valuesA == 3) {
			currentItem.setAttribute(valuesB);
		} else if (valuesA == 4) {
			// == 分类
			currentItem.setCategory(valuesB);
		} else if (valuesA == 5) {
			// == 当前耐用度
			currentItem.setDurability(valuesB);
		} else if (valuesA == 6) {
			// == MAX耐用度
			currentItem.setMaxDurability(valuesB);
		} else if (valuesA == 7) {
			// == 增加攻击力
			currentItem.setBonusAttack(valuesB);
		} else if (valuesA == 8) {
			// == 增加防御力
			currentItem.setBonusDefense(valuesB);
		} else if (valuesA == 9) {
			// == 增加速度
			currentItem.setBonusSpeed(valuesB);
		} else if (valuesA == 10) {
			// == 增加生命
			currentItem.setBonusLife(valuesB);
		} else if (valuesA == 11) {
			// == 增加魔法
			currentItem.setBonusMagic(valuesB);
		} else if (valuesA == 12) {
			// == 增加魔攻
			currentItem.setBonusMagicAttack(valuesB);
		} else if (valuesA == 13) {
			// == 可以修理
			if (valuesB == 0) {
				currentItem.setRepairable(false);
			} else {
				currentItem.setRepairable(true);
			}
		}
	}

	/** 事件类型14 - 创建临时物品 */
	private void createItem(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short times = data.valuesB[index];
		currentItem = null;
		// A new object is made so that items already given or staged are not changed.
		currentItem = new Item();
		currentItem.setItemId(valuesA);
		currentItem.setQuantity(times);
		// The definition is loaded after the id is set, since the id selects it.
		currentItem.loadDefinition();

	}

	/** 事件类型13 - 设置场景中的各种标志 */
	private void setGameFlag(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		// For codes 0 and 3, B = 0 turns the flag on and any other value turns it off.
		if (valuesA == 0) {
			if (valuesB == 0) {
				GameScreen.isCircleMarkShown = true;
			} else {
				GameScreen.isCircleMarkShown = false;
			}
		} else if (valuesA == 1) {
			game.markMin = (byte) valuesB;
		} else if (valuesA == 2) {
			game.markMax = (byte) valuesB;
		} else if (valuesA == 3) {
			if (valuesB == 0) {
				game.markAnimate = true;
			} else {
				game.markAnimate = false;
			}
		} else if (valuesA == 4) {
			game.markBase = (byte) valuesB;
		}
	}

	/** 事件类型12 - 把临时槽位中的怪兽收编到队伍 */
	private void recruitMonster(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		Monster target = tempMonsters[valuesA];
		// The slot is cleared before the hand-over, so releaseObjects will not free the recruited
		// monster's images.
		tempMonsters[valuesA] = null;
		game.addMonster(target);
	}

	/** 事件类型11 - 与临时槽位中的怪兽战斗，结果存入变量8999 */
	private void runCombat(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];

		// The result variable is set to 0 first, so it stays 0 if the battle throws.
		setVariable(8999, "=", 0);
		// The three temporary slots are the opponents; an empty slot is passed as null.
		int result = GameScreen.battleEngine.runBattle(tempMonsters[0], tempMonsters[1], tempMonsters[2], (byte) 0);
		// dispose loaded battle actors to free image pointers
		for (int index1 = 0; index1 < 3; index1++) {
			if (tempMonsters[index1] != null) tempMonsters[index1].releaseImages();
			tempMonsters[index1] = null;
		}
		// The result is stored through setVariable, which casts it to a byte.
		setVariable(8999, "=", result);
	}

	/** 事件类型10 - 修改临时怪兽或主怪兽的属性 */
	private void setMonsterField(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];

		Monster target;
		// A negative A targets the main monster; otherwise it is temporary slot A, which must be
		// filled.
		if (valuesA < 0) {
			target = GameState.mainMonster;
		} else {
			target = tempMonsters[valuesA];
		}
		if (valuesB == 0) {
			// == 等级
			target.level = valuesC;
		} else if (valuesB == 1) {
			// == 攻击
			target.attack = valuesC;
		} else if (valuesB == 2) {
			// == 防御
			target.defense = valuesC;
		} else if (valuesB == 3) {
			// == 魔攻
			target.magicAttack = valuesC;
		} else if (valuesB == 4) {
			target.hp = valuesC;
		} else if (valuesB == 5) {
			target.mp = valuesC;
		} else if (valuesB == 6) {
			target.maxHp = valuesC;
		} else if (valuesB == 7) {
			target.maxMp = valuesC;
		} else if (valuesB == 8) {
			// == 种族ID
			target.id = valuesC;
		} else if (valuesB == 9) {
			// == 速度
			target.speed = valuesC;
		} else if (valuesB == 10) {
			target.rank = (byte) valuesC;
		} else if (valuesB == 11) {
			target.affinity = (byte) valuesC;
		} else if (valuesB == 12) {
			target.trait = (byte) valuesC;
		} else if (valuesB == 13) {
			target.nature = (byte) valuesC;
		} else if (valuesB == 14) {
			// == 性别 male = 0/female = 1
			if (valuesC == 0) {
				target.male = true;
			} else {
				target.male = false;
			}
		} else if (valuesB == 100) {
			// == Amount of stored skills
			target.skillIds = null;
			target.skillIds = new byte[valuesC];
			target.skillSlots = (byte)valuesC;
			for (int i = 0; i < target.skillIds.length; i++) {
				target.skillIds[i] = -1;
			}
		} else if (valuesB > 100) {
			// see above, stored skills
			target.skillIds[valuesB - 101] = (byte) valuesC;
		}
		target = null;
	}

	/** 事件类型9 - 在指定临时槽位创建怪兽 */
	private void setTempMonster(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short valuesC = data.valuesC[index];
		// override existing objects here
		if (tempMonsters[valuesA] != null) {
			tempMonsters[valuesA].releaseImages();
			tempMonsters[valuesA] = null;
		}
		tempMonsters[valuesA] = new Monster(valuesB, valuesC);

	}

	/** 事件类型8 - 修改变量、金钱、经验或等级 */
	private void modifyVariable(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short times = data.valuesC[index];
		// A >= 0 edits a script variable; -1 is gold, -2 is main-monster exp, -3 is exp for every
		// party monster, -4 is main-monster level.
		if (valuesA >= 0) {
			// set value to designated variable
			if (valuesB == 0) {
				setVariable(valuesA, "+=", times);
			} else if (valuesB == 1) {
				setVariable(valuesA, "-=", times);
			} else if (valuesB == 2) {
				setVariable(valuesA, "=", times);
			}
		} else if (valuesA == -1) {
			// 金钱
			if (valuesB == 0) {
				GameState.gold += times;
			} else if (valuesB == 1) {
				GameState.gold -= times;
			} else if (valuesB == 2) {
				GameState.gold = times;
			}
		} else if (valuesA == -2) {
			if (valuesB == 0) {
				// Adding goes through gainExp, while subtracting and assigning write exp directly.
				GameState.mainMonster.gainExp(times);
			} else if (valuesB == 1) {
				GameState.mainMonster.exp -= times;
			} else if (valuesB == 2) {
				GameState.mainMonster.exp = times;
			}
		} else if (valuesA == -3) {
			// 所有怪兽经验
			for (int i = 0; i < 3; i++) {
				if (GameState.monsters[i] != null) {
					if (valuesB == 0) {
						GameState.monsters[i].gainExp(times);
					} else if (valuesB == 1) {
						GameState.monsters[i].exp -= times;
					} else if (valuesB == 2) {
						GameState.monsters[i].exp = times;
					}
				}
			}
		} else if (valuesA == -4) {
			if (valuesB == 0) {
				GameState.mainMonster.level += times;
			} else if (valuesB == 1) {
				GameState.mainMonster.level -= times;
			} else if (valuesB == 2) {
				GameState.mainMonster.level = times;
			}
			// Stats are recalculated after any level change, whatever the operator.
			GameState.mainMonster.recalculateStats();
		}
	}

	/** 事件类型7 - 比较变量、金钱或主怪兽等级，不满足条件时条件不成立 */
	private void checkVariable(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		short valuesB = data.valuesB[index];
		short times = data.valuesC[index];
		// ensure variable exists
		ensureVariable(valuesA);
		// Clearing the flag here means only this check decides the outcome.
		this.conditionFailed = false;
		int currentVal = 0;
		if (valuesA >= 0) {
			currentVal = getVariable(valuesA);
		} else if (valuesA == -1) {
			currentVal = GameState.gold;
		} else if (valuesA == -2) {
			currentVal = GameState.mainMonster.level;
		}
		// The test passes when the comparison holds (0 greater, 1 less, 2 equal). With gold 50, B
		// = 0 and C = 100, 50 <= 100 fails the check.
		if (valuesB == 0 && currentVal <= times) {
			this.conditionFailed = true;
		}
		if (valuesB == 1 && currentVal >= times) {
			this.conditionFailed = true;
		}
		if (valuesB == 2 && currentVal != times) {
			this.conditionFailed = true;
		}
	}

	/**
	 * 事件类型6 - 画面镜头的移动。
	 * valuesA == 0: 绝对位移。镜头跟随目标位置，移动11帧。
	 * valuesA == 1: 相对位移。以玩家角色位置为基准相对移动，移动11帧。
	 * valuesA == 2: 镜头立即跳转，不经过移动过程。
	 */
	private void moveCamera(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		// save lock cam state
		int tmp = lockCamId;
		// The lock is off during the move, so updateFrame does not pull the camera back.
		lockCamId = -1;
		System.out.println("CMove:" + valuesA);
		if (valuesA == 0) {
			short coorX = data.valuesB[index];
			short coorY = data.valuesC[index];
			// Eleven frames of followTarget pull the camera toward the target.
			for (int time = 0; time < 11; time++) {
				GameLoop.beginFrame();
				GameScreen.mapView.followTarget(coorX, coorY);
				updateFrame();
				GameCanvas.repaintNow();
				GameLoop.endFrame();
			}
		} else if (valuesA == 1) {
			short direction = data.valuesB[index];
			// The distance is C times 16. With direction 3 and C = 2, the target is 32 to the
			// right of the player.
			int steps = data.valuesC[index] * 16;
			int targetX = GameScreen.player.x;
			int targetY = GameScreen.player.y;
			System.out.println("Cmove:" + direction);
			if (direction == 0) {
				// up
				targetY = targetY - steps;
			} else if (direction == 1) {
				// down
				targetY = targetY + steps;
			} else if (direction == 2) {
				// left
				targetX = targetX - steps;
			} else if (direction == 3) {
				// right
				targetX = targetX + steps;
			}
			for (int time = 0; time < 11; time++) {
				GameLoop.beginFrame();
				GameScreen.mapView.followTarget(targetX, targetY);
				updateFrame();
				GameCanvas.repaintNow();
				GameLoop.endFrame();
			}
		} else if (valuesA == 2) {
			// CJUMP，瞬时位移视角
			GameLoop.beginFrame();
			short valuesB = data.valuesB[index];
			short valuesC = data.valuesC[index];
			System.out.println("CJUMP: " + valuesB + "," + valuesC);
			// snapCamera is on for one followTarget call only, so the camera jumps there and later
			// moves ease again.
			GameScreen.mapView.snapCamera = true;
			GameScreen.mapView.followTarget(valuesB, valuesC);
			GameScreen.mapView.snapCamera = false;
			updateFrame();
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
		// restore cam lock state
		lockCamId = tmp;
	}

	/** 事件类型5 - EMOTICON指令，在角色上播放图标效果直到结束 */
	private void showEmote(ScriptData data, int index) {
		MapObject object = MapObject.get(data.valuesA[index]);
		short scene_type = data.valuesB[index];
		GameScreen.emoteEffect.setAnimState(scene_type, true);
		// The loop blocks the script until the emote finishes, drawing it over each new frame
		// relative to the object.
		while (!GameScreen.emoteEffect.finished) {
			GameLoop.beginFrame();
			updateFrame();
			object.drawRelativeTo(game.graphics, GameScreen.emoteEffect, GameScreen.mapView);
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
	}

	/** 事件类型4 - 设置角色动画状态并刷新一帧 */
	private void playAnimation(ScriptData data, int index) {
		MapObject actor = MapObject.get(data.valuesA[index]);
		short animType = data.valuesB[index];
		// One frame is drawn so that the new state shows before the next line runs.
		actor.setAnimState(animType, true);
		GameLoop.beginFrame();
		updateFrame();
		GameCanvas.repaintNow();
		GameLoop.endFrame();
		return;
	}

	/**
	 * 事件类型1 - 绘制场景后显示对话框。
	 * valuesA 指定对话框样式。
	 */
	private void showMessage(ScriptData data, int index) {
		String valuesA = data.keys[index];
		String varible = data.values[index];
		short valuesC = data.valuesA[index];
		// The world is drawn first so that the dialog lies on top of the current scene.
		game.drawWorld();
		UiDraw.drawDialog(game.graphics, valuesA, varible, valuesC);
	}

	/** 事件类型3 - 设置角色坐标；valuesA小于0时把当前NPC移出画面 */
	private void setActorPosition(ScriptData data, int index) {
		short valuesA = data.valuesA[index];
		MapObject actor = null;
		if (valuesA >= 0) {
			// 对指定的object动作
			actor = MapObject.get(valuesA);
			actor.x = data.valuesB[index];
			actor.y = data.valuesC[index];
		} else {
			// 把当前NPC移出画面
			actor = MapObject.get(this.actorIndex);
			actor.x = -999;
			actor.y = -999;
		}
		actor = null;
	}

	/** 事件类型2 - 角色朝指定方向行走指定格数 */
	private void walkActor(ScriptData data, int index) {
		// The speed boost is turned off before the walk.
		this.game.toggleSpeedBoost(false);
		MapObject actor = MapObject.get(data.valuesA[index]);
		short dir = data.valuesB[index];
		// dir indexes dirAnimIds, so it must be 0-3.
		actor.setAnimState(actor.dirAnimIds[dir], true);
		// The distance is C times 16, moved at most 3 per frame. For C = 1, 16 moves as 3, 3, 3,
		// 3, 3, 1 over six frames; a negative C returns at once without moving.
		int times = data.valuesC[index] * 16;
		int delta = 0;
		while (times != 0) {
			GameLoop.beginFrame();
			if (times <= 0) {
				return;
			}
			if (times > 3)
				delta = 3;
			else
				delta = times;
			times -= delta;
			if (dir == 0) {
				// move up
				actor.y -= delta;
			} else if (dir == 1) {
				// move down
				actor.y += delta;
			} else if (dir == 2) {
				// move left
				actor.x -= delta;
			} else if (dir == 3) {
				// move right
				actor.x += delta;
			}
			if (delta < 0) {
				actor.rewindFrame();
				actor.rewindFrame();
			}

			// Each step is drawn and shown before the next frame begins.
			updateFrame();
			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}

	}
}
