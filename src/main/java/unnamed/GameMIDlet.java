/*
 * Creates and starts one WorldScreen on the first startApp; pause and destroy are passed on to it.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	private GameScreen screen;
	
	protected void startApp()
	{
		if(screen == null)
		{
			screen = new WorldScreen();
			screen.start(this);
		}
	}
	
	protected void pauseApp()
	{
		screen.onPause();
	}
	
	protected void destroyApp(boolean unconditional)
	{
		screen.shutdown();
	}
}
