/*
 * Static helpers that read and write integers of several widths in big- or little-endian byte
 * order, and convert between byte arrays, digit strings and hex text. Readers mask each byte with
 * 0xFF before shifting, so a negative byte cannot sign-extend into higher bits. Writers keep the
 * low eight bits of each shifted value. The index-based methods do no bounds checks, so a short
 * array throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public class ByteUtils
{
	public static Byte zeroByte = new Byte((byte) 0x00);
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	public ByteUtils()
	{
	}

	/**
	 * Folds four bytes high byte first: 00 00 01 02 reads as 258, and FF FF FF FF wraps to -1
	 * because the result is a signed int.
	 */
	public static int readIntBigEndian(byte[] buffer, int startIndex)
	{
		int value = 0;

		for(int i = 0; i < 4; i++)
		{
			value <<= 8;
			value += 0xFF & buffer[i + startIndex];
		}

		return value;
	}

	/**
	 * The byte at startIndex+3 is the most significant, so 02 01 00 00 reads as 258.
	 */
	public static int readIntLittleEndian(byte[] buffer, int startIndex)
	{
		int value = 0;

		value = (0xFF & buffer[startIndex + 3]) << 24;
		value += (0xFF & buffer[startIndex + 2]) << 16;
		value += (0xFF & buffer[startIndex + 1]) << 8;
		value += (0xFF & buffer[startIndex]);

		return value;
	}

	public static int readInt(byte[] buffer)
	{
		return readIntBigEndian(buffer, 0);
	}

	/**
	 * Radix 16 takes two characters per byte, while radix 10 and 8 take three: "0AFF" gives {0x0A,
	 * (byte)0xFF}, and "255" in radix 10 gives (byte)-1 because the cast keeps only the low eight
	 * bits. A non-digit character makes Short.parseShort throw NumberFormatException.
	 */
	public static byte[] parseBytes(String s, int radix) throws IllegalArgumentException, NumberFormatException
	{
		if(s == null)
			return null;

		if(radix != 16 && radix != 10 && radix != 8)
		{
			throw new IllegalArgumentException("For input radix: \"" + radix + "\"");
		}
		else
		{
			int radix_len = radix == 16 ? 2 : 3;
			int s_len = s.length();

			if(s_len % radix_len == 1)
				throw new IllegalArgumentException("For input string: \"" + s + "\"");

			s_len /= radix_len;
			byte[] r = new byte[s_len];

			for(int i = 0; i < s_len; i++)
			{
				int str_idx = i * radix_len;
				r[i] = (byte) Short.parseShort(s.substring(str_idx, str_idx + radix_len), radix);
			}

			return r;
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first: {0x0A, (byte)0xFF} gives
	 * "0aff". A null array gives null.
	 */
	public static String toHexString(byte[] b)
	{
		if(b != null)
		{
			StringBuffer hexString = new StringBuffer();

			for(int i = 0; i < b.length; i++)
			{
				hexString.append(Integer.toString((b[i] & 0xF0) >> 4, 16));
				hexString.append(Integer.toString((b[i] & 0x0F), 16));
			}

			return hexString.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * The compound shift and add narrow back to short at each step, so 12 34 gives 0x1234 and FF
	 * FF wraps to -1.
	 */
	public static short readShortBigEndian(byte[] buffer, int startIndex)
	{
		short value = 0;

		for(int i = startIndex; i < startIndex + 2; i++)
		{
			value <<= 8;
			value += 0xFF & buffer[i];
		}

		return value;
	}

	/**
	 * Reads data[pos+1] as the high byte and returns an int, so the result stays in 0..65535: 34
	 * 12 gives 4660, and FF FF gives 65535.
	 */
	public static int readUnsignedShortLE(byte[] data, int pos)
	{
		int val = 0;
		for(int i = pos + 1; i >= pos; i--)
		{
			val <<= 8;
			val += 0xFF & data[i];
		}
		return val;
	}

	/**
	 * Gives the same result as readIntBigEndian at the same position.
	 */
	public static int readBigEndianInt(byte[] data, int pos)
	{
		int val = 0;
		for(int i = pos; i < pos + 4; i++)
		{
			val <<= 8;
			val += 0xFF & data[i];
		}
		return val;
	}

	/**
	 * Splits the value into its low and high bytes, then folds them back high-first, which swaps
	 * the byte order: 0x1234 becomes 0x3412.
	 */
	public static short swapBytes(short data)
	{
		short value = 0;

		byte[] buffer = new byte[2];
		buffer[0] = (byte)(data & 0xFF);
		buffer[1] = (byte)((data >> 8) & 0xFF);

		for(int i = 0; i < 2; i++)
		{
			value <<= 8;
			value += 0xFF & buffer[i];
		}

		return value;
	}

	/**
	 * Copies the string's bytes, in the platform default charset, into buffer from index onward
	 * and adds no terminator. A null string leaves buffer unchanged, and the same array is
	 * returned.
	 */
	public static byte[] writeStringBytes(String str, byte[] buffer, int index)
	{
		if(str != null)
		{
			byte[] strBytes = str.getBytes();

			for(int i = 0; i < strBytes.length; i++)
			{
				buffer[i + index] = strBytes[i];
			}
		}
		return buffer;
	}

	/**
	 * Returns d1 followed by d2 in a new array, or null if either one is null.
	 */
	public static byte[] concat(byte[] d1, byte[] d2)
	{
		byte[] concatenated = null;

		if(d1 != null && d2 != null)
		{
			concatenated = new byte[d1.length + d2.length];

			System.arraycopy(d1, 0, concatenated, 0, d1.length);
			System.arraycopy(d2, 0, concatenated, d1.length, d2.length);
		}

		return concatenated;
	}

	public static byte[] copyCString(byte[] src, byte[] dst, int startIndex)
	{
		if(dst == null)
			return null;
		else if(dst == null && src == null && src.length < dst.length)
			return dst;

		// Copies from src[startIndex] until a zero byte or dst.length bytes, whichever comes
		// first. The last dst byte is then overwritten with zero, so at most dst.length-1 source
		// bytes are kept.
		for(int i = 0, j = startIndex; j < startIndex + dst.length; i++, j++)
		{
			if(src[j] == 0)
				break;
			dst[i] = src[j];
		}

		// ensure null termination
		dst[dst.length - 1] = '\0';

		return dst;
	}

	/**
	 * Writes a short in little endian.
	 * 
	 * @param data
	 *        short to write
	 * @param buffer
	 *        byte array
	 * @param offset
	 *        offset in byte array
	 */
	public static final void writeShortLE(short data, byte[] buffer, int offset)
	{
		buffer[offset + 0] = (byte) (data & 0xFF);
		buffer[offset + 1] = (byte) ((data >> 8) & 0xFF);
	}

	/**
	 * Writes an int in little endian.
	 * 
	 * @param data
	 *        int to write
	 * @param buffer
	 *        byte array
	 * @param offset
	 *        offset in byte array
	 */
	public static final void writeIntLE(int data, byte[] buffer, int offset)
	{
		buffer[offset + 0] = (byte) (data & 0xFF);
		buffer[offset + 1] = (byte) ((data >> 8) & 0xFF);
		buffer[offset + 2] = (byte) ((data >> 16) & 0xFF);
		buffer[offset + 3] = (byte) ((data >> 24) & 0xFF);
	}

	/**
	 * Writes a long in little endian.
	 * 
	 * @param data
	 *        long to write
	 * @param buffer
	 *        byte array
	 * @param offset
	 *        offset in byte array
	 */
	public static final void writeLongLE(long data, byte[] buffer, int offset)
	{
		buffer[offset + 0] = (byte) (data & 0xFF);
		buffer[offset + 1] = (byte) ((data >> 8) & 0xFF);
		buffer[offset + 2] = (byte) ((data >> 16) & 0xFF);
		buffer[offset + 3] = (byte) ((data >> 24) & 0xFF);
		buffer[offset + 4] = (byte) ((data >> 32) & 0xFF);
		buffer[offset + 5] = (byte) ((data >> 40) & 0xFF);
		buffer[offset + 6] = (byte) ((data >> 48) & 0xFF);
		buffer[offset + 7] = (byte) ((data >> 56) & 0xFF);
	}

	/**
	 * Read a long in little endian.
	 * 
	 * @param buffer
	 *        byte array
	 * @param startPos
	 *        offset in byte array
	 * @return the read long
	 */
	public static long readLongLE(byte[] buffer, int startPos)
	{
		// Each byte is widened to long before it is shifted; as an int, a shift of 32 or more
		// would wrap, since only the low five bits of an int shift count are used.
		long val = 0;
		val = (long) (buffer[startPos + 7] & 0xFF) << 56;
		val += (long) (buffer[startPos + 6] & 0xFF) << 48;
		val += (long) (buffer[startPos + 5] & 0xFF) << 40;
		val += (long) (buffer[startPos + 4] & 0xFF) << 32;
		val += (long) (buffer[startPos + 3] & 0xFF) << 24;
		val += (long) (buffer[startPos + 2] & 0xFF) << 16;
		val += (long) (buffer[startPos + 1] & 0xFF) << 8;
		val += (long) (buffer[startPos] & 0xFF);
		return val;
	}

	/**
	 * Read a short in little endian.
	 * 
	 * @param buffer
	 *        byte array
	 * @param startPos
	 *        offset in byte array
	 * @return short the read short
	 */
	public static short readShortLE(byte[] buffer, int startPos)
	{
		// 34 12 gives 0x1234, and a high byte of 0x80 or more gives a negative short.
		short val = 0;
		val = (short) ((buffer[startPos + 1] & 0xFF) << 8);
		val += (short) (buffer[startPos] & 0xFF);
		return val;
	}

	/**
	 * Writes a Long int into a byte array.
	 * 
	 * @param array
	 * @param offset
	 * @param v
	 */
	public static void writeLongAt(byte[] array, int offset, long v)
	{
		// Produces the same byte layout as writeLongLE; the unsigned shift differs only in high
		// bits that the byte cast drops.
		array[offset + 0] = (byte) (v >>> 0);
		array[offset + 1] = (byte) (v >>> 8);
		array[offset + 2] = (byte) (v >>> 16);
		array[offset + 3] = (byte) (v >>> 24);
		array[offset + 4] = (byte) (v >>> 32);
		array[offset + 5] = (byte) (v >>> 40);
		array[offset + 6] = (byte) (v >>> 48);
		array[offset + 7] = (byte) (v >>> 56);
	}
}
