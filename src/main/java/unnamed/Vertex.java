package unnamed;

// a point in 10-bit fixed point
public class Vertex
{
	/**
	 * 1024 stands for 1, so 1536 is 1.5.
	 */
	public int x;
	public int y;
}
