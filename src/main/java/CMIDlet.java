import javax.microedition.midlet.MIDlet;

/**
 * The program's start: makes the game canvas on the first start and hands pause and resume on to
 * it.
 */
public final class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	private Pinball canvas;

	public CMIDlet() {
		instance = this;
	}

	public final void startApp() {
		// startApp runs again after a pause. Keeping the canvas continues the same game instead of
		// building a new one.
		if (canvas == null)
			canvas = new Pinball();
		else
			canvas.redraw();
	}

	public final void pauseApp() {
		canvas.pauseDisplay();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
