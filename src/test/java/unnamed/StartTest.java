package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startReachesMainMenu() throws Exception
	{
		final GameScreen screen = Game.boot();
		Game.waitFor(new Game.Check()
		{
			public boolean done()
			{
				return screen.gameState >= 4;
			}
		});
		if(screen.gameState == 4)
		{
			assertEquals(3, screen.getTopWindow());
			Game.press(screen, -2);
			Game.press(screen, -5);
		}
		Game.waitForState(screen, 5);
		assertEquals(1, screen.getOption(3));
		Game.press(screen, -5);
		Game.waitForState(screen, 8);
		assertEquals(6, screen.getTopWindow());
		assertTrue(screen.getRootWidget().find(12).getChildCount() > 3);
	}
}
