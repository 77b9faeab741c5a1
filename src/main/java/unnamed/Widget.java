/*
 * Builds a tree of UI nodes from resource rows: loadLayout copies the style of a template row,
 * applies overrides, then recurses into its child rows and its item or menu rows. layout runs two
 * passes over the tree. The first, measure, re-evaluates visibility and enabling through
 * BaseScreen.checkCondition, wraps text and sums content sizes bottom-up. The second, place, turns
 * those sizes into bounds top-down, splits spare room among filling children and scrolls list
 * widgets to keep the screen's focused widget in view. paint then draws from the bounds and
 * wrapped lines left by the last layout, so layout must run before paint and hit testing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

// A node of a window's tree. Its style comes from a row of the template table (80); a layout row
// (81) names a template, an id, a text, an item (105), a menu of items (125), a list id, a condition,
// and its children.
public class Widget
{
	/**
	 * Stays -1 until a template is loaded; loadItem uses that to tell a bare item from one whose
	 * layout is already loaded.
	 */
	private int templateId = -1;
	private int id = -1;
	private Vector children = new Vector();
	private Widget parent;
	private int textId = -1;
	private int image = -1;
	private int color;
	private boolean filled;
	private int textColor;
	/**
	 * A value of 2 lays children out in a row; any other value stacks them vertically.
	 */
	private int layout;
	/**
	 * Bit flags: 1 centres horizontally, 8 aligns right, 2 centres vertically and 32 aligns to the
	 * bottom; otherwise the widget sits at left or top plus its margin.
	 */
	private int alignment;
	private int padding;
	private int margin;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	/**
	 * Also serves as the font index whenever font is 0.
	 */
	private int state;
	private int font;
	private boolean selectable;
	private int action;
	private int selectAction;
	private int deselectAction;
	private int condition;
	private int enableCondition;
	/**
	 * Both flags are recomputed from their conditions at each measure pass.
	 */
	private boolean enabled = true;
	private boolean visible = true;
	/**
	 * A value of 0 or more makes this a list: its children are clipped when painted and scrolled
	 * to follow the focus.
	 */
	public int listId = -1;
	public int itemRow = -1;
	public int window = -1;
	/**
	 * When positive, caps a vertical layout's height at this many times the first child's height.
	 */
	private int rows;
	/**
	 * Pixels by which children are shifted up; it accumulates across layouts until reset.
	 */
	private int scroll;
	private Rect bounds = new Rect();
	private int measuredWidth;
	private int measuredHeight;
	/**
	 * Text lines produced by wrap at the last measure; they are used both to offset children and
	 * to paint.
	 */
	private Vector lines = new Vector();
	
	public final void loadTemplate(int table, int row)
	{
		templateId = row;
		id = row;
		// Template columns 0..18 are read in full, so every template row needs at least 19 values.
		layout = Resources.getValue(table, row, 0);
		alignment = Resources.getValue(table, row, 1);
		color = Resources.getValue(table, row, 2);
		filled = Resources.getValue(table, row, 3) != 0;
		textColor = Resources.getValue(table, row, 4);
		textId = Resources.getValue(table, row, 5);
		image = Resources.getValue(table, row, 6);
		width = Resources.getValue(table, row, 7);
		height = Resources.getValue(table, row, 8);
		selectable = Resources.getValue(table, row, 9) != 0;
		action = Resources.getValue(table, row, 10);
		selectAction = Resources.getValue(table, row, 11);
		deselectAction = Resources.getValue(table, row, 12);
		condition = Resources.getValue(table, row, 13);
		margin = Resources.getValue(table, row, 14);
		state = Resources.getValue(table, row, 15);
		padding = Resources.getValue(table, row, 16);
		listId = Resources.getValue(table, row, 17);
		font = Resources.getValue(table, row, 18);
	}
	
	public final void loadLayout(int templateTable, int layoutTable, int row)
	{
		// Layout columns: 0 template, 1 id, 2 text, 3 item, 4 menu, 5 list id, 6 condition, 7
		// child count, 8 first child row. A negative value, or 0 for the condition, keeps the
		// template's value.
		loadTemplate(templateTable, Resources.getValue(layoutTable, row, 0));
		int value;
		if((value = Resources.getValue(layoutTable, row, 1)) >= 0)
		{
			id = value;
		}
		if((value = Resources.getValue(layoutTable, row, 2)) >= 0)
		{
			textId = value;
		}
		if((value = Resources.getValue(layoutTable, row, 5)) >= 0)
		{
			listId = value;
		}
		if((value = Resources.getValue(layoutTable, row, 6)) != 0)
		{
			condition = value;
		}
		int first = Resources.getValue(layoutTable, row, 8);
		int count = Resources.getValue(layoutTable, row, 7);
		// Child rows are contiguous, running from first to first+count-1, and each builds its own
		// subtree.
		for(int i = 0; i < count; i++)
		{
			Widget child = new Widget();
			child.loadLayout(templateTable, layoutTable, first + i);
			add(child);
		}
		// Item and menu tables are found through the running screen, so GameCore.instance must be
		// a BaseScreen.
		BaseScreen screen = (BaseScreen) GameCore.instance;
		if((value = Resources.getValue(layoutTable, row, 3)) >= 0)
		{
			// Runs after the children are added, so the item's text and image can land in child
			// leaves.
			loadItem(templateTable, layoutTable, screen.itemTableId, value);
		}
		if((value = Resources.getValue(layoutTable, row, 4)) >= 0)
		{
			// A menu row gives its first item row and its item count; each item becomes a child
			// built from the item table.
			first = Resources.getValue(screen.menuTableId, value, 0);
			count = Resources.getValue(screen.menuTableId, value, 1);
			for(int i = 0; i < count; i++)
			{
				Widget item = new Widget();
				item.loadItem(templateTable, layoutTable, screen.itemTableId, first + i);
				add(item);
			}
		}
	}
	
	// an item row: layout row, text, image, focus action, choose action, enabling condition, window,
	// condition; the text and image go to the first two leaves where the layout has children
	private void loadItem(int templateTable, int layoutTable, int itemTable, int row)
	{
		// A bare widget from the menu loop first loads the layout named in item column 0; a widget
		// already built from a layout keeps it.
		if(templateId < 0)
		{
			loadLayout(templateTable, layoutTable, Resources.getValue(itemTable, row, 0));
		}
		itemRow = row;
		selectable = true;
		int value;
		if((value = Resources.getValue(itemTable, row, 1)) >= 0)
		{
			(getChildCount() > 0 ? getSlot(1) : this).textId = value;
		}
		if((value = Resources.getValue(itemTable, row, 2)) >= 0)
		{
			(getChildCount() > 0 ? getSlot(0) : this).image = value;
		}
		// Unlike the layout overrides, these columns always replace the template's values, even
		// when they are negative.
		selectAction = Resources.getValue(itemTable, row, 3);
		action = Resources.getValue(itemTable, row, 4);
		enableCondition = Resources.getValue(itemTable, row, 5);
		window = Resources.getValue(itemTable, row, 6);
		condition = Resources.getValue(itemTable, row, 7);
	}
	
	public final int getId()
	{
		return id;
	}
	
	public final int getTemplateId()
	{
		return templateId;
	}
	
	public final int getTextId()
	{
		return textId;
	}
	
	public final int getImage()
	{
		return image;
	}
	
	public final int getAction()
	{
		return action;
	}
	
	public final int getSelectAction()
	{
		return selectAction;
	}
	
	public final int getDeselectAction()
	{
		return deselectAction;
	}
	
	public final int getState()
	{
		return state;
	}
	
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	public final boolean isFocusable()
	{
		return selectable && visible;
	}
	
	public final Rect getBounds()
	{
		return bounds;
	}
	
	public final void setText(int textId)
	{
		this.textId = textId;
	}
	
	// the title is the text of the first child
	public final void setTitle(int textId)
	{
		// Requires at least one child.
		getChild(0).setText(textId);
	}
	
	public final void setImage(int icon)
	{
		image = icon;
	}
	
	public final void setColor(int color)
	{
		this.color = color;
	}
	
	public final void setFilled(boolean filled)
	{
		this.filled = filled;
	}
	
	public final void setLayout(int layout)
	{
		this.layout = layout;
	}
	
	public final void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}
	
	public final void setPadding(int padding)
	{
		this.padding = padding;
	}
	
	public final void setMargin(int margin)
	{
		this.margin = margin;
	}
	
	public final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}
	
	// 0 fits the content, -1 fills the space given
	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public final void setState(int state)
	{
		this.state = state;
	}
	
	public final void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}
	
	public final void setSelectAction(int action)
	{
		selectAction = action;
	}
	
	public final void setDeselectAction(int action)
	{
		deselectAction = action;
	}
	
	public final void setRows(int rows)
	{
		this.rows = rows;
	}
	
	public final void reset()
	{
		scroll = 0;
	}
	
	public final void add(Widget child)
	{
		child.parent = this;
		children.addElement(child);
	}
	
	public final void remove(Widget child)
	{
		children.removeElement(child);
	}
	
	public final void replace(int position, Widget child)
	{
		child.parent = this;
		children.setElementAt(child, position);
	}
	
	public final int getChildCount()
	{
		return children.size();
	}
	
	public final Widget getChild(int index)
	{
		return (Widget) children.elementAt(index);
	}
	
	public final Widget getCell(int index)
	{
		return getChild(index);
	}
	
	// the index-th child that its condition shows
	public final Widget getAt(int index)
	{
		for(int i = 0; i < getChildCount(); i++)
		{
			// Only visible children count down: with children hidden, visible, visible, getAt(1)
			// returns the third.
			if(getChild(i).visible && index-- == 0)
			{
				return getChild(i);
			}
		}
		return null;
	}
	
	// the index-th leaf below, depth first
	public final Widget getSlot(int index)
	{
		// The array holds index+1 leaves, and collectLeaves stops storing once it is full, so the
		// count reaching index+1 means the slot exists. A childless widget is its own slot 0.
		Widget[] leaves = new Widget[index + 1];
		return collectLeaves(leaves, 0) > index ? leaves[index] : null;
	}
	
	private int collectLeaves(Widget[] leaves, int count)
	{
		if(getChildCount() == 0 && count < leaves.length)
		{
			leaves[count++] = this;
		}
		for(int i = 0; i < getChildCount(); i++)
		{
			count = getChild(i).collectLeaves(leaves, count);
		}
		return count;
	}
	
	public final int getPosition()
	{
		// Returns -1 for a root.
		return parent == null ? -1 : parent.children.indexOf(this);
	}
	
	public final int getIndex()
	{
		return getPosition();
	}
	
	public final Widget getParent()
	{
		return parent;
	}
	
	public final Widget find(int id)
	{
		return this.id == id ? this : findChild(id, -1);
	}
	
	// searches the children, to depth levels (-1 all)
	public final Widget findChild(int id, int depth)
	{
		// Depth 0 searches nothing and 1 searches only direct children; a negative depth keeps
		// falling and never reaches 0, so it searches every level.
		for(int i = 0; i < getChildCount() && depth != 0; i++)
		{
			Widget child = getChild(i);
			Widget found = child.id == id ? child : child.findChild(id, depth - 1);
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}
	
	// the list widget with this id (-1 any), itself included
	public final Widget findList(int id)
	{
		// Checks itself before its children, so with id -1 the first list found depth-first wins.
		if(listId >= 0 && (id < 0 || this.id == id))
		{
			return this;
		}
		for(int i = 0; i < getChildCount(); i++)
		{
			Widget found = getChild(i).findList(id);
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}
	
	// collects the widgets of a template into widgets from count on; the new count
	public final int collect(int templateId, Widget[] widgets, int count)
	{
		if(this.templateId == templateId && count < widgets.length)
		{
			widgets[count++] = this;
		}
		for(int i = 0; i < getChildCount(); i++)
		{
			count = getChild(i).collect(templateId, widgets, count);
		}
		return count;
	}
	
	// the focusable widgets below, depth first
	public final void collectFocusable(Vector widgets)
	{
		if(isFocusable())
		{
			widgets.addElement(this);
		}
		for(int i = 0; i < getChildCount(); i++)
		{
			getChild(i).collectFocusable(widgets);
		}
	}
	
	public final Widget findAt(int x, int y)
	{
		if(!visible || !bounds.contains(x, y))
		{
			return null;
		}
		// Children are tried last to first, so the one painted on top wins; this widget is
		// returned only when no child matches and it is focusable.
		for(int i = getChildCount() - 1; i >= 0; i--)
		{
			Widget found = getChild(i).findAt(x, y);
			if(found != null)
			{
				return found;
			}
		}
		return isFocusable() ? this : null;
	}
	
	// whether a condition below now shows or hides another widget than at the last layout
	public final boolean conditionsChanged(BaseScreen screen)
	{
		// Compares the visibility cached at measure with the condition now; children of a hidden
		// widget are skipped because they were never measured.
		if(visible != screen.checkCondition(condition))
		{
			return true;
		}
		for(int i = 0; i < getChildCount(); i++)
		{
			if(visible && getChild(i).conditionsChanged(screen))
			{
				return true;
			}
		}
		return false;
	}
	
	public final void layout(Rect area, BaseScreen screen)
	{
		// Measure must come first, because place reads measuredWidth and measuredHeight.
		measure(area.getWidth(), screen);
		place(area.left, area.top, area.getWidth(), area.getHeight(), screen);
	}
	
	private void measure(int maxWidth, BaseScreen screen)
	{
		visible = screen.checkCondition(condition);
		enabled = screen.checkCondition(enableCondition);
		measuredWidth = 0;
		measuredHeight = 0;
		if(!visible)
		{
			return;
		}
		// Room for content: with maxWidth 100, margin 4, padding 2 and width 0, it is 100 - 8 - 4
		// = 88.
		int inner = (width > 0 ? width : maxWidth - 2 * margin) - 2 * padding;
		int w = 0;
		int h = 0;
		lines.removeAllElements();
		if(textId >= 0)
		{
			// A positive font column wins; otherwise state picks the font.
			Font f = StringTable.getFont(font > 0 ? font : state);
			wrap(StringTable.get(textId), f, inner);
			for(int i = 0; i < lines.size(); i++)
			{
				w = Math.max(w, f.stringWidth((String) lines.elementAt(i)));
			}
			h = lines.size() * f.getHeight();
		}
		if(image >= 0)
		{
			// The sheet part of the icon id selects the sprite, and the image is stacked under the
			// text.
			w = Math.max(w, Resources.getSpriteWidth(image >> 8));
			h += Resources.getSpriteHeight(image >> 8);
		}
		int rowWidth = 0;
		int rowHeight = 0;
		for(int i = 0; i < getChildCount(); i++)
		{
			Widget child = getChild(i);
			// In a row, each child may use only the width left after its earlier siblings.
			child.measure(layout == 2 ? inner - rowWidth : inner, screen);
			int childWidth = child.measuredWidth + 2 * child.margin;
			int childHeight = child.measuredHeight + 2 * child.margin;
			if(layout == 2)
			{
				rowWidth += childWidth;
				rowHeight = Math.max(rowHeight, childHeight);
			}
			else
			{
				w = Math.max(w, childWidth);
				h += childHeight;
			}
		}
		// A row adds its width and tallest child to the content; a column already added heights
		// and took the widest child.
		w = Math.max(w, rowWidth);
		h += rowHeight;
		if(rows > 0 && getChildCount() > 0 && layout != 2)
		{
			// With rows 3, a first child 20 high and margin 2, the height is capped at 72.
			h = Math.min(h, rows * (getChild(0).measuredHeight + 2 * getChild(0).margin));
		}
		// A positive fixed size overrides the content; 0 or -1 uses content plus padding, and
		// place later stretches the -1 case.
		measuredWidth = width > 0 ? width : w + 2 * padding;
		measuredHeight = height > 0 ? height : h + 2 * padding;
	}
	
	/**
	 * Lines break at the last space that still fits maxWidth, and "|" forces a break. If no break
	 * fits, the line runs unbroken to the next "|" or the end. The break character itself is
	 * dropped: "aa bb" too wide for both gives "aa" and "bb".
	 */
	private void wrap(String text, Font f, int maxWidth)
	{
		int start = 0;
		while(start < text.length())
		{
			int end = start;
			int fit = -1;
			while(end < text.length() && text.charAt(end) != '|')
			{
				end++;
				if((end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '|') && f.substringWidth(text, start, end - start) <= maxWidth)
				{
					fit = end;
				}
			}
			if(fit < 0)
			{
				fit = end;
			}
			lines.addElement(text.substring(start, fit));
			start = fit + 1;
		}
	}
	
	private void place(int x, int y, int areaWidth, int areaHeight, BaseScreen screen)
	{
		// A size of -1 takes the whole area minus both margins.
		int w = width < 0 ? areaWidth - 2 * margin : measuredWidth;
		int h = height < 0 ? areaHeight - 2 * margin : measuredHeight;
		// The reference point from the alignment helpers is passed with the size to
		// Canvas2D.anchorX and anchorY, and the offset is added afterwards.
		bounds.set(Canvas2D.anchorX(alignHorizontal(x, areaWidth), w, alignment) + offsetX, Canvas2D.anchorY(alignVertical(y, areaHeight), h, alignment) + offsetY, w, h);
		if(!visible)
		{
			// A hidden widget collapses to zero size at the area's corner and places no children.
			bounds.set(x, y, 0, 0);
			return;
		}
		placeChildren(screen);
		Widget focus = screen.focusWidget;
		// Only a list that contains the focused widget scrolls.
		if(listId >= 0 && focus != null && focus.isInside(this))
		{
			int bottom = bounds.bottom - padding;
			int top = bounds.top + padding;
			// the rows after the focused one that can't be chosen come into view with it, as far as the height allows
			Widget row = focus;
			// Climbs to the ancestor of the focus that is a direct child of this list, so the rows
			// after it can be checked.
			while(row.parent != this)
			{
				row = row.parent;
			}
			int end = focus.bounds.bottom;
			for(int i = row.getPosition() + 1; i < getChildCount() && !getChild(i).isFocusable() && getChild(i).bounds.bottom - focus.bounds.top <= bottom - top; i++)
			{
				end = getChild(i).bounds.bottom;
			}
			// Overflow at the bottom takes priority: an end of 130 against a bottom of 120 scrolls
			// by 10, while a focus top of 15 against a top of 20 scrolls by -5.
			int shift = end > bottom ? end - bottom : focus.bounds.top < top ? focus.bounds.top - top : 0;
			if(shift != 0)
			{
				scroll += shift;
				// Children are placed once more with the new scroll; there is just this one
				// correction pass.
				placeChildren(screen);
			}
		}
	}
	
	private int alignHorizontal(int x, int areaWidth)
	{
		return (alignment & 1) != 0 ? x + areaWidth / 2 : (alignment & 8) != 0 ? x + areaWidth - margin : x + margin;
	}
	
	private int alignVertical(int y, int areaHeight)
	{
		return (alignment & 2) != 0 ? y + areaHeight / 2 : (alignment & 32) != 0 ? y + areaHeight - margin : y + margin;
	}
	
	private void placeChildren(BaseScreen screen)
	{
		int left = bounds.left + padding;
		// Children start below the wrapped text lines and are shifted up by the scroll.
		int top = bounds.top + padding - scroll + lines.size() * StringTable.getFontHeight(font > 0 ? font : state);
		int innerWidth = bounds.getWidth() - 2 * padding;
		// Subtracting scroll cancels the scroll already in top, so the space does not grow as the
		// list scrolls: with top 0, bottom 100, no padding and scroll 30 it stays 100.
		int innerHeight = bounds.bottom - padding - top - scroll;
		int used = 0;
		int fills = 0;
		for(int i = 0; i < getChildCount(); i++)
		{
			Widget child = getChild(i);
			// A child set to -1 along the layout axis shares the leftover space instead of using
			// its measured size.
			if(layout == 2 ? child.width < 0 : child.height < 0)
			{
				fills++;
			}
			else
			{
				used += (layout == 2 ? child.measuredWidth : child.measuredHeight) + 2 * child.margin;
			}
		}
		int free = (layout == 2 ? innerWidth : innerHeight) - used;
		// With 60 pixels free and 2 filling children, each gets 30; any remainder is dropped.
		int fillSize = fills > 0 ? free / fills : 0;
		// When nothing fills and the centre bit for the layout axis is set, the group of children
		// is centred in the free space.
		if(fills == 0 && free > 0 && (alignment & (layout == 2 ? 1 : 2)) != 0)
		{
			left += layout == 2 ? free / 2 : 0;
			top += layout == 2 ? 0 : free / 2;
		}
		for(int i = 0; i < getChildCount(); i++)
		{
			Widget child = getChild(i);
			if(layout == 2)
			{
				int size = child.width < 0 ? fillSize : child.measuredWidth + 2 * child.margin;
				// Row children get the full inner height and column children the full inner width,
				// so their own alignment positions them across the layout axis.
				child.place(left, top, size, innerHeight, screen);
				left += size;
			}
			else
			{
				int size = child.height < 0 ? fillSize : child.measuredHeight + 2 * child.margin;
				child.place(left, top, innerWidth, size, screen);
				top += size;
			}
		}
	}
	
	private boolean isInside(Widget ancestor)
	{
		for(Widget w = this; w != null; w = w.parent)
		{
			if(w == ancestor)
			{
				return true;
			}
		}
		return false;
	}
	
	public final void paint(Canvas2D canvas)
	{
		if(!visible)
		{
			return;
		}
		Rect r = bounds;
		if(filled)
		{
			canvas.setColor(color);
			canvas.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
		}
		// Disabled widgets draw in a fixed colour instead of textColor.
		canvas.setColor(enabled ? textColor : 0xff808080);
		int y = r.top + padding;
		int f = font > 0 ? font : state;
		for(int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int lineWidth = StringTable.getFont(f).stringWidth(line);
			// Lines use the same alignment bits as placement: centred, right minus padding, or
			// left plus padding.
			int x = (alignment & 1) != 0 ? r.getCenterX() - lineWidth / 2 : (alignment & 8) != 0 ? r.right - padding - lineWidth : r.left + padding;
			canvas.drawString(line, x, y, f);
			y += StringTable.getFontHeight(f);
		}
		if(image >= 0)
		{
			// The icon is centred horizontally just below the last text line.
			canvas.drawIcon(image, r.getCenterX() - Resources.getSpriteWidth(image >> 8) / 2, y);
		}
		canvas.save();
		// A list clips its children to its bounds and paints them only when clipRect returns true;
		// save and restore keep the clip from reaching later siblings.
		if(listId < 0 || canvas.clipRect(r.left, r.top, r.getWidth(), r.getHeight()))
		{
			for(int i = 0; i < getChildCount(); i++)
			{
				getChild(i).paint(canvas);
			}
		}
		canvas.restore();
	}
}
