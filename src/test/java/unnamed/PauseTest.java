/*
 * Checks how focus loss, the pause key and restarts move the screen between states and windows. It
 * also checks that the round clock stops while paused. A practice round played after a finished
 * one must run outside normal mode and unlock nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
	/**
	 * setFocus runs inside Game.run, so it lands between two ticks of the loop.
	 */
	private static void focus(final GameScreen screen, final boolean hasFocus)
	{
		Game.run(screen, new Runnable()
		{
			public void run()
			{
				screen.setFocus(hasFocus);
			}
		});
	}
	
	@Test
	public void pauseResumeRestartAndInterruption() throws Exception
	{
		GameScreen screen = Game.menu();
		// On the menu, losing focus shows window 16 in state 13; action 34 brings back state 8 and
		// the main menu window 6.
		focus(screen, false);
		assertEquals(16, screen.getTopWindow());
		assertEquals(13, screen.gameState);
		Game.action(screen, 34);
		assertEquals(8, screen.gameState);
		assertEquals(6, screen.getTopWindow());
		Player player = new Player();
		Game.play(screen, player, 0);
		// Key -7 pauses in state 11: the clock must not move over 300 ms, and after -5 resumes it
		// must drop.
		Game.press(screen, -7);
		assertEquals(17, screen.getTopWindow());
		assertEquals(11, screen.gameState);
		int time = player.timeLeft;
		Thread.sleep(300);
		assertEquals(time, player.timeLeft);
		Game.press(screen, -5);
		assertEquals(9, screen.gameState);
		assertEquals(25, screen.getTopWindow());
		Thread.sleep(300);
		assertTrue(player.timeLeft < time);
		// Losing focus mid-round also shows the pause window 17.
		focus(screen, false);
		assertEquals(17, screen.getTopWindow());
		Game.press(screen, -5);
		assertEquals(5, screen.getTopWindow());
		Game.press(screen, -5);
		assertEquals(9, screen.gameState);
		assertEquals(25, screen.getTopWindow());
		// Actions 36 then 38 restart, showing the line window 13 with a fresh clock of 1200.
		Game.action(screen, 36);
		Game.action(screen, 38);
		assertEquals(13, screen.getTopWindow());
		assertEquals(1200, player.timeLeft);
	}
	
	@Test
	public void practiceRoundPlaysAloneAndReturnsToResultsWithoutProgress() throws Exception
	{
		final GameScreen screen = Game.menu();
		final Player player = new Player();
		Game.play(screen, player, 0);
		// Zeroing the clock ends the round; action 19 on the results then opens window 33.
		player.timeLeft = 0;
		Game.waitForState(screen, 8);
		Game.action(screen, 19);
		assertEquals(33, screen.getTopWindow());
		Game.run(screen, new Runnable()
		{
			public void run()
			{
				// Fixing the seed inside the same lock as action 30 makes the practice round's
				// fish repeatable. The round runs in state 10, outside normal mode.
				MathUtil.setSeed(3);
				screen.handleAction(30);
			}
		});
		assertEquals(10, screen.gameState);
		assertTrue(!screen.isNormalMode());
		Game.waitFor(new Game.Check()
		{
			public boolean done()
			{
				return player.getCatchCount(true) > 0;
			}
		});
		player.timeLeft = 0;
		Game.waitForState(screen, 8);
		assertEquals(33, screen.getTopWindow());
		assertTrue(!screen.checkCondition(OpcodeTable.make(28, 0)));
		assertTrue(!screen.checkCondition(OpcodeTable.make(19, 1)));
	}
}
