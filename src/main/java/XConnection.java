import javax.microedition.io.Connection;

/**
 * Connection handed out for sms URLs; it holds nothing to close.
 */
public class XConnection implements Connection {
	/**
	 * Nothing is held, so any number of closes has no effect.
	 */
	public void close() {
	}
}
