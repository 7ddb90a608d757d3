import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Player;


/**
 * Static runtime shared by every screen: frame pacing and key edges, random numbers, the sine
 * table, resource streams, memory and the background track.
 */
public class GameLoop {
	// Length of one frame in milliseconds.
	private static final int FRAME_MS = 66;
	/**
	 * beginFrame and init set this. endFrame measures the frame from it, so an endFrame with no
	 * beginFrame before it finds the frame overrun and sleeps only 1 ms.
	 */
	private static long frameStart = 0L;
	private static Random random = new Random();
	private static Player musicPlayer = null;
	// Id of the last background track started; it survives stopTrack so a resume can restart it.
	public static int musicTrack = -1;
	// sin(degrees) * 4096 for 0..359
	public static final int[] sinTable = new int[360];

	static {
		for (int i = 0; i < 360; i++) {
			// Adding 0.5 before floor rounds to the nearest integer. Sin 30° gives 2048, sin 270°
			// gives -4096, and sin 180° comes out as 0 despite floating-point error.
			sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 4096 + 0.5);
		}
	}

	// Key edges are taken on every call, so a second call in one frame clears them.
	public static void beginFrame() {
		frameStart = System.currentTimeMillis();
		GameCanvas.updateKeyEdges();
		GameCanvas.clearReleasedKeys();
	}

	// Sleeps out the rest of the frame, and always at least 1 ms so other threads run.
	public static void endFrame() {
		long left = frameStart + FRAME_MS - System.currentTimeMillis();
		// A frame that already ran over, say 80 ms against 66, still sleeps 1 ms.
		sleep(left > 1 ? (int) left : 1);
	}

	public static void processEvents() {
		beginFrame();
	}

	public static void waitFrame() {
		endFrame();
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void delay(int ms) {
		sleep(ms);
	}

	// Both bounds are inclusive; max below min gives min.
	public static int randomInt(int min, int max) {
		if (max <= min) {
			return min;
		}
		// The >>> 1 clears the sign bit, so the remainder is never negative. randomInt(5, 7) gives
		// 5 plus a value from 0 to 2.
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	public static int randomRange(int min, int max) {
		return randomInt(min, max);
	}

	public static int randomBetween(int min, int max) {
		return randomInt(min, max);
	}

	public static int calcValue(int min, int max) {
		return randomInt(min, max);
	}

	// modifier is a percentage added to the value; 0 leaves it unchanged.
	public static int applyModifier(int value, int modifier) {
		// Integer division truncates toward zero: 50 with 15 gives 57, and 50 with -15 gives 43.
		return value + value * modifier / 100;
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static int clamp(int v, int lo, int hi) {
		// When lo is above hi the result is lo.
		return Math.max(lo, Math.min(v, hi));
	}

	public static int capAt(int v, int limit) {
		return v > limit ? limit : v;
	}

	/**
	 * A fresh stream on every call, or null when the resource is nowhere to be had. One missing
	 * from the jar comes from the game server, and a fresh download is cached. A .gz resource is
	 * unpacked into memory.
	 */
	public static DataInputStream openStream(String path) {
		InputStream in = GameLoop.class.getResourceAsStream(path);
		// The jar is tried first. Only a resource absent there is asked of ServerConnection.
		DataInputStream stream = in != null ? new DataInputStream(in) : ServerConnection.getStream(path);
		if (stream == null) {
			return null;
		}
		// Only a stream that came from the server, with downloaded data present, is cached. A jar
		// resource never is.
		if (in == null && ServerConnection.downloadedData != null) {
			ServerConnection.cacheCurrentResult();
		}
		if (path.endsWith(".gz")) {
			return StreamUtil.copyToStream(stream);
		}
		return stream;
	}

	public static DataInputStream openResource(String path) {
		return openStream(path);
	}

	public static boolean resourceExists(String path) {
		// Only the jar is checked, so a resource that openStream would fetch from the server
		// reports false here.
		InputStream in = GameLoop.class.getResourceAsStream(path);
		if (in == null) {
			return false;
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		return true;
	}

	public static boolean fileExists(String path) {
		return resourceExists(path);
	}

	public static boolean exists(String path) {
		return resourceExists(path);
	}

	public static void collectGarbage() {
		System.gc();
	}

	// Sprite images stay cached in SpriteSheet; only garbage is collected here.
	public static void clearImageCache() {
		System.gc();
	}

	public static void reset() {
		System.gc();
	}

	public static void reset(int n) {
		System.gc();
	}

	// Called when a menu opens; the background track goes on playing.
	public static void playBgm(int n) {
		System.gc();
	}

	public static void init() {
		frameStart = System.currentTimeMillis();
	}

	// Stops the title screen's track when its menu closes.
	public static void stop() {
		GameState.stopMusic();
	}

	// Also forgets the active id, so showNotify restarts the track even if a frame raised it again
	// after hideNotify.
	public static void onPaused() {
		GameState.stopMusic();
		if (GameState.soundPlayer != null) {
			GameState.soundPlayer.stop();
		}
	}

	// Plays track trackId once from its start, replacing the one playing.
	public static synchronized void playTrack(int trackId) {
		// The current player is closed first. A negative id only stops the track and keeps the
		// previous musicTrack.
		stopTrack();
		if (trackId < 0) {
			return;
		}
		musicTrack = trackId;
		musicPlayer = SoundPlayer.start(trackId);
	}

	public static synchronized void stopTrack() {
		if (musicPlayer != null) {
			SoundPlayer.close(musicPlayer, musicTrack);
			musicPlayer = null;
		}
	}
}
