package unnamed;

import org.microemu.app.Headless;

// Runs the MIDlet once per test JVM in MicroEmulator, headless, and drives it as a player would.
public final class Game
{
	public static boolean soundAsked;
	public static int windowAfterStart;
	public static int soundAnswer;
	
	// boots the game and plays its start to the main menu: answers the sound question, presses a key
	public static GameScreen boot() throws Exception
	{
		// The MIDlet boots once per JVM, and later calls reuse the running screen with whatever
		// state earlier tests left.
		if(GameCore.instance != null)
		{
			return (GameScreen) GameCore.instance;
		}
		// With the memory record store, nothing saved outlives this JVM.
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/resources/game.jad", "unnamed.GameMIDlet"});
		final GameScreen screen = (GameScreen) GameCore.instance;
		waitFor(new Check()
		{
			public boolean done()
			{
				return screen.gameState >= 4;
			}
		});
		// This is read before any key press can change the window.
		soundAsked = screen.gameState == 4 && screen.getTopWindow() == 3;
		press(screen, -2);
		press(screen, -5);
		waitForState(screen, 5);
		press(screen, -5);
		waitForState(screen, 8);
		windowAfterStart = screen.getTopWindow();
		soundAnswer = screen.getOption(3);
		return screen;
	}
	
	// progress reset (as the options' reset does), then the main menu, as its Menu buttons do
	public static GameScreen menu() throws Exception
	{
		final GameScreen screen = boot();
		run(screen, new Runnable()
		{
			public void run()
			{
				screen.handleAction(50);
				screen.handleAction(39);
				screen.openWindow(6);
			}
		});
		return screen;
	}
	
	// starts a line with this angler as GameScreen does: line menu, Play, the touch window's Start
	public static void play(GameScreen screen, Player player, int line) throws Exception
	{
		// Both fields must hold the angler, since the line setup starts it through player.
		screen.player = player;
		screen.players[0] = player;
		action(screen, OpcodeTable.make(28, line));
		action(screen, 26);
		action(screen, OpcodeTable.make(1, 25));
		waitForState(screen, 9);
	}
	
	public static void action(final GameScreen screen, final int action)
	{
		run(screen, new Runnable()
		{
			public void run()
			{
				screen.handleAction(action);
			}
		});
	}
	
	public interface Check
	{
		boolean done();
	}
	
	public static void waitFor(Check check) throws Exception
	{
		// This polls every 20 ms and fails after 20 seconds.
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
		// Callers read state right after, which relies on a tick coming within 150 ms.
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
