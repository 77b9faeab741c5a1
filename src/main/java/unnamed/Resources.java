/*
 * Parses /data.txt once, on first use, into int tables, header values, row and column counts, and
 * byte blobs, all indexed by id. Every getter calls parse first, so callers need no setup step.
 * The "loaded" flags only record requests, because parsing already holds everything. loadNext
 * walks the ids in file order for step-by-step loading. The remaining methods open, read, delete
 * and close record stores and streams named through recordNames.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

// Every numbered resource, read from the plain text file /data.txt. Its lines:
// "t id columns header..." starts an int table whose rows follow, "b id" a byte blob whose values
// follow, "i id width height" an image (only its size); "#" starts a comment.
public final class Resources
{
	/**
	 * Stays null until a parse completes and is assigned last, so it doubles as the "parsed" flag.
	 */
	private static int[][] tables;
	/**
	 * Every per-id array has 256 slots, so ids in the file must lie in 0..255.
	 */
	private static int[] columnCounts = new int[256];
	private static int[] rowCounts = new int[256];
	private static int[][] headers = new int[256][];
	private static byte[][] blobs = new byte[256][];
	private static boolean[] loaded = new boolean[256];
	/**
	 * Ids in the order they appear in the file; idCount is how many, and loadIndex is the next one
	 * loadNext takes.
	 */
	private static int[] ids = new int[256];
	private static int idCount;
	private static int loadIndex;
	/**
	 * Null means no storage names were set, which isStorageAvailable reports as unavailable.
	 */
	private static String[] recordNames;
	
	private static void parse()
	{
		// Unlocked fast check; parseAll checks again under the lock, so two first callers parse
		// only once.
		if(tables == null)
		{
			parseAll();
		}
	}
	
	private static synchronized void parseAll()
	{
		if(tables != null)
		{
			return;
		}
		// Tables are built into a local array and published only at the end, so other callers
		// never see a half-filled set.
		int[][] all = new int[256][];
		String text = readText("/data.txt");
		// Each number takes at least one character plus a separator, so an entry never holds more
		// than length/2+1 values.
		int[] values = new int[text.length() / 2 + 1];
		int count = 0;
		int id = -1;
		int pos = 0;
		int length = text.length();
		while(pos < length)
		{
			int end = pos;
			while(end < length && text.charAt(end) != '\n')
			{
				end++;
			}
			String line = text.substring(pos, end).trim();
			pos = end + 1;
			int comment = line.indexOf('#');
			if(comment >= 0)
			{
				line = line.substring(0, comment);
			}
			// A blank or comment-only line falls to the row branch, where parseInts yields no
			// values and nothing is added.
			char kind = line.length() > 0 ? line.charAt(0) : ' ';
			if(kind == 't' || kind == 'b' || kind == 'i')
			{
				// A new header closes the previous entry, so its collected values are stored
				// before count restarts.
				store(all, id, values, count);
				count = 0;
				// The header holds id, then columns, then extra values. For "i 5 16 24" the column
				// count is 16, the headers are {24} and the row count is 24.
				int[] head = parseInts(line.substring(1));
				id = head[0];
				ids[idCount++] = id;
				if(kind == 'b')
				{
					// An empty blob marks the id as a blob, so store later fills it as bytes.
					blobs[id] = new byte[0];
					continue;
				}
				columnCounts[id] = head[1];
				headers[id] = new int[head.length - 2];
				System.arraycopy(head, 2, headers[id], 0, head.length - 2);
				// An empty table keeps getTable from returning null for an entry with no rows. An
				// image entry stores no rows, so its row count from the header survives.
				all[id] = new int[0];
				if(kind == 'i')
				{
					rowCounts[id] = head[2];
				}
			}
			else
			{
				int[] row = parseInts(line);
				System.arraycopy(row, 0, values, count, row.length);
				count += row.length;
			}
		}
		store(all, id, values, count);
		tables = all;
	}
	
	private static void store(int[][] tables, int id, int[] values, int count)
	{
		if(id < 0)
		{
			return;
		}
		if(blobs[id] != null)
		{
			// Each value is cast to byte, so only its low 8 bits are kept.
			blobs[id] = new byte[count];
			for(int i = 0; i < count; i++)
			{
				blobs[id][i] = (byte) values[i];
			}
		}
		else if(count > 0)
		{
			tables[id] = new int[count];
			System.arraycopy(values, 0, tables[id], 0, count);
			// Integer division: 12 values in 3 columns give 4 rows, and a trailing partial row is
			// not counted.
			rowCounts[id] = count / columnCounts[id];
		}
	}
	
	private static int[] parseInts(String line)
	{
		int[] values = new int[line.length() / 2 + 1];
		int count = 0;
		int pos = 0;
		int length = line.length();
		while(pos < length)
		{
			// Any character up to the space, such as a tab or carriage return, acts as a
			// separator.
			while(pos < length && line.charAt(pos) <= ' ')
			{
				pos++;
			}
			int end = pos;
			while(end < length && line.charAt(end) > ' ')
			{
				end++;
			}
			if(end > pos)
			{
				String word = line.substring(pos, end);
				// Hex goes through long so 0xffffffff fits and then wraps to -1 as an int.
				values[count++] = word.startsWith("0x") ? (int) Long.parseLong(word.substring(2), 16) : Integer.parseInt(word);
			}
			pos = end;
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}
	
	public static String readText(String name)
	{
		StringBuffer text = new StringBuffer();
		InputStream in = Resources.class.getResourceAsStream(name);
		try
		{
			byte[] buffer = new byte[4096];
			int read;
			// Read errors end the loop quietly, and the text read so far is returned.
			while((read = in.read(buffer)) > 0)
			{
				text.append(new String(buffer, 0, read, "UTF-8"));
			}
		}
		catch(IOException e) { }
		finally
		{
			close(in);
		}
		return text.toString();
	}
	
	public static void load(int id)
	{
		parse();
		// Only marks the id; the data itself was already parsed.
		loaded[id] = true;
	}
	
	public static void prefetch(int id)
	{
		load(id);
	}
	
	public static boolean isLoaded(int id)
	{
		return loaded[id];
	}
	
	// loads the next resource of the file; the number still to load after it
	public static int loadNext()
	{
		parse();
		if(loadIndex < idCount)
		{
			load(ids[loadIndex++]);
		}
		return idCount - loadIndex;
	}
	
	public static int[] getTable(int id)
	{
		parse();
		return tables[id];
	}
	
	public static int getValue(int table, int row, int column)
	{
		// Row-major: with 3 columns, row 2 column 1 is element 7.
		return getTable(table)[row * columnCounts[table] + column];
	}
	
	public static void setValue(int table, int row, int column, int value)
	{
		// Writes into the shared parsed array, so every later read of that cell sees the new
		// value.
		getTable(table)[row * columnCounts[table] + column] = value;
	}
	
	public static int getHeaderValue(int table, int index)
	{
		parse();
		return headers[table][index];
	}
	
	public static int getRowCount(int table)
	{
		parse();
		return rowCounts[table];
	}
	
	public static int getColumnCount(int table)
	{
		parse();
		return columnCounts[table];
	}
	
	public static byte[] loadBytes(int id)
	{
		load(id);
		return blobs[id];
	}
	
	public static int getSpriteWidth(int sprite)
	{
		// Sprite width and height are columns 0 and 1 of table 76, one row per sprite.
		return getValue(76, sprite, 0);
	}
	
	public static int getSpriteHeight(int sprite)
	{
		return getValue(76, sprite, 1);
	}
	
	public static int getIconId(int sheet, int frame)
	{
		// The frame sits in the low 8 bits: sheet 3, frame 5 gives 773. Widget recovers the sheet
		// with >> 8.
		return sheet << 8 | frame;
	}
	
	public static void setRecordNames(String[] names)
	{
		recordNames = names;
	}
	
	public static String[] getRecordNames()
	{
		return recordNames;
	}
	
	public static boolean isStorageAvailable()
	{
		return recordNames != null;
	}
	
	public static DataInputStream openRecord(int index)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordNames[index], false);
			try
			{
				// The stream reads the byte array from getRecord, so closing the store in finally
				// leaves it usable. Any failure returns null.
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public static void deleteRecord(int index)
	{
		try
		{
			RecordStore.deleteRecordStore(recordNames[index]);
		}
		catch(Exception e) { }
	}
	
	public static void readInts(DataInputStream stream, int[] values) throws IOException
	{
		for(int i = 0; i < values.length; i++)
		{
			values[i] = stream.readInt();
		}
	}
	
	public static void skip(DataInputStream stream, int count) throws IOException
	{
		stream.skipBytes(count);
	}
	
	public static void close(InputStream stream)
	{
		try
		{
			stream.close();
		}
		catch(Exception e) { }
	}
	
	public static void close(OutputStream stream)
	{
		try
		{
			stream.close();
		}
		catch(Exception e) { }
	}
}
