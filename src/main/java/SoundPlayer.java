import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound or music track, played from the MIDI resource /music/<id>.mid.
 */
public class SoundPlayer {
	private Player player;
	private int soundId;

	public SoundPlayer(int id) {
		this.soundId = id;
	}

	// Starts without waiting for the end; nothing plays while music is switched off.
	public void play() {
		if (GameState.musicEnabled) {
			this.player = start(this.soundId);
		}
	}

	public void stop() {
		// Does nothing when no player was started, whether music was off or start failed.
		close(this.player, this.soundId);
		// Cleared so a second stop closes nothing twice.
		this.player = null;
	}

	// Returns the started player, or null when the track is missing or cannot play.
	public static Player start(int id) {
		String path = "/music/" + id + ".mid";
		try {
			// The path starts with a slash, so it is looked up from the class path root.
			InputStream in = GameLoop.class.getResourceAsStream(path);
			if (in == null) {
				System.out.println("NoFile [" + path + "]");
				return null;
			}
			Player p = Manager.createPlayer(in, "audio/midi");
			p.start();
			System.out.println("Play [" + path + "]");
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void close(Player p, int id) {
		if (p == null) {
			return;
		}
		System.out.println("Stop [/music/" + id + ".mid]");
		// A player that already ended or failed may throw on stop; that is ignored so close still
		// runs.
		try {
			p.stop();
		} catch (Exception e) {
		}
		p.close();
	}
}
