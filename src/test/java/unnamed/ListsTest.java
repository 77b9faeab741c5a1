/*
 * Checks the lists reached from the menu. An achievement met during play must raise its notice and
 * then count as done, the statistics and baits lists must have their sizes and texts, and the
 * more-games action must open one window with a link and another without.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ListsTest
{
	@Test
	public void achievementReachedInPlayShowsNoticeThenListsAsDone() throws Exception
	{
		final GameScreen screen = Game.menu();
		Game.play(screen, new Player(), 0);
		// Setting row 5 column 4 of table 102 mid-round is left for the game loop to notice; the
		// wait polls row 0 column 5 of table 118 until it is marked.
		Resources.setValue(102, 5, 4, 1);
		Game.waitFor(new Game.Check()
		{
			public boolean done()
			{
				return Resources.getValue(118, 0, 5) != 0;
			}
		});
		// The short sleep gives the next ticks time to raise the notice.
		Thread.sleep(200);
		assertEquals(360, screen.getRootWidget().find(74).getChild(0).getTextId());
		assertTrue(screen.checkCondition(12));
		Game.action(screen, OpcodeTable.make(1, 11));
		assertEquals(24, screen.getRootWidget().find(35).getChildCount());
		assertEquals("Done", StringTable.get(430));
		assertEquals("1/10", StringTable.get(431));
	}
	
	@Test
	public void statisticsAndBaitsList() throws Exception
	{
		GameScreen screen = Game.menu();
		// A stored value of 1000 must appear as text 352 in the statistics list.
		Resources.setValue(102, 22, 4, 1000);
		Game.action(screen, OpcodeTable.make(1, 10));
		assertEquals(26, screen.getRootWidget().find(35).getChildCount());
		assertEquals("13.4 m", StringTable.get(352));
		Game.action(screen, OpcodeTable.make(1, 31));
		Widget baits = screen.getRootWidget().find(35);
		assertEquals(7, baits.getChildCount());
		assertEquals(464, baits.getChild(4).getChild(4).getChild(0).getTextId());
	}
	
	@Test
	public void moreGamesFollowsTheLink() throws Exception
	{
		GameScreen screen = Game.menu();
		assertEquals("http://127.0.0.1:8080/more-games", AppConfig.link);
		Game.action(screen, 58);
		assertEquals(7, screen.getTopWindow());
		// AppConfig.link is static and the game stays booted across tests, so after the no-link
		// case opens window 8 the link is put back.
		AppConfig.link = "none";
		Game.action(screen, 58);
		assertEquals(8, screen.getTopWindow());
		AppConfig.link = "http://127.0.0.1:8080/more-games";
	}
}
