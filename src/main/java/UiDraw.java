/*
 * Draws the game's boxed UI on an MIDP Graphics: framed dialogs, blocking menus, scrolling lists,
 * loading tips and progress text. A shared box (posX, posY, boxWidth, boxHeight) is set by
 * setBounds, setBoundsPreset or drawDialog and then read by runMenu and drawColoredText.
 * drawColoredText types text one character at a time and lets parseColorTag act on control
 * characters. Those tags change the shared cursor state and textColor. runMenu and drawColoredText
 * block inside their own GameLoop frame loops until keys are pressed or a timeout passes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiDraw {
	// 绘制窗口的像素位置 //
	public static int posX = 0;
	public static int posY = 0;
	// 绘制窗口的尺寸 //
	public static int boxWidth = 0;
	public static int boxHeight = 0;
	// 提示窗口的暂停时长 (毫秒) //
	private static int pauseMillis = 10000;
	// 加载时显示的动画
	private static MapObject loadingSprite = MapObject.find("loading");

	//----------------------------------------------------------------------
	// 所有文字颜色 //
	public static int textColor = 0xffffff;
	// 阴影字体颜色 //
	public static int shadowColor = 0x222222;
	// 高亮字体颜色 //
	public static int highlightColor = 0xff0000;
	// 选中字体背景颜色 //
	public static int selectColor = 0x888888;

	//----------------------------------------------------------------------
	private static final String[] yesNoOptions = new String[] { "是", "否" };

	//----------------------------------------------------------------------
	private static int cursorX = 0;
	/**
	 * Typing state shared with parseColorTag: cursorX is the width still free on the current line
	 * and remainHeight the height still free in the box.
	 */
	private static int remainHeight = 0;
	private static int charWidth = 0;
	private static int lineHeight = 0;

	//----------------------------------------------------------------------
	private static String currentText = null;

	/**
	 * Entry 0 is the title drawTip always shows; the tips themselves come from index 1 onward.
	 */
	private static final String[] tipTexts = new String[] { "小提示", "今天你开Q8宝箱了吗？", "佣兵任务每天更新!", "彩票大奖每天都会变哦!", "风雷土水火互克！", "火系和水系是魔攻高的怪兽", "雷系是物攻最高的怪兽系", "土系是防和血高的怪兽!", "风系怪的速度高", "用技能会受魔攻影响", "合成时物品会影响怪兽性格！", "性格决定命运", "怪兽是驯兽师傅最好的剑盾", "亲和度不高会不听话哦！", "在各个角落都有宝藏哦！", "抓来的怪兽属性有损失", "Q8商店会出售增强怪兽属性的道具", "诺姆城合成屋有转变怪兽属性的道具出售", "尝试着给你的宠物学习技能吧", "更多咨询敬请关注  wap.mobilegame.example", "记得经常存盘哦", "星级标志着您的怪兽的档次", "诺姆城魔兽同盟能学习人物和怪兽技能", "八宝的召唤商店中有许多好东西", "技能能极大地提升怪兽的战斗力", "需连接网络才能获取更精彩内容", "战斗艰难就按左键买双倍经验吧！" };
	// 当前显示的提示序号 //
	private static byte tipIndex = 1;

	/**
	 * Six filled rectangles, each drawn over the last and mostly one pixel smaller, form a
	 * bevelled border. With rbWidth 1 the outermost starts 5 px left of and above x,y and is
	 * width+10 wide.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		int rbWidth = 1;

		// 绘制窗口框
		g.setColor(0x808080);
		g.fillRect(x - 4 - rbWidth, y - 4 - rbWidth, width + 8 + rbWidth * 2, height + 8 + rbWidth * 2);
		g.setColor(0xffffff);
		g.fillRect(x - 3 - rbWidth, y - 3 - rbWidth, width + 6 + rbWidth * 2, height + 6 + rbWidth * 2);
		g.setColor(0xc0c0c0);
		g.fillRect(x - 2 - rbWidth, y - 2 - rbWidth, width + 4 + rbWidth * 2, height + 4 + rbWidth * 2);
		g.setColor(0x000000);
		g.fillRect(x - 1 - rbWidth, y - 1 - rbWidth, width + 1 + rbWidth * 2, height + 2 + rbWidth * 2);
		g.setColor(0x808080);
		g.fillRect(x - rbWidth, y - rbWidth, width + 1 + rbWidth * 2, height + 2 + rbWidth * 2);
		g.setColor(0x6088);
		g.fillRect(x - rbWidth, y - rbWidth, width + rbWidth * 2, height + 1 + rbWidth * 2);
	}

	/**
	 * 从配置提示文本中 选取一个值 //
	 * @param data 提示文本数组
	 * @param dataNum 数据转义的对应整型数组
	 * @return 返回正常返回转义值，不能获取时返回-1
	 */
	public static int selectValueByIndex(Graphics g, String[] data, int[] dataNum) {
		// Returns -1 both for mismatched or empty arrays and when the menu is cancelled.
		if (data.length != dataNum.length || data.length <= 0) {
			System.out.println("txt number is not data number.");
			return -1;
		}
		int selectResult = -1;
		int selectIndex = runMenu(g, data);
		if (selectIndex >= 0) {
			selectResult = dataNum[selectIndex];
		}
		return selectResult;
	}

	public static boolean isYesSelected(Graphics g) {
		boolean result = false;
		// Only index 0 ("是") counts as yes; a cancel gives -1 and so false.
		if (runMenu(g, yesNoOptions) == 0) {
			// 选中了是 //
			result = true;
		}
		return result;
	}

	public static void showSystemMessage(String s) {
		// The "系统" title makes drawDialog use preset box -1 with no head image.
		drawDialog(GameCanvas.frameGraphics, "系统", s, -1);
	}

	/**
	 * 写入字符串 // 
	 * @param g
	 * @param s
	 * @param x
	 * @param y
	 */
	public static void drawText(Graphics g, String s, int x, int y) {
		drawOutlinedText(g, s, x, y, textColor, shadowColor);
	}

	/**
	 * 写入带描边的文字 // 
	 * @param g
	 * @param s
	 * @param x
	 * @param y
	 * @param textColor 文字颜色
	 * @param outlineColor 描边颜色
	 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int textColor, int outlineColor) {
		// The outline is drawn first, one pixel down and right, so the main text sits over it.
		g.setColor(outlineColor);
		g.drawString(s, x+1, y+1, 0);
		g.setColor(textColor);
		g.drawString(s, x, y, 0);
	}

	/**
	 * 根据当前设置，绘制菜单列表 // 
	 * @param g
	 * @param data
	 * @return
	 */
	public static int runMenu(Graphics g, String[] data) {
		// Blocks until the alt or left soft key is pressed. Each frame redraws the box and its
		// rows, clipped to the box, moves the selection by key bits, wraps it and scrolls.
		int selectIndex = 0;
		GameLoop.beginFrame();
		GameLoop.reset(0);
		int originalPosX = posX;
		int originalPosY = posY;
		// Y of row 0. It moves so that the selected row stays inside the box.
		int originalPosY2 = originalPosY;
		int fontHeight = g.getFont().getHeight();

		while (!GameCanvas.isSoftKeyAltPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
			GameLoop.beginFrame();
			drawFrame(g, posX, posY, boxWidth, boxHeight);
			GameCanvas.saveAndSetClip(g, posX, posY, boxWidth, boxHeight);

			// 绘制菜单 //
			for (int i = 0; i < data.length; i++) {
				int yPos = originalPosY2 + (fontHeight + 2) * i;
				if (selectIndex == i) {
					g.setColor(selectColor);
					g.fillRect(originalPosX, yPos - 1, boxWidth, fontHeight + 1);

					// 绘制带阴影的文字 //
					g.setColor(shadowColor);
					g.drawString(data[i], originalPosX + 1, yPos + 1, 0);
					g.setColor(highlightColor);
					g.drawString(data[i], originalPosX, yPos, 0);
				} else {
					g.setColor(shadowColor);
					g.drawString(data[i], originalPosX + 1, yPos + 1, 0);
					g.setColor(textColor);
					g.drawString(data[i], originalPosX, yPos, 0);
				}
			}
			GameCanvas.restoreClip(g);

			// 如果有按键按下 //
			if (GameCanvas.isKeyPressed(1)) // 上一项
			{
				selectIndex--;
			} else if (GameCanvas.isKeyPressed(16)) // 下一项
			{
				selectIndex++;
			} else if (GameCanvas.isKeyPressed(64)) // 上一页
			{
				// A page is the number of whole rows that fit. For example, boxHeight 100 and
				// fontHeight 12 give 100/14 = 7 rows.
				selectIndex -= boxHeight / (fontHeight + 2);
			} else if (GameCanvas.isKeyPressed(4)) // 下一页
			{
				selectIndex += boxHeight / (fontHeight + 2);
			}

			// 对选中项进行边界环绕处理 //
			if (selectIndex < 0) {
				selectIndex = data.length - 1;
			} else if (selectIndex >= data.length) {
				selectIndex = 0;
			}

			// 对开始Y坐标进行边界处理 //
			if (originalPosY2 + (fontHeight + 2) * selectIndex + fontHeight > posY + boxHeight) {
				originalPosY2 -= originalPosY2 + (fontHeight + 2) * selectIndex + fontHeight - (posY + boxHeight);
			} else if (originalPosY2 + (fontHeight + 2) * selectIndex < posY) {
				originalPosY2 += (posY - originalPosY2 - (fontHeight + 2) * selectIndex);
			}

			GameCanvas.repaintNow();
			GameLoop.endFrame();
		}
		// The left soft key means cancel and wins even if the alt key is also down.
		if (GameCanvas.isLeftSoftKeyPressed()) {
			selectIndex = -1;
		}
		return selectIndex;
	}

	/**
	 * 绘制带颜色字串 //
	 * @param g
	 * @param s
	 */
	public static void drawColoredText(Graphics g, String s) {
		if (s == null) {
			// 不显示空字段
			return;
		}
		currentText = s;
		if (boxHeight < g.getFont().getHeight()) {
			System.out.println("Error: not enough HEIGHT to draw.");
			return;
		}
		// Only the first character's width is checked.
		if (boxWidth < g.getFont().charWidth(s.charAt(0))) {
			System.out.println("Error: not enough WIDTH to draw.");
			return;
		}
		// 绘制窗口边框 //
		drawFrame(g, posX, posY, boxWidth, boxHeight);
		// cursorX counts down from the full width; each drawn character uses charWidth+2.
		cursorX = boxWidth;
		remainHeight = boxHeight;
		charWidth = 0;
		lineHeight = g.getFont().getHeight();
		// 绘制图像的位置 //
		int drawPosX = posX + boxWidth / 2 - 4;
		int drawPosY = posY + boxHeight - 6;

		int x = posX;
		int y = posY;
		int i = 0;
		boolean flag = false;
		for (; i < s.length(); i++) {
			GameLoop.beginFrame();
			// Any key switches the rest of the page to instant drawing; a new page turns the
			// animation back on.
			if (GameCanvas.isAnyKeyPressed()) {
				flag = true;
			}
			charWidth = g.getFont().charWidth(s.charAt(i));

			// 处理颜色等控制符 //
			int offset = parseColorTag(i);
			if (offset != 0) {
				// 跳过第 i 位开始的所有颜色设置字符 //
				i += (offset - 1);
				continue;
			}

			// After a '|' tag, cursorX is just over the width of the '|' glyph, so a following
			// wider character starts a new line.
			if (cursorX < charWidth) {
				// 如果该字放不下，则换行 //
				remainHeight -= (lineHeight + 2);
				cursorX = boxWidth;
				x = posX;
				y += (lineHeight + 2);
			}
			// When the box is full, it shows the page, waits for a key or pauseMillis, then clears
			// the frame and restarts at the top-left.
			if (remainHeight <= lineHeight) {
				// 对话框画满了 //
				flag = false;
				GameCanvas.repaintNow();
				GameCanvas.waitForInputOrTimeout(pauseMillis); // 等待按键 //
				// 重画 //
				drawFrame(g, posX, posY, boxWidth, boxHeight);
				remainHeight = boxHeight;
				cursorX = boxWidth;
				x = posX;
				y = posY;
			}
			if (flag) {
				// 直接显示文字 //
				g.setColor(shadowColor);
				g.drawChar(currentText.charAt(i), x + 1, y + 1, 0);
				g.setColor(textColor);
				g.drawChar(currentText.charAt(i), x, y, 0);
			} else {
				// 否则绘制动画文字 //
				for (int w = 3; w > 0; w--) {
					// 文字缩放画法 //
					GameCanvas.saveAndSetClip(g, x, y, (charWidth + 2) / w, (lineHeight + 2) / w); // 设置缩小版剪切区
					g.setColor(shadowColor);
					g.drawChar(currentText.charAt(i), x + 1, y + 1, 0);
					g.setColor(textColor);
					g.drawChar(currentText.charAt(i), x, y, 0);
					GameCanvas.restoreClip(g); // 获取上次剪切区
					GameCanvas.repaintNow();
				}
				GameLoop.endFrame();
			}

			x += (charWidth + 2);
			cursorX -= (charWidth + 2);
		}
		GameCanvas.repaintNow();
		GameCanvas.restoreClip(g); // 恢复剪切区
		currentText = null;
		// After the last page it waits once more for a key or the timeout before returning.
		GameCanvas.waitForInputOrTimeout(pauseMillis);
	}

	/**
	 * 在屏幕某个位置画出一个列表 // 
	 * @param g
	 * @param list
	 * @param x
	 * @param y
	 * @param selectIndex
	 */
	public static void drawList(Graphics g, String[] list, int x, int y, int selectIndex) {
		int imageWidth = 0;
		int rowHeight = GameCanvas.fontHeight + 2;
		int imageNum = list.length;
		// The box shows at most 8 rows and at most 310 px of height; longer lists are clipped.
		if (imageNum > 8) {
			imageNum = 8;
		}
		int imageHeight = rowHeight * imageNum - 2;
		if (imageHeight > 310) {
			imageHeight = 310;
		}
		for (int i = 0; i < list.length; i++) {
			if (g.getFont().stringWidth(list[i]) > imageWidth) {
				// 中文 按双字节算 //
				imageWidth = g.getFont().stringWidth(list[i]) + (list[i].length() - 1) * 2;
			}
		}

		// 绘制窗口边框 //
		drawFrame(g, x, y, imageWidth, imageHeight);

		// 计算选中位置 //
		int drawPosX = x;
		int drawPosY = y;
		int height = GameCanvas.fontHeight;
		// Keeps the selection on the fifth visible row. For example, selectIndex 6 shifts the list
		// up by 2 rows.
		if (selectIndex > 4) {
			// 如果选中项超过4个 //
			drawPosY -= (selectIndex - 4) * (height + 2);
		}

		GameCanvas.saveAndSetClip(g, x, y, imageWidth, imageHeight); // 设置剪切区
		// 绘制列表 //
		for (int i = 0; i < list.length; i++) {
			if (selectIndex == i) {
				g.setColor(selectColor);
				g.fillRect(drawPosX, drawPosY - 1, imageWidth, height + 1);

				// 绘制带阴影的文字 //
				g.setColor(shadowColor);
				g.drawString(list[i], drawPosX + 1, drawPosY + 1, 0);
				g.setColor(highlightColor);
				g.drawString(list[i], drawPosX, drawPosY, 0);
			} else {
				g.setColor(shadowColor);
				g.drawString(list[i], drawPosX + 1, drawPosY + 1, 0);
				g.setColor(textColor);
				g.drawString(list[i], drawPosX, drawPosY, 0);
			}
			drawPosY += (height + 2);
		}
		GameCanvas.restoreClip(g); // 恢复剪切区
	}

	// 绘制纯文字背景图 //
	public static void drawShadowText(Graphics g, String s, int x, int y) {
		// Uses fixed black and white rather than the colour fields.
		int width = g.getFont().stringWidth(s);
		int height = g.getFont().getHeight() - 2;
		// 设置图片起始坐标 //
		int startX = x;
		int startY = y;
		drawFrame(g, startX, startY, width, height);
		// 绘制文字 //
		g.setColor(0x000000);
		g.drawString(s, startX + 1, startY + 1, 0);
		g.setColor(0xffffff);
		g.drawString(s, startX, startY, 0);
	}

	/**
	 * s1 is the speaker title and i a head image number; only i > 0 tries to load
	 * "/heads/hpic<i>.png", and a failure to load just leaves it undrawn.
	 */
	public static void drawDialog(Graphics g, String s1, String s, int i) {
		Image image = null;
		if (i > 0) {
			try {
				image = Image.createImage("/heads/hpic" + i + ".png");
			} catch (Exception e11) {
				e11.printStackTrace();
			}
		}
		if (i == -999 || s1.equals("系统")) {
			setBoundsPreset(-1);
			drawColoredText(g, s);
			return;
		}
		int bb = s1.length();
		int nn = g.getFont().getHeight();
		// Assumes every title character is as wide as the first. For example, 3 characters of 12
		// px give 36+6-2 = 40.
		int wi = bb * g.getFont().charWidth(s1.charAt(0)) + bb * 2 - 2;
		MapObject ld = MapObject.get(0);
		int headX = 0, headY = 0;
		int f1x = 0, f1y = 0;
		// 对象0靠近屏幕底部时，对话框放在顶部 //
		if (ld != null && (ld.y - GameScreen.mapView.cameraY) >= 212) {
			posX = 5;
			posY = 5;
			boxWidth = 230;
			boxHeight = 80;
			f1x = posX;
			f1y = posY + 80 + 12;
			headX = 190;
			headY = f1y - 6;
		} else {
			posX = 5;
			posY = 232;
			boxWidth = 230;
			boxHeight = 80;
			f1x = posX;
			f1y = posY - nn - 12;
			headX = 190;
			headY = posY - 6 - 40;
		}
		drawFrame(g, f1x, f1y, wi, nn);
		g.setColor(0x000000);
		g.drawString(s1, f1x + 1, f1y + 1, 0);
		g.setColor(0xffffff);
		g.drawString(s1, f1x, f1y, 0);
		if (image != null) {
			g.drawImage(image, headX, headY, 0);
		}
		drawColoredText(g, s);
	}

	// 解析控制符，返回需要跳过的字符数 //
	private static int parseColorTag(int i) {
		int offset = 0;
		char prefixChar = currentText.charAt(i);
		switch (prefixChar) {
		case 'R': // FF0000 //
			textColor = 0xff0000;
			offset = 1;
			break;
		case 'G': // 00FF00 //
			textColor = 0x00ff00;
			offset = 1;
			break;
		case 'B': // 0000FF //
			textColor = 0x0000ff;
			offset = 1;
			break;
		case 'N': // 000000 //
			textColor = 0;
			offset = 1;
			break;
		case 'W': // FFFFFF //
			textColor = 0xffffff;
			offset = 1;
			break;
		case '|': // 换行符 //
			cursorX = charWidth + 1;
			offset = 1;
			break;
		case '#':
			offset = 7;
			textColor = Integer.parseInt(currentText.substring(i + 1, i + 7), 16);
			break;
		case '@': // 用查到的值替换后面的4位数字 //
			// Keeps the text length: the last L characters of "@dddd" are overwritten by the
			// L-character value, and the kept prefix is skipped. For example, "@0012" with value 7
			// becomes "@0017" and offset 4 lands on the "7".
			int idByte = Integer.parseInt(currentText.substring(i + 1, i + 5));
			String id = "" + ScriptEngine.getVariable(idByte);
			int lostNum = 5 - id.length();
			int drawnSize = i+lostNum;
			currentText = currentText.substring(0, drawnSize) + id + currentText.substring(drawnSize + 5-lostNum, currentText.length());
			offset = lostNum;
			break;
		default:
		}
		return offset;
	}

	/**
	 * 随机绘制提示界面 //
	 * @param g
	 * @param i 为0时重新随机选取提示
	 */
	public static void drawTip(Graphics g, int i) {
		if (i == 0) {
			// 随机显示一个不是序号为0的提示
			tipIndex = (byte) (GameLoop.randomInt(0, 100) % (tipTexts.length - 1) + 1);
		}

		int height = GameCanvas.fontHeight;
		GameCanvas.fillBackground(0x000000);
		loadingSprite.advanceFrame();
		loadingSprite.drawAt(g, 15, 310);
		// The title is centred on x 120 and placed two font heights above y 160.
		int titleY = 160-height-height;
		drawText(g, tipTexts[0], 120-g.getFont().stringWidth(tipTexts[0])/2, titleY);
		int tipY = titleY + height + 1;
		// Tips longer than 9 characters are split after the ninth. Both lines start 1.5 title
		// widths left of 120; with equal-width glyphs that centres nine characters, since the
		// title has three.
		if(tipTexts[tipIndex].length() > 9) {
			drawText(g, tipTexts[tipIndex].substring(0, 9), 120-g.getFont().stringWidth(tipTexts[0])*3/2, tipY + 1);
			drawText(g, tipTexts[tipIndex].substring(9, tipTexts[tipIndex].length()), 120-g.getFont().stringWidth(tipTexts[0])*3/2, tipY + height + 1 + 1);
		} else {
			drawText(g, tipTexts[tipIndex], 120-g.getFont().stringWidth(tipTexts[tipIndex])/2, tipY + 1);
		}
		
		GameCanvas.repaintNow();
	}

	/**
	 * 绘制进度条 //
	 * @param g
	 * @param text 显示文字
	 * @param percentage 进度百分比
	 */
	public static void drawProgress(Graphics g, String text, int percentage) {
		if (text == null) {
			// 不显示空字段
			return;
		}
		final int canvasW = 240;
		final int fontH = GameCanvas.fontHeight;
		int textPosX = canvasW / 2 - g.getFont().stringWidth(text) / 2;
		int textPosY = 160 - fontH / 2;
		// The frame runs from x -10 and is 400 wide, so it spans past both screen edges; the
		// percentage goes on a second line aligned with the text's left edge.
		drawFrame(g, -10, textPosY - 5, 400, fontH * 2 + 10);
		// 写入文字 //
		drawText(g, text, textPosX, textPosY);
		drawText(g, percentage + "%", textPosX, textPosY + fontH + 6);
		GameCanvas.repaintNow();
	}

	/**
	 * Sets the shared box that runMenu and drawColoredText read.
	 */
	public static void setBounds(int i, int j, int k, int l) {
		posX = i;
		posY = j;
		boxWidth = k;
		boxHeight = l;
	}

	/**
	 * 设置绘制位置和尺寸
	 * @param type
	 */
	public static void setBoundsPreset(int type) {
		// Types 3, 14 and 18 centre a box sized from font metrics on (120,160). For example,
		// wideCharWidth 12 and fontHeight 12 give type 3 the box (108,126,24,68); unknown types
		// fall back to (40,40,100,100).
		int wi = 0, hh = 0;
		if (type == 0) {
			setBounds(50, 50, 40, 40);
		} else if (type == -1) {
			setBounds(15, 100, 200 + 5, 160 / 2);
		} else if (type == 1) {
			setBounds(45, 40, 100, 100);
		} else if (type == 2) {
			setBounds(45, 40, 100, 100);
		} else if (type == 3) {
			wi = GameCanvas.wideCharWidth * 2;
			hh = GameCanvas.fontHeight * 5 + 8;
			setBounds(240 / 2 - wi / 2, 160 - hh / 2, wi, hh);
		} else if (type == 14 || type == 18) {
			wi = GameCanvas.wideCharWidth * 4;
			hh = GameCanvas.fontHeight * 6 + 10;
			setBounds(240 / 2 - wi / 2, 160 - hh / 2, wi, hh);
		} else if (type == 16) {
			setBounds(30, 45, 70, 60);
		} else if (type == 4) {
			setBounds(30, 45, 70, 60);
		} else if (type == 5) {
			setBounds(45, 40, 100, 150);
		} else if (type == 6) {
			setBounds(45, 40, 100, 150);
		} else if (type == 15) {
			setBounds(45, 40, 100, 150);
		} else if (type == 7) {
			setBounds(45, 40, 100, 30);
		} else if (type == 8) {
			setBounds(10, 10, 80, 100);
		} else if (type == 9) {
			setBounds(45, 40, 150, 100);
		} else if (type == 10) {
			setBounds(45, 40, 100, 100);
		} else if (type == 17) {
			setBounds(40, 100, 40, 20);
		} else if (type == 11) {
			setBounds(5, 5, 230, 310);
		} else {
			setBounds(40, 40, 100, 100);
		}
	}
}
