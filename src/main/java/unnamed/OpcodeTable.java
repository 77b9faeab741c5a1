package unnamed;

// actions and conditions: a command in the low 10 bits, its parameter above
public final class OpcodeTable
{
	public static int make(int command, int param)
	{
		// Example: make(1, 5) = 1 | 5120 = 5121. The command must fit in 10 bits.
		return command | param << 10;
	}
	
	public static int getCommand(int code)
	{
		return code & 0x3ff;
	}
	
	public static int getParam(int code)
	{
		// The shift keeps the sign of the parameter.
		return code >> 10;
	}
	
	// condition 16: a statistic row in the low 5 bits of the parameter, the threshold above
	public static int getIndexArg(int code)
	{
		return getParam(code) & 0x1f;
	}
	
	public static int getValueArg(int code)
	{
		return getParam(code) >> 5;
	}
}
