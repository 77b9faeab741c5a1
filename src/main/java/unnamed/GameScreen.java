/*
 * Runs the game's screen as a state machine held in gameState: setGameState performs the entry
 * work for each state, tick advances the intro timers and the play loop, and handleAction turns
 * menu commands into window changes, line selection and round starts. During play, tick feeds key
 * and touch input to the main player in fixed-point sub-ticks, detects the end of a catch and
 * calls finishRound, which ranks the result against the line's goals and then updates best scores,
 * progress points, unlocks and statistics. Progress and per-line statistics live in two storage
 * records, read by loadProgress and loadLineStats and written by saveProgress and saveLineStats.
 * paintHud draws the score, combo, power gauges and touch buttons, with digits built from line
 * segments by drawText and drawGlyph. Touch button rectangles from layoutButtons turn touches into
 * key bits that the play loop consumes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends BaseScreen
{
	/**
	 * Set when state 7 is entered; checkAchievements stores the whole seconds elapsed since this
	 * moment as an unlock time.
	 */
	private long startTime;
	/**
	 * Seven ints per line for 50 lines (350 in all): slot 1 is the best rank, slot 3 the best
	 * score, slot 2 counts normal-mode starts, and slots 4 and 5 count restarts from the pause
	 * window and player event 16.
	 */
	private int[] lineStats;
	/**
	 * Fifty empty slots, reallocated by loadLineStats and read through getLevelBytes.
	 */
	private byte[][] levelBytes;
	private byte[][] extraBytes;
	/**
	 * Set together with practiceMode by startLine; while either is set, or demoIndex is not
	 * negative, isNormalMode is false.
	 */
	private boolean challengeMode;
	private boolean practiceMode;
	/**
	 * Current state, changed only through setGameState so that each state's entry work runs
	 * exactly once per change.
	 */
	public int gameState;
	/**
	 * Holds the state in which action 40 saw condition 5 hold; tick treats a match as "skip the
	 * wait" for timer-driven states.
	 */
	private int skipState;
	public int markerX;
	public int markerY;
	public Player[] players;
	public Player player;
	public PlayerListener playerListener;
	public int pendingIndex = -1;
	/**
	 * Row values from the scene's zone table, or -1 for both when the line has no zone row;
	 * zoneLimit is passed to findTarget in updateCatch.
	 */
	public int zoneValue;
	public int zoneLimit;
	/**
	 * Set once the current catch has been ranked, so finishRound is not run twice for one round;
	 * it also hides the gauges and touch buttons.
	 */
	private boolean resultRecorded;
	private boolean finishHandled;
	/**
	 * After an achievement unlocks, the next 90 calls of checkAchievements only count down instead
	 * of testing rows.
	 */
	private int achievementCooldown;
	/**
	 * Round-robin cursor over the 24 rows of table 118 tested by checkAchievements.
	 */
	private int achievementIndex;
	/**
	 * True when column 2 of the line's row in table 115 is zero; such lines earn no progress
	 * points.
	 */
	private boolean trialMode;
	/**
	 * Bait bits from columns 8 to 10 of a trial line's row; isUnlocked ORs them with the earned
	 * bait bits.
	 */
	private int trialUnlockMask;
	/**
	 * Player speed in 10-bit fixed point; the play loop adds it to frameAccumulator every frame.
	 */
	private int frameSpeed;
	/**
	 * Fraction of a tick carried between frames, always below 1024 after the loop in tick runs.
	 */
	private int frameAccumulator;
	private int tickCount;
	public int offsetX;
	public int offsetY;
	/**
	 * Whole ticks left to run this frame; the countdown loop leaves it at -1, so a frame without a
	 * whole tick runs none.
	 */
	private int pendingTicks;
	/**
	 * Line being played, set only in normal mode; selectedLine is the line shown in the menus.
	 */
	private int activeLine;
	private int bonusTextId;
	/**
	 * Result of the last round from 0 to 3, read by conditions 23, 24 and 27.
	 */
	public int rank;
	private boolean newRecord;
	private boolean hasBestScore;
	/**
	 * Progress points earned by the last rank improvement; the results window shows one cell per
	 * point.
	 */
	private int progressGain;
	/**
	 * Bit n is set when bait n is earned; loadProgress starts it with bits 0, 1, 4 and 8.
	 */
	private int unlockedBaitMask;
	private int unlockedRodMask;
	private int progressPoints;
	/**
	 * Reward rows reached by the last addProgress call, waiting to be moved into the results
	 * window, which then clears this back to null.
	 */
	private Vector rewardWidgets;
	private boolean hasNextReward;
	private int selectedLine;
	private int selectedLineType;
	/**
	 * Region of the most recently chosen line, so action 32 searches the layout table only when
	 * the region changes.
	 */
	private int lastRegion = -1;
	private int regionIndex;
	private int lineType;
	public int demoIndex = -1;
	public boolean bottomTouched;
	private int chosenRod;
	private int previewRod;
	private int viewWidth;
	private int viewHeight;
	public int viewCenterX;
	public int viewCenterY;
	private Rect[] buttonRects;
	private boolean[] buttonEnabled;
	private boolean[] buttonPressed;
	private int[] buttonTypes;
	private int[] buttonKeys;
	private boolean resumeToMenu;
	public Rect viewRect;
	/**
	 * State to go back to when action 34 closes the window opened by action 33; -1 means none.
	 */
	private int returnState = -1;
	/**
	 * Last screen mode set here; -1 lets action 34 choose one from the base window.
	 */
	private int screenMode = -1;
	/**
	 * Screen mode that onWindowClosed shows once the pause menu's child window closes.
	 */
	private int pendingMode = -1;
	private boolean pausePending = false;
	/**
	 * Makes onWindowClosed skip exactly one close event after action 35 opens the pause window.
	 */
	private boolean ignoreNextKey = false;
	private int saveSlotCount = 4;
	/**
	 * One string id per reward shown in a single addProgress call, so a call has room for four
	 * rewards.
	 */
	private int[] rewardStringIds = {29, 30, 31, 32};
	private static final int[] categoryStringIds = {33, 34, 35};
	private static final int[] levelStringIds = {297, 298, 299, 300};
	private StringBuffer debugText = new StringBuffer();
	private int[] glyphX = new int[9];
	private int[] glyphY = new int[9];
	private int shakeAmount;
	private int[] sortIndex = new int[3];
	private Vertex[] triangle = new Vertex[3];
	/**
	 * Digit sizes in 10-bit fixed point pixels; 6144 is 6 px and 4096 is 4 px, the lower limit
	 * kept by resize.
	 */
	private int bigDigitSize = 6144;
	private int smallDigitSize = 4096;
	private int shownScore = 0;
	private int shownCombo = 0;
	/**
	 * Progress of the score roll from 0 to 1024; paintHud adds 128 per paint, so one roll lasts 8
	 * paints.
	 */
	private int rollProgress = 1024;
	/**
	 * Two 9-character buffers swapped on every score change, so the previous digits stay available
	 * for the roll.
	 */
	private char[] oldDigits = new char[9];
	private char[] newDigits = new char[9];
	private int oldDigitCount = 0;
	private int newDigitCount = 3;
	private char[] comboDigits = new char[9];
	private int comboDigitCount = 0;
	/**
	 * Popup colours indexed by the popup level clamped to 0..3.
	 */
	private int[] bonusColors = {-1, -256, -16711936, -32768};
	/**
	 * Pairs of 3x3 grid point indices, one pair per line segment, read by drawGlyph.
	 */
	private byte[] glyphLines;
	private int gaugeY;
	private int pointsToNextReward;
	
	/**
	 * Advances the world; tick passes 1024 for a full step and frameAccumulator for the leftover
	 * fraction after the whole ticks.
	 */
	protected abstract void updateWorld(int time);
	
	public GameScreen()
	{
		super(132);
		itemTableId = 105;
		menuTableId = 125;
		windowTableId = 79;
		startWindowId = 0;
		// Two player slots; tick updates every slot that is not null, while player is the one
		// driven by input.
		players = new Player[2];
		extraBytes = new byte[50][];
		viewRect = new Rect();
	}
	
	public void resize(int width, int height)
	{
		super.resize(width, height);
		viewRect.setTo(screenRect);
		viewWidth = viewRect.getWidth();
		viewHeight = viewRect.getHeight();
		viewCenterX = viewRect.getCenterX();
		viewCenterY = viewRect.getCenterY();
		Resources.prefetch(12);
		layoutButtons();
		// digit sizes are 10-bit fixed point, scaled from a 240 pixel reference
		int scale = (Math.min(width, height) << 10) / 240;
		// With a 480 px shorter side, scale is 2048 and the sizes become 12288 and 8192 (12 and 8
		// px); at 176 px, scale is 750, giving 4500 and 3000, and the small size is then raised to
		// 4096.
		bigDigitSize = scale * 6144 >> 10;
		smallDigitSize = scale * 4096 >> 10;
		bigDigitSize = Math.max(4096, bigDigitSize);
		smallDigitSize = Math.max(4096, smallDigitSize);
		adjustWindowFont();
	}
	
	/**
	 * Places the twelve touch buttons against viewRect and gives each a key mask and type: 1
	 * presses and releases in one touch, 2 stays pressed until the touch ends, and 3 sets
	 * touchedKeys. Nothing happens until resource 76 is loaded, so resetGame loads it before
	 * calling this.
	 */
	private void layoutButtons()
	{
		if(Resources.isLoaded(76))
		{
			// Arrays are allocated once; a later resize only moves the rectangles.
			if(buttonRects == null)
			{
				buttonRects = new Rect[12];
				buttonEnabled = new boolean[12];
				buttonPressed = new boolean[12];
				buttonTypes = new int[12];
				buttonKeys = new int[12];
				for(int i = 0; i < 12; i++)
				{
					buttonRects[i] = new Rect();
				}
			}
			int barWidth = Resources.getSpriteWidth(2);
			int barHeight = Resources.getSpriteHeight(2);
			int gaugeHeight = Resources.getSpriteHeight(5);
			Rect view = viewRect;
			// The bar's bottom sits at 988/1024 of the view height; for a 320 px view that is 308
			// px, minus the bar height.
			int barTop = view.top + (view.getHeight() * 988 >> 10) - barHeight;
			gaugeY = barTop + (barHeight - gaugeHeight >> 1);
			// Left button starts at 200/1024, about 19.5 %, of the view width.
			int leftX = view.left + (view.getWidth() * 200 >> 10);
			int centerLeftX = view.getCenterX() - barWidth / 2 - 1;
			// This works out to 2 * centerLeftX - leftX, so the right button sits as far from the
			// centre button as the left one does; with leftX 50 and centerLeftX 110, rightX is
			// 170.
			int rightX = centerLeftX + barWidth + 1 + (centerLeftX - leftX - barWidth - 3) + 2;
			buttonRects[0].set(leftX, barTop, barWidth, barHeight);
			buttonRects[1].set(centerLeftX, barTop, barWidth, barHeight);
			buttonRects[2].set(rightX, barTop, barWidth, barHeight);
			buttonKeys[0] = 1040;
			buttonKeys[1] = 129;
			buttonKeys[2] = 8196;
			buttonTypes[0] = 1;
			buttonTypes[1] = 1;
			buttonTypes[2] = 1;
			int centerX = view.getCenterX();
			int padY = view.top + (view.getHeight() - barHeight) / 2;
			// Arrow slots 3 to 6 form a cross around (centerX, padY), spreadX apart horizontally
			// and spreadY vertically.
			int spreadX = Math.min(view.getWidth(), view.getHeight()) / 4;
			int spreadY;
			// Vertical spread is the room left above two bar heights, but never more than the
			// horizontal spread.
			if((spreadY = view.bottom - barHeight * 2 - padY) > spreadX)
			{
				spreadY = spreadX;
			}
			int arrowWidth = Resources.getSpriteWidth(6);
			int arrowHeight = Resources.getSpriteHeight(6);
			buttonRects[3].set(0, 0, arrowWidth, arrowHeight);
			buttonRects[3].setCenter(centerX - spreadX, padY);
			buttonRects[4].set(0, 0, arrowWidth, arrowHeight);
			buttonRects[4].setCenter(centerX + spreadX, padY);
			buttonRects[5].set(0, 0, arrowWidth, arrowHeight);
			buttonRects[5].setCenter(centerX, padY - spreadY);
			buttonRects[6].set(0, 0, arrowWidth, arrowHeight);
			buttonRects[6].setCenter(centerX, padY + spreadY);
			buttonRects[0].scale(1500, 1500);
			buttonRects[1].scale(1500, 1500);
			buttonRects[2].scale(1500, 1500);
			buttonRects[3].scale(1500, 1500);
			buttonRects[4].scale(1500, 1500);
			buttonRects[5].scale(1500, 1500);
			buttonRects[6].scale(1500, 1500);
			buttonRects[8].set(0, 0, barWidth, barHeight);
			buttonRects[8].scale(1500, 1500);
			// Slots 8 and 9 are centred on the bar's top edge, at half of leftX from the left and
			// right edges.
			buttonRects[8].setCenter(leftX >> 1, barTop);
			buttonRects[9].set(0, 0, barWidth, barHeight);
			buttonRects[9].scale(1500, 1500);
			buttonRects[9].setCenter(view.right - (leftX >> 1), barTop);
			int buttonWidth = Resources.getSpriteWidth(10);
			int buttonHeight = Resources.getSpriteHeight(10);
			int buttonY = view.getCenterY() - barHeight / 4 * 3;
			int buttonLeft = view.left + buttonWidth;
			int buttonRight = view.right - buttonWidth * 2;
			buttonRects[10].set(0, 0, buttonWidth, buttonHeight);
			buttonRects[10].expand(buttonWidth, 0, buttonWidth, 0);
			buttonRects[10].scale(1500, 1500);
			buttonRects[10].setCenter(buttonLeft, buttonY);
			buttonRects[11].set(0, 0, buttonWidth, buttonHeight);
			buttonRects[11].expand(buttonWidth, 0, buttonWidth, 0);
			buttonRects[11].scale(1500, 1500);
			buttonRects[11].setCenter(buttonRight, buttonY);
			int faceWidth = Resources.getColumnCount(48);
			int faceHeight = Resources.getRowCount(48);
			// Face button 7 is twice the column and row counts of table 48, centred near slot 9's
			// right edge at the middle of a text line at the content top.
			buttonRects[7].set(0, 0, faceWidth << 1, faceHeight << 1);
			int textHeight = StringTable.getFontHeight(0) + 2 * Resources.getValue(80, 8, 16);
			buttonRects[7].scale(1500, 1500);
			buttonRects[7].setCenter(buttonRects[9].right - faceWidth / 2, contentRect.top + (textHeight >> 1));
			buttonKeys[10] = 520;
			buttonKeys[11] = 2050;
			buttonKeys[8] = 8196;
			buttonKeys[9] = 1040;
			buttonKeys[7] = 262144;
			buttonTypes[10] = 2;
			buttonTypes[11] = 2;
			buttonTypes[8] = 2;
			buttonTypes[9] = 1;
			buttonTypes[7] = 3;
			buttonKeys[3] = 520;
			buttonKeys[5] = 129;
			buttonKeys[4] = 2050;
			buttonKeys[6] = 8196;
			buttonTypes[3] = 1;
			buttonTypes[5] = 1;
			buttonTypes[4] = 1;
			buttonTypes[6] = 1;
		}
	}
	
	protected final void cleanup()
	{
		super.cleanup();
	}
	
	/**
	 * Sets the storage record names once, all built from application property 0; a missing value
	 * or "NULL" gives an empty base name.
	 */
	protected final void loadAll()
	{
		if(Resources.getRecordNames() == null)
		{
			String[] names = new String[saveSlotCount];
			String baseName = appProperties[0];
			if("NULL".equals(baseName) || baseName == null)
			{
				baseName = "";
			}
			names[0] = new StringBuffer().append(baseName).append("_opt").toString();
			names[1] = new StringBuffer().append(baseName).append("").toString();
			names[2] = new StringBuffer().append(baseName).append("_his").toString();
			names[3] = new StringBuffer().append(baseName).append("").toString();
			Resources.setRecordNames(names);
		}
	}
	
	/**
	 * Reads the link property before entering state 1, which setGameState moves straight on to
	 * state 2.
	 */
	protected final void onStart()
	{
		super.onStart();
		GameCore core = GameCore.instance;
		AppConfig.link = AppConfig.readLink(core.app);
		setGameState(1);
	}
	
	/**
	 * After the intro states, regaining focus restores screen mode 1 when the current window's
	 * parent is window 6, otherwise mode 0.
	 */
	public final void setFocus(boolean hasFocus)
	{
		super.setFocus(hasFocus);
		if(gameState > 7 && hasFocus)
		{
			if(windowParent[currentWindow] == 6)
			{
				setScreenMode(1);
				return;
			}
			setScreenMode(0);
		}
	}
	
	/**
	 * Runs the entry work of a new state. The loop lets state 12 fall through into state 8 without
	 * recursion. A change to an intro state (7 or below) is refused while the current window has
	 * flag 4, and asking for the current state does nothing.
	 */
	private void setGameState(int state)
	{
		while(true)
		{
			if(state <= 7 && currentWindow >= 0 && hasWindowFlag(currentWindow, 4))
			{
				return;
			}
			if(state == gameState)
			{
				return;
			}
			gameState = state;
			switch(state)
			{
				case 1:
					// State 1 has no work of its own and moves straight to state 2.
					setGameState(2);
					return;
				
				case 2:
					playMusic(0, 1);
					// Timer 0 is the wait that tick checks in state 3, and in state 6 after state
					// 6 restarts it.
					startTimer(0, 2500);
					return;
				
				case 4:
					setOption(3, -1 - menuSelection);
					playMusic(3, 1);
					return;
				
				case 5:
					playMusic(4, 1);
					return;
				
				case 6:
					playMusic(1, 1);
					startTimer(0, 2500);
					return;
				
				case 7:
					playMusic(2, 1);
					startTime = System.currentTimeMillis();
					// tick shows the results when timer 1 expires, unless the state is marked for
					// skipping.
					startTimer(1, 6000);
					return;
				
				case 9:
					setInputMode(1);
					setScreenMode(2);
					return;
				
				case 10:
					setInputMode(2);
					setScreenMode(1);
					return;
				
				case 11:
					if(sound != null)
					{
						sound.pause();
					}
					return;
				
				case 12:
					// Round over: normal mode saves both records, makes window 33 the base and
					// shows the results window 15; other modes save progress and either return to
					// the menu or replay the same line when it was not started from window 33.
					if(isNormalMode())
					{
						saveProgress();
						saveLineStats();
						if(33 != currentWindow)
						{
							windowParent[33] = (byte) currentWindow;
							super.closeCurrentWindow();
							currentWindow = 33;
							if(super.activeWidget != null)
							{
								super.activeWidget = null;
							}
						}
						openWindow(15);
					}
					else
					{
						saveProgress();
						if(resumeToMenu)
						{
							openWindow(33);
						}
						else
						{
							selectLine(activeLine);
							startLine(0, activeLine);
							playMusic(13, -1);
						}
					}
					// Every branch of state 12 ends in state 8; continue runs that change through
					// the same checks.
					state = 8;
					continue;
				
				default:
					break;
			}
			return;
		}
	}
	
	/**
	 * Dispatches a command code whose low 10 bits pick the command and whose upper bits carry a
	 * parameter, as built by OpcodeTable.make; unknown commands go to the base class.
	 */
	public final void handleAction(int action)
	{
		int param = OpcodeTable.getParam(action);
		switch(OpcodeTable.getCommand(action))
		{
			case 15:
				super.handleAction(action);
				if(gameState == 5)
				{
					setGameState(6);
					return;
				}
				break;
			
			case 16:
				super.handleAction(action);
				// Stores the chosen menu entry in option 3; from state 4 this continues to state
				// 5, otherwise command 19 is run.
				setOption(3, getSelectedIndex());
				if(gameState == 4)
				{
					setGameState(5);
					return;
				}
				handleAction(19);
				return;
			
			case 26:
				{
					int window = getTopWindow();
					// With option 4 set to 1, starting from menu 13 opens the pause menu instead
					// of the game.
					if(getOption(4) == 1 && window == 13)
					{
						openPauseMenu(2);
						return;
					}
					openWindow(25);
					if(window == 13)
					{
						setGameState(9);
						break;
					}
					openWindow(13);
					return;
				}
			
			case 27:
				openWindow(13);
				return;
			
			case 28:
				// Prepares the chosen line in mode 0 so its strings and goals exist before the
				// window opens; trial lines show window 29 first.
				selectLine(param);
				startLine(0, selectedLine);
				if(trialMode)
				{
					openWindow(29);
					return;
				}
				openWindow(13);
				return;
			
			case 29:
			case 30:
			case 31:
				{
					// Records whether the round was started from window 33, so state 12 can return
					// there.
					resumeToMenu = false;
					if(getTopWindow() == 33)
					{
						resumeToMenu = true;
						closeAllWindows();
					}
					int mode = 0;
					// Action 29 gives mode 1, 31 gives mode 2 and 30 gives mode 3, matching
					// startLine; stat 14 counts these starts.
					if(action == 29)
					{
						mode = 1;
					}
					if(action == 31)
					{
						mode = 2;
					}
					if(action == 30)
					{
						mode = 3;
					}
					startLine(mode, selectedLine);
					openWindow(25);
					setGameState(10);
					addStat(14, 1);
					return;
				}
			
			case 32:
				{
					// Moves to the following line; when its region differs from the previous one,
					// it finds the layout row whose column 3 holds command 44 for that region (-1
					// if none) and hands it to window value 18.
					int next = nextLine(activeLine);
					int region;
					if((region = Resources.getValue(115, next, 2)) != lastRegion)
					{
						lastRegion = region;
						int table = Resources.getHeaderValue(layoutTable, 0);
						int rows = Resources.getRowCount(table);
						int code = OpcodeTable.make(44, region);
						int row = 0;
						int found;
						while(true)
						{
							if(row >= rows)
							{
								found = -1;
								break;
							}
							if(code == Resources.getValue(table, row, 3))
							{
								found = row;
								break;
							}
							row++;
						}
						regionIndex = found;
						setWindowValue(regionIndex, 18);
					}
					// The actual selection reuses command 28 with the new line as parameter.
					handleAction(OpcodeTable.make(28, next));
					return;
				}
			
			case 33:
				openWindow(16);
				// Remembers the state so that command 34 can restore it when the window closes.
				returnState = gameState;
				setGameState(13);
				return;
			
			case 34:
				{
					int window = getBaseWindow();
					// With no screen mode stored yet, base windows 15 and 33 get mode 2 and all
					// others mode 1.
					if(screenMode == -1)
					{
						if(window != 15 && window != 33)
						{
							screenMode = 1;
						}
						else
						{
							screenMode = 2;
						}
					}
					showScreen(screenMode, 127);
					setScreenMode(screenMode);
					closeAllWindows();
					if(returnState != -1)
					{
						setGameState(returnState);
						returnState = -1;
						return;
					}
					break;
				}
			
			case 35:
				resetInput();
				// Pausing: the pause window's first close is skipped by onWindowClosed, and
				// pausePending lets command 37 divert to the pause menu.
				ignoreNextKey = true;
				pausePending = true;
				openWindow(17);
				setWindowValue(17, 25);
				setGameState(11);
				handleAction(23);
				return;
			
			case 36:
				// Once a normal round is ranked, pausing takes the full path of command 35;
				// otherwise it only enters state 11 and opens window 17.
				if(isNormalMode() && resultRecorded)
				{
					handleAction(35);
					return;
				}
				setGameState(11);
				openWindow(17);
				return;
			
			case 37:
				{
					// Resuming returns to state 9 in normal mode and to state 10 in the other
					// modes.
					int state = isNormalMode() ? 9 : 10;
					if(getOption(4) == 1 && pausePending && state == 9)
					{
						openPauseMenu(2);
						return;
					}
					super.handleAction(19);
					if(getOption(4) != 0)
					{
						if(state == 9)
						{
							setControlScheme(2);
						}
						else
						{
							setControlScheme(1);
						}
					}
					setGameState(state);
					return;
				}
			
			case 38:
				if(getTopWindow() == 17)
				{
					// A restart made from the pause window counts in stat 8 and in slot 4 of the
					// line's stats.
					addStat(8, 1);
					incrementLineStat(4, 1);
					if(sound != null)
					{
						sound.stop();
					}
				}
				closeAllWindows();
				selectLine(activeLine);
				startLine(0, activeLine);
				setGameState(8);
				openWindow(25);
				openWindow(13);
				return;
			
			case 39:
				setGameState(8);
				playMusic(6, -1);
				return;
			
			case 40:
				if(checkCondition(5))
				{
					skipState = gameState;
					return;
				}
				break;
			
			case 41:
				openWindow(26);
				return;
			
			case 42:
				setInputMode(2);
				setScreenMode(1);
				return;
			
			case 44:
				lastRegion = param;
				regionIndex = getTopWindow();
				StringTable.set(43, StringTable.get(Resources.getValue(45, lastRegion, 0)));
				setInputMode(2);
				setScreenMode(1);
				return;
			
			case 45:
				setGameState(8);
				playMusic(regionIndex, -1);
				setInputMode(2);
				setScreenMode(1);
				return;
			
			case 46:
				{
					// Option 12 receives the rod from option 0, or rod 0 when that rod is still
					// locked.
					int rod = getOption(0);
					if(!isRodUnlocked(rod))
					{
						rod = 0;
					}
					setOption(12, rod);
					return;
				}
			
			case 47:
				{
					previewRod = param;
					if(getTopWindow() == 12)
					{
						Widget statsW = getRootWidget().find(58);
						// Rows show rod table columns 4, 3 and 5; column 3 is combined with column
						// 4 as the square root of their product before ranking.
						int[] columns = {4, 3, 5};
						for(int row = 0; row < 3; row++)
						{
							Widget rowW = statsW.getChild(row);
							int column = columns[row];
							int max = Integer.MIN_VALUE;
							int min = Integer.MAX_VALUE;
							int value = 0;
							for(int rod = 0; rod < 4; rod++)
							{
								int stat = Resources.getValue(112, rod, column);
								if(column == 3)
								{
									stat = MathUtil.sqrt(stat * Resources.getValue(112, rod, 4));
								}
								if(stat > max)
								{
									max = stat;
								}
								if(stat < min)
								{
									min = stat;
								}
								if(rod == previewRod)
								{
									value = stat;
								}
							}
							// Scales the previewed rod's value between the smallest and largest of
							// the four rods to 1..5 cells; with min 10, max 30 and value 20 this
							// is 1 + 4 * 10 / 20 = 3 cells.
							int filled = 1 + 4 * (value - min) / (max - min);
							Widget barW = rowW.find(61);
							int cell;
							for(cell = 0; cell < filled; cell++)
							{
								barW.getChild(cell).setImage(Resources.getIconId(1, 0));
							}
							for(; cell < 5; cell++)
							{
								barW.getChild(cell).setImage(Resources.getIconId(1, 1));
							}
						}
						handleAction(23);
					}
					return;
				}
			
			case 48:
				handleAction(OpcodeTable.make(49, param));
				return;
			
			case 49:
				{
					chosenRod = previewRod;
					// Stores the previewed rod in setting 0 and prepares the line again before
					// showing window 29 or starting through command 26.
					setSetting(0, chosenRod);
					startLine(0, selectedLine);
					if(bonusTextId >= 0)
					{
						openWindow(29);
						break;
					}
					handleAction(OpcodeTable.make(26, selectedLine));
					return;
				}
			
			case 50:
				// Deleting both records and reloading resets progress, stats and line results to
				// their defaults.
				Resources.deleteRecord(1);
				Resources.deleteRecord(2);
				setSetting(0, 0);
				loadProgress();
				loadLineStats();
				closeAllWindows();
				return;
			
			case 51:
				return;
			
			case 52:
				closeAllWindows();
				return;
			
			case 53:
				return;
			
			case 54:
				{
					int fish = OpcodeTable.getParam(action);
					Widget itemW = getRootWidget().find(35).getAt(fish);
					// The info box is added once; command 55 removes it again.
					if(itemW.find(20) == null)
					{
						// A row counts as known when column 6 equals 1 or column 5 is not zero;
						// unknown rows show string 256 instead of their text.
						int known = (Resources.getValue(118, fish, 6) == 1 ? 1 : 0) | (Resources.getValue(118, fish, 5) != 0 ? 1 : 0);
						int textId = Resources.getValue(118, fish, 1);
						if(known == 0)
						{
							textId = 256;
						}
						Widget boxW = new Widget();
						boxW.loadTemplate(80, 20);
						boxW.setLayout(0);
						boxW.setAlignment(20);
						Widget titleW = new Widget();
						titleW.loadTemplate(80, 26);
						titleW.setAlignment(4);
						titleW.setSize(StringTable.getFontHeight(4), 1);
						titleW.setPadding(24);
						titleW.setColor(-7117306);
						titleW.setFilled(true);
						Widget textW = new Widget();
						textW.loadTemplate(80, 16);
						textW.setAlignment(4);
						textW.setPadding(4);
						textW.setColor(-11911904);
						textW.setFilled(true);
						textW.setText(textId);
						boxW.add(titleW);
						boxW.add(textW);
						itemW.add(boxW);
						handleAction(23);
					}
					return;
				}
			
			case 55:
				{
					int fish = OpcodeTable.getParam(action);
					Widget itemW = getRootWidget().find(35).getAt(fish);
					Widget boxW;
					if((boxW = itemW.find(20)) != null)
					{
						itemW.remove(boxW);
					}
					return;
				}
			
			case 56:
				if(!trialMode)
				{
					addProgress(param);
					return;
				}
				break;
			
			case 57:
				{
					String[] names = new String[6];
					names[0] = StringTable.get(-1);
					names[1] = StringTable.get(-1);
					names[2] = StringTable.get(-1);
					names[3] = StringTable.get(-1);
					names[4] = StringTable.get(-1);
					names[5] = StringTable.get(-1);
					StringTable.get(-1).toLowerCase();
					return;
				}
			
			case 58:
				// A link other than "nolink" or "none" opens window 7; otherwise window 8 is
				// shown.
				if(AppConfig.link != null && !AppConfig.link.equals("nolink") && !AppConfig.link.equals("none"))
				{
					openWindow(7);
					return;
				}
				openWindow(8);
				return;
			
			case 59:
				{
					String link = AppConfig.link;
					try
					{
						// Opening the link stops the application; if the platform throws, nothing
						// else happens.
						Platform.openUrl(getApp(), link);
						stop();
						break;
					}
					catch(Exception e)
					{
						return;
					}
				}
			
			case 60:
				openWindow(-1);
				return;
			
			default:
				super.handleAction(action);
				break;
		}
	}
	
	/**
	 * Keeps a copy of the mode so command 34 can restore it later.
	 */
	public final void setScreenMode(int mode)
	{
		this.screenMode = mode;
		super.setScreenMode(mode);
	}
	
	/**
	 * Only with option 4 equal to 1: closing the pause menu (window 5) resumes play, and closing
	 * window 12, 13 or 17 while window 5 is current shows the pending screen mode and opens window
	 * 25.
	 */
	protected final void onWindowClosed(int windowId, int result)
	{
		if(optionValues[4] == 1)
		{
			if(ignoreNextKey)
			{
				ignoreNextKey = false;
			}
			else if(windowId == 5)
			{
				setGameState(9);
			}
			else if(windowId == 12 || windowId == 13 || windowId == 17)
			{
				if(currentWindow == 5)
				{
					showScreen(pendingMode, 127);
					pendingMode = -1;
					openWindow(25);
				}
			}
		}
		super.onWindowClosed(windowId, result);
	}
	
	/**
	 * Stores screen mode 2 for onWindowClosed to apply when the pause menu's child closes, then
	 * opens the pause menu.
	 */
	private synchronized void openPauseMenu(int source)
	{
		pausePending = false;
		pendingMode = 2;
		resetInput();
		openWindow(5);
	}
	
	/**
	 * Adds points, never going below zero, and for every reward row whose threshold the new total
	 * reaches builds a widget with one cell per point between thresholds. For example, going from
	 * 5 to 15 points with thresholds 8, 14 and 20 gives two widgets with 3 and 6 cells.
	 */
	private void addProgress(int amount)
	{
		rewardWidgets = null;
		int points;
		if((points = progressPoints + amount) < 0)
		{
			points = 0;
		}
		int index;
		// Only a gain can reach new rewards, and only when some row's threshold is still above the
		// old total.
		if(points > progressPoints && (index = findNextRewardIndex()) >= 0)
		{
			int slot = 0;
			int required = Resources.getValue(116, index, 3);
			int shown = progressPoints;
			for(; required <= points && index < 49; required = Resources.getValue(116, index, 3))
			{
				if(rewardWidgets == null)
				{
					rewardWidgets = new Vector();
				}
				int textType = -1;
				String text = "";
				int lineId;
				// A row may name a line, a rod and a bait; the last non-zero one sets the text,
				// while rods and baits are also unlocked here.
				if((lineId = Resources.getValue(116, index, 0)) > 0)
				{
					int region = Resources.getValue(115, lineId, 2);
					int level = Resources.getValue(115, lineId, 3);
					if(lineId == 21)
					{
						level = 6;
					}
					textType = 5;
					text = new StringBuffer().append(StringTable.get(Resources.getValue(45, region, 0))).append("-").append(level).toString();
				}
				int rodId;
				if((rodId = Resources.getValue(116, index, 1)) > 0)
				{
					unlockedRodMask |= 1 << rodId;
					int nameId = Resources.getValue(112, rodId, 0);
					textType = 6;
					text = StringTable.get(nameId);
				}
				int baitId;
				if((baitId = Resources.getValue(116, index, 2)) > 0)
				{
					unlockedBaitMask |= 1 << baitId;
					int nameId = Resources.getValue(101, baitId, 0);
					textType = 7;
					text = StringTable.get(nameId);
				}
				Widget rewardW = new Widget();
				rewardW.loadLayout(80, 81, 10);
				rewardW.find(52).setText(rewardStringIds[slot]);
				StringTable.setParam(textType, text);
				StringTable.link(rewardStringIds[slot], textType);
				int steps = required - shown;
				shown += steps;
				Widget cellsW = rewardW.find(73);
				for(int i = 0; i < steps; i++)
				{
					Widget cellW = new Widget();
					cellW.loadTemplate(80, 54);
					cellsW.add(cellW);
				}
				rewardWidgets.addElement(rewardW);
				slot++;
				// Rows stop at index 48, the last of the 49 reward rows.
				if(++index >= 49)
				{
					break;
				}
			}
		}
		progressPoints = points;
		// Stat 1 receives the new total through addStat, whose table mode decides how it is
		// combined.
		addStat(1, progressPoints);
	}
	
	/**
	 * Returns the first of the 49 reward rows whose threshold is above the current points, or -1
	 * once all are reached.
	 */
	private int findNextRewardIndex()
	{
		int found = -1;
		for(int i = 0; i < 49; i++)
		{
			if(Resources.getValue(116, i, 3) > progressPoints)
			{
				found = i;
				break;
			}
		}
		return found;
	}
	
	protected final void onWindowCreated(Widget window, int windowId)
	{
		super.onWindowCreated(window, windowId);
		if(windowId == 6)
		{
			window.find(8).setSize(0, StringTable.getFontHeight(0));
		}
		else if(window.getId() == 8)
		{
			Widget headerW = window.find(6);
			Widget listW = window.findList(44);
			if(!hasBestScore)
			{
				listW.setRows(2);
			}
			for(int i = 0; i < pointsToNextReward; i++)
			{
				Widget cellW = new Widget();
				cellW.loadTemplate(80, 54);
				listW.add(cellW);
			}
			Widget endW = new Widget();
			endW.loadTemplate(80, 52);
			listW.add(endW);
			// For fish-goal lines, each of the three goal icons is replaced by that goal's fish
			// icons.
			if(selectedLineType == 3)
			{
				Widget goalsW = window.findChild(48, -1);
				for(int i = 0; i < 3; i++)
				{
					Widget goalW = goalsW.getChild(i);
					Widget iconW = goalW.find(52);
					Widget fishW = createFishIcons(i, -1);
					goalW.replace(iconW.getPosition(), fishW);
				}
			}
			Widget buttonsW;
			if((buttonsW = window.find(22)) != null)
			{
				window.layout(contentRect, this);
				Widget goalsW = window.find(48);
				int space;
				// Free space between the header and the buttons, less the goals' height, is split
				// so spacer 57 takes half of it minus 2 pixels.
				if((space = buttonsW.getBounds().top - headerW.getBounds().bottom - goalsW.getBounds().getHeight()) > 0)
				{
					window.find(57).setSize(viewWidth, (space >> 1) - 2);
				}
			}
		}
		else if(windowId == 15)
		{
			Widget titleW = window.find(67);
			// Condition 23 is a non-zero rank: success shows the earned cells and any reward
			// widgets, which are then released; failure shows a hint and, for fish-goal lines, the
			// fish still missing.
			if(checkCondition(23))
			{
				if(progressGain > 0)
				{
					Widget cellsW = window.find(63);
					for(int i = 0; i < progressGain; i++)
					{
						Widget cellW = new Widget();
						cellW.loadTemplate(80, 54);
						cellsW.add(cellW);
					}
					if(rewardWidgets != null)
					{
						Widget rewardsW = window.find(65);
						for(int i = 0; i < rewardWidgets.size(); i++)
						{
							rewardsW.add((Widget) rewardWidgets.elementAt(i));
						}
						Widget footerW;
						if((footerW = window.find(66)) != null)
						{
							Widget arrowW = new Widget();
							arrowW.loadTemplate(80, 44);
							footerW.add(arrowW);
						}
					}
					rewardWidgets = null;
				}
				titleW.setText(152);
				Widget panelW = window.find(68);
				panelW.setColor(-1072947132);
				panelW.setFilled(true);
			}
			else
			{
				Widget panelW = window.find(68);
				titleW.setText(153);
				panelW.setColor(-1057030144);
				Widget hintW = new Widget();
				hintW.loadTemplate(80, 70);
				hintW.setText(84);
				Widget rowW = panelW.find(71);
				if(lineType == 3)
				{
					Widget fishW = createFishIcons(0, missingFishMask(player));
					fishW.setAlignment(3);
					rowW.add(fishW);
					rowW.setLayout(2);
					rowW.setAlignment(3);
					rowW.setPadding(0);
					hintW.setAlignment(6);
					hintW.setMargin(6);
					hintW.setPadding(0);
					hintW.setOffset(10, 0);
				}
				rowW.add(hintW);
				panelW.setFilled(true);
			}
		}
		else if(windowId == 12)
		{
			Widget statsW = window.find(58);
			// Three stat rows whose bars command 47 fills when a rod is previewed.
			int[] labelIds = {324, 325, 326};
			for(int i = 0; i < 3; i++)
			{
				Widget statW = new Widget();
				statW.loadLayout(80, 81, 6);
				statsW.add(statW);
				statW.setTitle(labelIds[i]);
			}
		}
		else if(windowId == 31)
		{
			int shownGroups = 0;
			int y = 0;
			// Baits come in three groups of four (group = index / 4); a group header is added the
			// first time the bait index reaches that group's first index.
			for(int bait = 0; bait < 12; bait++)
			{
				if(isUnlocked(bait))
				{
					for(int group = 0; group < 3; group++)
					{
						if(bait >= group << 2 && (shownGroups & 1 << group) == 0)
						{
							Widget headerW = new Widget();
							headerW.loadTemplate(80, 36);
							headerW.setAlignment(3);
							headerW.setLayout(2);
							Widget labelW = new Widget();
							labelW.loadTemplate(80, 30);
							labelW.setText(categoryStringIds[group]);
							labelW.setAlignment(3);
							labelW.setMargin(3);
							headerW.add(labelW);
							y = addListItem(window, headerW, y);
							shownGroups |= 1 << group;
						}
					}
					Widget rowW = new Widget();
					rowW.loadTemplate(80, 36);
					rowW.setLayout(2);
					rowW.setSelectable(false);
					Widget backgroundW = new Widget();
					backgroundW.loadTemplate(80, 26);
					rowW.add(backgroundW);
					Widget markW = new Widget();
					markW.loadTemplate(80, 27);
					// The mark icon depends on how many group headers have been shown so far:
					// masks 1, 3 and 7.
					if(shownGroups == 1)
					{
						markW.setImage(Resources.getIconId(2, 2));
					}
					if(shownGroups == 3)
					{
						markW.setImage(Resources.getIconId(3, 2));
					}
					if(shownGroups == 7)
					{
						markW.setImage(Resources.getIconId(4, 2));
					}
					rowW.add(markW);
					Widget levelW = new Widget();
					levelW.loadTemplate(80, 30);
					// The level label is the bait's position within its group.
					levelW.setText(levelStringIds[bait & 3]);
					levelW.setAlignment(10);
					rowW.add(levelW);
					Widget iconW = new Widget();
					iconW.loadTemplate(80, 27);
					iconW.setImage(Resources.getIconId(13, bait));
					rowW.add(iconW);
					Widget valuesW = new Widget();
					valuesW.loadTemplate(80, 20);
					valuesW.setLayout(4);
					valuesW.setAlignment(20);
					Widget nameW = new Widget();
					nameW.loadTemplate(80, 30);
					nameW.setState(4);
					nameW.setText(Resources.getValue(101, bait, 0));
					valuesW.add(nameW);
					Widget infoW = new Widget();
					infoW.loadTemplate(80, 30);
					infoW.setState(4);
					infoW.setText(Resources.getValue(101, bait, 1));
					valuesW.add(infoW);
					rowW.add(valuesW);
					y = addListItem(window, rowW, y);
				}
			}
		}
		else if(windowId == 29)
		{
			window.find(6).setText(302);
			window.find(15).setText(bonusTextId);
		}
		// wide screens get wider menu buttons
		if((viewWidth << 10) / viewHeight > 1540 && window.getId() == 13)
		{
			int width = viewWidth * 3 / 4;
			Widget[] items = new Widget[10];
			int count = window.collect(15, items, 0);
			for(int i = 0; i < count; i++)
			{
				items[i].setSize(width, 0);
			}
		}
	}
	
	/**
	 * Builds rows for list tables 102, 118 and 115; each row's y comes from the previous
	 * addListItem call.
	 */
	protected final void fillList(Widget list, int listId)
	{
		if(listId == 102)
		{
			int width = Resources.getHeaderValue(layoutTable, 3);
			int height = Resources.getHeaderValue(layoutTable, 4);
			int rows = Resources.getRowCount(listId);
			int y = 0;
			for(int row = 0; row < rows; row++)
			{
				int nameId = Resources.getValue(listId, row, 0);
				int value = Resources.getValue(listId, row, 4);
				int valueId = Resources.getValue(listId, row, 3);
				int format = Resources.getValue(listId, row, 2);
				// Rows with bit 0 of column 5 set are left out of the list.
				if((Resources.getValue(listId, row, 5) & 1) == 0)
				{
					switch(format)
					{
						case 6:
							// Format 6 scales by 1380 / 1024, about 1.35, before formatting as a
							// length.
							StringTable.set(valueId, StringTable.formatLength(value * 1380 >> 10));
							break;
						
						case 7:
							StringTable.set(valueId, StringTable.formatWeight(value));
							break;
						
						case 8:
							StringTable.set(valueId, StringTable.formatTime(value));
							break;
						
						default:
							StringTable.set(valueId, String.valueOf(value));
							break;
					}
					Widget rowW = new Widget();
					rowW.loadLayout(width, height, 34);
					Widget nameW = rowW.getChild(0);
					Widget valueW = rowW.getChild(1);
					nameW.setOffset(8, 0);
					valueW.setOffset(8, 0);
					nameW.setText(nameId);
					valueW.setText(valueId);
					y = addListItem(list, rowW, y);
				}
			}
			return;
		}
		if(listId == 118)
		{
			int width = Resources.getHeaderValue(layoutTable, 3);
			int height = Resources.getHeaderValue(layoutTable, 4);
			int rows = Resources.getRowCount(listId);
			int y = 0;
			for(int row = 0; row < rows; row++)
			{
				int nameId = Resources.getValue(listId, row, 0);
				int valueId = Resources.getValue(listId, row, 2);
				int caught = Resources.getValue(listId, row, 3);
				int legend = Resources.getValue(listId, row, 5);
				Widget rowW = new Widget();
				rowW.loadLayout(width, height, 34);
				rowW.setSelectable(true);
				// Command 54 (0x36) and 55 (0x37) with the row in the upper bits add and remove
				// the row's info box in handleAction.
				rowW.setSelectAction(0x36 | row << 10);
				rowW.setDeselectAction(0x37 | row << 10);
				Widget nameW = rowW.getChild(0);
				Widget valueW = rowW.getChild(1);
				if(legend != 0)
				{
					StringTable.set(valueId, StringTable.get(147));
				}
				else if(caught == 0)
				{
					StringTable.set(valueId, StringTable.get(154));
				}
				else
				{
					int condition = Resources.getValue(listId, row, 4);
					// Only a command 16 condition, a stat threshold, gets a formatted progress
					// value; other caught rows keep their text.
					if((condition & 0x3ff) == 16)
					{
						StringTable.set(valueId, StringTable.format(Resources.getValue(102, OpcodeTable.getIndexArg(condition), 4), OpcodeTable.getValueArg(condition)));
					}
				}
				nameW.setOffset(8, 0);
				valueW.setOffset(8, 0);
				nameW.setText(nameId);
				valueW.setText(valueId);
				y = addListItem(list, rowW, y);
			}
			return;
		}
		if(listId == 115)
		{
			Widget optionsW = list.find(22);
			int count = optionsW.getChildCount();
			for(int i = 0; i < count; i++)
			{
				Widget optionW = optionsW.getChild(i);
				int optionAction = optionW.getAction();
				// Only options running command 28 are line entries; their parameter is the line
				// index.
				if((optionAction & 0x3ff) == 28)
				{
					int line = optionAction >> 10;
					int icon = Resources.getIconId(0, 4);
					if(isLineUnlocked(line))
					{
						// Unlocked lines show the icon that table 77 gives for their best rank.
						icon = Resources.getValue(77, getBestRank(line), 1);
					}
					Widget iconW;
					if((iconW = optionW.getSlot(0)) != null)
					{
						optionW.getCell(iconW.getIndex()).setLayout(2);
						iconW.setImage(icon);
					}
					Widget textW;
					if((textW = optionW.getSlot(1)).getTextId() < 0)
					{
						textW.setText(getLineTypeStringId(line));
					}
				}
			}
		}
	}
	
	protected final void onWindowLayout(int windowId)
	{
		if(windowId == 31)
		{
			Widget root = super.activeWidget;
			Widget listW = root.find(35);
			listW.reset();
			listW.setAlignment(3);
			// In window 31 a tenth of the free width indents each row, and the rest shifts the
			// fourth child by half.
			int width = listW.getBounds().getWidth();
			int space = contentRect.getWidth() - width;
			int indent = space / 10;
			int rest = space - indent;
			int count = listW.getChildCount();
			for(int i = 0; i < count; i++)
			{
				Widget rowW = listW.getChild(i);
				rowW.setPadding(4);
				if(rowW.getChildCount() > 3)
				{
					rowW.getChild(0).setSize(indent, 1);
					rowW.getChild(3).setOffset(rest >> 1, 0);
				}
			}
			root.layout(root.getBounds(), this);
			return;
		}
		if(windowId != 13 && windowId != 14)
		{
			if(windowId == 15)
			{
				Widget root = super.activeWidget;
				root.layout(root.getBounds(), this);
				Widget rowW;
				if((rowW = root.find(79)) != null)
				{
					rowW.setSize(getScreenWidth(), rowW.getBounds().getHeight());
					Widget lineW;
					if((lineW = root.find(76)) != null)
					{
						Widget labelW = lineW.find(77);
						labelW.layout(labelW.getBounds(), this);
						int total = labelW.getBounds().getWidth();
						Widget valueW = lineW.find(80);
						valueW.layout(valueW.getBounds(), this);
						total += valueW.getBounds().getWidth();
						Widget scoreW = root.find(78);
						scoreW.layout(scoreW.getBounds(), this);
						total += StringTable.measure(151, scoreW.getState());
						// Centres the result line on the screen: margin = (screen width - total) /
						// 2, because >> binds after the subtraction.
						int margin = getScreenWidth() - total >> 1;
						Widget spacerW = lineW.find(26);
						spacerW.setSize(margin, spacerW.getBounds().getHeight());
						spacerW.layout(spacerW.getBounds(), this);
					}
					root.layout(root.getBounds(), this);
				}
			}
			return;
		}
		// Menus 13 and 14 give up to three buttons the width of the widest plus 4 px.
		Widget root = super.activeWidget;
		Widget[] buttons = new Widget[3];
		int count = root.collect(50, buttons, 0);
		int maxWidth = 0;
		for(int i = 0; i < count; i++)
		{
			int width;
			if((width = buttons[i].getBounds().getWidth()) > maxWidth)
			{
				maxWidth = width;
			}
		}
		maxWidth += 4;
		for(int i = 0; i < count; i++)
		{
			buttons[i].setSize(maxWidth, 0);
		}
		handleAction(23);
	}
	
	/**
	 * Templates 24, 28 and 29 use icon state 1 for normal, 2 for focused and 3 for disabled, and a
	 * focused row is filled and indented by viewWidth / 24.
	 */
	private void updateHighlight(Widget widget, boolean selected)
	{
		switch(widget.getTemplateId())
		{
			case 24:
			case 28:
			case 29:
				{
					Widget iconW = widget.getChild(0);
					Widget spacerW = widget.find(26);
					if(!widget.isEnabled())
					{
						iconW.setState(3);
					}
					else
					{
						iconW.setState(1);
					}
					if(selected)
					{
						if(iconW.getState() == 1)
						{
							iconW.setState(2);
						}
						widget.setFilled(true);
						spacerW.setSize(viewWidth / 24, 0);
					}
					else
					{
						if(iconW.getState() == 2)
						{
							iconW.setState(1);
						}
						widget.setFilled(false);
						spacerW.setSize(0, 0);
					}
					handleAction(23);
					return;
				}
			
			case 36:
				{
					// Template 36 rows highlight only in windows 10, 11 and 31, and not when their
					// id is 35 or 36.
					if(currentWindow != 11 && currentWindow != 31 && currentWindow != 10)
					{
						break;
					}
					if(widget.getId() != 36 && widget.getId() != 35)
					{
						widget.setColor(-1334006);
						widget.setFilled(selected);
						widget.setSelectable(true);
					}
					break;
				}
			
			default:
				break;
		}
	}
	
	protected final void onWidgetReset(Widget widget)
	{
		super.onWidgetReset(widget);
		updateHighlight(widget, false);
	}
	
	protected final void onWidgetBlur(Widget widget)
	{
		super.onWidgetBlur(widget);
		updateHighlight(widget, false);
	}
	
	protected final void onWidgetFocus(Widget widget)
	{
		super.onWidgetFocus(widget);
		updateHighlight(widget, true);
	}
	
	protected final void updateStrings()
	{
		super.updateStrings();
		// Puts the application's MIDlet-Version property into parameter 0.
		StringTable.setParam(0, ((MIDlet) app).getAppProperty("MIDlet-Version"));
		StringTable.set(294, String.valueOf(7000));
		StringTable.set(295, String.valueOf(15000));
		StringTable.set(296, String.valueOf(25000));
		// In the pause state the line strings are refreshed again.
		if(gameState == 11)
		{
			if(isNormalMode())
			{
				StringTable.link(149, getLineTypeStringId(activeLine));
			}
			selectLine(activeLine);
		}
		Player.refreshStrings();
	}
	
	/**
	 * Ranks the round from 0 to 3, or takes forcedRank when it is not negative, in which case the
	 * goal check and record text are skipped. Goals come from columns 6, 5 and 4 of the line's
	 * row, from easiest to hardest. A rank above the stored best earns the difference of table
	 * 77's column 2 points, except on trial lines.
	 */
	private void finishRound(int forcedRank, Player p)
	{
		boolean byScore = false;
		boolean byWeight = false;
		this.rank = 0;
		if(forcedRank >= 0)
		{
			this.rank = forcedRank;
		}
		else
		{
			int goal1 = Resources.getValue(115, activeLine, 6);
			int goal2 = Resources.getValue(115, activeLine, 5);
			int goal3 = Resources.getValue(115, activeLine, 4);
			switch(lineType)
			{
				case 0:
				case 1:
					{
						byWeight = true;
						int weight = p.getWeight();
						// Lower weight ranks higher here; with goals 300, 200 and 100, a weight of
						// 150 is at most 200 and ranks 2.
						this.rank = weight <= goal3 ? 3 : weight <= goal2 ? 2 : weight <= goal1 ? 1 : 0;
						break;
					}
				
				case 2:
					byScore = true;
					this.rank = rankByScore(p, goal1, goal2, goal3);
					break;
				
				case 3:
					{
						byScore = true;
						int mask1 = Resources.getValue(115, activeLine, 10);
						int mask2 = Resources.getValue(115, activeLine, 9);
						// Fish-goal lines also need every fish in the goal's mask (columns 8, 9,
						// 10) to have been caught.
						this.rank = meetsGoal(p, goal3, Resources.getValue(115, activeLine, 8)) ? 3 : meetsGoal(p, goal2, mask2) ? 2 : meetsGoal(p, goal1, mask1) ? 1 : 0;
						break;
					}
				
				case 4:
					byScore = true;
					this.rank = rankByScore(p, goal1, goal2, goal3);
					break;
				
				case 5:
					byScore = true;
					this.rank = rankByScore(p, goal1, goal2, goal3);
					break;
				
				default:
					break;
			}
			newRecord = false;
			StringBuffer buffer = new StringBuffer();
			if(byScore)
			{
				int score = p.getScore();
				checkBestScore(score, 1, buffer);
				buffer.append(score);
			}
			else if(byWeight)
			{
				int weight = p.getWeight();
				checkBestScore(weight, -1, buffer);
				buffer.append(formatScore(0, weight));
			}
			// String 151 holds the result, with the new-record word first when a record was set.
			StringTable.set(151, buffer.toString());
		}
		int base = activeLine * 7;
		int oldRank = lineStats[base + 1];
		int newRank = this.rank;
		progressGain = 0;
		if(newRank > oldRank)
		{
			if(!trialMode)
			{
				int oldPoints = Resources.getValue(77, oldRank, 2);
				progressGain = Resources.getValue(77, newRank, 2) - oldPoints;
				// Command 56 (0x38) with the gain in its upper bits reaches addProgress through
				// handleAction.
				handleAction(0x38 | progressGain << 10);
			}
			lineStats[base + 1] = this.rank;
		}
		updateStatistics(this.rank);
	}
	
	/**
	 * Counts the round by line type and rank, then recomputes completion percentages and sweeps
	 * the achievement rows.
	 */
	private void updateStatistics(int rank)
	{
		switch(lineType)
		{
			case 0:
			case 1:
				addStat(10, 1);
				break;
			
			case 4:
				addStat(11, 1);
				break;
			
			case 5:
				addStat(12, 1);
				break;
			
			default:
				addStat(9, 1);
				break;
		}
		addStat(7, 1);
		if(rank == 0)
		{
			addStat(15, 1);
		}
		else if(rank == 1)
		{
			addStat(16, 1);
		}
		else if(rank == 2)
		{
			addStat(17, 1);
		}
		else if(rank == 3)
		{
			addStat(18, 1);
		}
		if(newRecord)
		{
			addStat(13, 1);
		}
		int rankSum = 0;
		int base = 0;
		for(int i = 0; i < 50; i++)
		{
			rankSum += lineStats[base + 1];
			base += 7;
		}
		// Each of the 50 lines can reach rank 3, so 150 is full completion; a rank sum of 75 gives
		// 50.
		addStat(2, rankSum * 100 / 150);
		for(int i = 0; i < 24; i++)
		{
			achievementIndex = i;
			checkAchievements();
		}
		int caught = 0;
		for(int i = 0; i < 24; i++)
		{
			if(Resources.getValue(118, i, 5) != 0)
			{
				caught++;
			}
		}
		// Rows with a recorded time count as caught; 23 of them already give 100, and the value is
		// capped there.
		addStat(3, Math.min(100, caught * 100 / 23));
		int found = -1;
		for(int i = 0; i < 49; i++)
		{
			if(Resources.getValue(116, i, 3) >= progressPoints)
			{
				found = i;
				break;
			}
		}
		int rewards = found;
		if(found < 0)
		{
			rewards = 49;
		}
		addStat(4, rewards * 100 / 49);
		// 222 is the sum of the three maxima: 49 rewards, 23 caught rows and 150 rank points.
		addStat(0, (rewards + caught + rankSum) * 100 / 222);
		// Each pass of 24 calls visits every row once unless a cooldown is running, which the
		// calls count down instead.
		for(int i = 0; i < 24; i++)
		{
			achievementIndex = i;
			checkAchievements();
		}
		achievementIndex = 0;
	}
	
	/**
	 * direction 1 keeps the higher value and -1 the lower; a stored best of 0 counts as none. With
	 * best 120 and a weight of 100 at direction -1, -120 < -100, so 100 becomes the record.
	 */
	private void checkBestScore(int score, int direction, StringBuffer text)
	{
		int best;
		if((best = getBestScore(activeLine)) == 0 || best * direction < score * direction)
		{
			lineStats[3 + activeLine * 7] = score;
			newRecord = true;
		}
		if(newRecord)
		{
			text.append(StringTable.get(83));
			text.append(" ");
		}
	}
	
	private static int rankByScore(Player p, int goal1, int goal2, int goal3)
	{
		int score;
		if((score = p.getScore()) >= goal3)
		{
			return 3;
		}
		if(score >= goal2)
		{
			return 2;
		}
		if(score >= goal1)
		{
			return 1;
		}
		return 0;
	}
	
	/**
	 * Bit i is set when fish type i was not caught; bits above the 12 types are always set.
	 */
	private static int missingFishMask(Player p)
	{
		int mask = 0;
		int[] counts = p.getCaughtCounts();
		for(int i = 0; i < 12; i++)
		{
			if(counts[i] > 0)
			{
				mask |= 1 << i;
			}
		}
		return ~mask;
	}
	
	/**
	 * True only when no required fish is missing and the score reaches the goal.
	 */
	private boolean meetsGoal(Player p, int score, int requiredFish)
	{
		if((missingFishMask(p) & requiredFish) != 0)
		{
			return false;
		}
		if(p.getScore() < score)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * A bait counts as unlocked when earned, granted by a trial line, or when debug option 1 is
	 * on.
	 */
	public final boolean isUnlocked(int index)
	{
		int bit = 1 << index;
		return ((unlockedBaitMask | trialUnlockMask) & bit) == bit || isDebugOption(1);
	}
	
	/**
	 * After one command key is taken, the other direction keys are dropped so a frame yields one
	 * input.
	 */
	private void clearDirectionKeys()
	{
		consumeKey(129);
		consumeKey(520);
		consumeKey(8196);
		consumeKey(2050);
		consumeKey(1040);
	}
	
	protected final void tick()
	{
		switch(gameState)
		{
			case 1:
				if(skipState == gameState)
				{
					setGameState(2);
				}
				break;
			
			case 2:
				// The intro waits here until condition 5 holds, running command 9 on each frame
				// until then.
				if(!checkCondition(5))
				{
					handleAction(9);
					break;
				}
				setGameState(3);
				break;
			
			case 3:
				{
					if(!isTimerDone(0) && skipState != gameState)
					{
						break;
					}
					// Progress and resources are loaded when the intro ends, before the menu state
					// is chosen.
					resetGame();
					if(checkCondition(6))
					{
						setGameState(4);
						break;
					}
					setOption(3, menuSelection);
					setGameState(5);
					break;
				}
			
			case 6:
				if(!isTimerDone(0) && skipState != gameState)
				{
					break;
				}
				setGameState(7);
				break;
			
			case 7:
				if(!isTimerDone(1) && skipState != gameState)
				{
					break;
				}
				showResults();
				break;
			
			default:
				break;
		}
		if(currentWindow == 6)
		{
			if(transition >= 1024)
			{
				Resources.prefetch(55);
				Resources.prefetch(34);
				Resources.prefetch(12);
			}
		}
		// The play loop runs only when no game window (ids 5, 7, 11, 13, 15) is the active widget.
		if(!isGameWindow(super.activeWidget))
		{
			if(gameState != 9 && gameState != 10 && demoIndex < 0)
			{
				updateWorld(1024);
			}
			else
			{
				// Button availability is refreshed every frame, before handleTouch can read it.
				boolean[] enabled = buttonEnabled;
				enabled[0] = getPowerLevel(0) == 2;
				enabled[1] = getPowerLevel(1) == 2;
				enabled[2] = getPowerLevel(2) == 2;
				enabled[9] = (player.getFlags() & 1) != 0 && player.canReel();
				enabled[8] = isNormalMode() && !player.isBusy();
				enabled[10] = true;
				enabled[11] = true;
				boolean steering = player.getMode() == 1;
				enabled[3] = steering;
				enabled[5] = steering;
				enabled[4] = steering;
				enabled[6] = steering;
				enabled[7] = true;
				if(gameState == 9)
				{
					int input = 0;
					// Only one command per frame: the first key found wins, and steering keys
					// count only while hooked.
					if(player.isControllable())
					{
						if(consumeKey(1040))
						{
							input = 1024;
							clearDirectionKeys();
						}
						else if(consumeKey(129))
						{
							input = 64;
							clearDirectionKeys();
						}
						else if(consumeKey(8196))
						{
							input = 128;
							clearDirectionKeys();
						}
						else if(player.isHooked())
						{
							if(consumeKey(520))
							{
								input = 256;
							}
							else if(consumeKey(2050))
							{
								input = 512;
							}
						}
					}
					player.setInput(input);
				}
				// frame time is 10-bit fixed point; whole ticks are run one by one below
				frameSpeed = player.getSpeed();
				frameAccumulator += frameSpeed;
				// With speed 1536, one frame reaches 1536: one tick, 512 left; the next frame
				// reaches 2048: two ticks, 0 left.
				if(frameAccumulator >= 1024)
				{
					pendingTicks = frameAccumulator >> 10;
					frameAccumulator &= 0x3ff;
					frameSpeed = MathUtil.clamp(frameSpeed, 1843, 1843);
				}
				updateWorld(1024);
				while(--pendingTicks >= 0)
				{
					tickCount++;
					if(gameState == 9)
					{
						// Held directions are added only while the catch goes on; updateCatch
						// returns true once it has ended the catch.
						if(!updateCatch(player))
						{
							if(isUpHeld())
							{
								player.addInput(2);
							}
							if(isDownHeld())
							{
								player.addInput(4);
							}
							if(isLeftHeld())
							{
								player.addInput(16);
							}
							if(isRightHeld())
							{
								player.addInput(32);
							}
						}
					}
					else if(gameState == 10)
					{
						updateCatch(player);
					}
					int count = players.length;
					for(int i = 0; i < count; i++)
					{
						Player other;
						if((other = players[i]) != null)
						{
							other.update(playerListener);
						}
					}
					// Runs once per round in normal mode when the player reaches state 3, and
					// ranks the round unless updateCatch already did.
					if(!finishHandled && player.getState() == 3 && isNormalMode())
					{
						if(!finishHandled)
						{
							if(player.getState() != 3)
							{
								player.forceEnd();
							}
							if(!resultRecorded)
							{
								finishRound(-1, player);
							}
						}
						finishHandled = true;
					}
					if(gameState == 9)
					{
						if(player.hasEvent(16))
						{
							// A shake of 255 gives paintHud an amplitude of 4 px, decaying by 8
							// per paint over about 32 paints.
							shakeAmount = 255;
							addStat(6, 1);
							incrementLineStat(5, 1);
						}
						if(player.hasEvent(8))
						{
							addStat(21, player.getCatchCount(true));
							addStat(19, player.getPerfectCount(true));
							addStat(20, player.getMaxCombo());
						}
						if(player.getState() == 2)
						{
							addStat(22, player.getDepth());
						}
						if(player.hasBonus())
						{
							player.clearBonus();
						}
						int fish;
						if((fish = player.getCaughtFish()) >= 0)
						{
							addStat(5, 1);
							// Stats 25, 26 and 27 count catches of fish types 0-3, 4-7 and 8 and
							// above.
							if(fish < 4)
							{
								addStat(25, 1);
							}
							else if(fish < 8)
							{
								addStat(26, 1);
							}
							else
							{
								addStat(27, 1);
							}
						}
					}
					switch(gameState)
					{
						case 9:
						case 10:
							if(gameState == 9)
							{
								checkAchievements();
							}
							if(gameState == 10)
							{
								// In the non-normal modes only row 19 and the ones after it are
								// tested.
								achievementIndex = 19;
								checkAchievements();
							}
							// Player states 3 and 4 end the round; state 12 saves and moves on to
							// the results.
							if(player.getState() != 3 && player.getState() != 4)
							{
								continue;
							}
							setGameState(12);
							continue;
						
						default:
							continue;
					}
				}
				updateWorld(frameAccumulator);
			}
		}
		if(isDebugOption(0))
		{
			int frames = super.frameCount;
			int millis = super.frameMillis;
			debugText.setLength(0);
			debugText.append(frames);
			debugText.append('(');
			debugText.append(millis);
			debugText.append(')');
			StringTable.set(316, debugText.toString());
		}
		if(isDebugOption(5))
		{
			StringTable.set(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
		}
		super.tick();
	}
	
	/**
	 * When focus or the application is lost: the results state with the pause menu current or just
	 * closed pauses through command 35, play pauses through command 36, and otherwise the results
	 * state opens window 16 unless it is already open.
	 */
	public final synchronized void onPause()
	{
		check:
		{
			if(gameState == 8)
			{
				if(currentWindow == 5)
				{
					handleAction(35);
					break check;
				}
				if(lastWindow == 5)
				{
					handleAction(35);
					break check;
				}
			}
			if(gameState != 9 && gameState != 10)
			{
				if(gameState == 8)
				{
					if(currentWindow != 16)
					{
						resetInput();
						handleAction(33);
					}
				}
			}
			else
			{
				resetInput();
				handleAction(36);
			}
		}
		if(gameState == 9 || gameState == 11)
		{
			pausePending = true;
		}
	}
	
	/**
	 * Tests one achievement row per call: an untimed row whose column 4 condition holds gets the
	 * seconds since startTime in column 5, starts a 90-call cooldown and shows its name in notice
	 * widget 74.
	 */
	private void checkAchievements()
	{
		if(achievementCooldown <= 0)
		{
			int[] table = Resources.getTable(118);
			int base = achievementIndex * 7;
			if(table[base + 5] == 0 && checkCondition(table[base + 4]))
			{
				achievementCooldown = 90;
				int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);
				Resources.setValue(118, achievementIndex, 5, seconds);
				int nameId = Resources.getValue(118, achievementIndex, 0);
				Widget noticeW;
				if((noticeW = super.activeWidget.find(74)) != null)
				{
					noticeW.setTitle(nameId);
					noticeW.setLayout(4);
				}
			}
			achievementIndex++;
			if(achievementIndex >= 24)
			{
				achievementIndex = 0;
			}
			return;
		}
		achievementCooldown--;
	}
	
	public void shutdown()
	{
		releaseResources();
		saveProgress();
		saveLineStats();
		super.shutdown();
	}
	
	/**
	 * The low 10 bits pick the condition and the upper bits carry its argument; unknown codes go
	 * to the base class.
	 */
	public final boolean checkCondition(int code)
	{
		int arg = code >> 10;
		switch(code & 0x3ff)
		{
			case 8:
				if(gameState > 3)
				{
					return true;
				}
				return false;
			
			case 11:
				// Window 3 as the last window counts only outside the pause state.
				if(lastWindow == 3 && lastWindow == arg)
				{
					if(gameState != 11)
					{
						return true;
					}
					return false;
				}
				if(lastWindow == arg)
				{
					return true;
				}
				return false;
			
			case 12:
				if(achievementCooldown > 0)
				{
					return true;
				}
				return false;
			
			case 16:
				if(Resources.getValue(102, OpcodeTable.getIndexArg(code), 4) >= OpcodeTable.getValueArg(code))
				{
					return true;
				}
				return false;
			
			case 17:
				return hasBestScore;
			
			case 18:
				return hasUnlockedLineInGroup(arg);
			
			case 19:
				return isLineUnlocked(arg);
			
			case 20:
				{
					int count = 0;
					for(int i = 0; i < 4; i++)
					{
						if(isRodUnlocked(i))
						{
							count++;
						}
					}
					// True when more than one of the four rods is unlocked, outside trial lines.
					if(!trialMode && count > 1)
					{
						return true;
					}
					return false;
				}
			
			case 21:
				return isRodUnlocked(arg);
			
			case 22:
				// True when the line after the active one exists and is unlocked.
				if(nextLine(activeLine) >= 0)
				{
					return true;
				}
				return false;
			
			case 23:
				if(rank != 0)
				{
					return true;
				}
				return false;
			
			case 24:
				if(rank == 0)
				{
					return true;
				}
				return false;
			
			case 25:
				if(rewardWidgets != null)
				{
					return true;
				}
				return false;
			
			case 26:
				return hasNextReward;
			
			case 27:
				if(rank == arg)
				{
					return true;
				}
				return false;
			
			case 28:
				if(getBestRank(arg) > 0)
				{
					return true;
				}
				return false;
			
			case 29:
				return newRecord;
			
			case 30:
				if(AppConfig.link != null && (AppConfig.link == null || !AppConfig.link.equals("none")))
				{
					return true;
				}
				return false;
			
			default:
				return super.checkCondition(code);
		}
	}
	
	public final byte[] getLevelBytes(int index)
	{
		return levelBytes[index];
	}
	
	public final byte[] getExtraBytes(int index)
	{
		return extraBytes[index];
	}
	
	/**
	 * Column 11 of the line's row names a byte resource; a negative value means the line has none
	 * and null is returned.
	 */
	public static byte[] loadLineResource(int line)
	{
		int resource;
		if((resource = Resources.getValue(115, line, 11)) >= 0)
		{
			return Resources.loadBytes(resource);
		}
		return null;
	}
	
	private int getBestRank(int line)
	{
		return lineStats[1 + line * 7];
	}
	
	private int nextLine(int line)
	{
		if(++line < 50 && isLineUnlocked(line))
		{
			return line;
		}
		return -1;
	}
	
	private boolean isLineUnlocked(int line)
	{
		int reward;
		// Column 14 names the reward row that unlocks the line; a negative value means the line is
		// always open.
		if((reward = Resources.getValue(115, line, 14)) < 0)
		{
			return true;
		}
		int required = Resources.getValue(116, reward, 3);
		boolean reached = progressPoints >= required;
		boolean debug = isDebugOption(1);
		if(!reached && !debug)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Column 1 of table 102 selects how a value is combined: 3 keeps the larger, 4 overwrites, and
	 * anything else adds. The long total caps at Integer.MAX_VALUE, so 2147483000 plus 1000 stays
	 * at the maximum.
	 */
	private static void addStat(int stat, int value)
	{
		int mode = Resources.getValue(102, stat, 1);
		long total = Resources.getValue(102, stat, 4);
		switch(mode)
		{
			case 3:
				if(value > total)
				{
					total = value;
				}
				break;
			
			case 4:
				total = value;
				break;
			
			default:
				total += value;
				break;
		}
		if(total > Integer.MAX_VALUE)
		{
			total = Integer.MAX_VALUE;
		}
		Resources.setValue(102, stat, 4, (int) total);
	}
	
	/**
	 * Mode 0 is a normal round, 1 and 2 challenge rounds, and 3 practice; only a normal round
	 * changes activeLine and lineType and counts a start.
	 */
	private void startLine(int mode, int line)
	{
		demoIndex = -1;
		challengeMode = mode == 2 || mode == 1;
		practiceMode = mode == 3;
		if(isNormalMode())
		{
			activeLine = line;
			lineType = Resources.getValue(115, line, 0);
			StringTable.link(149, getLineTypeStringId(activeLine));
			incrementLineStat(2, 1);
		}
		int firstOption = optionValues[0];
		int secondOption = optionValues[1];
		// Trial lines, with column 2 equal to 0, force the first option to 0.
		if(Resources.getValue(115, line, 2) == 0)
		{
			firstOption = 0;
		}
		setupLine(line, mode, firstOption, secondOption);
		int type = Resources.getValue(115, line, 0);
		int style = -1;
		// Line types 4 and 5 give player styles 2 and 4; all other types use -1.
		if(type == 4)
		{
			style = 2;
		}
		else if(type == 5)
		{
			style = 4;
		}
		player.setStyle(style);
		if(line == 6)
		{
			player.addFlag(2048);
		}
	}
	
	/**
	 * Resets the per-round flags, sets trial data for normal-mode lines and reads the zone from
	 * the scene table named by column 7 of the scene's row.
	 */
	public void setupLine(int line, int mode, int firstOption, int secondOption)
	{
		achievementCooldown = 0;
		trialUnlockMask = 0;
		resultRecorded = false;
		finishHandled = false;
		practiceMode = mode == 3;
		if(isNormalMode())
		{
			int groups = 0;
			for(int i = 0; i < 6; i++)
			{
				if(hasUnlockedLineInGroup(i))
				{
					groups |= 1 << i;
				}
			}
			trialMode = Resources.getValue(115, line, 2) == 0;
			if(trialMode)
			{
				trialUnlockMask |= Resources.getValue(115, line, 10);
				trialUnlockMask |= Resources.getValue(115, line, 9);
				trialUnlockMask |= Resources.getValue(115, line, 8);
				StringTable.link(135, Resources.getValue(115, line, 12));
				StringTable.link(136, Resources.getValue(115, line, 13));
			}
		}
		int scene = Resources.getValue(115, line, 1);
		int zoneRow = Resources.getValue(115, line, 7);
		int zoneTable = Resources.getValue(107, scene, 7);
		if(zoneRow >= 0)
		{
			zoneValue = Resources.getValue(zoneTable, zoneRow, 0);
			zoneLimit = Resources.getValue(zoneTable, zoneRow, 1);
			return;
		}
		zoneValue = -1;
		zoneLimit = -1;
	}
	
	/**
	 * Reuses condition 19 (0x13) with the line in the upper bits, which is isLineUnlocked.
	 */
	private boolean hasUnlockedLineInGroup(int group)
	{
		for(int line = 0; line < 50; line++)
		{
			if(group == Resources.getValue(115, line, 2))
			{
				if(checkCondition(0x13 | line << 10))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds one to the given slot of the active line's seven stats.
	 */
	private void incrementLineStat(int index, int amount)
	{
		int position = activeLine * 7 + index;
		lineStats[position]++;
	}
	
	/**
	 * Prepares the menu strings for a line: type name, goal texts 84 to 86, best score, and the
	 * next reward with how many points it still needs.
	 */
	private void selectLine(int line)
	{
		selectedLine = line;
		selectedLineType = Resources.getValue(115, line, 0);
		trialMode = Resources.getValue(115, line, 2) == 0;
		if(trialMode)
		{
			StringTable.link(327, Resources.getValue(115, line, 15));
		}
		bonusTextId = Resources.getValue(115, line, 12);
		StringTable.set(27, StringTable.get(getLineTypeStringId(line)));
		int goal1 = Resources.getValue(115, line, 6);
		int goal2 = Resources.getValue(115, line, 5);
		int goal3 = Resources.getValue(115, line, 4);
		setGoalString(84, selectedLineType, goal1);
		setGoalString(85, selectedLineType, goal2);
		setGoalString(86, selectedLineType, goal3);
		int best = getBestScore(line);
		hasBestScore = best > 0;
		if(hasBestScore)
		{
			StringTable.setParam(8, formatScore(selectedLineType, best));
		}
		pointsToNextReward = 0;
		hasNextReward = false;
		int index;
		// Trial lines show no next reward.
		if(!trialMode && (index = findNextRewardIndex()) >= 0)
		{
			pointsToNextReward = Resources.getValue(116, index, 3) - progressPoints;
			int textType = -1;
			String text = "";
			hasNextReward = true;
			int lineId;
			if((lineId = Resources.getValue(116, index, 0)) > 0)
			{
				int region = Resources.getValue(115, lineId, 2);
				int level = Resources.getValue(115, lineId, 3);
				if(lineId == 21)
				{
					level = 6;
				}
				textType = 2;
				text = new StringBuffer().append(StringTable.get(Resources.getValue(45, region, 0))).append("-").append(level).toString();
			}
			int rodId;
			if((rodId = Resources.getValue(116, index, 1)) > 0)
			{
				int nameId = Resources.getValue(112, rodId, 0);
				textType = 3;
				text = StringTable.get(nameId);
			}
			int baitId;
			if((baitId = Resources.getValue(116, index, 2)) > 0)
			{
				int nameId = Resources.getValue(101, baitId, 0);
				textType = 4;
				text = StringTable.get(nameId);
			}
			StringTable.setParam(textType, text);
			StringTable.link(28, textType);
		}
	}
	
	/**
	 * goal 0, 1 and 2 read columns 10, 9 and 8, the same masks finishRound checks; mask -1 shows
	 * every fish in the goal.
	 */
	private Widget createFishIcons(int goal, int mask)
	{
		int fish = Resources.getValue(115, activeLine, 10 - goal) & mask;
		Widget groupW = new Widget();
		groupW.loadTemplate(80, 50);
		for(int i = 0; i < 12; i++)
		{
			if((fish >> i & 1) != 0)
			{
				Widget iconW = new Widget();
				iconW.loadTemplate(80, 55);
				iconW.setImage(Resources.getIconId(13, i));
				groupW.add(iconW);
			}
		}
		return groupW;
	}
	
	private static int getLineTypeStringId(int line)
	{
		switch(Resources.getValue(115, line, 0))
		{
			case 0:
				return 38;
			
			case 1:
				return 37;
			
			case 2:
				return 39;
			
			case 3:
				return 40;
			
			case 4:
				return 41;
			
			case 5:
				return 42;
			
			default:
				return -1;
		}
	}
	
	/**
	 * Ends the catch when the player is inactive and no target is found within zoneLimit; the main
	 * player's round is ranked once, in normal mode.
	 */
	private boolean updateCatch(Player p)
	{
		if(!p.isActive() && p.findTarget(zoneLimit) < 0)
		{
			p.stop();
			if(isNormalMode() && !resultRecorded && p == player)
			{
				finishRound(-1, p);
				resultRecorded = true;
			}
			p.finish(playerListener);
			return true;
		}
		return false;
	}
	
	private int getBestScore(int line)
	{
		return lineStats[line * 7 + 3];
	}
	
	/**
	 * Weight types scale the value by 61440 / 1024 = 60 before formatting, so 5 becomes 300.
	 */
	private String formatScore(int type, int value)
	{
		if(isWeightMode(type))
		{
			return StringTable.formatWeight(value * 61440 >> 10);
		}
		return String.valueOf(value);
	}
	
	private void setGoalString(int stringId, int type, int value)
	{
		if(value == 0)
		{
			StringTable.set(stringId, "");
			return;
		}
		String text = formatScore(type, value);
		if(isWeightMode(type))
		{
			// Weight goals have their last character replaced by "0".
			text = new StringBuffer().append(text.substring(0, text.length() - 1)).append("0").toString();
		}
		StringTable.set(stringId, text);
	}
	
	private boolean isRodUnlocked(int rod)
	{
		if((unlockedRodMask & 1 << rod) == 0 && !isDebugOption(1))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Reloads saved data and reseeds the random generator; resource 76 is loaded before
	 * layoutButtons, which does nothing without it, and glyphLines is loaded for drawGlyph.
	 */
	public void resetGame()
	{
		loadProgress();
		loadLineStats();
		sound.setVolume(127);
		resetWindows();
		MathUtil.setSeed((int) System.currentTimeMillis());
		Resources.load(76);
		glyphLines = Resources.loadBytes(9);
		layoutButtons();
	}
	
	protected final void onDataReset(boolean cleared)
	{
		super.onDataReset(cleared);
		if(cleared)
		{
			// A cleared data set restores the defaults for settings 0, 1 and 4.
			setSetting(0, 0);
			setSetting(1, 0);
			setSetting(4, 1);
		}
	}
	
	/**
	 * Starts from zeroed stats, so with no record every line has rank 0 and no best score; the
	 * record's leading line count is read and skipped.
	 */
	private void loadLineStats()
	{
		lineStats = new int[350];
		levelBytes = new byte[50][];
		DataInputStream stream;
		if((stream = Resources.openRecord(2)) != null)
		{
			try
			{
				stream.readUnsignedShort();
				Resources.readInts(stream, lineStats);
			}
			catch(Exception e)
			{
				return;
			}
			finally
			{
				Resources.close(stream);
			}
			return;
		}
	}
	
	private void loadProgress()
	{
		// Defaults before the record is read: rod 0 and baits 0, 1, 4 and 8.
		unlockedRodMask = 1;
		unlockedBaitMask = 0;
		unlockedBaitMask |= 1;
		unlockedBaitMask |= 2;
		unlockedBaitMask |= 0x10;
		unlockedBaitMask |= 0x100;
		progressPoints = 0;
		DataInputStream stream;
		if((stream = Resources.openRecord(1)) != null)
		{
			try
			{
				unlockedBaitMask |= stream.readInt();
				unlockedRodMask |= stream.readInt();
				progressPoints |= stream.readInt();
				int statCount;
				// A stat block of a size other than 28 is skipped, 4 bytes per entry, and the
				// table keeps its values.
				if((statCount = stream.readUnsignedShort()) != 28)
				{
					Resources.skip(stream, statCount << 2);
				}
				else
				{
					for(int i = 0; i < statCount; i++)
					{
						Resources.setValue(102, i, 4, stream.readInt());
					}
				}
				int fishCount;
				// A fish block of a size other than 24 is skipped a byte per entry.
				if((fishCount = stream.readUnsignedShort()) != 24)
				{
					Resources.skip(stream, fishCount);
				}
				else
				{
					for(int i = 0; i < fishCount; i++)
					{
						Resources.setValue(118, i, 5, stream.readByte());
					}
				}
			}
			catch(Exception e)
			{
				return;
			}
			finally
			{
				Resources.close(stream);
			}
		}
		else
		{
			// Without a record the stat totals and catch times start at zero.
			for(int i = 0; i < 28; i++)
			{
				Resources.setValue(102, i, 4, 0);
			}
			for(int i = 0; i < 24; i++)
			{
				Resources.setValue(118, i, 5, 0);
			}
		}
	}
	
	public void showResults()
	{
		setGameState(8);
		playMusic(6, 1);
		adjustWindowFont();
	}
	
	/**
	 * Sets row 26, column 18 of table 80 to viewWidth * 20 / 480, which is 10 for a 240 px view.
	 */
	private void adjustWindowFont()
	{
		if(Resources.isLoaded(80))
		{
			Resources.setValue(80, 26, 18, viewWidth * 20 / 480);
		}
	}
	
	/**
	 * Writes three ints (bait mask, rod mask, points), then a count of 28 and 28 stat ints, then a
	 * count of 24 and 24 bytes: the layout loadProgress reads.
	 */
	private void saveProgress()
	{
		if(Resources.isStorageAvailable())
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(140);
			DataOutputStream out = new DataOutputStream(bytes);
			try
			{
				out.writeInt(unlockedBaitMask);
				out.writeInt(unlockedRodMask);
				out.writeInt(progressPoints);
				out.writeShort(28);
				for(int i = 0; i < 28; i++)
				{
					out.writeInt(Resources.getValue(102, i, 4));
				}
				out.writeShort(24);
				for(int i = 0; i < 24; i++)
				{
					out.writeByte(Resources.getValue(118, i, 5));
				}
			}
			catch(Exception e) { }
			finally
			{
				Resources.close(out);
			}
			writeRecord(1, bytes.toByteArray());
		}
	}
	
	/**
	 * Writes a short 50 followed by all 350 stat ints, the layout loadLineStats reads.
	 */
	private void saveLineStats()
	{
		if(Resources.isStorageAvailable() && lineStats != null)
		{
			int size = 1 + (lineStats.length << 2);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
			DataOutputStream out = new DataOutputStream(bytes);
			try
			{
				out.writeShort(50);
				int length = lineStats.length;
				for(int i = 0; i < length; i++)
				{
					out.writeInt(lineStats[i]);
				}
			}
			catch(Exception e) { }
			finally
			{
				Resources.close(out);
			}
			writeRecord(2, bytes.toByteArray());
		}
	}
	
	public final boolean isNormalMode()
	{
		if(!challengeMode && !practiceMode && demoIndex < 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Draws characters from line segments on a 3x3 grid. Grid point p lies in column p % 3 and row
	 * p / 3, spaced half a glyph size apart, and characters advance by 1.5 sizes. Anchor bit 1
	 * centres the text and 8 right-aligns it horizontally, while 2 centres it and 0x20
	 * bottom-aligns it vertically.
	 */
	private void drawText(Canvas2D canvas, char[] text, int length, int width, int height, int x, int y, int anchor)
	{
		// glyphs are drawn on a 3x3 point grid; sizes are 10-bit fixed point
		for(int i = 0; i < 3; i++)
		{
			// width is 10-bit fixed point, so >> 11 gives half a glyph in pixels: a 6144 (6 px)
			// glyph has columns at 0, 3 and 6.
			int offset = i * width >> 11;
			glyphX[i] = offset;
			glyphX[i + 3] = offset;
			glyphX[i + 6] = offset;
		}
		for(int i = 0; i < 3; i++)
		{
			int offset = i * height >> 11;
			glyphY[i * 3] = offset;
			glyphY[i * 3 + 1] = offset;
			glyphY[i * 3 + 2] = offset;
		}
		int step = width * 1536 >> 10;
		int penX = x << 10;
		int penY = y << 10;
		if((anchor & 1) != 0)
		{
			// Centring subtracts half the text width minus the last gap: three 6 px glyphs give
			// (27648 - 3072) / 2 = 12288, a 12 px shift.
			penX -= (length * width * 1536 >> 10) - (step - width) >> 1;
		}
		else if((anchor & 8) != 0)
		{
			penX -= (length * width * 1536 >> 10) - (step - width);
		}
		if((anchor & 2) != 0)
		{
			penY -= height >> 1;
		}
		else if((anchor & 0x20) != 0)
		{
			penY -= height + 1;
		}
		for(int i = 0; i < length; i++)
		{
			drawGlyph(canvas, text[i], penX >> 10, penY >> 10);
			penX += step;
		}
	}
	
	private void drawGlyph(Canvas2D canvas, char character, int x, int y)
	{
		// start and end of the glyph's point pairs in the line table
		int start = 0;
		int end = 0;
		switch(character)
		{
			case '+':
				start = 242;
				end = 245;
				break;
			
			case ',':
			case '-':
				start = 246;
				end = 247;
				break;
			
			case '.':
				start = 240;
				end = 241;
				break;
			
			case '0':
				start = 102;
				end = 109;
				break;
			
			case '1':
				start = 64;
				end = 69;
				break;
			
			case '2':
				start = 190;
				end = 199;
				break;
			
			case '3':
				start = 200;
				end = 207;
				break;
			
			case '4':
				start = 208;
				end = 213;
				break;
			
			case '5':
				start = 138;
				end = 147;
				break;
			
			case '6':
				start = 214;
				end = 223;
				break;
			
			case '7':
				start = 224;
				end = 227;
				break;
			
			case '8':
				start = 8;
				end = 17;
				break;
			
			case '9':
				start = 228;
				end = 235;
				break;
			
			case ':':
				start = 236;
				end = 239;
				break;
			
			case 'A':
			case 'a':
				start = 0;
				end = 7;
				break;
			
			case 'B':
			case 'b':
				start = 8;
				end = 17;
				break;
			
			case 'C':
			case 'c':
				start = 18;
				end = 23;
				break;
			
			case 'D':
			case 'd':
				start = 24;
				end = 33;
				break;
			
			case 'E':
			case 'e':
				start = 34;
				end = 41;
				break;
			
			case 'F':
			case 'f':
				start = 42;
				end = 47;
				break;
			
			case 'G':
			case 'g':
				start = 48;
				end = 57;
				break;
			
			case 'H':
			case 'h':
				start = 58;
				end = 63;
				break;
			
			case 'I':
			case 'i':
				start = 64;
				end = 69;
				break;
			
			case 'J':
			case 'j':
				start = 70;
				end = 75;
				break;
			
			case 'K':
			case 'k':
				start = 76;
				end = 83;
				break;
			
			case 'L':
			case 'l':
				start = 84;
				end = 87;
				break;
			
			case 'M':
			case 'm':
				start = 88;
				end = 95;
				break;
			
			case 'N':
			case 'n':
				start = 96;
				end = 101;
				break;
			
			case 'O':
			case 'o':
				start = 102;
				end = 109;
				break;
			
			case 'P':
			case 'p':
				start = 110;
				end = 117;
				break;
			
			case 'Q':
			case 'q':
				start = 118;
				end = 127;
				break;
			
			case 'R':
			case 'r':
				start = 128;
				end = 137;
				break;
			
			case 'S':
			case 's':
				start = 138;
				end = 147;
				break;
			
			case 'T':
			case 't':
				start = 148;
				end = 151;
				break;
			
			case 'U':
			case 'u':
				start = 152;
				end = 157;
				break;
			
			case 'V':
			case 'v':
				start = 158;
				end = 165;
				break;
			
			case 'W':
			case 'w':
				start = 166;
				end = 173;
				break;
			
			case 'X':
			case 'x':
				start = 174;
				end = 177;
				break;
			
			case 'Y':
			case 'y':
				start = 178;
				end = 183;
				break;
			
			case 'Z':
			case 'z':
				start = 184;
				end = 189;
				break;
			
			default:
				break;
		}
		while(start < end)
		{
			byte from = glyphLines[start++];
			byte to = glyphLines[start++];
			canvas.drawLine(glyphX[from] + x, glyphY[from] + y, glyphX[to] + x, glyphY[to] + y);
		}
	}
	
	/**
	 * Draws the play overlay in normal mode: weight or rolling score, combo and popups, power
	 * gauges, bubbles and direction icons, then the touch buttons and the face button.
	 */
	public final void paintHud(Canvas2D canvas)
	{
		if(isNormalMode())
		{
			canvas.beginHud();
			if(gameState == 9)
			{
				if(player.getState() == 2)
				{
					if(shakeAmount > 0)
					{
						int shake = 5 * shakeAmount >> 8;
						canvas.translate(MathUtil.random(-shake, shake), MathUtil.random(-shake, shake));
						shakeAmount -= 8;
					}
				}
				else
				{
					shakeAmount = 0;
				}
				if(isWeightMode(lineType))
				{
					// Weight lines show the current weight times 60, like formatScore.
					char[] digits = StringTable.formatWeight(player.getWeight() * 61440 >> 10).toCharArray();
					int length = digits.length;
					canvas.setColor(-1);
					drawText(canvas, digits, length, bigDigitSize, bigDigitSize, viewCenterX, 5, 17);
				}
				else
				{
					int score;
					if((score = player.getScore()) != shownScore)
					{
						shownScore = score;
						rollProgress = 0;
						char[] previous = oldDigits;
						oldDigits = newDigits;
						oldDigitCount = newDigitCount;
						newDigits = previous;
						newDigitCount = toDigits(score, newDigits);
						// toDigits fills the buffer from the end, so the digits are moved to the
						// start.
						System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);
						if(oldDigitCount != newDigitCount)
						{
							int added;
							// When the score gains digits, the old digits shift right and blanks
							// fill the front: 95 becoming 105 rolls from [blank, 9, 5].
							if((added = newDigitCount - oldDigitCount) > 0)
							{
								System.arraycopy(oldDigits, 9 - oldDigitCount, oldDigits, added, oldDigitCount);
								for(int i = 0; i < added; i++)
								{
									oldDigits[i] = '\u00ff';
								}
							}
							else
							{
								for(int i = 0; i < newDigitCount; i++)
								{
									oldDigits[i] = '\u00ff';
								}
							}
						}
					}
					canvas.setColor(-1);
					if(rollProgress >= 1024)
					{
						drawText(canvas, newDigits, newDigitCount, bigDigitSize, bigDigitSize, viewCenterX, 5, 17);
					}
					else
					{
						// only sets the glyph grid for the rolling digits below
						drawText(canvas, newDigits, 0, bigDigitSize, bigDigitSize, 0, 0, 0);
						int left = (viewCenterX << 10) - ((newDigitCount * bigDigitSize * 1536 >> 10) - (bigDigitSize >> 1) >> 1);
						int step = bigDigitSize * 1536 >> 10;
						int digitHeight = step >> 10;
						canvas.save();
						canvas.setClip(left >> 10, 5, newDigitCount * step >> 10, bigDigitSize >> 10);
						// Each digit starts its roll later by 1024 / count, and a roll takes 341
						// units, so digits settle from left to right.
						int delay = 1024 / newDigitCount;
						for(int i = 0; i < newDigitCount; i++)
						{
							int digitX = left + i * step >> 10;
							int roll = MathUtil.clamp(digitHeight * (1024 - rollProgress - i * delay) / 341, 0, digitHeight);
							// As the roll falls from digitHeight to 0, the new digit rises into
							// the clipped row and the old digit leaves above it.
							int digitY = roll + (5 - digitHeight);
							drawGlyph(canvas, oldDigits[i], digitX, digitY);
							drawGlyph(canvas, newDigits[i], digitX, digitY + digitHeight);
						}
						canvas.restore();
						rollProgress += 128;
					}
					canvas.setColor(-1);
					int combo;
					if((combo = player.getCombo()) > 0)
					{
						if(combo != shownCombo)
						{
							shownCombo = combo;
							comboDigitCount = toDigits(combo, comboDigits);
							System.arraycopy(comboDigits, 9 - comboDigitCount, comboDigits, 0, comboDigitCount);
						}
						int comboY = 5 + ((bigDigitSize >> 10) + 4);
						canvas.setColor(-16724746);
						drawText(canvas, comboDigits, comboDigitCount, smallDigitSize, smallDigitSize, viewCenterX, comboY, 17);
						int popupY = comboY + ((smallDigitSize >> 10) + 4);
						int popupCount = player.getPopupCount();
						int popupStart = player.getPopupStart();
						char[][] texts = player.getPopupTexts();
						int[] levels = player.getPopupLevels();
						for(int i = 0; i < popupCount; i++)
						{
							// Popups are a ring of three slots starting at popupStart.
							int slot = (popupStart + i) % 3;
							char[] text = texts[slot];
							int level;
							int size;
							if((level = levels[slot]) == -1)
							{
								size = bigDigitSize;
							}
							else if(level == 0)
							{
								size = bigDigitSize - 1024;
							}
							else
							{
								// Level -1 is full size, 0 is one pixel smaller, and higher levels
								// grow: level 1 is 5/3 of the big size.
								size = bigDigitSize * (3 + level * 2) / 3;
							}
							canvas.setColor(bonusColors[level < 0 ? 0 : level > 3 ? 3 : level]);
							drawText(canvas, text, text.length, size, size, viewCenterX, popupY, 17);
						}
						player.updatePopups();
					}
				}
				if(!resultRecorded)
				{
					canvas.setColor(-1);
					if((player.getFlags() & 1) != 0)
					{
						Rect view = viewRect;
						canvas.save();
						canvas.setColor(-1);
						int power = player.getPower();
						int charge = player.getCharge();
						int barWidth = Resources.getSpriteWidth(2);
						int leftX = view.left + (view.getWidth() * 200 >> 10);
						int leftStart = leftX + barWidth + 1;
						int centerX = view.getCenterX() - barWidth / 2 - 1;
						int centerStart = centerX + barWidth + 1;
						// Each gauge fills the gap between two bar buttons.
						int gaugeWidth = centerX - leftX - barWidth - 2;
						int leftEnd = leftStart + gaugeWidth;
						int centerEnd = centerStart + gaugeWidth;
						// Power runs from 0 to 2048: the left gauge shows the first 1024, the
						// centre gauge the rest, and charge adds a second shade after the power.
						// With power 1536, charge 256 and a 40 px gauge, the left gauge is full,
						// and the centre gauge has 20 px of power and 10 px of charge.
						int firstPower = MathUtil.clamp(power, 0, 1024);
						int secondPower = MathUtil.clamp(power, 1024, 2048) - 1024;
						int firstCharge = MathUtil.clamp(power + charge, firstPower, 1024) - firstPower;
						int filled = firstPower * gaugeWidth >> 10;
						drawGaugeBar(canvas, 5, 2, leftStart, gaugeY, filled);
						int x = leftStart + filled;
						if(firstCharge > 0)
						{
							int part = firstCharge * gaugeWidth >> 10;
							drawGaugeBar(canvas, 5, 1, x, gaugeY, part);
							x += part;
						}
						drawGaugeBar(canvas, 5, 0, x, gaugeY, leftEnd - x);
						int secondCharge = MathUtil.clamp(power + charge, secondPower, 2048) - secondPower - 1024;
						filled = secondPower * gaugeWidth >> 10;
						drawGaugeBar(canvas, 5, 2, centerStart, gaugeY, filled);
						x = centerStart + filled;
						if(secondCharge > 0)
						{
							int part = secondCharge * gaugeWidth >> 10;
							drawGaugeBar(canvas, 5, 1, x, gaugeY, part);
							x += part;
						}
						drawGaugeBar(canvas, 5, 0, x, gaugeY, centerEnd - x);
						Rect rect = buttonRects[0];
						canvas.drawSprite(2, rect.getCenterX(), rect.getCenterY(), getPowerLevel(0), 3);
						rect = buttonRects[1];
						canvas.drawSprite(3, rect.getCenterX(), rect.getCenterY(), getPowerLevel(1), 3);
						rect = buttonRects[2];
						canvas.drawSprite(4, rect.getCenterX(), rect.getCenterY(), getPowerLevel(2), 3);
						canvas.setClip(0, 0, getScreenWidth(), getScreenHeight());
						canvas.restore();
						if(player.bubbleCount > 0)
						{
							int bubbleWidth = Resources.getSpriteWidth(9);
							int bubbleY = gaugeY - 5 - bubbleWidth;
							// Bubbles are centred on the view, 4 px apart, taken from a ring of
							// three.
							int total = player.bubbleCount * bubbleWidth + (player.bubbleCount - 1 << 2);
							int bubbleX = viewCenterX - (total - bubbleWidth >> 1);
							for(int i = 0; i < player.bubbleCount; i++)
							{
								canvas.drawFrame(9, bubbleX + i * (bubbleWidth + 4) - 1, bubbleY, player.bubbles[(player.bubbleStart + i) % 3]);
							}
						}
						if(player.getMode() == 1)
						{
							canvas.save();
							// Slots 3 to 6 show the four fish of the player's direction group,
							// index direction * 4 + k.
							drawFishIcon(canvas, player.direction << 2, 3);
							drawFishIcon(canvas, (player.direction << 2) + 1, 4);
							drawFishIcon(canvas, (player.direction << 2) + 2, 5);
							drawFishIcon(canvas, (player.direction << 2) + 3, 6);
							canvas.restore();
						}
					}
				}
			}
			canvas.endHud();
		}
		if(isNormalMode() && !resultRecorded)
		{
			if(buttonEnabled[10])
			{
				Rect leftRect = buttonRects[10];
				canvas.drawSprite(10, leftRect.getCenterX(), leftRect.getCenterY(), 1, 3);
				Rect rightRect = buttonRects[11];
				canvas.drawSprite(10, rightRect.getCenterX() + 15, rightRect.getCenterY(), 0, 3);
			}
			Rect castRect = buttonRects[8];
			int castFrame = buttonEnabled[8] ? 0 : 1;
			canvas.drawSprite(12, castRect.getCenterX(), castRect.getCenterY(), castFrame, 3);
			if((player.getFlags() & 1) != 0)
			{
				Rect reelRect = buttonRects[9];
				int reelFrame = buttonEnabled[9] ? 0 : 1;
				canvas.drawSprite(11, reelRect.getCenterX(), reelRect.getCenterY(), reelFrame, 3);
			}
		}
		Rect faceRect = buttonRects[7];
		canvas.drawImage(48, faceRect.getCenterX(), faceRect.getCenterY(), 3);
	}
	
	/**
	 * Fills the screen before the game starts and in the results state unless window 25 is
	 * current; layer 0 gets a different colour from the other layers. Game windows also get a dark
	 * body, with a translucent area between header and footer.
	 */
	protected final void paintBackground(Canvas2D canvas, Widget window, int layer)
	{
		int oldColor;
		if(gameState > 7)
		{
			if(gameState == 8)
			{
				if(currentWindow != 25)
				{
					oldColor = canvas.setColor(layer == 0 ? -1 : -9408411);
					canvas.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
					canvas.setColor(oldColor);
				}
			}
		}
		else
		{
			oldColor = canvas.setColor(layer == 0 ? -1 : -9408411);
			canvas.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
			canvas.setColor(oldColor);
		}
		if(isGameWindow(window))
		{
			Rect bounds = window.getBounds();
			int left = bounds.left;
			int top = bounds.top;
			int width = bounds.getWidth();
			int height = bounds.getHeight();
			canvas.setColor(-16777216);
			canvas.fillRect(left, top, width, height);
			canvas.setColor(-1);
			Widget headerW = window.findChild(6, 1);
			Widget footerW = window.find(10);
			int areaLeft = left;
			int areaTop = top;
			int areaRight = left + width;
			int areaBottom = top + height;
			if(headerW != null)
			{
				areaTop = headerW.getBounds().bottom;
			}
			if(footerW != null)
			{
				areaBottom = footerW.getBounds().top;
			}
			canvas.setColor(-1620021147);
			canvas.fillRect(areaLeft, areaTop, areaRight - areaLeft, areaBottom - areaTop);
		}
		canvas.setColor(-4276546);
		Widget headerW;
		if((headerW = window.findChild(6, 1)) != null)
		{
			Rect rect = headerW.getBounds();
			canvas.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
		}
		Widget footerW;
		if((footerW = window.find(10)) != null)
		{
			Rect rect = footerW.getBounds();
			canvas.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
		}
		canvas.setColor(-1);
	}
	
	/**
	 * Window ids 5, 7, 11, 13 and 15 count as game windows; a null window does not.
	 */
	private static boolean isGameWindow(Widget window)
	{
		if(window == null)
		{
			return false;
		}
		int id = window.getId();
		return id == 5 || id == 7 || id == 11 || id == 13 || id == 15;
	}
	
	/**
	 * Fills a triangle whose coordinates are 10-bit fixed point, scanning whole rows from top to
	 * bottom. The long edge from top to bottom steps rx, while lx follows the top-middle edge and
	 * then the middle-bottom edge.
	 */
	public final void fillTriangle(Canvas2D canvas, Vertex vA, Vertex vB, Vertex vC)
	{
		Vertex[] vs = triangle;
		vs[0] = vA;
		vs[1] = vB;
		vs[2] = vC;
		int[] order = sortIndex;
		if(vA.y < vB.y)
		{
			if(vA.y < vC.y)
			{
				order[0] = 0;
			}
			else
			{
				order[0] = 2;
			}
		}
		else if(vB.y < vC.y)
		{
			order[0] = 1;
		}
		else
		{
			order[0] = 2;
		}
		if(vA.y > vB.y)
		{
			if(vA.y > vC.y)
			{
				order[2] = 0;
			}
			else
			{
				order[2] = 2;
			}
		}
		else if(vB.y > vC.y)
		{
			order[2] = 1;
		}
		else
		{
			order[2] = 2;
		}
		// The middle vertex is whichever index is left; when all three y values are equal, top and
		// bottom both come out as 2, the middle is -1 and nothing is drawn.
		order[1] = 3 - (order[0] + order[2]);
		if(order[1] < 0)
		{
			return;
		}
		Vertex vTop = vs[order[0]];
		Vertex vMiddle = vs[order[1]];
		Vertex vBottom = vs[order[2]];
		int tX = vTop.x;
		int tY = vTop.y;
		int mX = vMiddle.x;
		int mY = vMiddle.y;
		int bX = vBottom.x;
		int bY = vBottom.y;
		// Adding 1023 before >> 10 rounds y up, so a row is drawn only when its pixel row lies
		// inside the triangle.
		int rowTop = tY + 1023 >> 10;
		int rowMiddle = mY + 1023 >> 10;
		int rowBottom = bY + 1023 >> 10;
		if(rowTop >= rowMiddle && rowTop >= rowBottom)
		{
			return;
		}
		int stepA = rowMiddle != rowTop ? (mX - tX) / (rowMiddle - rowTop) : 0;
		int stepB = rowBottom != rowTop ? (bX - tX) / (rowBottom - rowTop) : 0;
		if(stepA == 0 && stepB == 0 && (rowMiddle != rowTop || mX == tX))
		{
			return;
		}
		int lx = tX;
		int rx = tX;
		// With a flat top, the short edge starts at the middle vertex and only the lower half is
		// scanned.
		if(rowMiddle == rowTop)
		{
			lx = mX;
			rx = tX;
		}
		else
		{
			for(int y = rowTop; y < rowMiddle; y++)
			{
				canvas.drawLine(lx >> 10, y, rx >> 10, y);
				lx += stepA;
				rx += stepB;
			}
		}
		if(rowBottom != rowMiddle)
		{
			int stepC = (bX - mX) / (rowBottom - rowMiddle);
			for(int y = rowMiddle; y < rowBottom; y++)
			{
				canvas.drawLine(lx >> 10, y, rx >> 10, y);
				lx += stepC;
				rx += stepB;
			}
		}
	}
	
	/**
	 * Outlines the triangle, dropping the fixed-point fraction of each vertex.
	 */
	public static void drawTriangle(Canvas2D canvas, Vertex vA, Vertex vB, Vertex vC)
	{
		int aX = vA.x >> 10;
		int aY = vA.y >> 10;
		int bX = vB.x >> 10;
		int bY = vB.y >> 10;
		int cX = vC.x >> 10;
		int cY = vC.y >> 10;
		canvas.drawLine(aX, aY, bX, bY);
		canvas.drawLine(bX, bY, cX, cY);
		canvas.drawLine(cX, cY, aX, aY);
	}
	
	/**
	 * Unlocked fish use sprite 6 when not yet caught and sprite 7 once caught; locked fish use
	 * sprite 8 frame 0.
	 */
	private void drawFishIcon(Canvas2D canvas, int fish, int slot)
	{
		int sprite;
		int frame;
		if(isUnlocked(fish))
		{
			sprite = player.fishCounts[fish] <= 0 ? 6 : 7;
			frame = fish;
		}
		else
		{
			sprite = 8;
			frame = 0;
		}
		Rect rect = buttonRects[slot];
		canvas.drawFrame(sprite, rect.left, rect.top, frame);
	}
	
	/**
	 * While casting and not hooked, level n returns 2 once power reaches n * 1024 and 1 once only
	 * the charge has reached it; otherwise it returns 0. Level 0 is therefore always 2 while
	 * casting.
	 */
	private int getPowerLevel(int level)
	{
		if(player.isCasting() && !player.isHooked())
		{
			int threshold = level << 10;
			if(player.getPower() >= threshold)
			{
				return 2;
			}
			if(player.getCharge() >= threshold)
			{
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Tiles frames across the width under a clip, so the last tile is cut off at the end; nothing
	 * is drawn when the clip is empty.
	 */
	private static void drawGaugeBar(Canvas2D canvas, int sprite, int frame, int x, int y, int width)
	{
		int tileWidth = Resources.getSpriteWidth(sprite);
		int tileHeight = Resources.getSpriteHeight(sprite);
		canvas.save();
		if(canvas.clipRect(x, y, width, tileHeight))
		{
			int end = x + width;
			for(; x < end; x += tileWidth)
			{
				canvas.drawFrame(sprite, x, y, frame);
			}
		}
		canvas.restore();
	}
	
	private static boolean isWeightMode(int type)
	{
		switch(type)
		{
			case 0:
			case 1:
				return true;
			
			default:
				return false;
		}
	}
	
	/**
	 * Writes the digits right-aligned and returns their count: 305 fills positions 6 to 8 with
	 * '3', '0', '5' and returns 3, and 0 gives a single '0'.
	 */
	private static int toDigits(int value, char[] digits)
	{
		// writes the digits right-aligned into the 9 character buffer
		int count = 1;
		for(int i = 8; i >= 0; i--)
		{
			digits[i] = (char) (48 + value % 10);
			if((value /= 10) <= 0)
			{
				break;
			}
			count++;
		}
		return count;
	}
	
	protected final boolean handleTouch(int action, int x, int y)
	{
		if(super.handleTouch(action, x, y))
		{
			return true;
		}
		// Debug option 7: touching within 10 px of the content's top clears bottomTouched, and
		// within 10 px of its bottom sets it.
		if(isDebugOption(7) && action == 1)
		{
			if(y < contentRect.top + 10)
			{
				bottomTouched = false;
			}
			if(y > contentRect.bottom - 10)
			{
				bottomTouched = true;
			}
		}
		if(gameState != 9 && gameState != 10)
		{
			return false;
		}
		// Normal mode checks buttons 0 to 11; other modes only the face button 7.
		int first = 0;
		int last = 11;
		if(!isNormalMode())
		{
			last = 7;
			first = 7;
		}
		for(int i = first; i <= last; i++)
		{
			// When a touch ends, press-only (type 2) buttons release their key here.
			if(action == 3 && buttonPressed[i])
			{
				if(buttonTypes[i] == 2)
				{
					releasedKeys |= buttonKeys[i];
				}
				buttonPressed[i] = false;
			}
			// Only enabled buttons react, and the first button hit consumes the touch.
			if(buttonEnabled[i])
			{
				switch(buttonTypes[i])
				{
					case 1:
						if(action == 1 && buttonRects[i].contains(x, y))
						{
							int key = buttonKeys[i];
							pressedKeys |= key;
							releasedKeys |= key;
							buttonPressed[i] = true;
							return true;
						}
						break;
					
					case 2:
						if(action == 1 && buttonRects[i].contains(x, y))
						{
							int key = buttonKeys[i];
							pressedKeys |= key;
							buttonPressed[i] = true;
							return true;
						}
						break;
					
					case 3:
						if(action == 1 && buttonRects[i].contains(x, y))
						{
							int key = buttonKeys[i];
							touchedKeys |= key;
							buttonPressed[i] = true;
							return true;
						}
						break;
					
					default:
						break;
				}
			}
		}
		return false;
	}
	
	protected final void handleKeys()
	{
		// During play this key mask pauses through command 36 before the base class sees the keys.
		if((gameState == 9 || gameState == 10) && isKeyPressed(1310720))
		{
			handleAction(36);
		}
		super.handleKeys();
	}
	
	protected final void handleMenuKeys()
	{
		// In windows 3 and 12 key 16 is replaced by an injected key -6.
		if(currentWindow == 3 && consumeKey(16))
		{
			injectKey(-6);
		}
		if(currentWindow == 12 && consumeKey(16))
		{
			injectKey(-6);
		}
		super.handleMenuKeys();
	}
	
	public static GameCore getInstance()
	{
		return GameCore.getScreen("");
	}
	
	/**
	 * Maps the focused widget's template to the container that navigation moves within, falling
	 * back to the window when that container is missing.
	 */
	protected final Widget getNavigationParent(Widget window, Widget focused)
	{
		Widget parent = window;
		switch(focused.getTemplateId())
		{
			case 6:
			case 9:
				parent = window.findChild(5, -1);
				break;
			
			case 15:
			case 42:
				parent = window.findChild(12, -1);
				break;
			
			case 24:
			case 29:
				parent = window.findChild(22, -1);
				break;
			
			case 27:
			case 28:
				parent = window.findChild(22, -1);
				break;
			
			case 36:
				parent = window.findChild(35, -1);
				break;
			
			case 49:
			case 51:
			case 56:
				parent = window.findChild(48, -1);
				break;
			
			case 67:
			case 68:
			case 79:
				parent = window.findChild(66, -1);
				break;
			
			case 69:
			case 70:
			case 71:
				parent = window.findChild(68, -1);
				break;
			
			case 76:
				parent = window.findChild(79, -1);
				break;
			
			case 77:
			case 78:
				parent = window.findChild(76, -1);
				break;
			
			default:
				break;
		}
		if(parent == null)
		{
			return window;
		}
		return parent;
	}
	
	protected final Widget getBottomBar(Widget window)
	{
		return window.findChild(10, -1);
	}
	
	/**
	 * Menu 1 opens window 14; every other menu opens window 13.
	 */
	protected final int getMenuWindowId(int menu)
	{
		switch(menu)
		{
			case 1:
				return 14;
			
			default:
				return 13;
		}
	}
}
