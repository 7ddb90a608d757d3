import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the game's server behind ServerConnection: an HTTP server on 127.0.0.1. It answers
 * the P24Server request with the x6game reply that ServerConnection.parseHeader reads (tag 0 the
 * session id, tag 1 the request path, then -1 to end) and serves the files of a folder by name.
 * Run it with: java -cp target/classes GameServer PORT FOLDER
 */
public class GameServer implements HttpHandler {
	private static final String ROOT = "/P24_GameServer/";
	// The request path handed out; a resource then arrives as ROOT + PATH + its name.
	private static final String PATH = "res";
	private final File folder;
	private final HttpServer server;

	public GameServer(int port, File folder) throws IOException {
		this.folder = folder.getCanonicalFile();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext(ROOT, this);
		this.server.start();
	}

	public int getPort() {
		return this.server.getAddress().getPort();
	}

	public void stop() {
		this.server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(ROOT.length());
		byte[] body = null;
		if (name.equals("P24Server")) {
			body = reply(readAll(exchange.getRequestBody()));
		} else if (name.startsWith(PATH + "/")) {
			File file = new File(this.folder, name.substring(PATH.length())).getCanonicalFile();
			// Only files inside the folder are served.
			if (file.isFile() && file.getPath().startsWith(this.folder.getPath() + File.separator)) {
				body = readAll(new FileInputStream(file));
			}
		}
		System.out.println("GameServer " + name + (body == null ? " 404" : " " + body.length + " bytes"));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	// The upload starts with "x6game" and the session id; the all-zero id gets a new one.
	private static byte[] reply(byte[] upload) throws IOException {
		String sessionId = "0000000000000000";
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(upload));
			if (in.readUTF().equals("x6game")) {
				sessionId = in.readUTF();
			}
		} catch (IOException e) {
		}
		if (sessionId.length() != 16 || sessionId.equals("0000000000000000")) {
			sessionId = String.format("%016d", (long) (Math.random() * 1e16));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("x6game");
		out.writeInt(0);
		out.writeUTF(sessionId);
		out.writeInt(1);
		out.writeUTF(PATH);
		out.writeInt(-1);
		return bytes.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("GameServer on 127.0.0.1:" + server.getPort() + " serving " + args[1]);
	}
}
