/*
 * Integer helpers: clamping, one shared seeded random source and a bitwise integer square root.
 */
package unnamed;

import java.util.Random;

public final class MathUtil
{
	private static Random random = new Random();
	
	public static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}
	
	public static void setSeed(int seed)
	{
		random.setSeed(seed);
	}
	
	// a random number from min to max, both included
	public static int random(int min, int max)
	{
		// Clearing the sign bit keeps the remainder non-negative; random(-32, 32) takes it modulo
		// 65 and adds -32.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}
	
	/**
	 * Returns the floor of the square root, e.g. sqrt(10) gives 3.
	 */
	public static int sqrt(int value)
	{
		int root = 0;
		for(int bit = 1 << 30; bit > 0; bit >>= 2)
		{
			if(value >= root + bit)
			{
				value -= root + bit;
				root = (root >> 1) + bit;
			}
			else
			{
				root >>= 1;
			}
		}
		return root;
	}
}
