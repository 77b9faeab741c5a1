package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Wraps the Graphics of one paint. Colours are ARGB; below full alpha they are blended as an image.
// There is no art: sprites and images are drawn as outlined rectangles of their size, frames 1 to
// 3 and up with one to three more outlines inside, so that the frames of a sprite tell apart.
public class Canvas2D
{
	private Graphics graphics;
	/**
	 * -1 is opaque white.
	 */
	private int color = -1;
	private int[] stack = new int[96];
	private int depth;
	private Image tile;
	private int tileColor;
	private int originX;
	private int originY;
	
	public final void begin(Graphics graphics)
	{
		this.graphics = graphics;
		originX = graphics.getTranslateX();
		originY = graphics.getTranslateY();
		depth = 0;
		setColor(-1);
	}
	
	/**
	 * Returns the previous colour so callers can put it back. Graphics gets only the RGB part;
	 * fillRect applies the alpha.
	 */
	public final int setColor(int argb)
	{
		int old = color;
		color = argb;
		graphics.setColor(argb & 0xffffff);
		return old;
	}
	
	public final void fillRect(int x, int y, int width, int height)
	{
		if(width <= 0 || height <= 0)
		{
			return;
		}
		// Alpha 255 fills directly.
		if(color >>> 24 == 255)
		{
			graphics.fillRect(x, y, width, height);
			return;
		}
		// a tile of the colour with alpha, drawn over the rectangle; drawRGB is not blended everywhere
		if(tile == null || tileColor != color)
		{
			int[] pixels = new int[1024];
			for(int i = 0; i < 1024; i++)
			{
				pixels[i] = color;
			}
			tile = Image.createRGBImage(pixels, 32, 32, true);
			tileColor = color;
		}
		// The clip keeps the last row and column of tiles inside the rectangle. save and restore
		// give the caller its clip back.
		save();
		if(clipRect(x, y, width, height))
		{
			for(int tileY = y; tileY < y + height; tileY += 32)
			{
				for(int tileX = x; tileX < x + width; tileX += 32)
				{
					graphics.drawImage(tile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		restore();
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	/**
	 * Six ints per entry, so 96 slots allow 16 nested saves. The clip is stored without the
	 * translation, so restore works after a translate.
	 */
	public final void save()
	{
		Graphics g = graphics;
		int[] s = stack;
		s[depth++] = g.getClipX() + g.getTranslateX();
		s[depth++] = g.getClipY() + g.getTranslateY();
		s[depth++] = g.getClipWidth();
		s[depth++] = g.getClipHeight();
		s[depth++] = g.getTranslateX();
		s[depth++] = g.getTranslateY();
	}
	
	public final void restore()
	{
		Graphics g = graphics;
		int[] s = stack;
		depth -= 6;
		// The translation is restored first, so the clip is set in its coordinates.
		g.translate(s[depth + 4] - g.getTranslateX(), s[depth + 5] - g.getTranslateY());
		g.setClip(s[depth] - s[depth + 4], s[depth + 1] - s[depth + 5], s[depth + 2], s[depth + 3]);
	}
	
	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}
	
	public final boolean clipRect(int x, int y, int width, int height)
	{
		graphics.clipRect(x, y, width, height);
		return graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0;
	}
	
	public final void translate(int x, int y)
	{
		graphics.translate(x, y);
	}
	
	// draws in screen coordinates until endHud
	public final void beginHud()
	{
		save();
		// Back to the translation that begin found.
		graphics.translate(originX - graphics.getTranslateX(), originY - graphics.getTranslateY());
	}
	
	public final void endHud()
	{
		restore();
	}
	
	public final void drawSprite(int sprite, int x, int y, int frame, int anchor)
	{
		int width = Resources.getSpriteWidth(sprite);
		int height = Resources.getSpriteHeight(sprite);
		drawBox(anchorX(x, width, anchor), anchorY(y, height, anchor), width, height, frame);
	}
	
	public final void drawFrame(int sprite, int x, int y, int frame)
	{
		drawBox(x, y, Resources.getSpriteWidth(sprite), Resources.getSpriteHeight(sprite), frame);
	}
	
	public final void drawImage(int image, int x, int y, int anchor)
	{
		int width = Resources.getColumnCount(image);
		int height = Resources.getRowCount(image);
		drawBox(anchorX(x, width, anchor), anchorY(y, height, anchor), width, height, 0);
	}
	
	// an icon packs a sprite sheet and a frame
	public final void drawIcon(int icon, int x, int y)
	{
		// Example: 0x0302 draws sprite 3, frame 2.
		drawFrame(icon >> 8, x, y, icon & 0xff);
	}
	
	private void drawBox(int x, int y, int width, int height, int frame)
	{
		// Frame 0 draws one outline and frame 3 or more draws four, each inset 2 more. Outlines
		// stop once the inset reaches the box: a 10 x 10 box gets at most 3.
		for(int i = 0; i <= Math.min(frame, 3) && i * 4 < Math.min(width, height); i++)
		{
			graphics.drawRect(x + i * 2, y + i * 2, width - 1 - i * 4, height - 1 - i * 4);
		}
	}
	
	public final void drawString(String text, int x, int y, int font)
	{
		graphics.setFont(StringTable.getFont(font));
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static int anchorX(int x, int width, int anchor)
	{
		// The bits are those of Graphics HCENTER (1) and RIGHT (8); centre wins when both are set.
		return (anchor & 1) != 0 ? x - width / 2 : (anchor & 8) != 0 ? x - width : x;
	}
	
	public static int anchorY(int y, int height, int anchor)
	{
		// The bits are those of Graphics VCENTER (2) and BOTTOM (32).
		return (anchor & 2) != 0 ? y - height / 2 : (anchor & 32) != 0 ? y - height : y;
	}
}
