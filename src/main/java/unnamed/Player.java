/*
 * Simulates a fishing round as a state machine stepped by update(): state 0 charges a cast gauge
 * with a bait choice inside it, 1 has the lure out waiting for a bite, 2 fights a hooked fish
 * against line tension, and 3 ends the round. Each tick the owner gives one pressed code by
 * setInput and held key bits by addInput; update consumes both, moves the fish, runs the state's
 * step and reports events in a mask and to an optional listener. Eight fish live in parallel
 * arrays by slot, and the hooked or biting slot is moved by the line code instead of moveFish.
 * Catches feed score, combo, a popup ring and a ring of caught groups.
 */
package unnamed;

// One round of one angler; lake x: 0 (shore) .. 1024 outwards, y: 0 (surface) .. 1024 (bottom); update() is one tick.
public class Player
{
	private static final int ROUND_TICKS = 1200;
	private static final int MAX_FISH = 8;
	private static final int BAIT_START = 5;
	private static final int STRIKE_TICKS = 16;
	private static final int BITE_RADIUS = 64;
	private static final int SIGHT_RADIUS = 320;
	private static final int PERFECT_TENSION = 512;
	private static final int POPUP_TICKS = 20;
	/**
	 * Base points for species 0 to 11, multiplied by the combo and raised by bonuses in land.
	 */
	private static final int[] POINTS = {10, 15, 20, 25, 40, 50, 60, 75, 100, 125, 150, 200};
	
	/**
	 * Event bits, gathered in events for hasEvent and passed one at a time to the listener.
	 */
	private static final int EVENT_CAST = 1;
	private static final int EVENT_BITE = 2;
	private static final int EVENT_HOOK = 4;
	private static final int EVENT_END = 8;
	private static final int EVENT_SNAP = 16;
	private static final int EVENT_CATCH = 32;
	private static final int EVENT_ESCAPE = 64;
	
	public int bubbleCount;
	public int bubbleStart;
	/**
	 * Ring of the groups, species >> 2, of the last three catches; bubbleStart is the oldest,
	 * which a fourth catch drops.
	 */
	public int[] bubbles = new int[3];
	/**
	 * Bait group shown while choosing, 0 to 2; bait = direction * 4 + slot.
	 */
	public int direction;
	/**
	 * Stock of each of the 12 baits, 5 at start; a bite on a baited line takes one.
	 */
	public int[] fishCounts = new int[12];
	public int lureX;
	public int lureY;
	public int fishCount;
	public int[] fishX = new int[MAX_FISH];
	public int[] fishY = new int[MAX_FISH];
	public int[] fishSpecies = new int[MAX_FISH];
	public int hookedFish = -1;
	/**
	 * Line tension 0 to 1024 in a fight; 1024 snaps the line.
	 */
	public int tension;
	public int timeLeft;
	
	private int[] fishDir = new int[MAX_FISH];
	private int[] fishCool = new int[MAX_FISH];
	private int[] caughtCounts = new int[12];
	private char[][] popupTexts = new char[3][];
	private int[] popupLevels = new int[3];
	private int[] popupAges = new int[3];
	private int popupStart;
	private int popupCount;
	/**
	 * 0 ready to cast, 1 lure out, 2 fish hooked, 3 round over.
	 */
	private int state;
	/**
	 * 1 while the bait choice is open inside state 0.
	 */
	private int mode;
	/**
	 * Bit 1 is set from start until endRound; the other bits come from addFlag.
	 */
	private int flags;
	private int style = -1;
	private int rod;
	private int zoneValue = -1;
	private int zoneLimit = -1;
	private int weightTarget;
	/**
	 * Cast gauge 0 to 2048, easing after front, which climbs each ready tick.
	 */
	private int power;
	private int front;
	private boolean alone;
	/**
	 * Level playAlone picked for its next cast, -1 when none is picked.
	 */
	private int castTarget = -1;
	private int bait;
	/**
	 * False after a snap or an escape, or when the chosen bait had no stock at the cast.
	 */
	private boolean baited;
	private int biteFish = -1;
	private int biteTimer;
	private int hookX;
	private int hookY;
	private int pullDir;
	private int pullTimer;
	private int steerDir;
	private int steerTimer;
	private int reelTimer;
	/**
	 * Fish strength, 1024 at the hook and 6 less per reeling tick; it scales the pull between half
	 * and full.
	 */
	private int stamina;
	/**
	 * Highest tension of this fight; staying below 512 until landing makes the catch perfect.
	 */
	private int maxTension;
	/**
	 * One pressed code, compared whole rather than as bits.
	 */
	private int input;
	private int held;
	private int lastHeld;
	private int events;
	private int pendingEvents;
	private int caughtFish = -1;
	private int totalWeight;
	private int score;
	private int combo;
	private int maxCombo;
	private int catchCount;
	private int perfectCount;
	private boolean stopped;
	private boolean bonus;
	
	// the label of a perfect catch's popup, in the glyphs of the HUD
	private static String perfectLabel = "";
	
	public static void refreshStrings()
	{
		perfectLabel = StringTable.get(155).toUpperCase();
	}
	
	// modes 1 to 3 (challenge and practice) are played by the angler alone
	public void start(int rod, int mode, int zoneValue, int zoneLimit, int weightTarget)
	{
		this.rod = MathUtil.clamp(rod, 0, 3);
		alone = mode != 0;
		this.zoneValue = zoneValue;
		this.zoneLimit = zoneLimit;
		this.weightTarget = weightTarget;
		state = 0;
		mode = 0;
		flags |= 1;
		stopped = false;
		bonus = false;
		timeLeft = ROUND_TICKS;
		power = 0;
		front = 0;
		bait = 0;
		direction = 0;
		for(int i = 0; i < 12; i++)
		{
			fishCounts[i] = BAIT_START;
			caughtCounts[i] = 0;
		}
		score = 0;
		totalWeight = 0;
		combo = 0;
		maxCombo = 0;
		catchCount = 0;
		perfectCount = 0;
		popupStart = 0;
		popupCount = 0;
		bubbleStart = 0;
		bubbleCount = 0;
		events = 0;
		pendingEvents = 0;
		caughtFish = -1;
		biteFish = -1;
		hookedFish = -1;
		tension = 0;
		lureX = 0;
		lureY = 0;
		// All eight fish spawn at x 128 or more, away from the shore.
		fishCount = MAX_FISH;
		for(int i = 0; i < MAX_FISH; i++)
		{
			spawnFish(i, 128);
		}
	}
	
	// called for every line right before addFlag: the line's extra flags start afresh
	public void setStyle(int style)
	{
		this.style = style;
		flags &= 1;
	}
	
	public void addFlag(int flag)
	{
		flags |= flag;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public int getState()
	{
		return state;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public int getSpeed()
	{
		return 1024;
	}
	
	public boolean canReel()
	{
		return !stopped && (state == 1 || state == 2);
	}
	
	public boolean isBusy()
	{
		return state == 1 || state == 2;
	}
	
	public boolean isControllable()
	{
		return state < 3 && !stopped;
	}
	
	public boolean isHooked()
	{
		return state == 2;
	}
	
	public boolean isCasting()
	{
		return state == 0 && mode == 0;
	}
	
	public boolean isActive()
	{
		return state < 3 && timeLeft > 0;
	}
	
	public void setInput(int input)
	{
		this.input = input;
	}
	
	public void addInput(int keys)
	{
		held |= keys;
	}
	
	public boolean hasEvent(int event)
	{
		return (events & event) != 0;
	}
	
	// while a fish is hooked the gauge shows the line's tension, full when the line snaps
	public int getPower()
	{
		// Tension 0 to 1024 is doubled onto the gauge's 0 to 2048 scale.
		return state == 2 ? tension << 1 : power;
	}
	
	public int getCharge()
	{
		return state == 2 ? 0 : front - power;
	}
	
	public int getDepth()
	{
		return lureY;
	}
	
	public int getCaughtFish()
	{
		return caughtFish;
	}
	
	public int[] getCaughtCounts()
	{
		return caughtCounts;
	}
	
	public int getCatchCount(boolean round)
	{
		return catchCount;
	}
	
	public int getPerfectCount(boolean round)
	{
		return perfectCount;
	}
	
	public int getMaxCombo()
	{
		return maxCombo;
	}
	
	public int getCombo()
	{
		return combo;
	}
	
	public int getScore()
	{
		return score;
	}
	
	public int getWeight()
	{
		// With a weight target it is the distance to it: target 100 and 85 caught give 15.
		return weightTarget > 0 ? Math.abs(weightTarget - totalWeight) : totalWeight;
	}
	
	public boolean hasBonus()
	{
		return bonus;
	}
	
	public void clearBonus()
	{
		bonus = false;
	}
	
	public int getPopupCount()
	{
		return popupCount;
	}
	
	public int getPopupStart()
	{
		return popupStart;
	}
	
	public char[][] getPopupTexts()
	{
		return popupTexts;
	}
	
	public int[] getPopupLevels()
	{
		return popupLevels;
	}
	
	public void updatePopups()
	{
		// Popups age one per tick and the oldest leaves after 20; later ones are younger, so
		// testing the start is enough.
		for(int i = 0; i < popupCount; i++)
		{
			popupAges[(popupStart + i) % 3]++;
		}
		while(popupCount > 0 && popupAges[popupStart] >= POPUP_TICKS)
		{
			popupStart = (popupStart + 1) % 3;
			popupCount--;
		}
	}
	
	public int findTarget(int limit)
	{
		return state == 2 ? hookedFish : -1;
	}
	
	public void stop()
	{
		stopped = true;
	}
	
	public void finish(PlayerListener listener)
	{
		endRound(listener);
	}
	
	public void forceEnd()
	{
		endRound(null);
	}
	
	// events raised outside update() are reported by the next update(), which clears the mask first
	private void endRound(PlayerListener listener)
	{
		if(state >= 3)
		{
			return;
		}
		stopped = true;
		state = 3;
		mode = 0;
		flags &= ~1;
		hookedFish = -1;
		pendingEvents |= EVENT_END;
		if(listener != null)
		{
			listener.onPlayerEvent(this, EVENT_END);
		}
	}
	
	public void update(PlayerListener listener)
	{
		// caughtFish lasts one update.
		events = pendingEvents;
		pendingEvents = 0;
		caughtFish = -1;
		if(alone && !stopped)
		{
			playAlone();
		}
		// After stop the keys are ignored, but fish and the current state still run until the
		// round ends.
		int press = stopped ? 0 : input;
		int keys = stopped ? 0 : held;
		int edges = keys & ~lastHeld;
		lastHeld = keys;
		input = 0;
		held = 0;
		if(state >= 3)
		{
			return;
		}
		// Reaching zero does not end the round here; only isActive turns false.
		if(timeLeft > 0)
		{
			timeLeft--;
		}
		moveFish();
		if(mode == 1)
		{
			chooseBait(press, edges);
		}
		else if(state == 0)
		{
			updateReady(listener, press);
		}
		else if(state == 1)
		{
			updateLine(listener, press, keys);
		}
		else
		{
			updateFight(listener, press, keys);
		}
	}
	
	private void raise(PlayerListener listener, int event)
	{
		events |= event;
		if(listener != null)
		{
			listener.onPlayerEvent(this, event);
		}
	}
	
	// the four arrows pick the baits of the group as drawn on them (left, right, up, down); fire
	// shows the next group
	private void chooseBait(int press, int edges)
	{
		// Slots 0 and 1 come from newly held bits 16 and 32, slots 2 and 3 from pressed codes 64
		// and 128; direction 2 with slot 1 picks bait 9.
		int slot = (edges & 16) != 0 ? 0 : (edges & 32) != 0 ? 1 : press == 64 ? 2 : press == 128 ? 3 : -1;
		// Fire wins over a slot on the same tick.
		if(press == 1024)
		{
			direction = (direction + 1) % 3;
		}
		else if(slot >= 0)
		{
			bait = (direction << 2) + slot;
			mode = 0;
		}
	}
	
	// presses as a player would: casts once the gauge reaches a level picked at random, strikes on a
	// bite, keeps the lure in the zone, reels while the tension is safe and steers with the pull
	private void playAlone()
	{
		if(state == 0)
		{
			// Target 0 casts at once with fire, 1 waits for power 1024 and presses up, 2 waits for
			// 2048 and presses down, which only then casts instead of opening the bait choice.
			if(castTarget < 0)
			{
				castTarget = MathUtil.random(0, 2);
			}
			if(power >= castTarget << 10)
			{
				input = castTarget == 0 ? 1024 : castTarget == 1 ? 64 : 128;
				castTarget = -1;
			}
		}
		else if(state == 1)
		{
			// Strikes on a bite; fire also lifts the lure 48 at the bottom or below the zone.
			if(biteFish >= 0 || lureY >= 1000 || zoneValue >= 0 && lureY > zoneValue + zoneLimit)
			{
				input = 1024;
			}
			else if(zoneValue >= 0 && lureY < zoneValue - zoneLimit)
			{
				// Sinks fast while above the zone.
				held |= 4;
			}
		}
		else
		{
			// The safe limit is tension 640; steering with the pull takes 32 off a tick.
			held |= (tension < 640 ? 2 : 0) | (pullDir < 0 ? 16 : 32);
		}
	}
	
	// fire, up and down cast at levels 0, 1 and 2, each once the gauge has reached it; down before
	// that opens the bait choice
	private void updateReady(PlayerListener listener, int press)
	{
		// front climbs 28 + 4 * rod a tick up to 2048 and power closes an eighth of the gap,
		// rounded up: with rod 0 the first two ticks give power 4 and 11.
		front = MathUtil.clamp(front + 28 + (rod << 2), 0, 2048);
		power += front - power + 7 >> 3;
		int level = press == 1024 ? 0 : press == 64 ? 1 : press == 128 ? 2 : -1;
		// The choice opens on the current bait's group.
		if(level == 2 && power < 2048)
		{
			mode = 1;
			direction = bait >> 2;
		}
		else if(level >= 0 && power >= level << 10)
		{
			int reach = level << 10;
			// Distance grows with level and rod: level 2 and rod 3 give 160 + 768 + 48 = 976, then
			// ±32, clamped to 64..1000.
			lureX = MathUtil.clamp(160 + (reach * 3 >> 3) + (rod << 4) + MathUtil.random(-32, 32), 64, 1000);
			lureY = 0;
			power = 0;
			front = 0;
			baited = fishCounts[bait] > 0;
			state = 1;
			raise(listener, EVENT_CAST);
		}
	}
	
	private void updateLine(PlayerListener listener, int press, int keys)
	{
		// Reeling moves the lure 8 + 2 * rod toward shore and 8 up; otherwise it sinks 4 a tick,
		// or 12 with bit 4 held.
		if((keys & 2) != 0)
		{
			lureX -= 8 + (rod << 1);
			lureY -= 8;
		}
		else
		{
			lureY += (keys & 4) != 0 ? 12 : 4;
		}
		lureY = MathUtil.clamp(lureY, 0, 1000);
		// Reeled to shore: back to ready with no event, dropping any bite.
		if(lureX <= 0)
		{
			biteFish = -1;
			resetLine();
			return;
		}
		if(biteFish >= 0)
		{
			// A biting fish rides the lure for up to 16 ticks without fire; fire in that time
			// hooks it.
			fishX[biteFish] = lureX;
			fishY[biteFish] = lureY;
			if(press == 1024)
			{
				hookedFish = biteFish;
				biteFish = -1;
				hookX = lureX;
				hookY = lureY;
				// A fight starts at tension 128 and full stamina; hookX is above 0 because the
				// lure had not reached shore.
				tension = 128;
				maxTension = tension;
				stamina = 1024;
				pullTimer = 0;
				steerTimer = 0;
				reelTimer = 0;
				state = 2;
				raise(listener, EVENT_HOOK);
			}
			else if(--biteTimer <= 0)
			{
				// A missed strike: the fish swims outward and ignores the lure for 100 ticks, and
				// the bait, taken from stock at the bite, is lost.
				fishCool[biteFish] = 100;
				fishDir[biteFish] = 1;
				biteFish = -1;
				baited = false;
				loseCombo();
				raise(listener, EVENT_ESCAPE);
			}
			return;
		}
		if(press == 1024)
		{
			// Fire without a bite lifts the lure by 48.
			lureY = MathUtil.clamp(lureY - 48, 0, 1000);
		}
		// With a zone set, bites happen only while the depth is within zoneValue ± zoneLimit.
		if(zoneValue >= 0 && (lureY < zoneValue - zoneLimit || lureY > zoneValue + zoneLimit))
		{
			return;
		}
		for(int i = 0; i < fishCount; i++)
		{
			int dx = fishX[i] - lureX;
			int dy = fishY[i] - lureY;
			if(fishCool[i] > 0 || dx * dx + dy * dy >= BITE_RADIUS * BITE_RADIUS)
			{
				continue;
			}
			int species = fishSpecies[i];
			// One in odds per tick for each fish within 64 of the lure: 48 unbaited, 2 for the
			// bait's species, 8 for its group, 24 otherwise; bait 5 and species 6 share group 1,
			// so 1 in 8.
			int odds = !baited ? 48 : species == bait ? 2 : species >> 2 == bait >> 2 ? 8 : 24;
			if(MathUtil.random(1, odds) == 1)
			{
				if(baited)
				{
					fishCounts[bait]--;
				}
				biteFish = i;
				biteTimer = STRIKE_TICKS;
				raise(listener, EVENT_BITE);
				// At most one bite per tick, lowest slot first.
				return;
			}
		}
	}
	
	private void updateFight(PlayerListener listener, int press, int keys)
	{
		int i = hookedFish;
		if(--pullTimer <= 0)
		{
			// The fish pulls toward shore (-1) or outward (+1) for 15 to 45 ticks.
			pullDir = MathUtil.random(0, 1) * 2 - 1;
			pullTimer = MathUtil.random(15, 45);
		}
		// A fire press reels for 6 ticks; codes 256 and 512 steer left or right for 8 ticks, and
		// held bits 16 and 32 override them.
		if(press == 1024)
		{
			reelTimer = 6;
		}
		if(press == 256 || press == 512)
		{
			steerDir = press == 256 ? -1 : 1;
			steerTimer = 8;
		}
		int steer = (keys & 16) != 0 ? -1 : (keys & 32) != 0 ? 1 : steerTimer-- > 0 ? steerDir : 0;
		// pull = (10 + 2 * species) * (512 + stamina / 2) / 1024: species 11 pulls 32 at full
		// stamina, 16 at none.
		int pull = (10 + (fishSpecies[i] << 1)) * (512 + (stamina >> 1)) >> 10;
		int x = fishX[i] + pullDir * (pull >> 2);
		if((keys & 2) != 0 || reelTimer-- > 0)
		{
			x -= 10 + (rod << 1);
			// Reeling adds the pull less 96/1024 per rod level, plus half the pull when the fish
			// heads outward: species 0, full stamina, rod 0, outward gives 10 + 5 = 15.
			tension += (pull * (1024 - rod * 96) >> 10) + (pullDir > 0 ? pull >> 1 : 0);
			stamina = MathUtil.clamp(stamina - 6, 0, 1024);
		}
		else
		{
			tension -= 16;
		}
		// Steering with the pull takes 32 off the tension; steering against it adds 8.
		if(steer == pullDir)
		{
			tension -= 32;
		}
		else if(steer != 0)
		{
			tension += 8;
		}
		// A fish at the far edge cannot run further, so its pull goes into the tension.
		if(x > 1024)
		{
			x = 1024;
			tension += pull;
		}
		tension = MathUtil.clamp(tension, 0, 1024);
		if(tension > maxTension)
		{
			maxTension = tension;
		}
		// A snap respawns the fish at x 640 or more and loses the bait and the combo.
		if(tension >= 1024)
		{
			spawnFish(i, 640);
			baited = false;
			loseCombo();
			resetLine();
			raise(listener, EVENT_SNAP);
			return;
		}
		if(x <= 0)
		{
			land(listener, i);
			return;
		}
		fishX[i] = x;
		// The fish follows a straight line from the hook point to the shore: hook at 600, 300 and
		// x 200 give depth 100.
		fishY[i] = MathUtil.clamp(hookY * x / hookX, 0, 1000);
		lureX = x;
		lureY = fishY[i];
	}
	
	private void land(PlayerListener listener, int i)
	{
		int species = fishSpecies[i];
		// Weight is (species + 1) times 5 to 10.
		int weight = (species + 1) * MathUtil.random(5, 10);
		totalWeight += weight;
		caughtCounts[species]++;
		catchCount++;
		if(++combo > maxCombo)
		{
			maxCombo = combo;
		}
		// Points multiply by the combo up to 8: species 4 (40) at combo 3 gives 120; style 4 adds
		// a tenth of the weight.
		int points = POINTS[species] * MathUtil.clamp(combo, 1, 8);
		if(style == 4)
		{
			points += weight / 10;
		}
		addPopup("", points, MathUtil.clamp(combo - 1, 0, 3));
		// A perfect catch adds half the points, or all of them in style 2, as its own popup: 120
		// becomes 180.
		if(maxTension < PERFECT_TENSION)
		{
			int extra = style == 2 ? points : points >> 1;
			points += extra;
			perfectCount++;
			bonus = true;
			addPopup(perfectLabel, extra, -1);
		}
		score += points;
		if(bubbleCount == 3)
		{
			bubbleStart = (bubbleStart + 1) % 3;
			bubbleCount--;
		}
		bubbles[(bubbleStart + bubbleCount++) % 3] = species >> 2;
		// caughtFish holds the species until the next update clears it.
		caughtFish = species;
		spawnFish(i, 640);
		resetLine();
		raise(listener, EVENT_CATCH);
	}
	
	private void resetLine()
	{
		state = 0;
		hookedFish = -1;
		tension = 0;
		lureX = 0;
		lureY = 0;
	}
	
	private void loseCombo()
	{
		combo = 0;
		// Losing the combo also clears the popups.
		popupCount = 0;
	}
	
	private void addPopup(String label, int value, int level)
	{
		// A full ring drops its oldest popup.
		if(popupCount == 3)
		{
			popupStart = (popupStart + 1) % 3;
			popupCount--;
		}
		int slot = (popupStart + popupCount++) % 3;
		popupTexts[slot] = (label + "+" + value).toCharArray();
		popupLevels[slot] = level;
		popupAges[slot] = 0;
	}
	
	private void spawnFish(int i, int minX)
	{
		// One time in three the fish is the bait's species; otherwise random(0, random(0, 11))
		// favours low species.
		int species = MathUtil.random(0, 2) == 0 ? bait : MathUtil.random(0, MathUtil.random(0, 11));
		fishSpecies[i] = species;
		fishX[i] = MathUtil.random(minX, 1000);
		// Home depth is 96 + 72 * species, 96 to 888, spread by ±96.
		fishY[i] = MathUtil.clamp(96 + species * 72 + MathUtil.random(-96, 96), 32, 992);
		fishDir[i] = MathUtil.random(0, 1) * 2 - 1;
		fishCool[i] = 0;
	}
	
	private void moveFish()
	{
		for(int i = 0; i < fishCount; i++)
		{
			if(i == hookedFish || i == biteFish)
			{
				continue;
			}
			if(fishCool[i] > 0)
			{
				fishCool[i]--;
			}
			int speed = 2 + fishSpecies[i] / 3;
			// While the lure is out, fish within 320 that are not cooling swim straight at it by
			// up to 2 * speed, landing on it when closer; speed is 2 + species / 3, from 2 to 5.
			if(state == 1 && fishCool[i] == 0)
			{
				int dx = lureX - fishX[i];
				int dy = lureY - fishY[i];
				int distance = MathUtil.sqrt(dx * dx + dy * dy);
				if(distance > 0 && distance < SIGHT_RADIUS)
				{
					int step = distance < speed << 1 ? distance : speed << 1;
					fishX[i] += dx * step / distance;
					fishY[i] += dy * step / distance;
					continue;
				}
			}
			// Otherwise they wander: one tick in 64 they turn, they bounce between 32 and 1000,
			// and they drift a sixty-fourth of the way to home depth with ±2 jitter.
			if(MathUtil.random(0, 63) == 0)
			{
				fishDir[i] = -fishDir[i];
			}
			int x = fishX[i] + fishDir[i] * speed;
			if(x < 32 || x > 1000)
			{
				fishDir[i] = -fishDir[i];
				x = MathUtil.clamp(x, 32, 1000);
			}
			fishX[i] = x;
			int home = 96 + fishSpecies[i] * 72;
			fishY[i] = MathUtil.clamp(fishY[i] + MathUtil.random(-2, 2) + (home - fishY[i] >> 6), 32, 992);
		}
	}
}
