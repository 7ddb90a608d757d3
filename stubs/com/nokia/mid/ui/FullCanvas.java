package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a MIDP 2.0
 * Canvas put in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		// Nokia's class also refuses commands with IllegalStateException; this stub does not.
		setFullScreenMode(true);
	}
}
