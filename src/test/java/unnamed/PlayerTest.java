/*
 * Tests Player on its own, with no screen, by calling update as the game loop would and reading
 * events through hasEvent. castBesideFish seeds the random numbers, casts a short line and places
 * one fish of species 0 at the lure. hooked waits for that fish's bite and strikes. The tests
 * cover bites inside and outside the zone, an escape, a snapped line, a catch, casting by gauge
 * and the end of a round.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest
{
	// a short cast on a weight line of target 1, one fish of the bait's species waiting beside the lure
	private Player castBesideFish(int zoneValue, int zoneLimit, int depth)
	{
		// Seed 7 makes every bite timing in these tests repeatable.
		MathUtil.setSeed(7);
		Player p = new Player();
		p.start(0, 0, zoneValue, zoneLimit, 1);
		// Full input on the first update casts at once; the lure depth and the fish are then set
		// by hand.
		p.setInput(1024);
		p.update(null);
		assertEquals(1, p.getState());
		assertTrue(p.lureX < 200);
		p.fishCount = 1;
		p.fishSpecies[0] = 0;
		p.lureY = depth;
		p.fishX[0] = p.lureX;
		p.fishY[0] = depth;
		return p;
	}
	
	private boolean waitForBite(Player p, int ticks)
	{
		for(int i = 0; i < ticks; i++)
		{
			p.update(null);
			if(p.hasEvent(2))
			{
				return true;
			}
		}
		return false;
	}
	
	private Player hooked()
	{
		Player p = castBesideFish(-1, -1, 200);
		assertTrue(waitForBite(p, 40));
		// Striking with full input right after the bite hooks the fish, raising event 4 and state
		// 2.
		p.setInput(1024);
		p.update(null);
		assertTrue(p.hasEvent(4));
		assertEquals(2, p.getState());
		return p;
	}
	
	@Test
	public void fishBitesNearTheLureOnlyWithinTheZone()
	{
		assertTrue(waitForBite(castBesideFish(200, 100, 200), 40));
		// Zone 200 with limit 100 gives a bite at depth 200; with limit 50, a lure at depth 600
		// gets none in 100 ticks.
		assertFalse(waitForBite(castBesideFish(200, 50, 600), 100));
	}
	
	@Test
	public void unstruckBiteEscapesAndCostsBait()
	{
		Player p = castBesideFish(-1, -1, 200);
		assertTrue(waitForBite(p, 40));
		assertEquals(4, p.fishCounts[0]);
		boolean escaped = false;
		for(int i = 0; i < 20 && !escaped; i++)
		{
			p.update(null);
			// Without a strike the fish gets away within 20 ticks with event 64, and the lure
			// stays out in state 1.
			escaped = p.hasEvent(64);
		}
		assertTrue(escaped);
		assertEquals(1, p.getState());
	}
	
	@Test
	public void reelingAgainstThePullSnapsTheLine()
	{
		Player p = hooked();
		// Against a heavy fish far out, power stays at twice the tension while reeling until the
		// line snaps with event 16. The angler is back in state 0 with no catch and the combo
		// reset.
		p.fishX[0] = 1000;
		p.fishSpecies[0] = 11;
		boolean snapped = false;
		for(int i = 0; i < 400 && !snapped; i++)
		{
			assertEquals(p.tension * 2, p.getPower());
			p.addInput(2);
			p.update(null);
			snapped = p.hasEvent(16);
		}
		assertTrue(snapped);
		assertEquals(0, p.getState());
		assertEquals(0, p.getCatchCount(true));
		assertEquals(0, p.getCombo());
	}
	
	@Test
	public void fishReeledAshoreIsCaughtAndScored()
	{
		Player p = hooked();
		// Near the shore, reeling lands the fish within 100 ticks; getCaughtFish names it for that
		// tick only and reads -1 after the next update.
		p.fishX[0] = 30;
		int caught = -1;
		for(int i = 0; i < 100 && caught < 0; i++)
		{
			p.addInput(2);
			p.update(null);
			caught = p.getCaughtFish();
		}
		assertEquals(0, caught);
		assertEquals(1, p.getCatchCount(true));
		assertEquals(1, p.getCaughtCounts()[0]);
		assertEquals(1, p.getCombo());
		assertTrue(p.getScore() >= 10);
		assertTrue(p.getWeight() >= 4);
		// Exactly one popup comes from the catch, besides any bonus popup.
		assertEquals(1, p.getPopupCount() - (p.hasBonus() ? 1 : 0));
		p.update(null);
		assertEquals(-1, p.getCaughtFish());
	}
	
	@Test
	public void castButtonsCastOnceTheGaugeReachesTheirLevel()
	{
		Player p = new Player();
		p.start(0, 0, -1, -1, 0);
		// Input 64 alone does not cast, and 128 switches to mode 1. In that mode the gauge rises
		// on each update, and 128 pressed once it reaches 2048 casts past 800.
		p.setInput(64);
		p.update(null);
		assertEquals(0, p.getState());
		p.setInput(128);
		p.update(null);
		assertEquals(1, p.getMode());
		p.setInput(64);
		p.update(null);
		while(p.getPower() < 2048)
		{
			p.update(null);
		}
		p.setInput(128);
		p.update(null);
		assertEquals(1, p.getState());
		assertTrue(p.lureX > 800);
	}
	
	@Test
	public void roundEndsWhenTimeIsUp()
	{
		Player p = new Player();
		p.start(0, 0, -1, -1, 100);
		// start takes the target as the starting weight, so 100 reads back as 100.
		assertEquals(100, p.getWeight());
		p.timeLeft = 1;
		assertTrue(p.isActive());
		p.update(null);
		assertFalse(p.isActive());
		final int[] heard = {0};
		// finish sets state 3, passes event 8 to the listener and leaves event 8 to be seen on the
		// next update.
		p.finish(new PlayerListener()
		{
			public void onPlayerEvent(Player player, int event)
			{
				heard[0] = event;
			}
		});
		assertEquals(3, p.getState());
		assertEquals(8, heard[0]);
		p.update(null);
		assertTrue(p.hasEvent(8));
	}
}
