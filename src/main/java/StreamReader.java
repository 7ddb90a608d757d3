import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Reads the unpacked bytes of a gzip stream.
 */
public class StreamReader {
	private GZIPInputStream in;

	public StreamReader(DataInputStream source) throws IOException {
		this.in = new GZIPInputStream(source);
	}

	// Blocks until at least one byte is read; -1 at the end.
	public int read(byte[] b) throws IOException {
		int n;
		// Zero counts are retried, so callers only see -1 or a positive count. b must not be
		// empty, or this never returns.
		do {
			n = this.in.read(b);
		} while (n == 0);
		return n;
	}

	public void close() throws IOException {
		this.in.close();
	}
}
