/*
 * Holds the game's resource access and its screens in one static class. Archive entries are copied
 * out of the loaded resource into byte arrays that feed the string table, the image cache, the
 * MIDI players, the tile map and the level data. The save and the high scores live in
 * App.recordData. Most screens are a group of init, run and draw methods that share frameCounter
 * and menuItems; run is called each frame with a key code and returns 0 to stay or another
 * screen's number. loadArchive must run before any entry is read, loadTable before any sprite or
 * table lookup, and setGraphics before the draw helpers in a frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceReader
{

	/**
	 * Keeps entry 0 as the shared byte table that drawSprite, the item size lookups, the shape
	 * speeds and the world map markers index into. Later calls keep the first copy. If entry 0 is
	 * not flagged, data is null, tables stays null, and the next call tries again.
	 */
	public static void loadTable()
	{
		if (tables == null)
		{
			tables = new ResourceReader(0).data;
		}
	}

	/**
	 * Parses entry 66 once. parseStrings stores the array itself, so the new reader is dropped
	 * afterwards. If reading throws before the array is created, strings stays null and the next
	 * getString retries.
	 */
	private static void loadStringTable()
	{
		if (strings == null)
		{
			new ResourceReader(66).parseStrings();
		}
	}

	/**
	 * The returned reader starts at position 0, and its first readInt call yields the entry length
	 * rather than data, which the map and level loaders skip over.
	 */
	public static ResourceReader open(int index)
	{
		return new ResourceReader(index);
	}

	/**
	 * The archive starts with a table of 4-byte offsets, and entry i spans offset[i] to
	 * offset[i+1]. Only entries flagged 2 in App.entryFlags are loaded; otherwise data stays null, as
	 * it does after any failure.
	 */
	public ResourceReader(int index)
	{
		try
		{
			switch (App.entryFlags[index])
			{
				case 2:
					// Offsets are big-endian ints at index * 4, so entry 3 starts at the value in
					// bytes 12 to 15 and ends where entry 4 starts.
					int start = readInt32(archive, index << 2);
					int len = readInt32(archive, (index + 1) << 2) - start;
					data = new byte[len];
					System.arraycopy(archive, start, data, 0, len);
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads resource "p" whole into archive. The resource is a 4-byte length followed by that many
	 * bytes, and those bytes begin with the offset table. Each of the 79 entries with a positive
	 * span gets App.entryFlags set to 2, which the constructor requires before it copies anything.
	 * If the resource is missing, archive stays unset and nothing is flagged here.
	 */
	public static void loadArchive()
	{
		App.collectGarbage();
		InputStream is = App.instance.getClass().getResourceAsStream("p");
		if (is != null)
		{
			try
			{
				DataInputStream dis = new DataInputStream(is);
				archive = new byte[dis.readInt()];
				dis.read(archive);
				// Entry i spans offset[i] to offset[i+1], so 79 entries read 80 offsets, up to
				// byte 320 of the archive.
				for (int i = 0; i < 79; i++)
				{
					if (readInt32(archive, (i + 1) << 2) - readInt32(archive, i << 2) > 0)
					{
						App.entryFlags[i] = 2;
					}
				}
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Decodes entry index with Image.createImage. If data is null or decoding throws, the
	 * exception is swallowed and a PaletteImage is still returned, with its image field not set by
	 * this method.
	 */
	public static PaletteImage loadImage(int index)
	{
		App.collectGarbage();
		byte[] data = new ResourceReader(index).data;
		PaletteImage result = new PaletteImage();
		try
		{
			result.image = Image.createImage(data, 0, data.length);
			// Only indices whose bit is set in this mask also locate their palette, which the
			// later palette calls on the cached image work with. Java masks an int shift count to
			// five bits, so index 33 tests the same bit as index 1.
			if (0 != (1 << index & 0x2001022))
			{
				result.findPalette(data);
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Big-endian read: bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304. Masking each byte with 0xff
	 * stops sign extension, so a byte 0x80 contributes 128 in its position instead of a run of one
	 * bits.
	 */
	public static int readInt32(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
	}

	// The first call returns the length of the whole resource, later calls read from it.
	public final int readInt()
	{
		if (lengthRead)
		{
			// Reads a big-endian int at the cursor and advances by 4. An out-of-range position
			// throws ArrayIndexOutOfBoundsException.
			int val = readInt32(data, position);
			position += 4;
			return val;
		}
		else
		{
			lengthRead = true;
			return data.length;
		}
	}

	/**
	 * Reads an unsigned big-endian 16-bit value from 0 to 65535 and advances by 2. Java evaluates
	 * the left operand first, so bytes 0x12, 0x34 give 0x1234.
	 */
	public final int readShort()
	{
		return (data[position++] & 0xff) << 8 | data[position++] & 0xff;
	}

	/**
	 * The entry is a signed 16-bit count followed by that many modified UTF-8 strings in
	 * DataOutputStream.writeUTF form. A negative count makes the allocation throw, which is
	 * caught. A truncated entry leaves the remaining slots null, because strings is assigned
	 * before the loop.
	 */
	public final void parseStrings()
	{
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			short count = dis.readShort();
			strings = new String[count];
			for (int i = 0; i < count; i++)
			{
				strings[i] = dis.readUTF();
			}
			dis.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the table on first use. An index outside the table throws, and a table that failed to
	 * load leaves strings null, so the lookup throws NullPointerException.
	 */
	public static String getString(int index)
	{
		loadStringTable();
		return strings[index];
	}

	/**
	 * Returns the signed byte; callers that need 0 to 255 pass it through unsignedByte.
	 */
	public final byte readByte()
	{
		return data[position++];
	}

	/**
	 * Standard reflected CRC-32 as in java.util.zip.CRC32, with polynomial 0xedb88320, an all-ones
	 * start value and a final inversion. The 256-entry table is built on the first call. len
	 * counts bytes from off, and len 0 returns ~0xffffffff, which is 0.
	 */
	public static int crc32(byte[] data, int off, int len)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 8; --k >= 0;)
				{
					if ((c & 1) == 1)
					{
						c = 0xedb88320 ^ (c >>> 1);
					}
					else
					{
						c >>>= 1;
					}
				}

				crcTable[n] = c;
			}
		}
		int crc = 0xffffffff;
		for (; len-- != 0; ++off)
		{
			// data[off] is sign-extended, but the & 0xff after the XOR keeps only the low byte, so
			// the table index stays within 0 to 255.
			crc = crcTable[(crc ^ data[off]) & 0xff] ^ (crc >>> 8);
		}

		return ~crc;
	}

	/**
	 * Drops every cached image at once. The next getCachedImage allocates a fresh 79-slot array
	 * and reloads on demand. Screens call this from their init and release methods, so the images
	 * of one screen are not held while the next loads.
	 */
	public static void clearCache()
	{
		imageCache = null;
		App.collectGarbage();
	}

	/**
	 * Releases a single cached image; it does nothing when the whole cache is already gone.
	 */
	public static void clearCacheEntry(int index)
	{
		if (imageCache != null)
		{
			imageCache[index] = null;
			System.gc();
		}
	}

	/**
	 * Loads an image on first use and returns the same PaletteImage afterwards. Right after the
	 * array is created the else branch is skipped, so the image loads at once. loadImage returns a
	 * non-null object even when decoding fails, so a failed load is cached as well and not retried
	 * until clearCache. id must be below 79.
	 */
	public static PaletteImage getCachedImage(int id)
	{
		if (imageCache == null)
		{
			imageCache = new PaletteImage[79];
		}
		else if (imageCache[id] != null)
		{
			return imageCache[id];
		}
		return imageCache[id] = loadImage(id);
	}

	/**
	 * Moves the single projectile by shotSpeed. It stops once the shot is more than a screen width
	 * right of the camera, or more than 16 pixels (its drawn width) left of it. shotFlip
	 * alternates between 0 and 2, which is Sprite.TRANS_MIRROR in MIDP, so the shot flips each
	 * frame. The camera is stored so drawShot can convert world to screen coordinates.
	 */
	public static void updateShot(int camX, int camY)
	{
		if (shotSpeed != 0)
		{
			shotCameraX = camX;
			shotCameraY = camY;
			shotX += shotSpeed;
			if (shotX - shotCameraX > GameCanvas.screenWidth)
			{
				shotSpeed = 0;
			}
			if (shotX - shotCameraX < -16)
			{
				shotSpeed = 0;
			}
			shotFlip ^= 2;
		}
	}

	public static void drawShot()
	{
		if (shotSpeed != 0)
		{
			drawImage(getCachedImage(2), shotX - shotCameraX, shotY - shotCameraY, 45, 0, 16, 13, shotFlip);
		}
	}

	// Numbers are stored in the record as base-100 digits, lowest digit first.
	public static int readDigits(int offset, int count)
	{
		int result = 0;
		int mul = 1;
		// Example: bytes 34, 12 with count 2 give 34 + 12 * 100 = 1234. A value round-trips only
		// when each stored byte is 0 to 99.
		for (; count-- > 0; mul *= 100)
		{
			result += App.recordData[offset++] * mul;
		}
		return result;
	}

	/**
	 * Inverse of readDigits: 1234 over two bytes becomes 34 then 12. Digits beyond count are
	 * dropped, so 1234567 written with count 2 reads back as 4567.
	 */
	public static void writeDigits(int offset, int count, int value)
	{
		for (; count-- > 0;)
		{
			App.recordData[offset++] = (byte) (value % 100);
			value /= 100;
		}
	}

	/**
	 * Writes the resumable state at fixed record offsets and persists it. Lives are stored plus
	 * one, so a 0 byte can mean there is nothing to resume: insertScore writes 0 there, and
	 * runMainMenu offers to continue only when the byte is nonzero. The score gets four base-100
	 * digits and the checkpoint offset two. The ammo values -1 and 127 fit the signed byte and
	 * read back unchanged in runContinue.
	 */
	public static void saveState(int livesCount, int health, int ammoCount, int stageIndex, int scoreValue, int offset)
	{
		App.recordData[0x96] = (byte) (livesCount + 1);
		App.recordData[0x97] = (byte) health;
		App.recordData[0x98] = (byte) ammoCount;
		App.recordData[0x99] = (byte) stageIndex;
		writeDigits(0x9a, 4, scoreValue);
		writeDigits(0x9e, 2, offset);
		App.instance.saveRecord();
	}

	/**
	 * Keeps a three-entry high score table at record offsets 0, 6 and 12; each entry is a 4-digit
	 * score followed by a 2-digit stage. The new entry goes into the first slot it beats, with a
	 * higher stage breaking a tie on score. Lower entries shift down and the last one drops out. A
	 * score that beats no slot leaves the table as it was. Example: scores 500, 300, 100 and a new
	 * 300 at a higher stage give 500, new 300, old 300.
	 */
	public static void insertScore(int score, int stage)
	{
		int[] scores = new int[3];
		int[] stages = new int[3];
		int i;
		for (i = 0; i < 3; i++)
		{
			scores[i] = readDigits(i * 6, 4);
			stages[i] = readDigits(i * 6 + 4, 2);
		}
		for (i = 0; i < 3; i++)
		{
			if (scores[i] < score || scores[i] == score && stages[i] < stage)
			{
				break;
			}
		}
		if (i < 3)
		{
			for (int j = 2; j > i; j--)
			{
				scores[j] = scores[j - 1];
				stages[j] = stages[j - 1];
			}
			scores[i] = score;
			stages[i] = stage;
		}
		for (i = 0; i < 3; i++)
		{
			writeDigits(i * 6, 4, scores[i]);
			writeDigits(i * 6 + 4, 2, stages[i]);
		}
		// Clearing the stored lives marks the saved game as finished, so the main menu stops
		// offering to resume it.
		App.recordData[0x96] = 0;
	}

	/**
	 * Pads to at least five digits with leading zeros, so 42 gives "00042". Larger values still
	 * print in full, because the first quotient can have several digits: 123456 gives 12 followed
	 * by 3456.
	 */
	public static String toDecimalString(int number)
	{
		StringBuffer sb = new StringBuffer();
		int div = 10000;
		do
		{
			int digit = number / div;
			sb.append(digit);
			number %= div;
			div /= 10;
		} while (div > 0);
		return sb.toString();
	}

	public static int unsignedByte(byte val)
	{
		return val & 0xff;
	}

	public static String[] getWrappedText(int id)
	{
		return wrapText(getString(id));
	}

	/**
	 * Greedy word wrap to the screen width minus 10 pixels. A candidate line runs from start to
	 * the current space or newline. While it fits, a space position is remembered in wordBreak.
	 * When it overflows, the line is cut at the remembered space, and if no space fits, 10
	 * characters are cut instead. A newline ends a fitting line early. At most 300 lines are
	 * collected.
	 */
	public static String[] wrapText(String text)
	{
		int maxWidth = GameCanvas.screenWidth - 10;
		String[] lines = new String[300];
		int index = 0;
		int start = 0;
		int wordBreak = 0;
		int len = text.length();
		for (int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			if (c == ' ' || c == '\n')
			{
				String line = text.substring(start, i);
				if (App.getStringWidth(line) > maxWidth)
				{
					if (wordBreak > start)
					{
						// Assigning i = wordBreak rewinds the scan, so the loop's i++ resumes just
						// after the break, and start skips the space itself.
						lines[index++] = text.substring(start, i = wordBreak);
						start = i + 1;
					}
					else
					{
						// Forced cut: wordBreak is not past start, so exactly 10 characters are
						// taken. start becomes the cut point itself, because there is no separator
						// to skip.
						wordBreak = start + 10;
						lines[index++] = text.substring(start, i = wordBreak);
						start = i;
					}
				}
				else
				{
					if (c == '\n')
					{
						lines[index++] = line;
						start = i + 1;
					}
					else
					{
						wordBreak = i;
					}
				}
			}
		}
		String[] result = new String[index];
		for (int i = 0; i < index; i++)
		{
			result[i] = lines[i];
		}
		return result;
	}

	/**
	 * Splits a string-table entry at newline characters into at most 100 lines. Only text followed
	 * by a newline becomes a line, so characters after the last newline are not returned.
	 */
	public static String[] splitLines(int id)
	{
		String text = getString(id);
		String[] lines = new String[100];
		int count = 0;
		int off = 0;
		int nl;
		while ((nl = text.indexOf('\n', off)) > 0)
		{
			lines[count++] = text.substring(off, nl);
			off = nl + 1;
		}
		String[] result = new String[count];
		for (int i = 0; i < count; i++)
		{
			result[i] = lines[i];
		}
		return result;
	}

	/**
	 * Rises and falls between period and 0 over a cycle of 2 * period. For period 2, t from 0 to 4
	 * gives 2, 1, 0, 1, 2. For a negative t, Java's % keeps the sign of t.
	 */
	public static int triangleWave(int t, int period)
	{
		return Math.abs(t % (period * 2) - period);
	}

	public static void setHint(String left, String right)
	{
		App.gameCanvas.setSoftKeyLabels(left, right);
	}

	/**
	 * Draws the header image centred at the top, then the list below it. A gold bar sits behind
	 * the selected row and a cursor graphic just right of its text. The bar is 12 pixels wider
	 * than the text, one pixel taller than a row and starts one pixel above it.
	 */
	public static void drawSelectedMenuItem(String[] items, int selected)
	{
		PaletteImage img = getCachedImage(45);
		int y = img.getHeight() + 4;
		drawImageAt(img, GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		setColorRgb(0xde, 0xb5, 0x00);
		int yy = y + selected * App.fontHeight - 1;
		fillRect(0, yy, App.getStringWidth(items[selected]) + 12, App.fontHeight + 1);
		for (int i = items.length - 1; i >= 0; i--)
		{
			drawShadowText(items[i], 4, y + i * App.fontHeight);
		}
		drawImage(getCachedImage(2), App.getStringWidth(items[selected]) + 6, yy, 74, 0, 18, 15, 0);
	}

	/**
	 * Same list layout without the header, anchored so that six rows plus 4 pixels end at the
	 * bottom of the screen. Callers pass their choice plus one, so row 0 is never highlighted and
	 * reads as a heading.
	 */
	public static void drawMenu(String[] items, int option)
	{
		int y = GameCanvas.screenHeight - 6 * App.fontHeight - 4;
		setColorRgb(0xde, 0xb5, 0x00);
		int yy = y + option * App.fontHeight - 1;
		fillRect(0, yy, App.getStringWidth(items[option]) + 12, App.fontHeight + 1);
		for (int i = items.length - 1; i >= 0; i--)
		{
			drawShadowText(items[i], 4, y + i * App.fontHeight);
		}
		drawImage(getCachedImage(2), App.getStringWidth(items[option]) + 6, yy, 74, 0, 18, 15, 0);
	}

	/**
	 * Each sprite frame has four bytes at tables[index * 4]: source x and y, read unsigned, then
	 * width and height, read signed. Frames are bottom-aligned in a 48-pixel cell, so a
	 * 40-pixel-tall frame is drawn 8 pixels below y.
	 */
	public static void drawSprite(int x, int y, int index, int flip)
	{
		index <<= 2;
		drawImage(getCachedImage(18), x, y + (48 - tables[index + 3]), unsignedByte(tables[index]), unsignedByte(tables[index + 1]), tables[index + 2], tables[index + 3], flip);
	}

	/**
	 * Types 25 and up are 16 tall and types 23 and 24 are 23 tall. Types up to 10 read their
	 * height from tables starting at 274, and 11 to 22 give 0.
	 */
	public static int getItemHeight(int id)
	{
		if (id >= 25)
		{
			return 16;
		}
		if (id >= 23)
		{
			return 23;
		}
		return id <= 10 ? tables[274 + id] : 0;
	}

	/**
	 * Widths follow the same ranges as getItemHeight: 16 for types 25 and up, 24 for 23 and 24,
	 * tables from 285 for types up to 10, and 0 otherwise. objectWidth reads the same 285 range
	 * directly.
	 */
	public static int getItemWidth(int id)
	{
		if (id >= 25)
		{
			return 16;
		}
		if (id >= 23)
		{
			return 24;
		}
		return id <= 10 ? tables[285 + id] : 0;
	}

	/**
	 * Chooses one of six screen-cover transitions and restarts it. nextRandom can be negative,
	 * hence Math.abs before the modulo. Callers then add tables[296 + shapeKind] to shapeProgress
	 * each frame until isShapeDone.
	 */
	public static void pickShape()
	{
		shapeProgress = 0;
		shapeKind = Math.abs(nextRandom()) % 6;
	}

	/**
	 * Kind 0 finishes when the square at the bottom-right 8-pixel cell is still at least 8 wide.
	 * Kinds 1 and 2 need a full height or width. Kinds 3 and 4 finish when the top and bottom bars
	 * meet past half the height. Kind 5 needs a centred square at least as big as both screen
	 * sides.
	 */
	public static boolean isShapeDone()
	{
		switch (shapeKind)
		{
			case 0:
				return shapeProgress >= (GameCanvas.screenWidth >> 3) + (GameCanvas.screenHeight >> 3) + 8;
			case 1:
				return shapeProgress >= GameCanvas.screenHeight;
			case 2:
				return shapeProgress >= GameCanvas.screenWidth;
			case 3:
			case 4:
				return shapeProgress >= GameCanvas.screenHeight / 2 + 1;
			default:
				return shapeProgress >= GameCanvas.screenWidth && shapeProgress >= GameCanvas.screenHeight;
		}
	}

	/**
	 * Covers the screen in black according to shapeKind and shapeProgress. Kind 3 has no break, so
	 * after its two vertical bars it falls through and also draws the top and bottom bars of kind
	 * 4.
	 */
	public static void drawShape()
	{
		setColor(0);
		switch (shapeKind)
		{
			case 0:
				// The square at grid cell (c, r), drawn at (8c, 8r), is shapeProgress - c - r
				// pixels wide, and the loops stop where that reaches 0. Sizes above 8 overlap
				// their neighbours, which does not change a solid fill.
				for (int x = 0, i = shapeProgress; i != 0; i--, x += 8)
				{
					for (int y = 0, j = i; j != 0; j--, y += 8)
					{
						fillRect(x, y, j, j);
					}
				}
				break;
			case 1:
				fillRect(0, 0, GameCanvas.screenWidth, shapeProgress);
				break;
			case 2:
				fillRect(0, 0, shapeProgress, GameCanvas.screenHeight);
				break;
			case 3:
				fillRect(0, 0, shapeProgress, GameCanvas.screenHeight);
				fillRect(GameCanvas.screenWidth - shapeProgress, 0, shapeProgress, GameCanvas.screenHeight);
			case 4:
				fillRect(0, 0, GameCanvas.screenWidth, shapeProgress);
				fillRect(0, GameCanvas.screenHeight - shapeProgress, GameCanvas.screenWidth, shapeProgress);
				break;
			case 5:
				fillRect((GameCanvas.screenWidth - shapeProgress) / 2, (GameCanvas.screenHeight - shapeProgress) / 2, shapeProgress, shapeProgress);
				break;
		}
	}

	/**
	 * Scrolls the background 2 pixels per frame and wraps by 128 to keep scrollX at or below 0. A
	 * 128-pixel shift is two 64-pixel columns; since each column starts 32 pixels higher, that
	 * also shifts the pattern by 64 vertically, one tile height, so the wrap leaves the image
	 * unchanged.
	 */
	public static void advanceBackground()
	{
		scrollX += 2;
		if (scrollX > 0)
		{
			scrollX -= 128;
		}
	}

	/**
	 * Tiles the 64 by 64 image from (scrollX, scrollX), so the pattern drifts diagonally, and each
	 * column further right starts 32 pixels higher. Tiles above the screen still go through
	 * drawImage, where clipTo rejects them.
	 */
	public static void drawBackground()
	{
		int cx = scrollX;
		int cy = scrollX;
		PaletteImage img = getCachedImage(44);
		while (cx < GameCanvas.screenWidth)
		{
			for (int y = cy; y < GameCanvas.screenHeight; y += 64)
			{
				drawImage(img, cx, y, 0, 0, 64, 64, 0);
			}
			cx += 64;
			cy -= 32;
		}
	}

	/**
	 * Drops both tile buffers and the tileset, so getTileBuffer creates new buffers at the next
	 * map's size. runLoading calls this before fetching a new tileset.
	 */
	public static void releaseImages()
	{
		tileBuffers[0] = null;
		tileBuffers[1] = null;
		tileGraphics[0] = null;
		tileGraphics[1] = null;
		mapImage = null;
		App.collectGarbage();
	}

	/**
	 * Allocates cells column-major as mapCells[x][y] and sizes the tile buffers: enough 12-pixel
	 * tiles to cover the screen plus one, rounded up. Example: a 176-pixel width gives (176 + 22)
	 * / 12 = 16 tiles, 192 pixels. tilesDown is capped at mapHeight, so a short map gets a shorter
	 * buffer.
	 */
	public static void initMap(int width, int height)
	{
		mapCells = new byte[width][height];
		mapWidth = width;
		mapHeight = height;
		tilesAcross = (GameCanvas.screenWidth + 12 + 12 - 2) / 12;
		tilesDown = (GameCanvas.screenHeight + 12 + 12 - 2) / 12;
		if (tilesDown > mapHeight)
		{
			tilesDown = mapHeight;
		}
		bufferWidth = tilesAcross * 12;
		bufferHeight = tilesDown * 12;
	}

	/**
	 * Coordinates outside the map read as tile 0, which the renderer fills black and decodeMap
	 * copies as 0.
	 */
	private static int getTile(int x, int y)
	{
		return y < mapHeight && x < mapWidth && x >= 0 && y >= 0 ? mapCells[x][y] : 0;
	}

	// Two off-screen buffers hold the visible tiles; a buffer one tile away is shifted and only the new edge is redrawn.
	private static PaletteImage getTileBuffer(int cellX, int cellY)
	{
		// The current slot already shows this cell origin. Both origin arrays start at 0, so the
		// buffer must also exist before a match counts.
		if (cellX == tileCacheX[tileCacheSlot] && cellY == tileCacheY[tileCacheSlot] && tileBuffers[tileCacheSlot] != null)
		{
			return tileBuffers[tileCacheSlot];
		}
		// Flipping first means the second check tests the other slot, and on a miss tileCacheSlot
		// has already moved.
		tileCacheSlot ^= 1;
		if (cellX == tileCacheX[tileCacheSlot] && cellY == tileCacheY[tileCacheSlot] && tileBuffers[tileCacheSlot] != null)
		{
			return tileBuffers[tileCacheSlot];
		}
		// Buffers are created lazily at bufferWidth by bufferHeight with black as the fill colour.
		// Setting both x origins to -10000 keeps any real cell from matching or counting as a
		// neighbour, so the full redraw below runs.
		if (tileBuffers[0] == null || tileBuffers[1] == null)
		{
			App.collectGarbage();
			tileBuffers[0] = PaletteImage.createBlank(bufferWidth, bufferHeight);
			tileBuffers[1] = PaletteImage.createBlank(bufferWidth, bufferHeight);
			tileGraphics[0] = tileBuffers[0].image.getGraphics();
			tileGraphics[0].setColor(0);
			tileGraphics[1] = tileBuffers[1].image.getGraphics();
			tileGraphics[1].setColor(0);
			tileCacheX[0] = -10000;
			tileCacheX[1] = -10000;
		}
		// Looks for a buffer whose origin is within one tile in each direction. Its image is
		// copied into the other slot shifted by 12 pixels per tile: a move one tile right (sx = 1)
		// draws the old image 12 pixels left. Only the exposed column and row are then redrawn.
		for (int i = 0; i <= 1; i++)
		{
			for (int sx = -1; sx <= 1; sx++)
			{
				if (cellX == tileCacheX[i] + sx)
				{
					for (int sy = -1; sy <= 1; sy++)
					{
						if (cellY == tileCacheY[i] + sy)
						{
							// The copy goes into the other buffer, so the source image stays
							// intact while it is drawn from.
							tileCacheSlot = i ^ 1;
							Graphics gc = tileGraphics[tileCacheSlot];
							gc.setClip(0, 0, bufferWidth, bufferHeight);
							gc.drawImage(tileBuffers[i].image, -12 * sx, -12 * sy, Graphics.TOP | Graphics.LEFT);
							// A move left exposes the first buffer column, which shows map column
							// cellX.
							if (sx == -1)
							{
								int my = 0;
								int dy = 0;
								while (my < tilesDown)
								{
									int tile = getTile(cellX, my + cellY);
									gc.setClip(0, dy, 12, 12);
									// Tiles are numbered from 1 in a tileset 15 tiles wide. Tile t
									// sits at column (t - 1) % 15 and row (t - 1) / 15, so tile 17
									// comes from pixel (12, 12). The 12 by 12 clip cuts the whole
									// tileset drawing down to one cell. Tile 0 is filled black.
									int ti = tile - 1;
									if (tile == 0)
									{
										gc.fillRect(0, dy, 12, 12);
									}
									else
									{
										gc.drawImage(mapImage, -ti % 15 * 12, dy - ti / 15 * 12, Graphics.TOP | Graphics.LEFT);
									}
									my++;
									dy += 12;
								}
							}
							else
							{
								if (sx == 1)
								{
									// A move right exposes the last buffer column: map column
									// cellX + tilesAcross - 1, drawn at buffer x (tilesAcross - 1)
									// * 12.
									int mx = cellX + tilesAcross - 1;
									int dx = (tilesAcross - 1) * 12;
									int my = 0;
									int dy = 0;
									while (my < tilesDown)
									{
										int tile = getTile(mx, my + cellY);
										gc.setClip(dx, dy, 12, 12);
										int ti = tile - 1;
										if (tile == 0)
										{
											gc.fillRect(dx, dy, 12, 12);
										}
										else
										{
											gc.drawImage(mapImage, dx - ti % 15 * 12, dy - ti / 15 * 12, Graphics.TOP | Graphics.LEFT);
										}
										my++;
										dy += 12;
									}
								}
							}
							// Rows are handled after columns, so a diagonal move redraws both an
							// edge column and an edge row.
							if (sy == -1)
							{
								int mx = 0;
								int dx = 0;
								while (mx < tilesAcross)
								{
									int tile = getTile(mx + cellX, cellY);
									gc.setClip(dx, 0, 12, 12);
									int ti = tile - 1;
									if (tile == 0)
									{
										gc.fillRect(dx, 0, 12, 12);
									}
									else
									{
										gc.drawImage(mapImage, dx - ti % 15 * 12, -ti / 15 * 12, Graphics.TOP | Graphics.LEFT);
									}
									mx++;
									dx += 12;
								}
							}
							else
							{
								if (sy == 1)
								{
									int my = cellY + tilesDown - 1;
									int dy = (tilesDown - 1) * 12;
									int mx = 0;
									int dx = 0;
									while (mx < tilesAcross)
									{
										int tile = getTile(mx + cellX, my);
										gc.setClip(dx, dy, 12, 12);
										int ti = tile - 1;
										if (tile == 0)
										{
											gc.fillRect(dx, dy, 12, 12);
										}
										else
										{
											gc.drawImage(mapImage, dx - ti % 15 * 12, dy - ti / 15 * 12, Graphics.TOP | Graphics.LEFT);
										}
										mx++;
										dx += 12;
									}
								}
							}
							tileCacheX[tileCacheSlot] = cellX;
							tileCacheY[tileCacheSlot] = cellY;
							return tileBuffers[tileCacheSlot];
						}
					}
				}
			}
		}
		// No nearby buffer: every tile is redrawn. The slot flips back to the one that was current
		// on entry, and the other buffer keeps its old image and origin.
		Graphics gc = tileGraphics[tileCacheSlot ^= 1];
		int y = 0;
		int my = 0;
		while (my < tilesDown)
		{
			int x = 0;
			int mx = 0;
			while (mx < tilesAcross)
			{
				int tile = getTile(mx + cellX, my + cellY);
				gc.setClip(x, y, 12, 12);
				int ti = tile - 1;
				if (tile == 0)
				{
					gc.fillRect(x, y, 12, 12);
				}
				else
				{
					gc.drawImage(mapImage, x - ti % 15 * 12, y - ti / 15 * 12, Graphics.TOP | Graphics.LEFT);
				}
				mx++;
				x += 12;
			}
			my++;
			y += 12;
		}
		tileCacheX[tileCacheSlot] = cellX;
		tileCacheY[tileCacheSlot] = cellY;
		return tileBuffers[tileCacheSlot];
	}

	// Each flag word controls 30 entries: a set top bit means a back reference copying earlier cells, otherwise a literal byte follows.
	public static void decodeMap(ResourceReader r)
	{
		int x = 0;
		int y = 0;
		while (true)
		{
			int flagWord = r.readInt();
			// The low two bits set how each 16-bit copy entry splits. With 0 they give 14 distance
			// bits (mask 16383) and 2 length bits; with 3 they give 11 distance bits (mask 2047)
			// and 5 length bits. Only the top 30 bits act as flags, because the word shifts left
			// just 30 times.
			int lengthShift = 14 - (flagWord & 3);
			int distanceMask = 16383 >> (flagWord & 3);
			for (int i = 0; i < 30; i++)
			{
				if (flagWord < 0)
				{
					// Example with 14 distance bits: 0x4005 gives length 1 + 3 = 4 and distance 5
					// + 1 = 6 cells back. The entry is 0 to 65535, so the length is 3 or more.
					int copyEntry = r.readShort();
					int length = (copyEntry >> lengthShift) + 3;
					int srcX = x - ((copyEntry & distanceMask) + 1);
					int srcY = y;
					// Distances count cells in row-major order, so stepping back past column 0
					// continues at the end of the previous row.
					while (srcX < 0)
					{
						srcX += mapWidth;
						srcY--;
					}
					// The copy runs cell by cell, so a source that overlaps the cells being
					// written repeats a pattern: distance 1 with length 5 fills five cells with
					// the preceding value.
					while (length-- != 0)
					{
						int cellX = x++;
						int tile = getTile(srcX++, srcY);
						mapCells[cellX][y] = (byte) tile;
						if (x == mapWidth)
						{
							x = 0;
							y++;
						}
						if (srcX == mapWidth)
						{
							srcX = 0;
							srcY++;
						}
					}
				}
				else
				{
					int cellX = x++;
					byte value = r.readByte();
					mapCells[cellX][y] = value;
					if (x == mapWidth)
					{
						x = 0;
						y++;
					}
				}
				// Decoding ends once the last row is complete, even in the middle of a flag word.
				// A copy that ran past the last cell would index beyond mapCells and throw.
				if (y == mapHeight)
				{
					return;
				}
				flagWord <<= 1;
			}
		}
	}

	/**
	 * Splits the camera into a whole-tile origin and a pixel offset: cameraX 30 gives tile 2 and
	 * the buffer drawn 6 pixels left. Above the map, cameraY -20 gives row -1 and a Java remainder
	 * of -8, so dy becomes 8 + 12 = 20, row 0 is used, and the buffer is pushed down by 20.
	 */
	public static void drawMap(int cameraX, int cameraY)
	{
		int y = cameraY / 12;
		int dy = -(cameraY % 12);
		if (y < 0)
		{
			dy -= y * 12;
			y = 0;
		}
		drawImageAt(getTileBuffer(cameraX / 12, y), -(cameraX % 12), dy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Starts looping track id unless it is already current. With sound off or locked, currentSong
	 * is reset to 0, so the track starts on the first call after sound returns. While a jingle is
	 * playing in a state other than closed or prefetched, nothing changes and the next per-frame
	 * call retries. A failure also resets currentSong, so it retries next frame.
	 */
	public static synchronized void playMusic(int id)
	{
		if (id != currentSong)
		{
			try
			{
				if (soundOff == 0 && !musicLocked)
				{
					if (jinglePlayer == null || jinglePlayer.getState() == Player.CLOSED || jinglePlayer.getState() == Player.PREFETCHED)
					{
						stopMusic();
						musicPlayer = Manager.createPlayer(new ByteArrayInputStream(open(id).data), "audio/midi");
						musicPlayer.prefetch();
						// A loop count of -1 repeats indefinitely in MMAPI.
						musicPlayer.setLoopCount(-1);
						musicPlayer.start();
						currentSong = id;
					}
				}
				else
				{
					currentSong = 0;
				}
			}
			catch (Exception e)
			{
				currentSong = 0;
			}
		}
	}

	/**
	 * Each release step has its own try, so one failing step does not skip the others. Both
	 * players are cleared and currentSong reset, so the next playMusic starts fresh.
	 */
	public static synchronized void stopMusic()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.stop();
			}
			catch (Exception e)
			{
			}

			try
			{
				musicPlayer.deallocate();
			}
			catch (Exception e)
			{
			}

			try
			{
				musicPlayer.close();
			}
			catch (Exception e)
			{
			}

			musicPlayer = null;
		}

		if (jinglePlayer != null)
		{
			try
			{
				jinglePlayer.stop();
			}
			catch (Exception e)
			{
			}
			try
			{
				jinglePlayer.deallocate();
			}
			catch (Exception e)
			{
			}
			try
			{
				jinglePlayer.close();
			}
			catch (Exception e)
			{
			}
			jinglePlayer = null;
		}
		currentSong = 0;
	}

	/**
	 * Stops any music and plays entry id once. When it ends, MMAPI returns the player to
	 * PREFETCHED, which is the state playMusic waits for before starting background music again.
	 */
	public static synchronized void playJingle(int id)
	{
		try
		{
			if (soundOff == 0 && !musicLocked)
			{
				stopMusic();
				jinglePlayer = Manager.createPlayer(new ByteArrayInputStream(open(id).data), "audio/midi");
				jinglePlayer.prefetch();
				jinglePlayer.setLoopCount(1);
				jinglePlayer.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Mutes or unmutes and shows the indicator for 10 frames. Resetting currentSong makes the next
	 * playMusic restart the track once sound is back on.
	 */
	public static synchronized void toggleSound()
	{
		soundOff ^= 1;
		toastTimer = 10;
		currentSong = 0;
		if (soundOff != 0)
		{
			stopMusic();
		}
	}

	/**
	 * Counts the indicator down, restores the full-screen clip, and draws frame soundOff (0 or 1)
	 * of the 30 by 30 strip centred on screen.
	 */
	public static void drawSoundToast()
	{
		if (toastTimer > 0)
		{
			toastTimer--;
			setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawFrameAt(getCachedImage(78), (GameCanvas.screenWidth - 30) / 2, (GameCanvas.screenHeight - 30) / 2, soundOff, 30, 30);
		}
	}

	/**
	 * Moves the walker by bounceVx each frame and cycles wobbleFrame through 0 to 3. Once it is
	 * more than 44 pixels (its widest frame) off the left or beyond the right edge, it re-enters
	 * from a random side at 6 pixels per frame, with a random one of two image and size pairs.
	 */
	public static void updateBounce()
	{
		wobbleFrame++;
		wobbleFrame &= 3;
		bounceX += bounceVx;
		if (bounceX < -44 || bounceX > GameCanvas.screenWidth)
		{
			if ((nextRandom() & 1) == 0)
			{
				bounceX = -44;
				bounceVx = 6;
			}
			else
			{
				bounceX = GameCanvas.screenWidth;
				bounceVx = -6;
			}
			if ((nextRandom() & 1) == 0)
			{
				bounceWidth = 32;
				bounceHeight = 32;
				bounceImage = 5;
			}
			else
			{
				bounceWidth = 44;
				bounceHeight = 36;
				bounceImage = 7;
			}
		}
	}

	/**
	 * Bottom-aligned. Each wobble frame is a slot of bounceWidth in a horizontal strip, and moving
	 * right mirrors it with transform 2.
	 */
	public static void drawBounce()
	{
		drawImage(getCachedImage(bounceImage), bounceX, GameCanvas.screenHeight - bounceHeight, wobbleFrame * bounceWidth, 0, bounceWidth, bounceHeight, bounceVx > 0 ? 2 : 0);
	}

	/**
	 * Rows 0 to 3 of entry 5 are the menu lines, and rows 4 onward describe the choices.
	 * frameCounter is the x of the description ticker, starting at the right edge. The initial
	 * width matches row 5, the description of the preset choice 1.
	 */
	public static void initDifficulty()
	{
		frameCounter = GameCanvas.screenWidth;
		menuSelection = 1;
		menuItems = splitLines(5);
		setHint(getString(20), getString(22));
		selectionWidth = App.getStringWidth(menuItems[5]);
	}

	public static void releaseDifficulty()
	{
		clearCache();
	}

	/**
	 * Scrolls the description 3 pixels left per frame and restarts it at the right edge once it
	 * has fully left. A third choice exists only when record byte 0xa6 is set, which initEnding
	 * does after a finish on difficulty 1.
	 */
	public static int runDifficulty(int keyCode)
	{
		frameCounter -= 3;
		if (frameCounter < -selectionWidth)
		{
			frameCounter = GameCanvas.screenWidth;
		}
		int menuCount = App.recordData[0xa6] != 0 ? 3 : 2;
		switch (keyCode)
		{
			case -70000:
				return 9;
			case Canvas.UP:
				if (menuSelection > 0)
				{
					menuSelection--;
					frameCounter = GameCanvas.screenWidth - 2;
					selectionWidth = App.getStringWidth(menuItems[4 + menuSelection]);
				}
				break;
			case Canvas.DOWN:
				if (menuSelection < menuCount - 1)
				{
					menuSelection++;
					frameCounter = GameCanvas.screenWidth - 2;
					selectionWidth = App.getStringWidth(menuItems[4 + menuSelection]);
				}
				break;
			case Canvas.FIRE:
				stage = 0;
				score = 0;
				lives = 3;
				hitPoints = 2;
				// Ammo also encodes the difficulty. Firing skips the decrement at 127, so that
				// supply never runs out. 5 is a limited supply, and -1 blocks firing, which needs
				// ammo above 0. runContinue decodes the difficulty back from these values.
				ammo = (menuSelection == 0 ? 127 : (menuSelection == 1 ? 5 : -1));
				difficulty = menuSelection;
				startOffset = 0;
				// Resets the four-digit score kept at 0xa0, which runResults rewrites after each
				// stage.
				writeDigits(0xa0, 4, 0);
				// Until record byte 0xa7 is set, a new game goes to screen 19 first; the main
				// menu's third entry sets that byte.
				return App.recordData[0xa7] == 0 ? 19 : 20;
		}
		playMusic(77);
		return 0;
	}

	/**
	 * The ticker sits in a black bar along the bottom. menuCount here is one larger than in
	 * runDifficulty because row 0 is a heading, so selection s highlights row s + 1.
	 */
	public static void drawDifficulty()
	{
		drawFullScreen(getCachedImage(1));
		int menuCount = App.recordData[0xa6] != 0 ? 4 : 3;
		int h = App.fontHeight + 1;
		int y = GameCanvas.screenHeight - h;
		setColor(0);
		fillRect(0, y, GameCanvas.screenWidth, h);
		drawText(menuItems[4 + menuSelection], frameCounter, y);
		String[] menu = new String[menuCount];
		for (int j = 0; j < menuCount; j++)
		{
			menu[j] = menuItems[j];
		}
		drawMenu(menu, menuSelection + 1);
	}

	public static void initStory()
	{
		frameCounter = 0;
		menuItems = getWrappedText(4);
		setHint(getString(18), null);
	}

	public static void releaseStory()
	{
		clearCache();
	}

	public static int runStory(int keyCode)
	{
		frameCounter++;
		// The last line's top is at screenHeight + (n - 1) * fontHeight - frameCounter, so the
		// crawl runs until that top is more than two lines above the screen, unless FIRE ends it
		// first.
		if (keyCode != Canvas.FIRE && GameCanvas.screenHeight + menuItems.length * App.fontHeight - frameCounter >= -App.fontHeight)
		{
			playMusic(68);
			advanceBackground();
			updateBounce();
			return 0;
		}
		return 9;
	}

	public static void drawStory()
	{
		drawBackground();
		drawBounce();
		for (int i = 0; i < menuItems.length; i++)
		{
			int y = GameCanvas.screenHeight + i * App.fontHeight - frameCounter;
			if (y >= -App.fontHeight && y < GameCanvas.screenHeight)
			{
				drawCenteredText(menuItems[i], y);
			}
		}
	}

	/**
	 * Adds the end bonus by difficulty: 1000 per remaining life on 0, 1000 * (5 per life +
	 * remaining shots) on 1, and 5000 per life otherwise. On 1, 2 lives and 3 shots add 13,000.
	 * insertScore then also clears the resume flag.
	 */
	public static void initEnding()
	{
		if (difficulty == 1)
		{
			writeDigits(0xa6, 1, 1);
		}
		if (difficulty == 0)
		{
			score += 1000 * lives;
		}
		else if (difficulty == 1)
		{
			score += 1000 * (lives * 5 + ammo);
		}
		else
		{
			score += 5000 * lives;
		}
		insertScore(score, stage);
		frameCounter = 0;
		clearCache();
		menuItems = splitLines(3);
		setHint(getString(18), null);
		stopMusic();
	}

	public static void releaseEnding()
	{
		clearCache();
	}

	/**
	 * Text rises one pixel per frame. Held bit 4 moves it back by a net 4, never below 1, and bit
	 * 8 forward by 5 in total. FIRE leaves early.
	 */
	public static int runEnding(int keyCode)
	{
		frameCounter++;
		if ((keyMask & 4) != 0)
		{
			frameCounter -= 5;
			if (frameCounter < 1)
			{
				frameCounter = 1;
			}
		}
		else if ((keyMask & 8) != 0)
		{
			frameCounter += 4;
		}
		playMusic(68);
		// Fires once the last line's bottom is more than 10 pixels above the top of the 31-pixel
		// window, that is, entirely above the picture. The next screen then depends on difficulty.
		if (41 + menuItems.length * App.fontHeight - frameCounter < 0)
		{
			switch (difficulty)
			{
				case 0:
					return 9;
				case 1:
					return 17;
				case 2:
					return 21;
			}
		}
		if (keyCode == Canvas.FIRE)
		{
			return difficulty == 1 ? 17 : 9;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Image 24 is drawn once left of centre and once mirrored with transform 2 right of it,
	 * overlapping by one pixel. The text is clipped to a 31-pixel band starting 10 pixels below
	 * the picture's top.
	 */
	public static void drawEnding()
	{
		fillBlack();
		PaletteImage img = getCachedImage(24);
		int w = img.getWidth();
		int h = img.getHeight();
		int x = GameCanvas.screenWidth / 2;
		int y = (GameCanvas.screenHeight - h) / 2;
		drawImageAt(img, x - w, y, Graphics.TOP | Graphics.LEFT);
		drawImage(img, x - 1, y, 0, 0, w, h, 2);
		setClipRect(0, y + 10, GameCanvas.screenWidth, 31);
		for (int i = 0; i < menuItems.length; i++)
		{
			int yy = y + 10 + 31 + i * App.fontHeight - frameCounter;
			if (yy + App.fontHeight > y + 10 && yy <= y + 10 + 31)
			{
				drawCenteredText(menuItems[i], yy);
			}
		}
	}

	public static void initGameOver()
	{
		frameCounter = 0;
		playJingle(69);
		insertScore(score, stage);
		setHint(getString(18), null);
		clearCache();
	}

	public static void releaseGameOver()
	{
		clearCache();
	}

	/**
	 * After 60 frames the palette of cached image 25 darkens one step per frame, and the screen
	 * ends once isPaletteEmpty reports it empty. FIRE ends it at any time.
	 */
	public static int runGameOver(int keyCode)
	{
		frameCounter++;
		if (frameCounter > 60)
		{
			PaletteImage img = getCachedImage(25);
			if (img.isPaletteEmpty())
			{
				return 9;
			}
			img.darkenPalette();
		}
		if (keyCode == Canvas.FIRE)
		{
			return 9;
		}
		else
		{
			return 0;
		}
	}

	public static void drawGameOver()
	{
		drawFullScreen(getCachedImage(25));
	}

	public static void initItemsHelp()
	{
		frameCounter = 0;
		menuItems = splitLines(6);
	}

	/**
	 * Advances on its own after 100 frames without input, and any key restarts that count. The
	 * -70000 key returns 9, and FIRE or the timeout moves on to 15.
	 */
	public static int runItemsHelp(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		if (keyCode == -70000)
		{
			return 9;
		}
		if (keyCode != Canvas.FIRE && frameCounter <= 100)
		{
			playMusic(77);
			advanceBackground();
			return 0;
		}
		return 15;
	}

	/**
	 * Four rows share the space below the title evenly. Icons bob by triangleWave(frame, 2), and
	 * the last two rows animate through frames 2 to 4 and 5 to 7.
	 */
	public static void drawItemsHelp()
	{
		drawBackground();
		drawHighlightText(menuItems[0], 0);
		int x = (GameCanvas.screenWidth - 84) / 2;
		int dy = (GameCanvas.screenHeight - App.fontHeight - 4) / 4;
		int y = App.fontHeight + 4;
		for (int i = 0; i < 4; i++)
		{
			int ofs = triangleWave(frameCounter, 2);
			drawFrameAt(getCachedImage(4), x, y + ofs - 1 + (dy - 16) / 2, i < 2 ? i : 2 + (i - 2) * 3 + ofs, 16, 16);
			drawText(menuItems[i + 1], x + 84 - App.getStringWidth(menuItems[i + 1]), y + (dy - App.fontHeight) / 2);
			y += dy;
		}
	}

	public static void initEnemiesHelp()
	{
		frameCounter = 0;
		menuItems = splitLines(7);
	}

	public static int runEnemiesHelp(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		if (keyCode == -70000)
		{
			return 9;
		}
		if (keyCode != Canvas.FIRE && frameCounter <= 100)
		{
			playMusic(77);
			advanceBackground();
			return 0;
		}
		return 16;
	}

	/**
	 * The area is capped at 120 pixels and centred. Two entries each show a 24 by 23 icon with two
	 * text lines; the first animates frames 0 and 1, the second frames 2 to 4.
	 */
	public static void drawEnemiesHelp()
	{
		drawBackground();
		drawHighlightText(menuItems[0], 0);
		int h = GameCanvas.screenHeight - App.fontHeight - 4;
		int x = (GameCanvas.screenWidth - 84) / 2;
		int y = App.fontHeight + 4;
		if (h > 120)
		{
			y += (h - 120) / 2;
			h = 120;
		}
		int dy = h / 2;
		for (int i = 0; i < 4; i += 2)
		{
			drawFrameAt(getCachedImage(43), x, y, i == 0 ? triangleWave(frameCounter, 1) : triangleWave(frameCounter, 2) + 2, 24, 23);
			drawText(menuItems[i + 1], x + 84 - App.getStringWidth(menuItems[i + 1]), y);
			drawText(menuItems[i + 2], x + 84 - App.getStringWidth(menuItems[i + 2]), y + App.fontHeight);
			y += dy;
		}
	}

	/**
	 * The demo panel is 101 by 80, centred, with its caption line just above the bottom. pose
	 * picks the 38 by 37 frame of image 26, and frameIndex the walker's sprite frame.
	 */
	public static void initDemo()
	{
		menuItems = splitLines(8);
		frameCounter = 0;
		frameIndex = 0;
		pose = 0;
		jumpOffset = 0;
		phaseTick = 0;
		jumpSpeed = 0;
		direction = 1;
		panelX = (GameCanvas.screenWidth - 101) / 2;
		panelY = (GameCanvas.screenHeight - 80) / 2 + 80 - App.fontHeight - 3;
		demoFlip = 2;
		shotSpeed = 0;
		setHint(getString(21), getString(22));
	}

	/**
	 * Scripted demo: frameCounter is the phase number here and phaseTick counts ticks within a
	 * phase. Most phases end after 30 ticks via runGameStep, which sets the next sprite frame and
	 * pose. Walking phases cycle frames 4 to 8, and idle phases bounce frameIndex between 0 and 3.
	 * Phase 11 ends the demo.
	 */
	public static int runDemo(int keyCode)
	{
		if (keyCode == -70000)
		{
			return 9;
		}
		if (keyCode == Canvas.FIRE)
		{
			return 13;
		}
		advanceBackground();
		switch (frameCounter)
		{
			case 0:
				advanceGameStep(4, 1);
				break;
			case 1:
				frameIndex += direction;
				if (frameIndex == 9)
				{
					frameIndex = 4;
				}
				runGameStep(30, 0, 0);
				break;
			case 2:
				frameIndex += direction;
				if (frameIndex == 0 || frameIndex == 3)
				{
					direction = -direction;
				}
				if (phaseTick == 15)
				{
					pose = 3;
					demoFlip = 0;
				}
				if (phaseTick == 16)
				{
					pose = 0;
				}
				runGameStep(30, 4, 3);
				break;
			case 3:
				frameIndex += direction;
				if (frameIndex == 9)
				{
					frameIndex = 4;
				}
				runGameStep(30, 0, 0);
				break;
			case 4:
				advanceGameStep(10, 4);
				break;
			case 5:
				runGameStep(30, 0, 0);
				break;
			case 6:
				frameIndex += direction;
				if (frameIndex == 0 || frameIndex == 3)
				{
					direction = -direction;
				}
				phaseTick++;
				if (phaseTick == 30)
				{
					phaseTick = 0;
					frameCounter++;
					frameIndex = 11;
					direction = 1;
					pose = 2;
					// Starts the jump phase. Speeds -8 to -1 raise the walker 36 pixels, the
					// speed-0 tick is skipped to switch to frame 12, and speeds 1 to 8 bring it
					// down 36, so it lands exactly at 0 and the phase ends at speed 9.
					jumpSpeed = -8;
				}
				break;
			case 7:
				jumpOffset += jumpSpeed;
				jumpSpeed++;
				if (jumpSpeed == 0)
				{
					jumpSpeed++;
					frameIndex = 12;
				}
				if (jumpSpeed > 8)
				{
					phaseTick = 0;
					frameCounter++;
					frameIndex = 0;
					direction = 1;
					pose = 0;
				}
				break;
			case 8:
				frameIndex += direction;
				if (frameIndex == 0 || frameIndex == 3)
				{
					direction = -direction;
				}
				phaseTick++;
				if (phaseTick == 20)
				{
					pose = 1;
					demoFlip = 2;
				}
				if (phaseTick == 21)
				{
					pose = 0;
				}
				if (phaseTick == 30)
				{
					pose = 5;
				}
				if (phaseTick == 40)
				{
					phaseTick = 0;
					frameCounter++;
				}
				break;
			case 9:
				frameIndex += direction;
				if (frameIndex == 0 || frameIndex == 3)
				{
					direction = -direction;
				}
				phaseTick++;
				if (phaseTick == 20)
				{
					pose = 6;
					frameIndex = 13;
					direction = 0;
					// The shot starts 10 pixels inside the walker's sprite and travels left at 10
					// per tick. updateShot with a camera at 0, 0 treats demo coordinates as screen
					// coordinates.
					shotX = panelX + 101 - 36 + 10;
					shotY = panelY + jumpOffset - 48 + 24;
					shotSpeed = -10;
					shotFlip = 0;
				}
				if (phaseTick >= 20)
				{
					updateShot(0, 0);
				}
				if (phaseTick == 24)
				{
					pose = 5;
					frameIndex = 0;
					direction = 1;
				}
				if (phaseTick == 50)
				{
					phaseTick = 0;
					frameCounter++;
				}
				break;
			case 10:
				advanceGameStep(0, 5);
				break;
			case 11:
				return 13;
		}
		playMusic(77);
		return 0;
	}

	public static void drawDemo()
	{
		drawBackground();
		drawHighlightText(menuItems[0], 0);
		drawSprite(panelX + 101 - 36, panelY + jumpOffset - 48, frameIndex, demoFlip);
		drawFrameAt(getCachedImage(26), panelX, panelY - 37, pose, 38, 37);
		if ((frameCounter & 1) != 0)
		{
			drawCenteredText(menuItems[(frameCounter + 1) / 2], panelY + 3);
		}
		drawShot();
	}

	/**
	 * Bounces the idle frame between 0 and 3, then counts a tick toward the next phase.
	 */
	private static void advanceGameStep(int nextFrame, int newPose)
	{
		frameIndex += direction;
		if (frameIndex == 0 || frameIndex == 3)
		{
			direction = -direction;
		}
		runGameStep(30, nextFrame, newPose);
	}

	/**
	 * After length ticks, moves to the next phase, resetting the tick and setting the sprite
	 * frame, a forward direction and the pose.
	 */
	private static void runGameStep(int length, int nextFrame, int newPose)
	{
		phaseTick++;
		if (phaseTick == length)
		{
			phaseTick = 0;
			frameCounter++;
			frameIndex = nextFrame;
			direction = 1;
			pose = newPose;
		}
	}

	public static void initControls()
	{
		frameCounter = 0;
		menuItems = getWrappedText(9);
	}

	public static int runControls(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		if (keyCode == -70000)
		{
			return 9;
		}
		if (keyCode != Canvas.FIRE && frameCounter <= 100)
		{
			playMusic(77);
			advanceBackground();
			return 0;
		}
		return 14;
	}

	public static void drawControls()
	{
		drawBackground();
		int y = (GameCanvas.screenHeight - menuItems.length * App.fontHeight) / 2;
		for (int i = 0; i < menuItems.length; i++)
		{
			drawCenteredText(menuItems[i], y);
			y += App.fontHeight;
		}
	}

	public static void initCreatures()
	{
		frameCounter = 0;
		menuItems = splitLines(10);
	}

	/**
	 * Unlike the other help pages, the -70000 key, FIRE and the timeout all return 9.
	 */
	public static int runCreatures(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		if (keyCode != -70000 && keyCode != Canvas.FIRE && frameCounter <= 100)
		{
			playMusic(77);
			advanceBackground();
			return 0;
		}
		return 9;
	}

	/**
	 * Rows show item types in the order 0, 2, 1, 3 while the texts stay in order. A row ending
	 * more than 10 pixels below the screen is skipped but still advances y.
	 */
	public static void drawCreatures()
	{
		drawBackground();
		int x = (GameCanvas.screenWidth - 101) / 2;
		int y = App.fontHeight + 2;
		drawHighlightText(menuItems[0], 0);
		for (int i = 0; i < 4; i++)
		{
			int ii = i;
			if (ii == 1)
			{
				ii = 2;
			}
			else if (ii == 2)
			{
				ii = 1;
			}
			int itemW = getItemWidth(ii);
			int itemH = getItemHeight(ii);
			if (y + itemH < GameCanvas.screenHeight + 10)
			{
				drawFrameAt(getCachedImage(5 + ii), x + (44 - itemW) / 2, y, frameCounter & 3, itemW, itemH);
				drawText(menuItems[i + 1], x + 100 - App.getStringWidth(menuItems[i + 1]), y + (itemH - App.fontHeight) / 2);
			}
			y += itemH + 1;
		}
	}

	public static void initTutorial()
	{
		menuItems = getWrappedText(11);
		setHint(getString(21), getString(22));
	}

	/**
	 * FIRE continues to screen 12 when record byte 0xa7 is set and to 20 when it is not, so the
	 * page leads to different screens depending on how it was reached.
	 */
	public static int runTutorial(int keyCode)
	{
		if (keyCode == -70000)
		{
			return 9;
		}
		if (keyCode == Canvas.FIRE)
		{
			return App.recordData[0xa7] != 0 ? 12 : 20;
		}
		playMusic(77);
		advanceBackground();
		return 0;
	}

	public static void drawTutorial()
	{
		drawBackground();
		int y = (GameCanvas.screenHeight - menuItems.length * App.fontHeight) / 2;
		for (int i = 0; i < menuItems.length; i++)
		{
			drawCenteredText(menuItems[i], y);
			y += App.fontHeight;
		}
	}

	public static void initCutscene()
	{
		frameCounter = 0;
		cutsceneFading = false;
		walkerX = -36;
		stopMusic();
		playJingle(76);
		setHint(getString(18), null);
		clearCache();
	}

	/**
	 * The cover starts on any key, after 30 frames, or on stage 4 once the walker has crossed the
	 * screen. While it covers, FIRE after the first frame or a finished shape returns 22. The
	 * growth step per kind comes from tables[296 + shapeKind].
	 */
	public static int runCutscene(int keyCode)
	{
		frameCounter++;
		walkerX += 5;
		if (!cutsceneFading)
		{
			if (keyCode != 0 || stage != 4 && frameCounter >= 30 || stage == 4 && walkerX >= GameCanvas.screenWidth + 5)
			{
				cutsceneFading = true;
				pickShape();
			}
			// Growth is also applied on the frame the cover starts.
			if (cutsceneFading)
			{
				shapeProgress += tables[296 + shapeKind];
			}
		}
		else
		{
			if (keyCode == Canvas.FIRE && frameCounter > 1 || isShapeDone())
			{
				return 22;
			}
			shapeProgress += tables[296 + shapeKind];
		}
		return 0;
	}

	/**
	 * One picture per pair of stages: stages 0 and 1 use image 33, 2 and 3 use 34. On stage 4 the
	 * walker is clipped to the picture's width and passes under overlay image 38 at its right
	 * edge.
	 */
	public static void drawCutscene()
	{
		PaletteImage img = getCachedImage(33 + stage / 2);
		drawFullScreen(img);
		if (stage == 4)
		{
			int x = (GameCanvas.screenWidth - img.getWidth()) / 2;
			int y = (GameCanvas.screenHeight - img.getHeight()) / 2;
			int w = img.getWidth();
			setClipRect(x, 0, w, GameCanvas.screenHeight);
			drawSprite(walkerX, y + 67 - 48, frameCounter % 4 + 4, 0);
			PaletteImage overlay = getCachedImage(38);
			drawImageAt(overlay, x + w - overlay.getWidth(), y, Graphics.TOP | Graphics.LEFT);
			setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		if (cutsceneFading)
		{
			drawShape();
		}
	}

	/**
	 * Fixed-size HUD buffers drawn with drawChars: an 'x' and one character for lives and ammo,
	 * five score digits, and m:ss for the time.
	 */
	public static void initLevel()
	{
		livesText = new char[2];
		ammoText = new char[2];
		scoreText = new char[5];
		timeText = new char[4];
		timeText[1] = ':';
		livesText[0] = 'x';
		ammoText[0] = 'x';
		resetLevel();
	}

	public static void releaseLevel()
	{
		objectImages = null;
		entities = null;
		levelData = null;
		particleX = null;
		particleY = null;
		particleFrame = null;
		releaseImages();
		clearCache();
	}

	/**
	 * Restarts the stage from startOffset, which is 0 or a checkpoint x. levelData holds: [0]
	 * ground base, [1] type count n, [2..1+n] level type per slot, [2+n] time, from 3+n one height
	 * byte per column, then 3-byte object records (column, type index, height offset) sorted by
	 * column and ended by a 255 column.
	 */
	private static void resetLevel()
	{
		fading = false;
		menuItems = splitLines(17);
		// A set startPaused opens the level with the pause menu showing, and is cleared here.
		pauseSelection = startPaused ? 0 : -1;
		startPaused = false;
		groundBase = levelData[0];
		groundY = groundBase;
		playerX = -36 + startOffset;
		playerY = groundY;
		playerFrame = 4;
		frameStep = 1;
		verticalSpeed = 0;
		facing = 0;
		idleTicks = 0;
		dashTimer = 0;
		stompCombo = 0;
		levelWidth = mapColumns * 12;
		levelHeight = mapRows * 12;
		cameraX = startOffset;
		cameraY = levelHeight - GameCanvas.screenHeight;
		burstTimer = -1;
		// Scrolling follows the player only when half of the bottom-aligned cameraY exceeds the
		// row count, that is rows above screenHeight / 10. On a 208-pixel screen, 20 rows (240
		// pixels) stay fixed and centred, while 21 rows scroll.
		if (verticalScroll = cameraY / 2 > mapRows)
		{
			cameraY = groundY + 12 - GameCanvas.screenHeight;
		}
		else
		{
			cameraY = (levelHeight - GameCanvas.screenHeight) / 2;
		}
		heightsOffset = 3 + objectTypeCount;
		objectsStart = heightsOffset + mapColumns;
		nextObject = objectsStart;
		prevObject = -1;
		// The time is the stored byte times 16 frames; drawHud shows seconds as timeLeft / 8.
		timeLeft = levelData[2 + objectTypeCount] << 4;
		restoreObjects();
		// At a checkpoint the remaining time is halved, and nextObject skips past objects already
		// inside the view. The last one left of the camera becomes prevObject, so trySpawn only
		// reacts to objects that cross an edge later. The camera then snaps to its target.
		if (startOffset > 0)
		{
			timeLeft >>= 1;
			while (objectX(nextObject) < cameraX + GameCanvas.screenWidth)
			{
				if (objectX(nextObject) < cameraX)
				{
					prevObject = nextObject;
				}
				nextObject += 3;
			}
			updateCamera(false);
		}
		// Pool of 16 entities; a slot whose flags are 0 is free.
		entities = new Sprite[16];
		for (int i = 0; i < 16; i++)
		{
			entities[i] = new Sprite();
		}
		invincibleTimer = 20;
		pickupTimer = -1;
		dead = false;
		sparkTimer = -1;
		dustTimer = -1;
		shotSpeed = 0;
		saveState(lives, hitPoints, ammo, stage, score, startOffset);
		hazardInset = stage != 6 && stage != 7 ? 10 : 12;
		// Each value shows as '0' plus the value, so only 0 to 9 appear as digits.
		livesText[1] = (char) (48 + lives);
		ammoText[1] = (char) (48 + ammo);
		updateScoreText(score);
		shownSeconds = -1;
		App.collectGarbage();
	}

	/**
	 * Fills five digits the same way as toDecimalString but without allocating, and sums the glyph
	 * widths so the score ends one pixel from the right edge.
	 */
	private static void updateScoreText(int value)
	{
		int d = 10000;
		int p = 0;
		int sw = 0;
		do
		{
			char c = (char) (48 + value / d);
			sw += App.getCharWidth(c);
			scoreText[p++] = c;
			value %= d;
			d /= 10;
		} while (d > 0);
		scoreTextX = GameCanvas.screenWidth - sw - 1;
	}

	/**
	 * One frame of play, in this order: pause, animation, vertical motion, input, ground, hazards
	 * and entity collisions, firing, camera and spawning, effects, death, particles. Returns 9
	 * when quitting from pause, 3 once the player has walked past the right end and the cover is
	 * complete, 4 when lives run out, and 0 otherwise.
	 */
	public static int runLevel(int keyCode)
	{
		if (keyCode == -70000 && pauseSelection < 0 && !fading && !dead)
		{
			setHint(getString(20), getString(19));
			pauseSelection = 0;
			return 0;
		}
		if (pauseSelection >= 0)
		{
			setHint(getString(20), getString(19));
			stopMusic();
			switch (keyCode)
			{
				// FIRE on row 0 quits. On row 1 it falls through to the -70000 case and resumes
				// play.
				case Canvas.FIRE:
					if (pauseSelection == 0)
					{
						return 9;
					}
				case -70000:
					setHint(null, getString(24));
					pauseSelection = -1;
					break;
				case Canvas.UP:
					pauseSelection = 0;
					break;
				case Canvas.DOWN:
					pauseSelection = 1;
					break;
			}
			return 0;
		}
		setHint(null, fading ? null : getString(24));
		playMusic(70 + stage / 2);
		standing = true;
		hurtFlash = false;
		// Frames 0 to 3 form the idle cycle bouncing via frameStep, and 4 to 8 the walk cycle,
		// wrapping back to 4. Frame 10 is held while dashTimer runs, 11 while rising, 12 while
		// falling, and 13 to 15 after firing, all with frameStep 0.
		playerFrame += frameStep;
		if (playerFrame == 3)
		{
			frameStep = -1;
		}
		if (playerFrame == 0)
		{
			frameStep = 1;
		}
		if (playerFrame == 9)
		{
			playerFrame = 4;
		}
		// Rising speed decays by 1 per frame toward 0; falling speed is added later in the ground
		// step.
		playerY += verticalSpeed;
		if (verticalScroll)
		{
			cameraY += verticalSpeed;
		}
		if (verticalSpeed < 0)
		{
			verticalSpeed++;
			standing = false;
		}
		// Input counts only inside the level, with hit points left and time remaining. Outside it,
		// bit 2 is forced so the player walks right on its own: in from -36 + startOffset at the
		// start, and out past the right end at the finish.
		int keys = 0;
		if (playerX >= 0 && playerX + 36 <= levelWidth)
		{
			if (hitPoints >= 0 && timeLeft > 0)
			{
				keys = keyMask;
			}
		}
		else
		{
			keys = 2;
			// Past the right end the stage closes behind the cover transition and returns 3 once
			// it is complete.
			if (playerX > levelWidth)
			{
				if (!fading)
				{
					fading = true;
					pickShape();
				}
				if (isShapeDone())
				{
					return 3;
				}
				shapeProgress += tables[296 + shapeKind];
				return 0;
			}
		}
		if ((keys & 3) != 0)
		{
			int frontX = playerX;
			if (dashTimer != 0)
			{
				dashTimer = 0;
			}
			if ((keys & 2) != 0)
			{
				frontX += 36;
				facing = 0;
			}
			else
			{
				facing = 2;
			}
			// Moves only when the ground at the leading edge is less than 12 pixels above the
			// feet; smaller steps are climbed by the ground step below, and higher walls block.
			if (playerY - 12 < groundAt(frontX))
			{
				if (playerFrame != 10)
				{
					boolean moved = true;
					if ((keys & 2) != 0)
					{
						playerX += 5;
						// One extra pixel per frame while airborne.
						if (verticalSpeed != 0)
						{
							playerX++;
						}
					}
					else
					{
						playerX -= 5;
						if (verticalSpeed != 0)
						{
							playerX--;
						}
						if (playerX < 0)
						{
							playerX = 0;
							moved = false;
						}
					}
					// Switches to the walk cycle only on the ground, outside poses 11 and up, and
					// when the move was not stopped at x 0.
					if (verticalSpeed == 0 && playerFrame < 11 && moved)
					{
						standing = false;
						if (playerFrame < 4 || playerFrame >= 10)
						{
							playerFrame = 4;
							frameStep = 1;
						}
					}
				}
				idleTicks = 0;
			}
		}
		// Bit 4 starts a jump at speed -8 unless already in frame 11 or above. During a dash it
		// only cancels the dash. Bit 8 starts a 6-frame dash from frames up to 10.
		if ((keys & 4) != 0)
		{
			if (dashTimer != 0)
			{
				dashTimer = 0;
			}
			else
			{
				idleTicks++;
				if (playerFrame < 11)
				{
					standing = false;
					playerFrame = 11;
					frameStep = 0;
					verticalSpeed = -8;
				}
			}
		}
		else if ((keys & 8) != 0 && playerFrame <= 10)
		{
			idleTicks++;
			dashTimer = 6;
		}
		if (dashTimer != 0)
		{
			dashTimer--;
			standing = false;
			playerFrame = 10;
			frameStep = 0;
		}
		// Samples the ground 9 pixels in from each side and at the middle. A middle value above
		// 200 is used as it is; otherwise the smallest y, the highest surface of the three, wins.
		int groundLeft = groundAt(playerX + 9);
		int groundMiddle = groundAt(playerX + 18);
		int groundRight = groundAt(playerX + 36 - 9);
		groundY = groundMiddle > 200 ? groundMiddle : groundLeft < groundMiddle ? (groundLeft < groundRight ? groundLeft : groundRight) : (groundMiddle < groundRight ? groundMiddle : groundRight);
		// When not rising: ground less than 12 pixels below the feet snaps when not moving
		// vertically. A larger drop starts a fall that speeds up by 2 per frame up to 12, and the
		// landing snaps and starts dust. Ground up to 12 pixels above the feet also snaps. In
		// scrolling maps the camera moves with each snap.
		if (verticalSpeed >= 0)
		{
			int delta = groundY - playerY;
			if (delta > 0)
			{
				if (delta < 12 && verticalSpeed == 0)
				{
					if (verticalScroll)
					{
						cameraY += groundY - playerY;
					}
					playerY = groundY;
					verticalSpeed = 0;
				}
				else
				{
					playerFrame = 12;
					frameStep = 0;
					standing = false;
					if (verticalSpeed < 12)
					{
						verticalSpeed += 2;
					}
					if (playerY + verticalSpeed >= groundY)
					{
						if (verticalScroll)
						{
							cameraY += groundY - playerY;
						}
						playerY = groundY;
						verticalSpeed = 0;
						dustTimer = 0;
						dustY = groundY - 9 + 2;
						dustX = playerX + 18;
					}
				}
			}
			else if (delta >= -12)
			{
				if (verticalScroll)
				{
					cameraY += groundY - playerY;
				}
				playerY = groundY;
				verticalSpeed = 0;
			}
		}
		// standing stays true only if no step above cleared it; the idle cycle then resumes.
		// idleTicks also grows on jump and dash presses and is reset by walking, and drawLevel
		// blinks a hint once it passes 30.
		if (standing)
		{
			if (playerFrame > 3)
			{
				playerFrame = 0;
				frameStep = 1;
			}
			idleTicks++;
		}
		if (!fading)
		{
			// A hazard hurts only with the feet exactly at groundBase. It is tested at two points
			// hazardInset pixels in from the sides, and hitting it gives 20 frames of
			// invincibility.
			if ((isHazard(playerX + 36 - hazardInset, playerY) || isHazard(playerX + hazardInset, playerY)) && invincibleTimer == 0)
			{
				hitPoints--;
				invincibleTimer = 20;
				if (hitPoints >= 0)
				{
					hurtFlash = true;
					playerFrame = 11;
					frameStep = 0;
					verticalSpeed = -8;
				}
			}
			if (playerY == groundY)
			{
				stompCombo = 0;
			}
			// The hit box is 36 wide and this many pixels tall, rising from the feet.
			byte bodyHeight = tables[64 + playerFrame];
			for (int i = 0; i < 16; i++)
			{
				Sprite en = entities[i];
				if (en.flags != 0)
				{
					en.update(cameraX, cameraY);
					if (shotSpeed != 0)
					{
						// The shot box is 16 by 19 with its top 4 pixels above shotY. A positive
						// result is points: the shot stops, the score grows, a burst starts, and
						// the player check for this entity is skipped. A negative result stops the
						// shot with a spark.
						int hit = en.checkCollision(shotX, shotY - 4, 16, 19, 0, true);
						if (hit > 0)
						{
							shotSpeed = 0;
							updateScoreText(score += hit);
							burstTimer = 0;
							burstX = en.x + (en.width - 28) / 2;
							burstY = en.y + (en.height - 24) / 2;
							continue;
						}
						if (hit < 0)
						{
							shotSpeed = 0;
							sparkTimer = 4;
							sparkX = shotX - cameraX + 4;
							sparkY = shotY - cameraY;
						}
					}
					// -3 restores a hit point, or at full health gives 40 frames of invincibility.
					// -2 is a checkpoint that saves its x as startOffset. -1 costs a hit point. A
					// positive value adds points: entities of the level's own types make a burst
					// and bounce the player at -8, and others are collected.
					int res = en.checkCollision(playerX, playerY - bodyHeight, 36, bodyHeight, invincibleTimer, false);
					if (res == -3)
					{
						if (hitPoints < 2)
						{
							hitPoints++;
						}
						else
						{
							invincibleTimer = 40;
						}
						collectEntity(i);
					}
					else if (res == -2)
					{
						startOffset = en.x;
						saveState(lives, hitPoints, ammo, stage, score, startOffset);
						collectEntity(i);
					}
					else if (res == -1)
					{
						hitPoints--;
						if (hitPoints >= 0)
						{
							hurtFlash = true;
							invincibleTimer = 20;
						}
					}
					else if (res != 0)
					{
						updateScoreText(score += res);
						if (en.typeIndex >= objectTypeCount)
						{
							collectEntity(i);
						}
						else
						{
							burstTimer = 0;
							burstX = en.x + (en.width - 28) / 2;
							burstY = en.y + (en.height - 24) / 2;
							playerFrame = 4;
							frameStep = 0;
							verticalSpeed = -8;
						}
					}
				}
			}
		}
		// Firing needs ammo above 0, no shot in flight and normal play. The shot height depends on
		// the pose: idle frames fire 24 above the feet, the dash frame 16 with the dash renewed,
		// and frames 11 or 12 fire 44. Frames 4 to 9 and 13 upward do not fire.
		if (keyCode == Canvas.FIRE && ammo > 0 && shotSpeed == 0 && !fading && !dead)
		{
			boolean fired = true;
			if (playerFrame < 4)
			{
				playerFrame = 13;
				shotY = playerY - 24;
			}
			else if (playerFrame == 10)
			{
				dashTimer = 6;
				playerFrame = 14;
				shotY = playerY - 16;
			}
			else if (playerFrame != 11 && playerFrame != 12)
			{
				fired = false;
			}
			else
			{
				playerFrame = 15;
				shotY = playerY - 44;
			}
			if (fired)
			{
				frameStep = 0;
				// An ammo of 127 is not decremented.
				if (ammo != 127)
				{
					ammo--;
				}
				ammoText[1] = (char) (48 + ammo);
				shotX = playerX + 10;
				shotSpeed = facing == 0 ? 10 : -10;
				shotFlip = 0;
			}
		}
		// The camera moves at most 8 pixels per frame. Spawning compares the old and new view
		// edges, so it has to run after updateCamera.
		int oldCameraX = cameraX;
		updateCamera(true);
		updateEntities(oldCameraX, cameraX);
		// viewY is the drawn camera y. In scrolling maps it is clamped to the map, while cameraY
		// keeps tracking the player.
		viewY = cameraY;
		if (verticalScroll)
		{
			if (cameraY < 0)
			{
				viewY = 0;
			}
			if (cameraY + GameCanvas.screenHeight > levelHeight)
			{
				viewY = levelHeight - GameCanvas.screenHeight;
			}
		}
		// While invincible, a new spark appears at a random x across the body whenever the
		// previous one has expired; each spark lasts 5 frames and rises 5 pixels per frame.
		if (invincibleTimer > 0)
		{
			invincibleTimer--;
			if (sparkTimer == -1)
			{
				sparkTimer = 4;
				sparkX = playerX - cameraX + 8 + Math.abs(nextRandom()) % 19;
				sparkY = playerY - 48 - 4 - viewY + (48 - tables[(playerFrame << 2) + 3]);
			}
		}
		if (sparkTimer != -1)
		{
			sparkTimer--;
			sparkY -= 5;
		}
		updateShot(cameraX, viewY);
		if (dustTimer != -1)
		{
			dustTimer++;
			if (dustTimer == 4)
			{
				dustTimer = -1;
			}
		}
		// The pickup rises by 1, 2, up to 11 pixels per frame, 66 pixels over 11 frames.
		if (pickupTimer != -1)
		{
			pickupY -= pickupTimer;
			pickupTimer++;
			if (pickupTimer >= 12)
			{
				pickupTimer = -1;
			}
		}
		if (verticalSpeed < 0)
		{
			playerFrame = 11;
		}
		if (timeLeft > 0 && !fading)
		{
			timeLeft--;
		}
		// Death from time running out, falling below the view, or hit points below 0 starts a
		// burst and a jingle, then 15 frames pass before the cover. Once the cover is complete a
		// life is lost, hit points refill to 2 and difficulty 1 gets 5 shots. The level then
		// restarts from startOffset, or the game ends by returning 4.
		if (timeLeft <= 0 || playerY - viewY > GameCanvas.screenHeight || hitPoints < 0)
		{
			if (!dead)
			{
				burstTimer = 0;
				burstX = playerX + 4;
				burstY = playerY - 48 + 12;
				dead = true;
				playJingle(67);
				deathCounter = 0;
			}
			if (deathCounter < 15)
			{
				deathCounter++;
			}
			else
			{
				if (!fading)
				{
					fading = true;
					pickShape();
				}
				if (isShapeDone())
				{
					lives--;
					hitPoints = 2;
					if (difficulty == 1)
					{
						ammo = 5;
					}
					if (lives < 0)
					{
						return 4;
					}
					restoreObjects();
					entities = null;
					resetLevel();
				}
				else
				{
					shapeProgress += tables[296 + shapeKind];
				}
			}
		}
		if (burstTimer >= 0)
		{
			burstTimer++;
			if (burstTimer == 5)
			{
				burstTimer = -1;
			}
		}
		// Stages 2 and 4 keep three particles 30 pixels apart. Each falls and respawns at the top
		// of the view once it drops below the view or scrolls past the left edge.
		if (stage == 2)
		{
			for (int i = 2; i >= 0; i--)
			{
				particleY[i] += 2;
				if (particleY[i] - viewY > GameCanvas.screenHeight || particleX[i] - cameraX < -16)
				{
					// nextRandom keeps the sign bit, so the % 10 offset is -9 to 9.
					particleX[i] = i * 30 + 30 + nextRandom() % 10 + cameraX;
					particleY[i] = viewY;
				}
				particleFrame[i]++;
				particleFrame[i] &= 3;
			}
		}
		// Stage 4 particles fall faster, 6 pixels per frame, and keep the frame set by the loader.
		if (stage == 4)
		{
			for (int i = 2; i >= 0; i--)
			{
				particleY[i] += 6;
				if (particleY[i] - viewY > GameCanvas.screenHeight || particleX[i] - cameraX < -16)
				{
					particleX[i] = i * 30 + 30 + nextRandom() % 10 + cameraX;
					particleY[i] = viewY;
				}
			}
		}
		return 0;
	}

	/**
	 * Draws in this order: map, entities, spark, shot, dust and player, pickup, burst, particles,
	 * hint, scenery, HUD, cover, pause menu; later items appear on top. A hurt frame outside the
	 * pause menu is a red fill only.
	 */
	public static void drawLevel()
	{
		if (hurtFlash && pauseSelection < 0)
		{
			setColorRgb(0xff, 0, 0);
			fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
		if (viewY < 0)
		{
			setColor(0);
			fillRect(0, 0, GameCanvas.screenWidth, -viewY);
			// When the view starts above the map, the band above it is filled black.
			fillRect(0, 144 - viewY, GameCanvas.screenWidth, 100);
		}
		drawMap(cameraX, viewY);
		for (int i = 0; i < 16; i++)
		{
			if (entities[i].flags != 0)
			{
				Sprite en = entities[i];
				int typeIndex = entities[i].typeIndex;
				// Level types use objectImages, other type indices below 25 use image 43, and the
				// rest image 4.
				en.draw(cameraX, viewY, getCachedImage(typeIndex < objectTypeCount ? objectImages[typeIndex] : typeIndex < 25 ? 43 : 4));
			}
		}
		PaletteImage imgb = getCachedImage(2);
		if (sparkTimer != -1)
		{
			int size = 9 - sparkTimer * 2;
			drawImage(imgb, sparkX - size / 2, sparkY - size / 2, 37 - size / 2, 21 - size / 2, size, size, 0);
		}
		drawShot();
		if (hitPoints >= 0)
		{
			if (dustTimer != -1 && !fading)
			{
				drawImage(imgb, dustX - cameraX - 12 - dustTimer - dustTimer, dustY - viewY, 42 + (dustTimer - 1) * 12, 18, 12, 9, 0);
				drawImage(imgb, dustX - cameraX + dustTimer + dustTimer, dustY - viewY, 42 + (dustTimer - 1) * 12, 18, 12, 9, 2);
			}
			// Blinks while invincible by skipping odd timer values, and hides the player once time
			// has run out.
			if ((invincibleTimer & 1) == 0 && timeLeft > 0)
			{
				drawSprite(playerX - cameraX, playerY - 48 - viewY, playerFrame, facing);
			}
		}
		if (pickupTimer != -1)
		{
			drawImage(imgb, pickupX - cameraX, pickupY - viewY, 29, 0, 16, 16, (pickupTimer & 1) == 1 ? 2 : 0);
		}
		// Four 28 by 24 pieces fly apart by 16 pixels per step in each direction. Left and right
		// use frame 4, the right one mirrored. Up and down use frame step, with the upper one
		// drawn with transform 1, Sprite.TRANS_MIRROR_ROT180, a vertical flip.
		if (burstTimer > 0)
		{
			int step = burstTimer - 1;
			int left = burstX - (step << 4);
			int top = burstY;
			PaletteImage burst = getCachedImage(16);
			drawFrame(burst, left, top, viewY, 4, 0);
			drawFrame(burst, left + (step << 5), top, viewY, 4, 2);
			int upper = top - (step << 4);
			int centerX = burstX;
			drawFrame(burst, centerX, upper, viewY, step, 1);
			drawFrame(burst, centerX, upper + (step << 5), viewY, step, 0);
		}
		if (stage == 2 || stage == 4)
		{
			PaletteImage particles = getCachedImage(17);
			for (int i = 2; i >= 0; i--)
			{
				drawFrameAt(particles, particleX[i] - cameraX, particleY[i] - viewY, particleFrame[i], 16, 16);
			}
		}
		if (!fading && idleTicks > 30 && (idleTicks / 3 & 1) != 0)
		{
			drawImage(imgb, GameCanvas.screenWidth - 32, (GameCanvas.screenHeight / 2 - 12) / 2, 0, 15, 32, 12, 0);
		}
		// Maps that do not scroll vertically draw a scenery strip along the bottom. It moves at
		// twice the camera speed and wraps every 512 pixels through the & 0x1ff.
		if (!verticalScroll)
		{
			int bottom = levelHeight - viewY;
			if (bottom > GameCanvas.screenHeight)
			{
				bottom = GameCanvas.screenHeight;
			}
			PaletteImage scenery = getCachedImage(19 + stage / 2);
			drawImageAt(scenery, 511 - ((cameraX << 1) + 100 & 0x1ff) - scenery.getWidth(), bottom - scenery.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		drawHud();
		if (fading)
		{
			drawShape();
		}
		if (pauseSelection >= 0)
		{
			drawMenu(menuItems, pauseSelection + 1);
		}
	}

	/**
	 * Draws frame n of a 28 by 24 strip at world coordinates, using cameraX and the given view y.
	 */
	private static void drawFrame(PaletteImage img, int x, int y, int offsetY, int frame, int transform)
	{
		drawImage(img, x - cameraX, y - offsetY, frame * 28, 0, 28, 24, transform);
	}

	/**
	 * Removes entities that left the view, then spawns objects whose edges the view just crossed,
	 * and finally resyncs both scan cursors to the new edges.
	 */
	private static void updateEntities(int oldCameraX, int newCameraX)
	{
		int oldRight = oldCameraX + GameCanvas.screenWidth;
		int newRight = newCameraX + GameCanvas.screenWidth;
		for (int i = 0; i < 16; i++)
		{
			Sprite en = entities[i];
			// Entities facing right (flipped) survive leaving the left edge. Any entity that falls below the level
			// is removed.
			if (en.flags != 0 && (en.x + en.width < newCameraX && en.flipped == 0 || en.y > levelHeight))
			{
				en.flags = 0;
				if (en.kind < 10 && en.kind != 6 && en.kind != 5)
				{
					// Marks the record used: type t becomes -(t + 1), so 0 becomes -1 and every
					// marked value is negative. The same formula applied again restores it.
					levelData[en.objectIndex + 1] = (byte) -(levelData[en.objectIndex + 1] + 1);
				}
			}
		}
		// Advances past used objects and objects whose left edge just entered on the right, and
		// stops at the first one that did neither.
		while (trySpawn(nextObject, oldCameraX, newCameraX, oldRight, newRight))
		{
			nextObject += 3;
		}
		if (prevObject != -1)
		{
			while (trySpawn(prevObject, oldCameraX, newCameraX, oldRight, newRight))
			{
				// Scanning left stops at the first record; prevObject -1 means nothing is left to
				// the left.
				if (prevObject == objectsStart)
				{
					prevObject = -1;
					break;
				}
				prevObject -= 3;
			}
		}
		// Afterwards nextObject is the first object with x beyond the right edge. prevObject is
		// the last one whose right end lies left of the left edge, or -1.
		seekObjects(newRight, true);
		seekObjects(newCameraX, false);
	}

	/**
	 * Forward scans stop at the terminator record, whose column 255 places it at x 3066. The
	 * backward branch tests the right end, x plus objectWidth, against the limit.
	 */
	private static void seekObjects(int limit, boolean forward)
	{
		if (forward)
		{
			int i = nextObject;
			if (objectX(i) > limit)
			{
				do
				{
					i -= 3;
				} while (i >= objectsStart && objectX(i) > limit);
				i += 3;
			}
			else
			{
				do
				{
					i += 3;
				} while (objectX(i) <= limit);
			}
			nextObject = i;
		}
		else
		{
			int i;
			if (prevObject != -1)
			{
				i = prevObject;
			}
			else
			{
				i = objectsStart;
			}
			if (objectX(i) + objectWidth(levelData[i + 1]) > limit)
			{
				do
				{
					if (i == objectsStart)
					{
						i = -1;
						break;
					}
					i -= 3;
				} while (objectX(i) + objectWidth(levelData[i + 1]) > limit);
			}
			else
			{
				do
				{
					i += 3;
				} while (objectX(i) + objectWidth(levelData[i + 1]) <= limit);
				i -= 3;
			}
			prevObject = i;
		}
	}

	// Spawns the object when it crosses either screen edge; returns whether the caller should move on to the next object.
	private static boolean trySpawn(int object, int oldLeft, int newLeft, int oldRight, int newRight)
	{
		int objX = objectX(object);
		byte typeIndex = levelData[object + 1];
		// A used record (negative type) counts as handled, so the caller moves past it.
		if (typeIndex < 0)
		{
			return true;
		}
		byte type;
		// An index below objectTypeCount maps through the level's type table, and higher indices
		// are item types used as they are.
		if (typeIndex < objectTypeCount)
		{
			type = levelData[2 + typeIndex];
		}
		else
		{
			type = typeIndex;
		}
		int width = getItemWidth(type);
		boolean visible = false;
		// Crossing tests: the left x passes the right edge as the view moves right, or the right
		// end passes the left edge as it moves left.
		if (oldRight < objX && newRight >= objX)
		{
			visible = true;
		}
		if (oldLeft > objX + width && newLeft <= objX + width)
		{
			visible = true;
		}
		if (visible)
		{
			// The entity is placed on its column's ground, raised by its height and by the
			// record's height offset. A column whose ground lies below the map uses groundBase
			// instead.
			int ground = groundAt(objX);
			if (ground > levelHeight)
			{
				ground = groundBase;
			}
			for (int i = 0; i < 16; i++)
			{
				Sprite en = entities[i];
				if (en.flags == 0)
				{
					// An object already live in some slot is not spawned twice. This returns
					// false, which halts the caller's scan at that record.
					for (int j = 0; j < 16; j++)
					{
						if (entities[j].flags != 0 && entities[j].objectIndex == object)
						{
							return false;
						}
					}
					en.init(playerX, objX, ground - getItemHeight(type) - levelData[object + 2], width, getItemHeight(type), typeIndex, type, object);
					return visible;
				}
			}
			// With no free slot the object is passed over and spawns only if it crosses an edge
			// again.
			return visible;
		}
		return visible;
	}

	/**
	 * Column bytes up to 96 shift the ground from groundBase; the byte is signed, so negative
	 * values raise it and larger y is lower. Bytes above 96 mark hazard columns whose ground is
	 * groundBase itself. Positions outside the map use the nearest edge column.
	 */
	public static int groundAt(int x)
	{
		byte height = levelData[heightsOffset + columnAt(x)];
		int ground = groundBase;
		if (height <= 96)
		{
			ground += height;
		}
		return ground;
	}

	/**
	 * True only when the column byte exceeds 96 and y equals groundBase exactly, so the feet rest
	 * on that column's surface.
	 */
	public static boolean isHazard(int x, int y)
	{
		if (levelData[heightsOffset + columnAt(x)] > 96 && y == groundBase)
		{
			return true;
		}
		return false;
	}

	/**
	 * timeLeft counts 8 per second, so 480 shows 1:00, and the text is rebuilt only when the
	 * second changes. Hit point icons run rightward from 15 pixels left of centre. The ammo
	 * counter appears only on difficulty 1.
	 */
	private static void drawHud()
	{
		int x = GameCanvas.screenWidth / 2 - 15;
		int seconds = timeLeft >> 3;
		if (shownSeconds != seconds)
		{
			int rest = seconds % 60;
			timeText[0] = (char) (48 + seconds / 60);
			timeText[2] = (char) (48 + rest / 10);
			timeText[3] = (char) (48 + rest % 10);
			shownSeconds = seconds;
		}
		PaletteImage imga = getCachedImage(2);
		int top = 0;
		int bottom = GameCanvas.screenHeight;
		for (int i = 0; i < hitPoints; i++)
		{
			drawImage(imga, x, top + 1, 78, 20, 14, 7, 0);
			x += 15;
		}
		drawFrameAt(imga, 0, top, 0, 16, 15);
		drawCharsLine(livesText, 17, top);
		if (difficulty == 1)
		{
			drawImage(imga, 0, bottom - 13, 45, 0, 16, 13, 0);
			drawCharsLine(ammoText, 17, bottom - App.fontHeight);
		}
		drawCharsAtTop(scoreText, scoreTextX);
		drawCharsHighlight(timeText, top + App.fontHeight + 1);
	}

	/**
	 * The target keeps the player at the left edge when facing right (0) and at the right edge
	 * otherwise, clamped to the level. Smooth mode limits the move to 8 pixels per frame, while
	 * the non-smooth call snaps.
	 */
	private static void updateCamera(boolean smooth)
	{
		int target = playerX;
		if (facing != 0)
		{
			target += 36 - GameCanvas.screenWidth;
		}
		if (target < 0)
		{
			target = 0;
		}
		if (target + GameCanvas.screenWidth > levelWidth)
		{
			target = levelWidth - GameCanvas.screenWidth;
		}
		int delta = target - cameraX;
		if (smooth)
		{
			if (delta > 8)
			{
				delta = 8;
			}
			if (delta < -8)
			{
				delta = -8;
			}
		}
		cameraX += delta;
	}

	/**
	 * Clamps to 0 through mapColumns - 1. Java division rounds toward zero, so x from -11 to -1
	 * already yields column 0.
	 */
	private static int columnAt(int x)
	{
		int column = x / 12;
		if (column < 0)
		{
			return 0;
		}
		if (column >= mapColumns)
		{
			return mapColumns - 1;
		}
		return column;
	}

	/**
	 * Marks the entity's record used so it does not respawn, and starts the rising pickup effect
	 * at its position.
	 */
	private static void collectEntity(int index)
	{
		levelData[entities[index].objectIndex + 1] = (byte) -(levelData[entities[index].objectIndex + 1] + 1);
		pickupX = entities[index].x;
		pickupY = entities[index].y;
		pickupTimer = 1;
	}

	/**
	 * Stored as a 12-pixel column and placed at the column centre: column 10 gives x 126.
	 */
	private static int objectX(int object)
	{
		return unsignedByte(levelData[object]) * 12 + 6;
	}

	/**
	 * Negative, used type indices count as 36 wide.
	 */
	private static int objectWidth(int typeIndex)
	{
		if (typeIndex >= 0)
		{
			return typeIndex < objectTypeCount ? tables[285 + levelData[2 + typeIndex]] : getItemWidth(typeIndex);
		}
		return 36;
	}

	// Negative type entries mark objects that were already used; they are made available again past the checkpoint.
	private static void restoreObjects()
	{
		int i = objectsStart;
		boolean pastCheckpoint = false;
		// With a checkpoint, each unused record up to and including the first checkpoint (type 23)
		// is marked used, except type 6, so those objects stay gone after a respawn.
		if (startOffset != 0)
		{
			while (!pastCheckpoint)
			{
				byte typeIndex = levelData[i + 1];
				if (typeIndex >= 0)
				{
					if (typeIndex < objectTypeCount)
					{
						typeIndex = levelData[2 + typeIndex];
					}
					if (typeIndex != 6)
					{
						levelData[i + 1] = (byte) -(levelData[i + 1] + 1);
					}
					if (typeIndex == 23)
					{
						pastCheckpoint = true;
					}
				}
				else if ((byte) -(typeIndex + 1) == 23)
				{
					pastCheckpoint = true;
				}
				i += 3;
			}
		}
		else
		{
			pastCheckpoint = true;
		}
		// Then every used record up to the 255 terminator is restored. Without a checkpoint this
		// pass covers the whole list.
		for (; unsignedByte(levelData[i]) < 255; i += 3)
		{
			byte typeIndex = levelData[i + 1];
			if (typeIndex < 0)
			{
				if (pastCheckpoint)
				{
					levelData[i + 1] = (byte) -(typeIndex + 1);
				}
				else if ((byte) -(typeIndex + 1) == 23)
				{
					pastCheckpoint = true;
				}
			}
		}
	}

	public static void initSplash()
	{
		frameCounter = 0;
		setHint("", "");
		// The first character of string 0 being '1' skips from frame 45 straight to the title
		// image.
		skipIntro = getString(0).charAt(0) == '1';
	}

	/**
	 * Timeline: the logo reveals over frames 0 to 14, holds its first half until 44, and shows its
	 * second half until 59. From 61 the title image fades by palette darkening until it is empty,
	 * then the screen returns 7. A key jumps to 15, 45 or 60, and a key at 60 or later leaves at
	 * once.
	 */
	public static int runSplash(int keyCode)
	{
		frameCounter++;
		if (skipIntro && frameCounter >= 45 && frameCounter < 61)
		{
			frameCounter = 61;
		}
		if (keyCode != 0)
		{
			if (frameCounter < 15)
			{
				frameCounter = 15;
			}
			else if (frameCounter < 45)
			{
				frameCounter = 45;
			}
			else
			{
				if (frameCounter >= 60)
				{
					return 7;
				}
				frameCounter = 60;
			}
		}
		if (skipIntro && frameCounter >= 45 && frameCounter < 61)
		{
			frameCounter = 61;
		}
		if (frameCounter > 60)
		{
			playMusic(77);
			PaletteImage img = getCachedImage(1);
			if (img.isPaletteEmpty())
			{
				return 7;
			}
			img.darkenPalette();
		}
		return 0;
	}

	public static void releaseSplash()
	{
		clearCache();
	}

	/**
	 * The logo holds two halves stacked. drawScaled does not scale: it clips a window w / scale by
	 * h / scale centred on screen, and draws the chosen half centred in it. The logo is therefore
	 * revealed from the centre out until scale reaches 1 at frame 14.
	 */
	public static void drawSplash()
	{
		if (frameCounter < 60)
		{
			PaletteImage logo = getCachedImage(39);
			int scale = Math.max(1, 15 - frameCounter);
			int w = logo.getWidth();
			int h = logo.getHeight() / 2;
			fillWhite();
			drawScaled(logo, (GameCanvas.screenWidth - w / scale) / 2, (GameCanvas.screenHeight - h / scale) / 2, w / scale, h / scale, 20, 0, frameCounter < 45 ? 0 : h, w, h);
		}
		else
		{
			drawFullScreen(getCachedImage(1));
		}
	}

	/**
	 * A key before frame 20 jumps there, and after it returns 9. drawTitle shows white on frame 20
	 * and grey on 21 before the logo. Without input it returns 12 after 150 frames.
	 */
	public static int runTitle(int keyCode)
	{
		frameCounter++;
		advanceBackground();
		if (frameCounter >= 20)
		{
			setHint(getString(18), null);
		}
		if (keyCode != 0)
		{
			if (frameCounter >= 20)
			{
				return 9;
			}
			else
			{
				frameCounter = 20;
			}
		}
		if (frameCounter > 150)
		{
			return 12;
		}
		else
		{
			return 0;
		}
	}

	public static void drawTitle()
	{
		if (frameCounter == 20)
		{
			fillWhite();
		}
		else if (frameCounter == 21)
		{
			fillGray();
		}
		else
		{
			drawFullScreen(getCachedImage(3));
			if (frameCounter >= 20)
			{
				drawCentered(getCachedImage(45));
				drawCenteredText(getString(2), GameCanvas.screenHeight - App.fontHeight);
			}
		}
	}

	public static void initResults()
	{
		frameCounter = 0;
		menuItems = splitLines(12);
		stopMusic();
		playJingle(75);
		if (stage != 9)
		{
			setHint(getString(18), getString(25));
		}
		else
		{
			setHint(getString(18), null);
		}
		startOffset = 0;
		clearCache();
	}

	public static void releaseResults()
	{
		clearCache();
		saveState(lives, hitPoints, ammo, stage, score, startOffset);
	}

	/**
	 * Counts the remaining time into the score in chunks of 100, then 10, then 1: 245 left takes
	 * two hundreds, four tens and five ones over 11 frames. FIRE finishes the count at once. A
	 * second FIRE saves the score and advances the stage: even stages go to 20, odd ones to 22,
	 * and stage 9 ends with 5.
	 */
	public static int runResults(int keyCode)
	{
		frameCounter++;
		advanceBackground();
		// The -70000 key adds the time, saves, advances the stage and returns 9; it is not offered
		// on stage 9.
		if (keyCode == -70000 && stage != 9)
		{
			score += timeLeft;
			timeLeft = 0;
			writeDigits(0xa0, 4, score);
			stage++;
			startOffset = 0;
			return 9;
		}
		if (keyCode == Canvas.FIRE)
		{
			if (timeLeft <= 0)
			{
				writeDigits(0xa0, 4, score);
				if (stage == 9)
				{
					return 5;
				}
				stage++;
				return (stage & 1) == 0 ? 20 : 22;
			}
			score += timeLeft;
			timeLeft = 0;
		}
		else
		{
			if (timeLeft > 100)
			{
				score += 100;
				timeLeft -= 100;
			}
			else if (timeLeft > 10)
			{
				score += 10;
				timeLeft -= 10;
			}
			else if (timeLeft > 0)
			{
				score++;
				timeLeft--;
			}
		}
		return 0;
	}

	public static void drawResults()
	{
		drawBackground();
		drawSprite(0, -10, 4 + frameCounter % 5, 0);
		drawSprite(GameCanvas.screenWidth - 36, -10, 4 + frameCounter % 5, 2);
		PaletteImage img = getCachedImage(32);
		int x = (GameCanvas.screenWidth / 2 - img.getWidth()) / 2;
		int y = GameCanvas.screenHeight - App.fontHeight * 7;
		drawImageAt(img, x, Math.max(37, (y + GameCanvas.screenHeight) / 2), Graphics.LEFT | Graphics.VCENTER);
		drawHighlightText(menuItems[0], Math.min(36, y));
		menuItems[3] = toDecimalString(timeLeft);
		menuItems[6] = toDecimalString(score);
		for (int i = 1; i < 7; i++)
		{
			if (i != 3 && i != 6)
			{
				drawRightHighlightText(menuItems[i], y + i * App.fontHeight);
			}
			else
			{
				drawRightText(menuItems[i], y + i * App.fontHeight);
			}
		}
	}

	public static void initLoading()
	{
		frameCounter = 0;
		setHint(null, null);
		clearCache();
		if ((stage & 1) != 0)
		{
			playJingle(76);
		}
		App.collectGarbage();
	}

	public static void releaseLoading()
	{
		clearCacheEntry(45);
	}

	/**
	 * Loads a stage over successive frames so the bar can advance in between: 2 tileset, 3 map, 4
	 * particles, 5 level data, 6 object images, 7 shared images, 8 recolouring. After that it
	 * returns 2.
	 */
	public static int runLoading(int keyCode)
	{
		App.collectGarbage();
		switch (++frameCounter)
		{
			case 1:
				return 0;
			case 2:
			{
				releaseImages();
				PaletteImage tiles = getCachedImage(27 + stage / 2);
				mapImage = tiles.image;
				return 0;
			}
			case 3:
			{
				// After the length, the map entry holds the column and row counts as unsigned
				// bytes, then the compressed cells for decodeMap.
				ResourceReader reader = open(46 + stage);
				reader.readInt();
				mapColumns = unsignedByte(reader.readByte());
				mapRows = unsignedByte(reader.readByte());
				initMap(mapColumns, mapRows);
				decodeMap(reader);
				return 0;
			}
			case 4:
				if (stage == 2 || stage == 4)
				{
					getCachedImage(17);
					particleX = new int[3];
					particleY = new int[3];
					particleFrame = new int[3];
					for (int i = 2; i >= 0; i--)
					{
						particleX[i] = i * 30 + 30 + nextRandom() % 10;
						particleY[i] = i * 20;
						if (i == 1)
						{
							particleY[i] += 20;
						}
						if (i == 2)
						{
							particleY[i] -= 20;
						}
						particleFrame[i] = stage == 2 ? i & 3 : 4;
					}
				}
				return 0;
			case 5:
			{
				ResourceReader reader = open(56 + stage);
				reader.readInt();
				// The size is two base-100 digits, high first: bytes 12 and 34 give 1234.
				int size = reader.readByte() * 100 + reader.readByte();
				levelData = new byte[size];
				levelData[0] = reader.readByte();
				levelData[1] = reader.readByte();
				for (int i = 0; i < levelData[1] + 1; i++)
				{
					levelData[2 + i] = reader.readByte();
				}
				int pos = 3 + levelData[1];
				int column = 0;
				// Column heights are run-length encoded as (count, height) pairs.
				while (column < mapColumns)
				{
					int run = unsignedByte(reader.readByte());
					byte height = reader.readByte();
					for (int i = 0; i < run; i++)
					{
						levelData[pos++] = height;
						column++;
					}
				}
				// The rest of the entry, up to size, is the object record list.
				for (int i = pos; i < size; i++)
				{
					levelData[i] = reader.readByte();
				}
				return 0;
			}
			case 6:
				// objectImages maps each level type t to image 5 + t.
				objectTypeCount = levelData[1];
				objectImages = new int[objectTypeCount];
				for (int i = 0; i < objectTypeCount; i++)
				{
					objectImages[i] = 5 + levelData[2 + i];
				}
				return 0;
			case 7:
			{
				getCachedImage(18);
				getCachedImage(16);
				getCachedImage(2);
				getCachedImage(43);
				getCachedImage(4);
				getCachedImage(78);
				getCachedImage(19 + stage / 2);
				App.collectGarbage();
				return 0;
			}
			case 8:
				for (int i = 0; i < objectTypeCount; i++)
				{
					PaletteImage img = getCachedImage(objectImages[i]);
					// Level type 0 gets 14 palette entries changed on stages 4 and 5 or 8 and 9,
					// and type 7 gets 16 from stage 8 on. rebuildImage then applies the change.
					// initLoading clears the cache, so each stage starts from freshly decoded
					// images.
					switch (levelData[2 + i])
					{
						case 0:
							switch (stage / 2)
							{
								case 2:
									for (int j = 0; j < 14; j++)
									{
										img.copyPaletteEntry(j, 128 + j * 3);
									}
									break;
								case 4:
									for (int j = 0; j < 14; j++)
									{
										img.copyPaletteEntry(j, 170 + j * 3);
									}
									break;
							}
							img.rebuildImage();
							break;
						case 7:
							if (stage > 7)
							{
								for (int j = 0; j < 16; j++)
								{
									img.copyPaletteEntry(j, 80 + j * 3);
								}
							}
							img.rebuildImage();
							break;
					}
				}
				App.collectGarbage();
				return 0;
			default:
				return 2;
		}
	}

	/**
	 * The stage shows as part and section: stage 5 gives 3-2. The bar grows 9 pixels per step and
	 * reaches 73 at step 8.
	 */
	public static void drawLoading()
	{
		String title = getString(13) + (stage / 2 + 1) + '-' + ((stage & 1) + 1);
		fillBlack();
		int y = (GameCanvas.screenHeight - 80) / 2;
		PaletteImage img = getCachedImage(45);
		drawImageAt(img, GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += img.getHeight() + 5;
		drawCenteredText(title, y);
		setColorRgb(0, 32, 208);
		drawRect((GameCanvas.screenWidth - 76) / 2, y + App.fontHeight + 1, 76, 8);
		setColor(0xffffff);
		fillRect((GameCanvas.screenWidth - 72) / 2, y + App.fontHeight + 3, frameCounter * 9 + 1, 5);
	}

	public static void initWorldMap()
	{
		frameCounter = 0;
		clearCache();
		setHint(getString(18), null);
	}

	public static void releaseWorldMap()
	{
		clearCache();
	}

	/**
	 * Ends on FIRE after the first frame, or 40 frames after the map has scrolled to its right
	 * end. Scrolling starts after 40 frames and moves 1 pixel per frame.
	 */
	public static int runWorldMap(int keyCode)
	{
		playMusic(77);
		int imageWidth = getCachedImage(40).getWidth();
		frameCounter++;
		if (keyCode == Canvas.FIRE && frameCounter > 1 || frameCounter - 40 - 40 + GameCanvas.screenWidth - imageWidth > 0)
		{
			return 8;
		}
		return 0;
	}

	/**
	 * The stage marker bobs by up to 4 pixels either way. Four bytes from 212 + 2 * stage give its
	 * x and y, then two counts. On odd frames the dots listed from 232 and 242 are drawn, each
	 * count consuming two bytes per dot.
	 */
	public static void drawWorldMap()
	{
		PaletteImage map = getCachedImage(40);
		int mapImageWidth = map.getWidth();
		int top = GameCanvas.screenHeight - map.getHeight();
		PaletteImage sky = getCachedImage(42);
		int scroll = frameCounter > 40 ? frameCounter - 40 : 0;
		if (mapImageWidth - scroll < GameCanvas.screenWidth)
		{
			scroll = mapImageWidth - GameCanvas.screenWidth;
		}
		for (int x = -scroll; x < GameCanvas.screenWidth; x += sky.getWidth())
		{
			for (int y = 0; y < GameCanvas.screenHeight - map.getHeight(); y += sky.getHeight())
			{
				drawImageAt(sky, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		drawImageAt(map, -scroll, top, Graphics.TOP | Graphics.LEFT);
		PaletteImage markers = getCachedImage(41);
		int index = stage * 2;
		drawImage(markers, unsignedByte(tables[212 + index++]) - scroll, unsignedByte(tables[212 + index++]) + top + triangleWave(frameCounter, 8) - 4, 0, 0, 24, 22, 0);
		if ((frameCounter & 1) != 0)
		{
			byte bigCount = tables[212 + index++];
			byte smallCount = tables[212 + index];
			for (int i = 0; i < bigCount; i += 2)
			{
				drawImage(markers, unsignedByte(tables[232 + i]) - scroll, unsignedByte(tables[232 + i + 1]) + top, 0, 22, 6, 8, 0);
			}
			for (int i = 0; i < smallCount; i += 2)
			{
				drawImage(markers, unsignedByte(tables[242 + i]) - scroll, unsignedByte(tables[242 + i + 1]) + top, 6, 22, 4, 4, 0);
			}
		}
	}

	public static void initMainMenu()
	{
		frameCounter = 0;
		menuItems = splitLines(14);
		setHint(getString(20), getString(23));
		clearCache();
	}

	/**
	 * Returns 1 after 200 frames without input. The -70000 key and the last entry set the cursor
	 * to 3 and return 11. The third entry sets record byte 0xa7 and returns 19.
	 */
	public static int runMainMenu(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		if (frameCounter > 200)
		{
			return 1;
		}
		switch (keyCode)
		{
			case -70000:
				menuCursor = 3;
				return 11;
			case Canvas.UP:
				if (menuCursor > 0)
				{
					menuCursor--;
				}
				break;
			case Canvas.DOWN:
				if (menuCursor < menuItems.length - 1)
				{
					menuCursor++;
				}
				break;
			case Canvas.FIRE:
				switch (menuCursor)
				{
					case 0:
						// A saved game offers resuming unless it is a fresh start: 3 lives (stored as
						// 4) and no score.
						return App.recordData[0x96] != 0 && (App.recordData[0x96] != 4 || readDigits(0x9a, 4) != 0) ? 10 : 18;
					case 1:
						return 6;
					case 2:
						App.recordData[0xa7] = 1;
						return 19;
					default:
						menuCursor = 3;
						return 11;
				}
		}
		playMusic(77);
		advanceBackground();
		updateBounce();
		return 0;
	}

	public static void drawMainMenu()
	{
		drawBackground();
		drawBounce();
		drawSelectedMenuItem(menuItems, menuCursor);
	}

	public static void initContinue()
	{
		frameCounter = 0;
		resumeChoice = 0;
		menuItems = splitLines(1);
		setHint(getString(20), getString(19));
	}

	/**
	 * Resuming restores the saved fields, taking lives minus the stored extra one and deriving the
	 * difficulty from the ammo value as runDifficulty set it. Declining puts the saved score into
	 * the high score table, which also clears the resume flag, and starts over with 18.
	 */
	public static int runContinue(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		if (frameCounter > 200)
		{
			return 9;
		}
		switch (keyCode)
		{
			case -70000:
				return 9;
			case Canvas.UP:
				resumeChoice = 0;
				break;
			case Canvas.DOWN:
				resumeChoice = 1;
				break;
			case Canvas.FIRE:
				if (resumeChoice == 0)
				{
					lives = App.recordData[0x96] - 1;
					hitPoints = App.recordData[0x97];
					ammo = App.recordData[0x98];
					stage = App.recordData[0x99];
					score = readDigits(0x9a, 4);
					startOffset = readDigits(0x9e, 2);
					if (ammo == 127)
					{
						difficulty = 0;
					}
					else if (ammo == -1)
					{
						difficulty = 2;
					}
					else
					{
						difficulty = 1;
					}
					// An even stage resumed from its start goes to 20; a checkpoint or an odd
					// stage goes to 22.
					return (stage & 1) == 0 && startOffset == 0 ? 20 : 22;
				}
				insertScore(readDigits(0x9a, 4), App.recordData[0x99]);
				startOffset = 0;
				return 18;
		}
		playMusic(77);
		advanceBackground();
		updateBounce();
		return 0;
	}

	public static void drawContinue()
	{
		drawBackground();
		drawBounce();
		drawSelectedMenuItem(menuItems, resumeChoice + 1);
	}

	public static void initQuit()
	{
		frameCounter = 0;
		quitChoice = 0;
		menuItems = splitLines(17);
		setHint(getString(20), getString(19));
	}

	/**
	 * Choice 0 returns 24, and choice 1 or the -70000 key return 9. After 200 frames without input
	 * it returns 1.
	 */
	public static int runQuit(int keyCode)
	{
		frameCounter++;
		if (keyCode != 0)
		{
			frameCounter = 0;
		}
		switch (keyCode)
		{
			case -70000:
				return 9;
			case Canvas.UP:
				quitChoice = 0;
				break;
			case Canvas.DOWN:
				quitChoice = 1;
				break;
			case Canvas.FIRE:
				if (quitChoice == 0)
				{
					return 24;
				}
				return 9;
		}
		if (frameCounter > 200)
		{
			return 1;
		}
		playMusic(77);
		advanceBackground();
		updateBounce();
		return 0;
	}

	public static void drawQuit()
	{
		drawBackground();
		drawBounce();
		drawSelectedMenuItem(menuItems, quitChoice + 1);
	}

	public static void initScores()
	{
		frameCounter = 0;
		menuItems = splitLines(15);
		// One title row plus 3 pixels, then three entries of three text rows and 24 pixels of
		// spacing each.
		scoresHeight = App.fontHeight + 3 + 3 * (3 * App.fontHeight + 24);
		for (int i = 0; i < 3; i++)
		{
			menuItems[i * 3 + 2] += toDecimalString(readDigits(i * 6, 4));
			menuItems[i * 3 + 3] += (readDigits(i * 6 + 4, 2) / 2 + 1) + "-" + ((readDigits(i * 6 + 4, 2) & 1) + 1);
		}
		setHint(getString(26), null);
	}

	/**
	 * Scrolls 3 pixels per frame with up or down presses or held bits 4 and 8, within 0 and the
	 * content height minus the screen height. scoresTick only drives the blinking arrow.
	 */
	public static int runScores(int keyCode)
	{
		scoresTick++;
		if (keyCode == Canvas.FIRE)
		{
			return 9;
		}
		if ((keyCode == Canvas.UP || keyMask == 4) && frameCounter > 0)
		{
			frameCounter -= 3;
		}
		if ((keyCode == Canvas.DOWN || keyMask == 8) && frameCounter < scoresHeight - GameCanvas.screenHeight)
		{
			frameCounter += 3;
		}
		advanceBackground();
		playMusic(77);
		return 0;
	}

	public static void drawScores()
	{
		drawBackground();
		int y = -frameCounter;
		drawHighlightText(menuItems[0], y);
		y += App.fontHeight + 3;
		PaletteImage decor = getCachedImage(44);
		int centerX = GameCanvas.screenWidth / 2 - 8;
		int decorWidth = decor.getWidth();
		for (int i = 1; i < 10; i++)
		{
			if (i % 3 == 1)
			{
				int lineY = y + 12 + App.fontHeight / 2 - 8;
				drawHighlightText(menuItems[i], y + 12);
				drawImage(decor, centerX - decorWidth, lineY, 0, 86, 64, 16, 0);
				drawImage(decor, centerX + 16, lineY, 0, 86, 64, 16, 2);
				y += 24;
			}
			else
			{
				drawCenteredText(menuItems[i], y);
			}
			y += App.fontHeight;
		}
		if (frameCounter < scoresHeight - GameCanvas.screenHeight && scoresTick % 4 < 2)
		{
			drawImage(decor, (GameCanvas.screenWidth - 12) / 2, GameCanvas.screenHeight - 6, 0, 76, 12, 6, 0);
		}
	}

	public static void initAbout()
	{
		menuItems = getWrappedText(16);
		setHint(getString(18), null);
	}

	public static int runAbout(int keyCode)
	{
		playMusic(68);
		advanceBackground();
		return keyCode == Canvas.FIRE ? 9 : 0;
	}

	public static void drawAbout()
	{
		drawBackground();
		int y = (GameCanvas.screenHeight - menuItems.length * App.fontHeight) / 2;
		for (int i = 0; i < menuItems.length; i++)
		{
			drawCenteredText(menuItems[i], y);
			y += App.fontHeight;
		}
	}

	/**
	 * Clears bit 27 of a java.util.Random value but keeps the sign, so the result can be negative.
	 * Callers either use Math.abs or accept a negative modulo.
	 */
	public static int nextRandom()
	{
		if (random == null)
		{
			random = new Random();
		}
		return random.nextInt() & 0xf7ffffff;
	}

	/**
	 * Must be called with the frame's Graphics before any draw helper; it resets the clip window
	 * to the full view.
	 */
	public static void setGraphics(Graphics g)
	{
		graphics = g;
		graphics.setFont(App.font);
		clipX = 0;
		clipY = 0;
		clipWidth = viewWidth;
		clipHeight = viewHeight;
	}

	/**
	 * Frame n of a horizontal strip: the whole image is drawn shifted left by n * width and
	 * clipped to one cell.
	 */
	public static void drawFrameAt(PaletteImage img, int x, int y, int frame, int width, int height)
	{
		drawFrameClipped(img, frame * width, 0, width, height, x, y);
	}

	public static void drawCentered(PaletteImage img)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(img.image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawFullScreen(PaletteImage img)
	{
		graphics.setColor(0);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(img.image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * transform takes MIDP Sprite values; 2 mirrors horizontally.
	 */
	public static void drawImage(PaletteImage img, int x, int y, int srcX, int srcY, int width, int height, int transform)
	{
		if (clipTo(x, y, width, height))
		{
			drawRegion(img.image, srcX, srcY, width, height, transform, x, y);
		}
	}

	private static void drawFrameClipped(PaletteImage img, int srcX, int srcY, int width, int height, int x, int y)
	{
		if (clipTo(x, y, width, height))
		{
			graphics.drawImage(img.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The clip is the target box, and the source region's centre is placed at the box's centre
	 * without scaling.
	 */
	public static void drawScaled(PaletteImage img, int x, int y, int width, int height, int anchor, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		graphics.setClip(x, y, width, height);
		graphics.drawImage(img.image, x + width / 2 - (srcWidth / 2 + srcX), y + height / 2 - (srcHeight / 2 + srcY), Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageAt(PaletteImage img, int x, int y, int anchor)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(img.image, x, y, anchor);
	}

	public static void fillBlack()
	{
		graphics.setColor(0);
		graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
	}

	public static void fillWhite()
	{
		graphics.setColor(0xffffff);
		graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
	}

	public static void fillGray()
	{
		graphics.setColor(128, 128, 128);
		graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
	}

	public static void setColorRgb(int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
	}

	public static void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	public static void drawRect(int x, int y, int width, int height)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawRect(x, y, width, height);
	}

	public static void fillRect(int x, int y, int width, int height)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Trims the rectangle to the view: x -5 with width 30 becomes x 0, width 25. Later draw
	 * helpers restrict output to it.
	 */
	public static void setClipRect(int x, int y, int width, int height)
	{
		if (x < 0)
		{
			width += x;
			x = 0;
		}
		if (y < 0)
		{
			height += y;
			y = 0;
		}
		clipX = x;
		clipY = y;
		clipWidth = x + width > viewWidth ? viewWidth - x : width;
		clipHeight = y + height > viewHeight ? viewHeight - y : height;
	}

	// Intersects the rectangle with the current clip and the screen; returns false when nothing is left to draw.
	private static boolean clipTo(int x, int y, int width, int height)
	{
		int left = x < clipX ? clipX : x;
		int top = y < clipY ? clipY : y;
		int clipRight = clipX + clipWidth;
		int right = x + width;
		int w = (right > clipRight ? clipRight : right) - left;
		int clipBottom = clipY + clipHeight;
		int bottom = y + height;
		int h = (bottom > clipBottom ? clipBottom : bottom) - top;
		// Example with a full 176-wide clip at 0: x 170 width 16 gives w 6, and x -4 width 16
		// gives left 0 and w 12.
		if (left < 0)
		{
			w += left;
			left = 0;
		}
		if (top < 0)
		{
			h += top;
			top = 0;
		}
		if (left + w > viewWidth)
		{
			w = viewWidth - left;
		}
		if (top + h > viewHeight)
		{
			h = viewHeight - top;
		}
		if (w > 0 && h > 0)
		{
			graphics.setClip(left, top, w, h);
			return true;
		}
		return false;
	}

	/**
	 * Draws two characters, as used for the lives and ammo counters.
	 */
	public static void drawCharsLine(char[] chars, int x, int y)
	{
		y++;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(0xffffff);
		graphics.drawChars(chars, 0, 2, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws five characters at y 1, as used for the score.
	 */
	public static void drawCharsAtTop(char[] chars, int x)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(0xffffff);
		graphics.drawChars(chars, 0, 5, x, 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws four yellow characters centred horizontally, as used for the time.
	 */
	public static void drawCharsHighlight(char[] chars, int y)
	{
		y++;
		int x = GameCanvas.screenWidth - App.getCharsWidth(chars) >> 1;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(0xf0d800);
		graphics.drawChars(chars, 0, 4, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawColoredText(String text, int x, int y, int outlineColor, int color)
	{
		y++;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawText(String text, int x, int y)
	{
		drawColoredText(text, x, y, 0x0020d0, 0xffffff);
	}

	public static void drawCenteredText(String text, int y)
	{
		drawColoredText(text, GameCanvas.screenWidth - App.getStringWidth(text) >> 1, y, 0x0020d0, 0xffffff);
	}

	public static void drawHighlightText(String text, int y)
	{
		drawColoredText(text, GameCanvas.screenWidth - App.getStringWidth(text) >> 1, y, 0xd00000, 0xf0d800);
	}

	public static void drawRightText(String text, int y)
	{
		drawColoredText(text, GameCanvas.screenWidth * 3 / 4 - (App.getStringWidth(text) >> 1), y, 0x0020d0, 0xffffff);
	}

	public static void drawRightHighlightText(String text, int y)
	{
		drawColoredText(text, GameCanvas.screenWidth * 3 / 4 - (App.getStringWidth(text) >> 1), y, 0xd00000, 0xf0d800);
	}

	/**
	 * Red copies offset one pixel up-left and down-right, then the white text on top.
	 */
	public static void drawShadowText(String text, int x, int y)
	{
		y++;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(0xb50000);
		graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y)
	{
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Bytes of the entry, or null when it was not flagged or loading failed early.
	 */
	public byte[] data;
	/**
	 * Cursor shared by readInt after its first call, readShort and readByte.
	 */
	public int position;
	public boolean lengthRead;

	public static String[] strings;
	public static byte[] archive;
	/**
	 * Lookup bytes from entry 0: sprite frames from 0, body heights from 64, world map data from
	 * 212, item heights from 274 and widths from 285, and shape speeds from 296.
	 */
	public static byte[] tables;
	public static int[] crcTable;
	/**
	 * 79 slots, one per archive entry, created lazily.
	 */
	public static PaletteImage[] imageCache;
	public static int shotX;
	public static int shotY;
	public static int shotSpeed;
	public static int shotFlip;
	public static int shotCameraX;
	public static int shotCameraY;
	/**
	 * Per-screen counter; some screens use it as a scroll position, a ticker x or a phase number.
	 */
	public static int frameCounter;
	public static String[] menuItems;
	public static int shapeKind;
	public static int shapeProgress;
	/**
	 * Held-key bits: 1 and 2 walk left and right, 4 jumps and 8 dashes in play; 4 and 8 also
	 * scroll some screens.
	 */
	public static int keyMask;
	public static int[] keyBuffer;
	public static int keyHead;
	public static int keyTail;
	public static int lastKeyCode;
	public static int scrollX;
	public static Image mapImage;
	public static byte[][] mapCells;
	public static int mapWidth;
	public static int mapHeight;
	public static PaletteImage[] tileBuffers = new PaletteImage[2];
	public static Graphics[] tileGraphics = new Graphics[2];
	public static int[] tileCacheX = new int[2];
	public static int[] tileCacheY = new int[2];
	public static int tileCacheSlot;
	public static int tilesAcross;
	public static int tilesDown;
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * 1 when muted; also the frame of the sound indicator.
	 */
	public static byte soundOff;
	public static int currentSong;
	public static int toastTimer;
	public static Player musicPlayer;
	public static Player jinglePlayer;
	public static boolean musicLocked;
	public static int wobbleFrame;
	public static int bounceVx;
	public static int bounceWidth;
	public static int bounceHeight;
	public static int bounceImage;
	public static int bounceX;
	public static int menuSelection;
	public static int selectionWidth;
	public static int frameIndex;
	public static int pose;
	public static int direction;
	public static int demoFlip;
	public static int panelX;
	public static int panelY;
	public static int jumpOffset;
	public static int phaseTick;
	public static int jumpSpeed;
	public static boolean cutsceneFading;
	public static int walkerX;
	public static boolean fading;
	/**
	 * -1 during play, and 0 or 1 for the highlighted pause row.
	 */
	public static int pauseSelection;
	public static boolean startPaused;
	public static boolean verticalScroll;
	public static int deathCounter;
	public static int idleTicks;
	public static char[] livesText;
	public static char[] ammoText;
	public static char[] scoreText;
	public static char[] timeText;
	public static int scoreTextX;
	public static int shownSeconds;
	public static int playerX;
	public static int playerY;
	public static int playerFrame;
	public static int frameStep;
	public static int verticalSpeed;
	public static int facing;
	public static int pickupX;
	public static int pickupY;
	public static int pickupTimer;
	public static int dustX;
	public static int dustY;
	public static int dustTimer;
	public static int groundBase;
	public static int groundY;
	public static int dashTimer;
	public static int stompCombo;
	/**
	 * x where the level resumes: 0 for the start, set by a checkpoint, and saved in the record.
	 */
	public static int startOffset;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleFrame;
	public static int cameraX;
	public static int cameraY;
	public static int levelWidth;
	public static int levelHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int score;
	public static int stage;
	public static int lives;
	public static int hitPoints;
	/**
	 * Shots left, with 127 meaning unlimited and -1 none.
	 */
	public static int ammo;
	public static int timeLeft;
	public static int difficulty;
	public static byte[] levelData;
	public static int heightsOffset;
	public static int objectsStart;
	/**
	 * Index of the first object record beyond the view's right edge.
	 */
	public static int nextObject;
	/**
	 * Index of the last record left of the view, or -1.
	 */
	public static int prevObject;
	public static int objectTypeCount;
	public static int[] objectImages;
	public static Sprite[] entities;
	public static int burstX;
	public static int burstY;
	/**
	 * Frames into the burst effect, or -1 when none is shown.
	 */
	public static int burstTimer;
	public static int invincibleTimer;
	public static int sparkX;
	public static int sparkY;
	public static int sparkTimer;
	public static boolean dead;
	public static int hazardInset;
	public static boolean standing;
	public static int viewY;
	public static boolean hurtFlash;
	public static boolean skipIntro;
	public static int menuCursor;
	public static int resumeChoice;
	public static int quitChoice;
	public static int scoresHeight;
	public static int scoresTick;
	public static Random random;
	public static Graphics graphics;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int viewWidth;
	public static int viewHeight;
}
