import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A resource missing from the jar comes from the game server stand-in on a free loopback port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
	/**
	 * Static because the second test stops the server.
	 */
	static GameServer server;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		server = Emu.startWithServer();
		Emu.waitFor(() -> Emu.pixel(120, 160) == 0 && GameState.balanceTable != null);
	}

	@Test
	public void a_prizeScriptIsDownloadedAndCached() throws Exception {
		// The script is not on the classpath, so openStream has to fetch it from the server.
		assertNull(GameLoop.class.getResourceAsStream("/script/1.gz"));
		java.io.DataInputStream in = GameLoop.openStream("/script/1.gz");
		// Unpacked, with no byte more than the file holds.
		java.io.InputStream file = new java.util.zip.GZIPInputStream(new java.io.FileInputStream("stubs/server/script/1.gz"));
		int length = 0;
		while (file.read() >= 0) {
			length++;
		}
		// The stream holds the whole unpacked file, so available() equals the unpacked length.
		assertEquals(length, in.available());
		assertEquals(14, in.readByte());
		// The cache key is the request path the server handed out ("res") followed by the resource
		// name.
		assertEquals("res/script/1.gz", ServerConnection.cachedKeys[0]);
		// The server replaces the all-zero session id with a new one.
		assertNotEquals("0000000000000000", ServerConnection.sessionId);
		// Both reads of the loader come from the cache: createItem 141 x10, giveItem, gold, message.
		ScriptData script = ScriptData.load("/script/1.gz");
		assertEquals(4, script.count);
		assertEquals(141, script.valuesA[0]);
		assertEquals("系统", script.keys[3]);
	}

	@Test
	public void b_aFileTheServerLacksOrAStoppedServerGivesNull() {
		// The server answers 404: a failed download, not a successful one without data.
		assertNull(GameLoop.openStream("/script/9.gz"));
		// Status 3 follows a failed download, both for a 404 and for a stopped server.
		assertEquals(3, ServerConnection.status);
		server.stop();
		assertNull(GameLoop.openStream("/script/2.gz"));
		assertEquals(3, ServerConnection.status);
	}
}
