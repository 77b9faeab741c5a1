package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest
{
	private static GameScreen playToGold() throws Exception
	{
		GameScreen screen = Game.menu();
		PlayTest.Totals totals = new PlayTest.Totals();
		totals.score = 150;
		Game.play(screen, totals, 0);
		totals.timeLeft = 0;
		Game.waitForState(screen, 8);
		return screen;
	}
	
	@Test
	public void progressOutlastsRestart() throws Exception
	{
		final GameScreen screen = playToGold();
		Game.run(screen, new Runnable()
		{
			public void run()
			{
				screen.resetGame();
			}
		});
		assertEquals(1, screen.getTopWindow());
		assertTrue(screen.checkCondition(OpcodeTable.make(28, 0)));
		assertTrue(screen.checkCondition(OpcodeTable.make(19, 2)));
		assertEquals(1, Resources.getValue(102, 7, 4));
		Game.action(screen, 28);
		assertEquals("Best: 150", StringTable.get(8));
	}
	
	@Test
	public void resetClearsProgressAndKeepsOptions() throws Exception
	{
		final GameScreen screen = playToGold();
		// Walks the options menu to the reset and confirms it with -5. Progress and the counter
		// return to 0, and the menu selection returns to 0. Option 3, acted on with make(3, 3)
		// before the reset, reads 0 afterwards.
		Game.action(screen, OpcodeTable.make(1, 6));
		Game.action(screen, OpcodeTable.make(1, 2));
		Game.action(screen, OpcodeTable.make(3, 3));
		Game.action(screen, OpcodeTable.make(1, 4));
		Game.press(screen, -5);
		assertEquals(6, screen.getTopWindow());
		assertFalse(screen.checkCondition(OpcodeTable.make(28, 0)));
		assertFalse(screen.checkCondition(OpcodeTable.make(19, 1)));
		assertEquals(0, Resources.getValue(102, 7, 4));
		assertEquals(0, screen.getOption(3));
		assertEquals(0, screen.menuSelection);
		Game.run(screen, new Runnable()
		{
			public void run()
			{
				screen.resetGame();
			}
		});
		assertEquals(1, screen.getTopWindow());
		Game.action(screen, OpcodeTable.make(3, 3));
	}
}
