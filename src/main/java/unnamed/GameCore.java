/*
 * Connects the MIDlet to a full-screen canvas and runs the game on its own thread: each frame
 * calls step, which runs tick under the object lock, then repaints and sleeps. Key and pointer
 * callbacks take the same lock, so key bits change only between ticks; presses gather in
 * pressedKeys, releases in releasedKeys, and step folds them into heldKeys and clears the
 * per-frame bits after tick. Painting wraps the Graphics in one reused Canvas2D and resizes first
 * when the canvas size has changed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The host glue: the canvas, the game loop, keys, touch and timers.
public abstract class GameCore extends Canvas implements Runnable
{
	/**
	 * The last screen constructed; getScreen returns it whatever the name.
	 */
	public static GameCore instance;
	public Object app;
	public String[] appProperties;
	public Rect screenRect = new Rect();
	public int frameCount;
	public int frameMillis;
	public int pressedKeys;
	public int releasedKeys;
	/**
	 * Key bits set by touch handling, read and consumed together with pressedKeys.
	 */
	public int touchedKeys;
	public int heldKeys;
	private long[] timers = new long[4];
	private int debugOptions;
	private volatile boolean running;
	
	public GameCore()
	{
		instance = this;
		setFullScreenMode(true);
	}
	
	public static GameCore getScreen(String name)
	{
		return instance;
	}
	
	public final Object getApp()
	{
		return app;
	}
	
	// shows the screen for the MIDlet and starts the game loop
	public final void start(MIDlet midlet)
	{
		app = midlet;
		appProperties = new String[]{midlet.getAppProperty("MIDlet-Name")};
		String debug = midlet.getAppProperty("Debug-Options");
		// Debug-Options must be a decimal integer when present; isDebugOption reads its bits.
		debugOptions = debug == null ? 0 : Integer.parseInt(debug.trim());
		Display.getDisplay(midlet).setCurrent(this);
		// Sizing comes before onStart so the first window is laid out on the real screen size.
		resize(getWidth(), getHeight());
		onStart();
		running = true;
		new Thread(this).start();
	}
	
	public void run()
	{
		while(running)
		{
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			frameCount++;
			frameMillis = (int) (System.currentTimeMillis() - start);
			try
			{
				// Frames aim at 50 ms: a 12 ms frame sleeps 38 ms, and one over 45 ms still sleeps
				// 5 ms.
				Thread.sleep(Math.max(5, 50 - frameMillis));
			}
			catch(InterruptedException e) { }
		}
	}
	
	private synchronized void step()
	{
		// Presses join heldKeys before tick and releases leave after it, so a key pressed and
		// released within one frame counts as held for that tick.
		heldKeys |= pressedKeys;
		tick();
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
		pressedKeys = 0;
		touchedKeys = 0;
	}
	
	protected void onStart()
	{
	}
	
	protected abstract void tick();
	
	protected abstract void paintScreen(Canvas2D canvas);
	
	private Canvas2D canvas = new Canvas2D();
	
	protected final synchronized void paint(Graphics g)
	{
		if(getWidth() != screenRect.getWidth() || getHeight() != screenRect.getHeight())
		{
			resize(getWidth(), getHeight());
		}
		canvas.begin(g);
		paintScreen(canvas);
	}
	
	protected final void sizeChanged(int width, int height)
	{
		resize(width, height);
	}
	
	public void resize(int width, int height)
	{
		screenRect.set(0, 0, width, height);
	}
	
	public final int getScreenWidth()
	{
		return screenRect.getWidth();
	}
	
	public final int getScreenHeight()
	{
		return screenRect.getHeight();
	}
	
	public final void startTimer(int index, int millis)
	{
		// Stores a deadline for timer 0 to 3.
		timers[index] = System.currentTimeMillis() + millis;
	}
	
	public final boolean isTimerDone(int index)
	{
		// A timer never started holds 0 and reads as done.
		return System.currentTimeMillis() >= timers[index];
	}
	
	public final boolean isDebugOption(int index)
	{
		return (debugOptions >> index & 1) != 0;
	}
	
	protected final void showNotify()
	{
		setFocus(true);
	}
	
	protected final void hideNotify()
	{
		setFocus(false);
	}
	
	public void setFocus(boolean hasFocus)
	{
		if(!hasFocus)
		{
			onPause();
		}
	}
	
	public synchronized void onPause()
	{
	}
	
	// key bits: UP 1, RIGHT 2, DOWN 4, LEFT 8, FIRE 16, digit n 32 << n, '*' 32768, '#' 65536,
	// left soft 131072, right soft 262144, clear 1048576
	private int getKeyBits(int code)
	{
		if(code >= KEY_NUM0 && code <= KEY_NUM9)
		{
			return 32 << code - KEY_NUM0;
		}
		switch(code)
		{
			case KEY_STAR:
				return 32768;
			
			case KEY_POUND:
				return 65536;
			
			case -6:
				return 131072;
			
			case -7:
				return 262144;
			
			case -8:
				return 1048576;
			
			default:
				break;
		}
		switch(getGameAction(code))
		{
			case UP:
				return 1;
			
			case RIGHT:
				return 2;
			
			case DOWN:
				return 4;
			
			case LEFT:
				return 8;
			
			case FIRE:
				return 16;
			
			default:
				return 0;
		}
	}
	
	protected final synchronized void keyPressed(int code)
	{
		pressedKeys |= getKeyBits(code);
	}
	
	protected final synchronized void keyReleased(int code)
	{
		releasedKeys |= getKeyBits(code);
	}
	
	protected final synchronized void pointerPressed(int x, int y)
	{
		handleTouch(1, x, y);
	}
	
	protected final synchronized void pointerDragged(int x, int y)
	{
		handleTouch(2, x, y);
	}
	
	protected final synchronized void pointerReleased(int x, int y)
	{
		handleTouch(3, x, y);
	}
	
	protected boolean handleTouch(int action, int x, int y)
	{
		return false;
	}
	
	public final void injectKey(int code)
	{
		// Called from touch handling, inside its lock.
		pressedKeys |= getKeyBits(code);
	}
	
	public final boolean consumeKey(int mask)
	{
		// Only the masked bits are cleared, so other keys of the same frame remain for later
		// checks.
		boolean pressed = isKeyPressed(mask);
		pressedKeys &= ~mask;
		touchedKeys &= ~mask;
		return pressed;
	}
	
	public final boolean isKeyPressed(int mask)
	{
		return ((pressedKeys | touchedKeys) & mask) != 0;
	}
	
	public final boolean isUpHeld()
	{
		// Hold tests include the digit pad: 129 is up or 2, 8196 down or 8, 520 left or 4, 2050
		// right or 6.
		return (heldKeys & 129) != 0;
	}
	
	public final boolean isDownHeld()
	{
		return (heldKeys & 8196) != 0;
	}
	
	public final boolean isLeftHeld()
	{
		return (heldKeys & 520) != 0;
	}
	
	public final boolean isRightHeld()
	{
		return (heldKeys & 2050) != 0;
	}
	
	public final void resetInput()
	{
		pressedKeys = 0;
		releasedKeys = 0;
		touchedKeys = 0;
		heldKeys = 0;
	}
	
	protected void cleanup()
	{
		System.gc();
	}
	
	public void releaseResources()
	{
		cleanup();
	}
	
	public void shutdown()
	{
		// The loop ends after the frame in progress.
		running = false;
	}
	
	// ends the MIDlet
	public final void stop()
	{
		shutdown();
		((MIDlet) app).notifyDestroyed();
	}
}
