/*
 * Integer rectangle held as edges, where right and bottom sit one past the last pixel; width,
 * height and centre are all derived from those edges.
 */
package unnamed;

public class Rect
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public final void set(int x, int y, int width, int height)
	{
		left = x;
		top = y;
		right = x + width;
		bottom = y + height;
	}
	
	public final void setTo(Rect other)
	{
		set(other.left, other.top, other.getWidth(), other.getHeight());
	}
	
	public final int getWidth()
	{
		return right - left;
	}
	
	public final int getHeight()
	{
		return bottom - top;
	}
	
	public final int getCenterX()
	{
		// Addition binds tighter than the shift, so this halves the sum: left 10 and right 30 give
		// 20.
		return left + right >> 1;
	}
	
	public final int getCenterY()
	{
		return top + bottom >> 1;
	}
	
	public final void setCenter(int x, int y)
	{
		set(x - getWidth() / 2, y - getHeight() / 2, getWidth(), getHeight());
	}
	
	// sizes are scaled around the centre by 10-bit fixed point factors
	public final void scale(int scaleX, int scaleY)
	{
		int x = getCenterX();
		int y = getCenterY();
		set(0, 0, getWidth() * scaleX >> 10, getHeight() * scaleY >> 10);
		setCenter(x, y);
	}
	
	public final void expand(int dLeft, int dTop, int dRight, int dBottom)
	{
		left -= dLeft;
		top -= dTop;
		right += dRight;
		bottom += dBottom;
	}
	
	public final boolean contains(int x, int y)
	{
		return x >= left && x < right && y >= top && y < bottom;
	}
}
