/*
 * Drives the line menu through action codes: opening a line, picking from its rod bar and starting
 * play. It also checks that a locked line in the list is disabled and cannot be started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinesTest
{
	@Test
	public void lineMenuRodAndPlay() throws Exception
	{
		GameScreen screen = Game.menu();
		Game.action(screen, OpcodeTable.make(28, 0));
		assertEquals(13, screen.getTopWindow());
		assertEquals("Score", StringTable.get(27));
		assertEquals("150", StringTable.get(86));
		assertEquals("50", StringTable.get(84));
		assertEquals("Next: line Mill pond-2", StringTable.get(28));
		Game.action(screen, OpcodeTable.make(1, 12));
		// Slots 2 and 3 of the bar opened with 2 show icons 0 and 1 of icon set 1; choosing entry
		// 0 then stores 2 in option 0 and leaves the line window 13 open.
		Game.action(screen, OpcodeTable.make(47, 2));
		Widget bar = screen.getRootWidget().find(58).getChild(0).find(61);
		assertEquals(Resources.getIconId(1, 0), bar.getChild(2).getImage());
		assertEquals(Resources.getIconId(1, 1), bar.getChild(3).getImage());
		Game.action(screen, OpcodeTable.make(49, 0));
		assertEquals(2, screen.getOption(0));
		assertEquals(13, screen.getTopWindow());
		// Play opens window 5, and its Start action enters state 9 with the play window 25 on top.
		Game.action(screen, OpcodeTable.make(26, 0));
		assertEquals(5, screen.getTopWindow());
		Game.action(screen, OpcodeTable.make(1, 25));
		assertEquals(9, screen.gameState);
		assertEquals(25, screen.getTopWindow());
	}
	
	@Test
	public void lockedLineShowsLockAndCannotStart() throws Exception
	{
		GameScreen screen = Game.menu();
		Game.action(screen, OpcodeTable.make(1, 19));
		Widget item = screen.getRootWidget().find(22).getChild(5);
		assertEquals(OpcodeTable.make(28, 5), item.getAction());
		assertEquals(Resources.getIconId(0, 4), item.getSlot(0).getImage());
		assertFalse(item.isEnabled());
		assertTrue(screen.getRootWidget().find(22).getChild(0).isEnabled());
		// Whatever entry these key presses reach, selecting must leave window 19 on top.
		Game.press(screen, -2);
		Game.press(screen, -2);
		Game.press(screen, -2);
		Game.press(screen, -2);
		Game.press(screen, -2);
		Game.press(screen, -5);
		assertEquals(19, screen.getTopWindow());
	}
}
