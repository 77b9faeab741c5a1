/*
 * Loads /strings.txt once into a 512-slot array of texts, keyed by the number before "=". get
 * substitutes "%0".."%9" from the shared params at call time, so the same id can read differently
 * after setParam. set and link overwrite entries in memory. Fonts are created on first request and
 * cached per index, and the format methods turn numbers into display text.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// The strings by id, read from the plain text file /strings.txt of "id=text" lines. "%n" in a text
// shows parameter n; a linked id shows the text that its target has when it is linked.
public final class StringTable
{
	private static String[] texts;
	private static String[] params = new String[10];
	private static Font[] fonts = new Font[8];
	
	private static synchronized void parse()
	{
		if(texts != null)
		{
			return;
		}
		String[] all = new String[512];
		String text = Resources.readText("/strings.txt");
		int pos = 0;
		while(pos < text.length())
		{
			int end = text.indexOf('\n', pos);
			if(end < 0)
			{
				end = text.length();
			}
			String line = text.substring(pos, end);
			int equals = line.indexOf('=');
			// A key must be non-empty, parse as an int and fall in 0..511. Lines starting with "#"
			// are skipped, and the text is trimmed.
			if(equals > 0 && !line.startsWith("#"))
			{
				all[Integer.parseInt(line.substring(0, equals).trim())] = line.substring(equals + 1).trim();
			}
			pos = end + 1;
		}
		texts = all;
	}
	
	public static String get(int id)
	{
		parse();
		if(id < 0 || id >= texts.length)
		{
			return "";
		}
		String text = texts[id];
		if(text == null)
		{
			return "";
		}
		// Each "%" plus a digit is replaced by that parameter, or removed if it is null. With
		// params[0] = "5", "Got %0" becomes "Got 5". Scanning resumes inside the inserted text,
		// and a "%" not followed by a digit is left as it is.
		for(int mark = text.indexOf('%'); mark >= 0 && mark + 1 < text.length(); mark = text.indexOf('%', mark + 1))
		{
			char digit = text.charAt(mark + 1);
			if(digit >= '0' && digit <= '9')
			{
				String param = params[digit - '0'];
				text = text.substring(0, mark) + (param == null ? "" : param) + text.substring(mark + 2);
			}
		}
		return text;
	}
	
	public static void set(int id, String text)
	{
		parse();
		if(id >= 0)
		{
			texts[id] = text;
		}
	}
	
	public static void link(int id, int target)
	{
		set(id, get(target));
	}
	
	public static void setParam(int index, String text)
	{
		// Only the indices 0..9 have slots.
		if(index >= 0)
		{
			params[index] = text;
		}
	}
	
	// fonts 0 plain, 1 bold, 2 small, 3 large bold, 4 small bold; 8 and up are sizes in pixels
	public static Font getFont(int font)
	{
		if(font >= 8)
		{
			// Pixel sizes map to an index: 10 gives 2 (small), 14 gives 0 (plain) and 20 gives 3
			// (large bold).
			font = font < 12 ? 2 : font < 16 ? 0 : 3;
		}
		if(fonts[font] == null)
		{
			int[] styles = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD};
			int[] sizes = {Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_SMALL};
			// Indices 5..7 wrap round to the styles of 0..2, but each index keeps its own cached
			// Font.
			fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, styles[font % 5], sizes[font % 5]);
		}
		return fonts[font];
	}
	
	public static int getFontHeight(int font)
	{
		return getFont(font).getHeight();
	}
	
	public static int measure(int id, int font)
	{
		return getFont(font).stringWidth(get(id));
	}
	
	public static String format(int value, int target)
	{
		return value + "/" + target;
	}
	
	// grams as kilograms with two decimals
	public static String formatWeight(int grams)
	{
		// 12345 g gives 34 hundredths and "12.34"; 1050 g gives 5 and "1.05".
		int hundredths = grams / 10 % 100;
		return grams / 1000 + (hundredths < 10 ? ".0" : ".") + hundredths;
	}
	
	public static String formatLength(int centimetres)
	{
		// Truncated to one decimal: 1234 cm gives "12.3 m".
		return centimetres / 100 + "." + centimetres / 10 % 10 + " m";
	}
	
	public static String formatTime(int seconds)
	{
		int minutes = seconds / 60 % 60;
		// 3725 s gives "1:02:05"; hours are never padded.
		return seconds / 3600 + (minutes < 10 ? ":0" : ":") + minutes + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}
}
