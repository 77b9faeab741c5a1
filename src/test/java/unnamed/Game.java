package unnamed;

import org.microemu.app.Headless;

// Runs the MIDlet once per test JVM in MicroEmulator, headless, and drives it as a player would.
public final class Game
{
	public static GameScreen boot() throws Exception
	{
		if(GameCore.instance == null)
		{
			Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/resources/game.jad", "unnamed.GameMIDlet"});
		}
		waitFor(new Check()
		{
			public boolean done()
			{
				return GameCore.instance != null;
			}
		});
		return (GameScreen) GameCore.instance;
	}
	
	public interface Check
	{
		boolean done();
	}
	
	public static void waitFor(Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(!check.done())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
	
	public static void waitForState(final GameScreen screen, final int state) throws Exception
	{
		waitFor(new Check()
		{
			public boolean done()
			{
				return screen.gameState == state;
			}
		});
	}
	
	// a key press seen by the next tick
	public static void press(GameScreen screen, int keyCode) throws Exception
	{
		synchronized(screen)
		{
			screen.injectKey(keyCode);
		}
		Thread.sleep(150);
	}
	
	// runs code between two ticks of the game loop
	public static void run(GameScreen screen, Runnable code)
	{
		synchronized(screen)
		{
			code.run();
		}
	}
}
