/*
 * Boots the game and checks its start: the sound question was shown and answered 1, and the main
 * menu window 6 was left open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startAsksForSoundAndReachesMainMenu() throws Exception
	{
		Game.boot();
		assertTrue(Game.soundAsked);
		assertEquals(1, Game.soundAnswer);
		assertEquals(6, Game.windowAfterStart);
	}
}
