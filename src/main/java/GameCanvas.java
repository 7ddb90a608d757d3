import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
	public static Graphics frameGraphics;
	private static Graphics lastGraphics;
	private static Image backBuffer;
	private static Font canvasFont;
	public static GameCanvas instance = null;
	private static boolean paused = false; // set while the canvas is hidden
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 240;
	private static int clipHeight = 320;
	private static int drawX = 0;
	private static int drawY = 0;
	public static int fontHeight = 0;
	public static int wideCharWidth = 0;
	public static int narrowCharWidth = 0;
	public static int scratchInt = 0;
	private static Runtime runtime = Runtime.getRuntime();
	public static int keyState = 0;
	public static int justPressed = 0;
	private static int prevKeyState = 0;
	private static int releasedPending = 0;
	public static int[] keyCounters = new int[14];
	public static boolean[] keyFlags = new boolean[14];
	public static int[] keyValues = new int[14];
	public static boolean altSoftKeys = false;

	public Graphics getGraphics() {
		return frameGraphics;
	}

	public GameCanvas() {
		canvasFont = Font.getFont(0, 0, 8);

		backBuffer = Image.createImage(240, 320);
		frameGraphics = backBuffer.getGraphics();
		frameGraphics.setFont(canvasFont);

		instance = this;
	}

	public void hideNotify() {
		paused = true;
		// Held keys are cleared so none stay down after the canvas comes back.
		keyState = 0;
		GameState.stopMusic();
	}

	public void showNotify() {
		// The track is restarted before paused is cleared, so a waiting loop resumes only after
		// it plays.
		GameState.playMusic(GameLoop.musicTrack);
		paused = false;
	}

	// blocks while the canvas is hidden
	private static void waitWhilePaused() {
		if (paused) {
			GameLoop.onPaused();
			lastGraphics = null; // forces reinitialise on resume
		}
		try {
			// While hidden, the loop keeps running frames at about 200 ms each until showNotify
			// clears paused; any exception ends the wait early.
			while (paused) {
				GameLoop.beginFrame();
				Thread.yield();
				Thread.sleep(200);
				GameLoop.endFrame();
			}
		} catch (Exception e) {
		}
	}

	// after this call, the entire screen will be re-drawn.
	public static void repaintNow() {
		waitWhilePaused();
		instance.repaint();
		instance.serviceRepaints();
	}

	// repaints with the back buffer drawn at the given offset; the offset is
	// reset in paint().
	public static void repaintAt(int x, int y) {
		waitWhilePaused();
		drawX = x;
		drawY = y;
		instance.repaint();
		instance.serviceRepaints();
	}

	// saves the current clip and restricts drawing to the given rectangle.
	public static void saveAndSetClip(Graphics g, int x, int y, int width,
			int height) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		// setClip followed by clipRect on the same rectangle leaves exactly that rectangle as the
		// clip.
		g.setClip(x, y, width, height);
		g.clipRect(x, y, width, height);
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
	}

	public void paint(Graphics g) {
		// Font metrics are taken again whenever paint gets a Graphics other than the last one;
		// waitWhilePaused nulls lastGraphics so this runs after the canvas is shown again.
		if (lastGraphics == null || lastGraphics != g) {
			g.setFont(canvasFont);
			fontHeight = g.getFont().getHeight();
			narrowCharWidth = g.getFont().charWidth('c');
			// One CJK character measures the wide glyph width, and 'c' the narrow one.
			wideCharWidth = g.getFont().charWidth('啊');
		}

		// The offset set by repaintAt applies to one paint only and is zeroed here.
		g.drawImage(backBuffer, drawX, drawY, 0);
		drawX = 0;
		drawY = 0;

	}

	public static void drawRegion(Graphics g, Image img, int x_src, int y_src,
			int width, int height, int transform, int x_dest, int y_dest,
			int anchor) {
		g.drawRegion(img, x_src, y_src, width, height, transform, x_dest,
				y_dest, anchor);
	}

	public void drawTransformed(Image img, int x, int y, boolean flipX,
			boolean flipY) {
		GameCanvas.frameGraphics.drawRegion(img, 0, 0, img.getWidth(),
				img.getHeight(), SpriteSheet.getTransform(flipX, flipY), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	// This and clearReleasedKeys hold the class lock, as keyPressed and keyReleased do on the event
	// thread: a key change made between their read and write would be lost, and a released key
	// would stay down.
	public static synchronized void updateKeyEdges() {
		// justPressed holds only bits that are down now but were not at the previous call, so a
		// held key reports once; calling this twice in one frame clears it.
		justPressed = (~prevKeyState) & keyState;
		prevKeyState = keyState;
	}

	public static synchronized void clearReleasedKeys() {
		// Drops keys whose release was deferred in keyReleased; call after updateKeyEdges so their
		// press edge has been seen.
		keyState &= ~releasedPending;
		releasedPending = 0;
	}

	public void keyPressed(int keyCode) {
		int buttonPressed = mapKeyCode(P24.minisoyoKeyConvert(keyCode));
		synchronized (GameCanvas.class) {
			keyState |= buttonPressed;
		}
	}

	public void keyReleased(int keyCode) {
		int releasedKey = mapKeyCode(P24.minisoyoKeyConvert(keyCode));
		// A key released before updateKeyEdges saw it as down is not dropped at once; it waits in
		// releasedPending so a quick tap still yields one justPressed edge.
		synchronized (GameCanvas.class) {
			if ((prevKeyState & releasedKey) != 0) {
				keyState &= ~releasedKey;
			} else {
				releasedPending |= releasedKey;
			}
		}
	}

	// ------- FLAGS FOR BUTTONS ------- //
	// 1 = up / 2nd key
	// 2 = 3rd key
	// 4 = right / 6th key
	// 8 = 9th key;
	// 16 = down / 8th key;
	// 32 = 7th key;
	// 64 = left / 4th key;
	// 128 = 1st key
	// 256 = fire / 5th key;
	// 512 = #
	// 1024 = 0th key
	// 2048 = *
	// 4096 = left soft;
	// 8192 = right soft;

	public static boolean isKeyDown(int key) {
		return (keyState & key) != 0;
	}

	/**
	 * True if any bit in the mask had a press edge this frame.
	 */
	public static boolean isKeyPressed(int key) {
		return (justPressed & key) != 0;
	}

	// checks every key bit (16383)
	public static boolean isAnyKeyPressed() {
		return isKeyPressed(16383);
	}

	private static int mapKeyCode(int key) {
		switch (key) {
		case -1:
		case 50:
			return 1; // up / 2
		case -2:
		case 56:
			return 16; // 8
		case -3:
		case 52:
			return 64; // 4
		case -4:
		case 54:
			return 4; // 6
		case -5:
		case 53:
			return 256; // fire / 5
		case 51:
			return 2; // 3
		case 57:
			return 8;
		case 55:
			return 32;
		case 48:
			return 1024;
		case 42:
			return 2048; // *
		case 35:
			return 512; // #
		case 49:
			return 128; // 1
		case -7:
			return 8192; // right soft key
		case -6:
			return 4096; // left soft key
		}
		// Unmapped key codes give 0, so they change no key bits.
		return 0;
	}

	public static boolean isLeftSoftKeyPressed() {
		// altSoftKeys swaps which soft key counts as the left one.
		return isKeyPressed(altSoftKeys ? 4096 : 8192);
	}

	public static boolean isSoftKeyAltPressed() {
		// Fire (256) counts together with the other soft key.
		return isKeyPressed((altSoftKeys ? 8192 : 4096) | 256);
	}

	public static boolean isKeyOnePressed() {
		return isKeyPressed(1);
	}

	public static boolean isKeyEightPressed() {
		return isKeyPressed(16);
	}

	public static boolean isKeyFourPressed() {
		return isKeyPressed(64);
	}

	public static boolean isKeySixPressed() {
		return isKeyPressed(4);
	}

	public static boolean isKeyNinePressed() {
		return isKeyPressed(8);
	}

	public static boolean isKeySevenPressed() {
		return isKeyPressed(32);
	}

	public static void fillBackground(int color) {
		frameGraphics.setColor(color);
		frameGraphics.fillRect(0, 0, 240, 320);
	}

	public static void waitForInputOrTimeout(long timeout) {
		GameLoop.beginFrame();
		// timeout becomes an absolute deadline in milliseconds.
		timeout += System.currentTimeMillis();
		// Returns on the first new key press, or once the deadline passes.
		while (!GameCanvas.isAnyKeyPressed()
				&& !GameCanvas.isLeftSoftKeyPressed()
				&& !GameCanvas.isSoftKeyAltPressed()) {
			if (System.currentTimeMillis() >= timeout) {
				break;
			}
			GameLoop.beginFrame();
			Thread.yield();
			GameLoop.endFrame();
		}
	}

	public static void waitForInput() {
		// Unlike waitForInputOrTimeout, this has no deadline and waits until a key is pressed.
		GameLoop.beginFrame();
		while (!GameCanvas.isAnyKeyPressed()
				&& !GameCanvas.isLeftSoftKeyPressed()
				&& !GameCanvas.isSoftKeyAltPressed()) {
			GameLoop.beginFrame();
			Thread.yield();
			GameLoop.endFrame();
		}
	}
}
