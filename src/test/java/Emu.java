import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts P24 the way MicroEmulator's windowless runner does, on the 240x320 device with memory
 * record stores, and talks to it through its canvas.
 */
public class Emu {
	/**
	 * Negative device key codes, passed straight to keyPressed and keyReleased.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	/**
	 * The last URL the game asked the platform to open.
	 */
	static String platformRequest;

	public static void start() {
		start("p24.jad");
	}

	/** Starts P24 with the app properties of the given jad, such as where the game server is. */
	public static void start(String jad) {
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are loaded through the running MIDlet's class.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequest = url;
				// Only recorded. False tells the game it need not exit for the request.
				return false;
			}
		};
		Common common = new Common(context);
		// Record stores are kept in memory, so every start begins without saved data. The system
		// class loader makes the game's static fields the same ones the tests read.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/large/device.xml", "P24", "--propertiesjad", jad)), null, J2SEDevice.class);
		common.initMIDlet(true);
	}

	/** A tap: pressed until a frame has seen it, then released until a frame has seen that. */
	public static void key(int code) {
		waitFor(() -> TitleScreen.canvas != null);
		int before = GameCanvas.keyState;
		TitleScreen.canvas.keyPressed(code);
		// The bit this key added to keyState. If the key was already down, bit is 0 and the first
		// wait fails after 20 s.
		int bit = GameCanvas.keyState & ~before;
		// prevKeyState is what the last frame saw, so this waits for a frame that noticed the
		// press.
		waitFor(() -> ((Integer) field(GameCanvas.class, "prevKeyState") & bit) != 0);
		pause(100);
		TitleScreen.canvas.keyReleased(code);
		waitFor(() -> ((Integer) field(GameCanvas.class, "prevKeyState") & bit) == 0);
		pause(100);
	}

	public static void hold(int code, int millis) {
		// This does not wait for a frame. millis alone sets how long the player walks.
		TitleScreen.canvas.keyPressed(code);
		pause(millis);
		TitleScreen.canvas.keyReleased(code);
		pause(150);
	}

	public static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the condition; fails the test when it never holds. */
	public static void waitFor(Condition c) {
		long end = System.currentTimeMillis() + 20000;
		// An exception counts as not yet, such as a battle engine that does not exist yet.
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds()) {
					return;
				}
			} catch (Exception e) {
			}
			pause(50);
		}
		throw new AssertionError("condition not reached");
	}

	/** The colour of one pixel of the back buffer the game draws into. */
	public static int pixel(int x, int y) throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("backBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Starts the game server's stand-in on a free port and the game with its address. */
	public static GameServer startWithServer() throws Exception {
		GameServer server = new GameServer(0, new File("stubs/server"));
		File jad = File.createTempFile("p24", ".jad");
		jad.deleteOnExit();
		String props = new String(Files.readAllBytes(new File("p24.jad").toPath()), "UTF-8");
		// The copy differs from p24.jad only in the server's port, and is deleted when the JVM
		// exits.
		Files.write(jad.toPath(), props.replace("127.0.0.1:8024", "127.0.0.1:" + server.getPort()).getBytes("UTF-8"));
		start(jad.getPath());
		return server;
	}

	/** Starts the game and answers the music question with the left soft key (yes) or no. */
	public static void startToCover(boolean music) {
		start();
		answerMusic(music);
	}

	/** Answers the music question of a started game, then waits for the cover. */
	public static void answerMusic(boolean music) {
		waitFor(() -> pixel(120, 160) == 0 && GameState.balanceTable != null);
		key(music ? SOFT1 : SOFT2);
		waitFor(() -> pixel(120, 160) == 0x284678);
	}

	/** From the cover, opens the title menu and moves to the given item. */
	public static void titleMenu(int item) {
		waitFor(() -> pixel(120, 300) == 0x5a3c1e);
		for (int i = 0; i < item; i++) {
			key(DOWN);
		}
	}

	/** Chooses 开始游戏 and waits until the player stands on map 78. */
	public static void newGame() {
		start();
		toMap78();
	}

	/** In a started game: no music, then 开始游戏 until the player stands on map 78. */
	public static void toMap78() {
		answerMusic(false);
		key(DOWN);
		titleMenu(0);
		key(FIRE);
		// A non-black centre means the map has been drawn, not just loaded.
		waitFor(() -> GameState.mapId == 78 && GameScreen.player != null && pixel(120, 160) != 0);
		pause(500);
	}

	/** A private field of an object, or of a class for a static one. */
	public static Object field(Object owner, String name) throws Exception {
		// A Class owner means a static field, read with a null instance.
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** The battlers of the running battle: 0 and 1 the player's side, 3 to 5 the foes. */
	public static Monster[] battlers() throws Exception {
		return (Monster[]) field(GameScreen.battleEngine, "battlers");
	}

	/** Walks up and down in map 78's tall grass until a battle starts. */
	public static void meetMonster() throws Exception {
		// A spot in the tall grass. The 40 steps of 400 ms bound the search.
		GameScreen.player.x = 160;
		GameScreen.player.y = 320;
		for (int i = 0; i < 40 && battlers()[3] == null; i++) {
			// Up and down in turn, so the player stays in the grass.
			hold(i % 2 == 0 ? UP : DOWN, 400);
		}
		// The opening flash and spin read no keys.
		pause(2500);
		battleMenu();
	}

	/** Waits until the battle asks for the next command, and goes to the top of its menu. */
	public static void battleMenu() throws Exception {
		// Also returns once the battle is over, so loops that call this can stop.
		waitFor(() -> field(GameScreen.battleEngine, "leadPet") == null
				|| field(GameScreen.battleEngine, "showMenu").equals(Boolean.TRUE));
		pause(300);
		for (int i = 0; i < 6 && field(GameScreen.battleEngine, "leadPet") != null; i++) {
			int cursor = (Integer) field(GameScreen.battleEngine, "menuCursor");
			if (cursor == 0) {
				break;
			}
			// A cursor above 3 is left with SOFT2, any other is moved up; six keys bound the loop.
			key(cursor > 3 ? SOFT2 : UP);
		}
	}

	/** Writes the back buffer to a PNG file, to look at while writing a test. */
	public static void shot(String file) throws Exception {
		// The size of the device's screen.
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 320; y++) {
			for (int x = 0; x < 240; x++) {
				out.setRGB(x, y, pixel(x, y));
			}
		}
		javax.imageio.ImageIO.write(out, "png", new File(file));
	}
}
