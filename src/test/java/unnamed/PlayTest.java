package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest
{
	// an angler whose totals are set by the test
	static class Totals extends Player
	{
		int score;
		int weight;
		int[] counts = new int[12];
		
		public int getScore()
		{
			return score;
		}
		
		public int getWeight()
		{
			return weight;
		}
		
		public int[] getCaughtCounts()
		{
			return counts;
		}
	}
	
	@Test
	public void roundPlayedByKeysEndsInItsResult() throws Exception
	{
		final GameScreen screen = Game.menu();
		final Player player = new Player();
		Game.play(screen, player, 0);
		long end = System.currentTimeMillis() + 30000;
		while(player.getCatchCount(true) == 0 && System.currentTimeMillis() < end)
		{
			int key = 0;
			synchronized(screen)
			{
				// The check runs under the screen's lock so the angler is read between ticks.
				// Select is pressed when idle, on a bite, once the cast lure sinks past 450, or
				// while reeling with tension below 600.
				if(player.getState() == 0 || player.hasEvent(2) || player.getState() == 1 && player.lureY > 450 || player.getState() == 2 && player.tension < 600)
				{
					key = -5;
				}
			}
			if(key != 0)
			{
				Game.press(screen, key);
			}
			Thread.sleep(20);
		}
		assertTrue(player.getCatchCount(true) > 0);
		final int score = player.getScore();
		assertTrue(score > 0);
		// the HUD paints after the catch: the new score rolling in, the combo and its popups
		Game.run(screen, new Runnable()
		{
			public void run()
			{
				Canvas2D canvas = new Canvas2D();
				canvas.begin(Image.createImage(240, 320).getGraphics());
				// paintHud is run on an off-screen 240 by 320 image while the catch is fresh, and
				// it must not throw.
				screen.paintHud(canvas);
			}
		});
		player.timeLeft = 0;
		Game.waitFor(new Game.Check()
		{
			public boolean done()
			{
				return screen.getTopWindow() == 15;
			}
		});
		assertEquals(8, screen.gameState);
		assertEquals(score >= 150 ? 3 : score >= 100 ? 2 : score >= 50 ? 1 : 0, screen.rank);
		assertTrue(StringTable.get(151).endsWith(String.valueOf(score)));
		// Text 152 is shown for any rank above 0, and 153 for none.
		assertEquals(screen.rank > 0 ? 152 : 153, screen.getRootWidget().find(67).getTextId());
	}
	
	// a round after the progress reset; the results name the rank
	private int rankOf(Totals totals, int line) throws Exception
	{
		GameScreen screen = Game.menu();
		int rank = replay(screen, totals, line);
		Widget shown = screen.getRootWidget().find(67).getAt(0);
		// The rank widget's text id is 155 plus the rank, and no widget means rank 0.
		assertEquals(rank, shown == null ? 0 : shown.getTextId() - 155);
		return rank;
	}
	
	private static int replay(GameScreen screen, Totals totals, int line) throws Exception
	{
		Game.play(screen, totals, line);
		totals.timeLeft = 0;
		Game.waitForState(screen, 8);
		return screen.rank;
	}
	
	@Test
	public void linesRankByTheirType() throws Exception
	{
		Totals totals = new Totals();
		totals.score = 120;
		assertEquals(2, rankOf(totals, 0));
		totals.score = 0;
		assertEquals(0, rankOf(totals, 0));
		totals.weight = 2;
		assertEquals(3, rankOf(totals, 1));
		totals.weight = 26;
		GameScreen screen = Game.boot();
		assertEquals(0, replay(screen, totals, 1));
		Game.action(screen, OpcodeTable.make(28, 1));
		assertTrue(screen.checkCondition(17));
		assertEquals("Best: 0.12", StringTable.get(8));
		assertEquals(0, rankOf(totals, 1));
		totals.score = 70;
		totals.counts[0] = 1;
		totals.counts[1] = 1;
		assertEquals(2, rankOf(totals, 2));
		totals.counts[2] = 1;
		assertEquals(3, rankOf(totals, 2));
	}
	
	@Test
	public void rankEarnsPointsAndUnlocksReward() throws Exception
	{
		Totals totals = new Totals();
		totals.score = 150;
		GameScreen screen = Game.menu();
		assertTrue(!screen.checkCondition(OpcodeTable.make(19, 1)));
		Game.play(screen, totals, 0);
		totals.timeLeft = 0;
		Game.waitForState(screen, 8);
		Widget results = screen.getRootWidget();
		// A score of 150 lists three items in widget 63 and two in 65, names the next line and
		// unlocks reward 2.
		assertEquals(3, results.find(63).getChildCount());
		assertEquals(2, results.find(65).getChildCount());
		assertEquals("Line Mill pond-2", StringTable.get(29));
		assertTrue(screen.checkCondition(OpcodeTable.make(19, 2)));
	}
}
