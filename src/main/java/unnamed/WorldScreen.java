/*
 * Draws the fishing scene for one line and keeps the small state its animation needs. setupLine
 * loads the line's bottom profile and starts the angler, updateWorld advances the wave clock and
 * winds the splash down, and onPlayerEvent starts a splash on a cast or a bite. paintWorld reads
 * the angler's fish, lure and state each frame and maps lake units to pixels through toScreenX and
 * toScreenY. It builds each shape in the four reused vertices of points.
 */
package unnamed;

// The lake under the windows: water, the line's bottom, the fish, the lure and the line, then the HUD.
public class WorldScreen extends GameScreen implements PlayerListener
{
	private byte[] bottom;
	private int wave;
	private int splash;
	private int splashDepth;
	private Vertex[] points = {new Vertex(), new Vertex(), new Vertex(), new Vertex()};
	
	public WorldScreen()
	{
		player = new Player();
		players[0] = player;
		playerListener = this;
	}
	
	protected void updateWorld(int time)
	{
		wave += time;
		// Only an update of at least 1024 time units shortens the splash, by one step, so shorter
		// ticks leave it as it is.
		if(time >= 1024 && splash > 0)
		{
			splash--;
		}
	}
	
	public void setupLine(int line, int mode, int firstOption, int secondOption)
	{
		super.setupLine(line, mode, firstOption, secondOption);
		bottom = loadLineResource(line);
		// Lines whose column 0 in table 115 is below 2 get twice column 6 as target, so a value of
		// 6 gives 12; other lines get 0.
		int target = Resources.getValue(115, line, 0) < 2 ? Resources.getValue(115, line, 6) << 1 : 0;
		player.start(firstOption, mode, zoneValue, zoneLimit, target);
		for(int bait = 0; bait < 12; bait++)
		{
			if(!isUnlocked(bait))
			{
				player.fishCounts[bait] = 0;
			}
		}
	}
	
	// a cast makes a splash where the lure lands, a bite one at the lure
	public void onPlayerEvent(Player p, int event)
	{
		if(event == 1 || event == 2)
		{
			splash = 8;
			// Event 1 puts the splash on the surface (depth 0); event 2 puts it at the lure's
			// depth.
			splashDepth = event == 1 ? 0 : p.lureY;
		}
	}
	
	// lake units (0..1024) to screen pixels
	private int toScreenX(int x)
	{
		// With left 0 and width 240, x 0 maps to 16 and x 1024 to 16 + (1024 * 216 >> 10) = 232,
		// leaving a 16-pixel shore strip on the left and 8 pixels on the right.
		return viewRect.left + 16 + (x * (viewRect.getWidth() - 24) >> 10);
	}
	
	private int toScreenY(int y)
	{
		int waterTop = viewRect.top + viewRect.getHeight() / 4;
		// Depth 0 is the surface, a quarter of the way down the view, and depth 1024 is the view's
		// bottom edge.
		return waterTop + (y * (viewRect.bottom - waterTop) >> 10);
	}
	
	private void setPoint(int index, int x, int y)
	{
		// Coordinates are stored shifted left by 10 before they go to fillTriangle.
		points[index].x = x << 10;
		points[index].y = y << 10;
	}
	
	protected void paintWorld(Canvas2D canvas)
	{
		Rect view = viewRect;
		int surface = toScreenY(0);
		canvas.setColor(-7288065);
		canvas.fillRect(view.left, view.top, view.getWidth(), surface - view.top);
		canvas.setColor(-14655328);
		canvas.fillRect(view.left, surface, view.getWidth(), view.bottom - surface);
		canvas.setColor(-5204927);
		canvas.fillRect(view.left, surface - 8, 16, view.bottom - surface + 8);
		if(bottom != null)
		{
			canvas.setColor(-7313376);
			int count = bottom.length;
			for(int i = 0; i + 1 < count; i++)
			{
				// Samples are spread evenly over 0..1024 and each byte times 8 is a depth, so a
				// byte of 64 lies at depth 512; each segment becomes two triangles that reach down
				// to the view's bottom.
				int x1 = toScreenX(i * 1024 / (count - 1));
				int x2 = toScreenX((i + 1) * 1024 / (count - 1));
				setPoint(0, x1, toScreenY(bottom[i] << 3));
				setPoint(1, x2, toScreenY(bottom[i + 1] << 3));
				setPoint(2, x1, view.bottom);
				setPoint(3, x2, view.bottom);
				fillTriangle(canvas, points[0], points[1], points[2]);
				fillTriangle(canvas, points[1], points[3], points[2]);
			}
		}
		canvas.setColor(-1);
		// The dashes scroll one pixel per 4096 units of wave and repeat every 8 pixels, which is
		// the dash spacing.
		int shift = (wave >> 12) % 8;
		for(int x = view.left - 8 + shift; x < view.right; x += 8)
		{
			canvas.drawLine(x, surface, x + 4, surface);
		}
		Player p = player;
		for(int i = 0; i < p.fishCount; i++)
		{
			int x = toScreenX(p.fishX[i]);
			int y = toScreenY(p.fishY[i]);
			// Size grows with species: species 11 gives 3 + 5 = 8, a left-pointing triangle 24
			// pixels wide. The hooked fish gets its own colour.
			int size = 3 + (p.fishSpecies[i] >> 1);
			canvas.setColor(i == p.hookedFish ? -32768 : -3355444);
			setPoint(0, x - size * 2, y);
			setPoint(1, x + size, y - size);
			setPoint(2, x + size, y + size);
			fillTriangle(canvas, points[0], points[1], points[2]);
		}
		if(p.getState() == 1 || p.getState() == 2)
		{
			int x = toScreenX(p.lureX);
			int y = toScreenY(p.lureY);
			canvas.setColor(-1);
			// The line runs from a fixed rod tip above the shore strip to the lure.
			canvas.drawLine(view.left + 12, surface - 24, x, y);
			canvas.setColor(-65536);
			canvas.fillRect(x - 2, y - 2, 4, 4);
			if(splash > 0)
			{
				int splashY = toScreenY(splashDepth);
				canvas.setColor(-1);
				// At splash 8 the two lines are 8 pixels wide and sit 8 pixels above and below the
				// splash depth; as splash counts down to 1 they widen to 22 pixels and close in to
				// 1 pixel.
				canvas.drawLine(x - 12 + splash, splashY - splash, x + 12 - splash, splashY - splash);
				canvas.drawLine(x - 12 + splash, splashY + splash, x + 12 - splash, splashY + splash);
			}
		}
	}
}
