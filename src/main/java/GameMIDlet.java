/*
 * Shows one canvas when started and keeps static handles so other code can reach the display or
 * quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	static GameMIDlet instance;
	static Display display;

	GameCanvas canvas = new GameCanvas();

	public GameMIDlet()
	{
		instance = this;
		display = Display.getDisplay(this);
	}

	public void startApp()
	{
		display.setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Relies on instance being set by the constructor; it is cleared after exiting.
	 */
	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
