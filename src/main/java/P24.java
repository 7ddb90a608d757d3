import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start builds the title screen and runs the game on its thread; a later
 * start only shows the canvas again.
 */
public class P24 extends MIDlet {
	public static P24 instance = null;
	private TitleScreen titleScreen = null;

	public P24() {
		instance = this;
	}

	protected void startApp() {
		// A resume after pauseApp finds titleScreen already set and only shows the canvas, so no
		// second game thread starts.
		if (this.titleScreen == null) {
			this.titleScreen = new TitleScreen(Display.getDisplay(this));
			new Thread(this.titleScreen).start();
		} else {
			Display.getDisplay(this).setCurrent(TitleScreen.canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameState.stopMusic();
		notifyDestroyed();
	}

	// The device already sends the codes GameCanvas maps, so they pass through unchanged.
	public static int minisoyoKeyConvert(int keyCode) {
		return keyCode;
	}
}
