/*
 * Reads a DataInputStream to its end through a StreamReader and returns a new DataInputStream over
 * an in-memory copy of the bytes, so later reads work on the copy. A null input returns null at
 * once. Any exception closes what was opened, returns null, and forces a garbage collection
 * followed by one begin/end game frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * 针对流的读取工具 //
 */
public class StreamUtil {
	private static int readState = 0;

	// 读取流的复制 //
	public static DataInputStream copyToStream(DataInputStream dis) {
		DataInputStream result = null;
		StreamReader sr = null;
		try {
			if (dis == null) {
				return null;
			}
			sr = new StreamReader(dis);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Copies one byte per read; the -1 read at the end writes nothing.
			byte[] buf = new byte[1];
			int len = 1;
			while (len != -1) {
				len = sr.read(buf);
				if (len > 0)
					bos.write(buf, 0, len);
			}
			sr.close();
			sr = null;
			dis = null;
			buf = null;
			byte[] bytes = bos.toByteArray();
			result = new DataInputStream(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			// 出错时关闭流并释放内存 //
			try {
				if (sr != null)
					sr.close();
				if (result != null)
					result.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			sr = null;
			result = null;
			System.gc();
			GameLoop.beginFrame();
			GameLoop.endFrame();
		}
		// Reached on success and on failure alike, but not by the early null return.
		readState = 0;
		return result;
	}

	private StreamUtil() {
	}
}
