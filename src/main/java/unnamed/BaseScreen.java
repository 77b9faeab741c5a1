/*
 * Runs a stack of table-driven windows on top of the game loop: openWindow follows a window's
 * condition chain, pushes it by recording its parent, and buildWindow creates its widget tree from
 * the layout table, fills its lists, lays it out and restores the remembered focus. Each tick
 * rebuilds an open window left without widgets, lays the tree out again when widget conditions
 * change, and turns key bits into focus moves, choices and back or key actions. Touches map onto
 * the same focus and choose steps. Actions and conditions are packed codes decoded by OpcodeTable,
 * and the sixteen option values are saved as one record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// Windows, widgets, options, actions, conditions and painting. A window is a row of the window
// table: layout row, flags (1: opening it closes all others), next window, condition (the window
// is skipped for its next one where it fails), key action (run by a key where nothing can be
// chosen) and back action (right soft key or clear).
public abstract class BaseScreen extends GameCore
{
	public int itemTableId;
	public int menuTableId;
	public int windowTableId;
	public int startWindowId;
	public int layoutTable;
	public Rect contentRect = new Rect();
	/**
	 * Top of the window stack, or -1 when no window is open.
	 */
	public int currentWindow = -1;
	public int lastWindow = -1;
	/**
	 * Parent link of each open window id, -1 for a base window; ids must stay below 64 and fit in
	 * a byte.
	 */
	public byte[] windowParent = new byte[64];
	/**
	 * Item row to focus in each window when it is next built, -1 for none.
	 */
	private int[] windowValues = new int[64];
	public Widget activeWidget;
	public Widget focusWidget;
	public int menuSelection;
	private int selectedIndex;
	/**
	 * Reset to 0 by each build and raised 128 a tick up to 1024, so it is full eight ticks after a
	 * window is built.
	 */
	public int transition;
	/**
	 * Option 3 is the sound answer: -1 until answered, which condition 6 tests; sound plays only
	 * while it is above 0.
	 */
	public int[] optionValues = new int[16];
	public Sound sound = new Sound();
	private int screenMode;
	private int dimAlpha = 127;
	/**
	 * In mode 2 a window with nothing to focus runs its key action on any key, and a tap outside
	 * the widgets presses fire.
	 */
	private int inputMode = 2;
	private int controlScheme;
	private boolean loadDone;
	
	public BaseScreen(int layoutTable)
	{
		this.layoutTable = layoutTable;
		for(int i = 0; i < 64; i++)
		{
			windowParent[i] = -1;
			windowValues[i] = -1;
		}
		optionValues[3] = -1;
	}
	
	protected void onStart()
	{
		openWindow(startWindowId);
	}
	
	private int getWindowValue(int window, int column)
	{
		return Resources.getValue(windowTableId, window, column);
	}
	
	public final boolean hasWindowFlag(int window, int flag)
	{
		return (getWindowValue(window, 1) & flag) != 0;
	}
	
	public final void openWindow(int window)
	{
		// A window whose condition fails is replaced by its next window, column 2, until one
		// passes or the chain reaches a value below 0.
		while(window >= 0 && !checkCondition(getWindowValue(window, 3)))
		{
			window = getWindowValue(window, 2);
		}
		if(window < 0)
		{
			return;
		}
		// Flag 1 empties the whole stack first, so the window becomes a new base.
		if(hasWindowFlag(window, 1))
		{
			while(currentWindow >= 0)
			{
				closeWindow();
			}
		}
		rememberFocus();
		windowParent[window] = (byte) currentWindow;
		currentWindow = window;
		// Clears this frame's keys so the key that opened the window is not handled again by it.
		pressedKeys = 0;
		touchedKeys = 0;
		buildWindow();
	}
	
	private void rememberFocus()
	{
		if(currentWindow >= 0 && focusWidget != null)
		{
			windowValues[currentWindow] = focusWidget.itemRow;
		}
	}
	
	private void buildWindow()
	{
		transition = 0;
		updateStrings();
		Widget root = new Widget();
		activeWidget = root;
		focusWidget = null;
		root.loadLayout(Resources.getHeaderValue(layoutTable, 3), Resources.getHeaderValue(layoutTable, 4), getWindowValue(currentWindow, 0));
		// Lists are filled children first, so an inner list is complete before the widget holding
		// it.
		fillLists(root);
		Vector items = new Vector();
		root.collectFocusable(items);
		for(int i = 0; i < items.size(); i++)
		{
			onWidgetReset((Widget) items.elementAt(i));
		}
		onWindowCreated(root, currentWindow);
		root.layout(contentRect, this);
		items.removeAllElements();
		// Focusable widgets are collected again because the hooks and the layout may have changed
		// the tree.
		root.collectFocusable(items);
		Widget first = items.size() > 0 ? (Widget) items.elementAt(0) : null;
		for(int i = 0; i < items.size(); i++)
		{
			Widget item = (Widget) items.elementAt(i);
			// The remembered row beats the first item; if two items carry that row, the later one
			// is taken.
			if(item.itemRow >= 0 && item.itemRow == windowValues[currentWindow])
			{
				first = item;
			}
		}
		// Focusing may run the widget's select action, which can itself open windows.
		focus(first);
		onWindowLayout(currentWindow);
	}
	
	private void fillLists(Widget widget)
	{
		for(int i = 0; i < widget.getChildCount(); i++)
		{
			fillLists(widget.getChild(i));
		}
		if(widget.listId >= 0)
		{
			fillList(widget, widget.listId);
		}
	}
	
	/**
	 * Adds the item to the list that container.findList(-1) returns, or to the container when that
	 * is null, and returns y + 1 as the next row.
	 */
	public final int addListItem(Widget container, Widget item, int y)
	{
		Widget list = container.findList(-1);
		(list == null ? container : list).add(item);
		return y + 1;
	}
	
	public final void closeCurrentWindow()
	{
		// closeWindow leaves no widgets, so the window below is rebuilt at once instead of on the
		// next tick.
		closeWindow();
		if(currentWindow >= 0 && activeWidget == null)
		{
			buildWindow();
		}
	}
	
	// closes the top window; the one under it is built when it is shown
	private void closeWindow()
	{
		if(currentWindow < 0)
		{
			return;
		}
		rememberFocus();
		int closing = currentWindow;
		lastWindow = closing;
		// The closed window's parent link is kept; the next openWindow of it overwrites it.
		currentWindow = windowParent[closing];
		activeWidget = null;
		focusWidget = null;
		onWindowClosed(closing, 0);
	}
	
	public final void closeAllWindows()
	{
		// Stops at the base window, the one without a parent; the 64 cap bounds the walk.
		for(int i = 0; i < 64 && currentWindow >= 0 && windowParent[currentWindow] >= 0; i++)
		{
			closeWindow();
		}
		if(currentWindow >= 0 && activeWidget == null)
		{
			buildWindow();
		}
	}
	
	public final void resetWindows()
	{
		while(currentWindow >= 0)
		{
			closeWindow();
		}
		// After emptying the stack it opens the start window's next window, not the start window
		// itself.
		openWindow(getWindowValue(startWindowId, 2));
	}
	
	public final int getTopWindow()
	{
		return currentWindow;
	}
	
	public final int getBaseWindow()
	{
		int window = currentWindow;
		for(int i = 0; i < 64 && window >= 0 && windowParent[window] >= 0; i++)
		{
			window = windowParent[window];
		}
		return window;
	}
	
	public final Widget getRootWidget()
	{
		return activeWidget;
	}
	
	// the item row that a window focuses when it is next built
	public final void setWindowValue(int value, int window)
	{
		windowValues[window] = value;
	}
	
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	private Vector getNavigationItems()
	{
		Vector items = new Vector();
		// Navigation runs over the focusables under getNavigationParent, which by default is the
		// whole window.
		Widget root = activeWidget;
		(focusWidget == null ? root : getNavigationParent(root, focusWidget)).collectFocusable(items);
		return items;
	}
	
	private void focus(Widget widget)
	{
		Widget old = focusWidget;
		if(old == widget)
		{
			return;
		}
		focusWidget = widget;
		if(old != null)
		{
			onWidgetBlur(old);
		}
		if(widget != null)
		{
			onWidgetFocus(widget);
		}
		layoutWindow();
	}
	
	private void choose(Widget widget)
	{
		if(widget == null || !widget.isEnabled())
		{
			return;
		}
		// The action runs first and the widget's window is opened after it, on top of whatever the
		// action opened.
		int window = widget.window;
		if(widget.getAction() != 0)
		{
			handleAction(widget.getAction());
		}
		if(window >= 0)
		{
			openWindow(window);
		}
	}
	
	private void layoutWindow()
	{
		if(activeWidget != null)
		{
			activeWidget.layout(contentRect, this);
		}
	}
	
	public void handleAction(int action)
	{
		int param = OpcodeTable.getParam(action);
		switch(OpcodeTable.getCommand(action))
		{
			case 1:
				openWindow(param);
				return;
			
			case 2:
				// getMenuWindowId gives -1 by default, and openWindow(-1) does nothing.
				openWindow(getMenuWindowId(param));
				return;
			
			case 3:
				// Any value but 0, including -1 and 2, toggles to 0.
				setSetting(param, optionValues[param] == 0 ? 1 : 0);
				if(optionValues[3] <= 0)
				{
					sound.stop();
				}
				layoutWindow();
				// the focus moves to the item of the same option shown in place of the one it was on
				Widget focused = focusWidget;
				Widget parent = focused == null ? null : focused.getParent();
				for(int i = 0; parent != null && i < parent.getChildCount(); i++)
				{
					if(parent.getChild(i).getAction() == action && parent.getChild(i).isFocusable())
					{
						focus(parent.getChild(i));
					}
				}
				return;
			
			case 4:
				stop();
				return;
			
			case 9:
				// loadNext is called on every use; the first time it returns 0, everything and the
				// options are loaded and condition 5 turns true.
				if(Resources.loadNext() == 0 && !loadDone)
				{
					loadAll();
					loadOptions();
					loadDone = true;
				}
				return;
			
			// the choice list is the sound question (condition 6): its answer is option 3
			case 16:
				// -1 when nothing is focused, which stores -1 and leaves the sound question
				// unanswered.
				selectedIndex = getNavigationItems().indexOf(focusWidget);
				setSetting(3, selectedIndex);
				// 15 is command 15 with parameter 0.
				handleAction(15);
				return;
			
			case 15:
				{
					// The next window is read before closing, since closing changes currentWindow.
					int next = getWindowValue(currentWindow, 2);
					closeCurrentWindow();
					openWindow(next);
					return;
				}
			
			case 19:
				closeCurrentWindow();
				return;
			
			case 23:
				layoutWindow();
				return;
			
			default:
				return;
		}
	}
	
	public boolean checkCondition(int code)
	{
		// Bit 0x200 negates the rest of the code: 0x200 | 6 is true once the sound question is
		// answered.
		if((code & 0x200) != 0)
		{
			return !checkCondition(code & ~0x200);
		}
		switch(OpcodeTable.getCommand(code))
		{
			case 0:
				return true;
			
			case 1:
				return optionValues[OpcodeTable.getParam(code)] > 0;
			
			case 5:
				return loadDone;
			
			case 6:
				return optionValues[3] < 0;
			
			// Unknown commands are false here, so openWindow moves past a window guarded by one.
			default:
				return false;
		}
	}
	
	public final int getOption(int index)
	{
		return optionValues[index];
	}
	
	public final void setOption(int index, int value)
	{
		optionValues[index] = value;
	}
	
	// sets an option and saves the options record; the sound option is kept as the sound answer too
	public final void setSetting(int index, int value)
	{
		optionValues[index] = value;
		if(index == 3)
		{
			menuSelection = value;
		}
		// The record is menuSelection, the option count and each option as an int: 4 + 2 + 16 * 4
		// = 70 bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeInt(menuSelection);
			out.writeShort(optionValues.length);
			for(int i = 0; i < optionValues.length; i++)
			{
				out.writeInt(optionValues[i]);
			}
		}
		catch(Exception e) { }
		writeRecord(0, bytes.toByteArray());
	}
	
	private void loadOptions()
	{
		DataInputStream stream = Resources.openRecord(0);
		// With no record, onDataReset is told the data was cleared.
		if(stream == null)
		{
			onDataReset(true);
			return;
		}
		try
		{
			menuSelection = stream.readInt();
			int count = stream.readUnsignedShort();
			// A stored count above 16 stops at the array's end; the values read so far are kept.
			for(int i = 0; i < count; i++)
			{
				optionValues[i] = stream.readInt();
			}
		}
		catch(Exception e) { }
		finally
		{
			Resources.close(stream);
		}
		onDataReset(false);
	}
	
	public final void writeRecord(int index, byte[] data)
	{
		try
		{
			// Opens or creates the store named for the index and keeps one record: the first write
			// adds it, later writes replace record 1; errors are ignored.
			RecordStore store = RecordStore.openRecordStore(Resources.getRecordNames()[index], true);
			if(store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}
	
	// the music follows the sound option
	public final void playMusic(int track, int loops)
	{
		if(optionValues[3] > 0)
		{
			sound.play(track, loops);
		}
	}
	
	public void setScreenMode(int mode)
	{
		screenMode = mode;
	}
	
	// shows the world in a mode, dimmed under the windows by alpha
	public final void showScreen(int mode, int alpha)
	{
		setScreenMode(mode);
		dimAlpha = alpha;
	}
	
	public final void setInputMode(int mode)
	{
		inputMode = mode;
	}
	
	public final void setControlScheme(int scheme)
	{
		controlScheme = scheme;
	}
	
	public void resize(int width, int height)
	{
		super.resize(width, height);
		contentRect.setTo(screenRect);
		if(activeWidget != null)
		{
			layoutWindow();
			onWindowLayout(currentWindow);
		}
	}
	
	protected void tick()
	{
		if(activeWidget == null && currentWindow >= 0)
		{
			buildWindow();
		}
		else if(activeWidget != null && activeWidget.conditionsChanged(this))
		{
			layoutWindow();
		}
		transition = Math.min(1024, transition + 128);
		handleKeys();
	}
	
	protected void handleKeys()
	{
		handleMenuKeys();
	}
	
	protected void handleMenuKeys()
	{
		if(activeWidget == null || (pressedKeys | touchedKeys) == 0)
		{
			return;
		}
		// Column 5 is the back action, taken by the right soft key or clear before any navigation.
		int backAction = getWindowValue(currentWindow, 5);
		if(backAction != 0 && consumeKey(262144 | 1048576))
		{
			handleAction(backAction);
			return;
		}
		Vector items = getNavigationItems();
		int index = items.indexOf(focusWidget);
		int count = items.size();
		if(count == 0)
		{
			int keyAction = getWindowValue(currentWindow, 4);
			// With nothing to focus, any key (mask -1) runs column 4's key action, only in input
			// mode 2.
			if(keyAction != 0 && inputMode == 2 && consumeKey(-1))
			{
				handleAction(keyAction);
			}
			return;
		}
		// Up, left and digits 2 and 4 move back, wrapping: index 0 of 3 goes to 2.
		if(consumeKey(1 | 8 | 128 | 512))
		{
			focus((Widget) items.elementAt((index + count - 1) % count));
		}
		else if(consumeKey(2 | 4 | 2048 | 8192))
		{
			// Right, down and digits 6 and 8 move on; with no focus, index -1 gives the first
			// item.
			focus((Widget) items.elementAt((index + 1) % count));
		}
		else if(consumeKey(16 | 1024))
		{
			// Fire or digit 5 chooses.
			choose(focusWidget);
		}
		else if(consumeKey(131072))
		{
			// The left soft key runs the bottom bar's first button when it has an action,
			// otherwise it chooses.
			Widget bar = getBottomBar(activeWidget);
			if(bar != null && bar.getChildCount() > 0 && bar.getChild(0).getAction() != 0)
			{
				handleAction(bar.getChild(0).getAction());
			}
			else
			{
				choose(focusWidget);
			}
		}
	}
	
	protected boolean handleTouch(int action, int x, int y)
	{
		Widget root = activeWidget;
		if(root == null)
		{
			return false;
		}
		Widget bar = getBottomBar(root);
		// Touches on the bottom bar are taken here: a release on its left half presses the left
		// soft key, on its right half the right one, for the next tick to handle.
		if(bar != null && bar.getBounds().contains(x, y))
		{
			if(action == 3)
			{
				injectKey(x < bar.getBounds().getCenterX() ? -6 : -7);
			}
			return true;
		}
		Widget hit = root.findAt(x, y);
		if(hit == null)
		{
			// A tap on empty space acts as fire when nothing is focused, which can run the
			// window's key action.
			if(action == 3 && inputMode == 2 && focusWidget == null)
			{
				touchedKeys |= 16;
			}
			return false;
		}
		// Press focuses the widget and release on the focused one chooses it, so a tap chooses
		// only when it ends on the widget it began on.
		if(action == 1)
		{
			focus(hit);
		}
		else if(action == 3 && hit == focusWidget)
		{
			choose(hit);
		}
		return true;
	}
	
	protected final void paintScreen(Canvas2D canvas)
	{
		if(screenMode > 0)
		{
			paintWorld(canvas);
			// Mode 1 dims the world with black at dimAlpha; the default 127 is below 255, so
			// Canvas2D blends it.
			if(dimAlpha > 0 && screenMode == 1)
			{
				canvas.setColor(dimAlpha << 24);
				canvas.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
			}
		}
		// Mode 2 draws the HUD over the undimmed world.
		if(screenMode == 2)
		{
			paintHud(canvas);
		}
		Widget root = activeWidget;
		if(root != null)
		{
			int layer = 0;
			// The layer is the window's depth in the stack, 0 for a base window, capped at 64.
			for(int window = currentWindow; windowParent[window] >= 0 && layer < 64; window = windowParent[window])
			{
				layer++;
			}
			paintBackground(canvas, root, layer);
			root.paint(canvas);
			Widget focused = focusWidget;
			if(focused != null)
			{
				Rect r = focused.getBounds();
				// The focused widget is marked by orange lines along its top and bottom edges.
				canvas.setColor(0xffff8000);
				canvas.drawLine(r.left, r.top, r.right - 1, r.top);
				canvas.drawLine(r.left, r.bottom - 1, r.right - 1, r.bottom - 1);
			}
		}
	}
	
	protected void paintWorld(Canvas2D canvas)
	{
	}
	
	public void paintHud(Canvas2D canvas)
	{
	}
	
	protected void paintBackground(Canvas2D canvas, Widget window, int layer)
	{
	}
	
	protected void loadAll()
	{
	}
	
	protected void updateStrings()
	{
	}
	
	protected void onDataReset(boolean cleared)
	{
	}
	
	protected void onWindowCreated(Widget window, int windowId)
	{
	}
	
	protected void onWindowLayout(int windowId)
	{
	}
	
	protected void onWindowClosed(int windowId, int result)
	{
	}
	
	protected void fillList(Widget list, int listId)
	{
	}
	
	protected void onWidgetReset(Widget widget)
	{
	}
	
	protected void onWidgetFocus(Widget widget)
	{
		// The select action runs as the widget gains focus, after onWidgetBlur ran the deselect
		// action of the one losing it.
		if(widget.getSelectAction() != 0)
		{
			handleAction(widget.getSelectAction());
		}
	}
	
	protected void onWidgetBlur(Widget widget)
	{
		if(widget.getDeselectAction() != 0)
		{
			handleAction(widget.getDeselectAction());
		}
	}
	
	protected Widget getNavigationParent(Widget window, Widget focused)
	{
		return window;
	}
	
	protected Widget getBottomBar(Widget window)
	{
		return null;
	}
	
	protected int getMenuWindowId(int menu)
	{
		return -1;
	}
}
