package net.jallanor.PCAny;

/**
 * The colour models the remote screen offers, each an RFB true-colour pixel format.
 * toString() is the label the colour list shows; nameString() is what ConnectionBean keeps.
 */
public enum COLORMODEL {
	C24bit(4, 24, 255, 255, 255, 16, 8, 0, "24-bit color (4 bpp)"),
	C256(1, 8, 7, 7, 3, 0, 3, 6, "256 colors (1 bpp)"),
	C64(1, 6, 3, 3, 3, 4, 2, 0, "64 colors (1 bpp)"),
	C8(1, 3, 1, 1, 1, 2, 1, 0, "8 colors (1 bpp)");

	private final int bpp, depth, redMax, greenMax, blueMax, redShift, greenShift, blueShift;
	private final String label;
	private int[] palette;

	COLORMODEL(int bpp, int depth, int redMax, int greenMax, int blueMax, int redShift,
			int greenShift, int blueShift, String label) {
		this.bpp = bpp;
		this.depth = depth;
		this.redMax = redMax;
		this.greenMax = greenMax;
		this.blueMax = blueMax;
		this.redShift = redShift;
		this.greenShift = greenShift;
		this.blueShift = blueShift;
		this.label = label;
	}

	/** Bytes per pixel on the wire. */
	public int bpp() {
		return bpp;
	}

	public String nameString() {
		return name();
	}

	@Override
	public String toString() {
		return label;
	}

	/** The 16-byte RFB PIXEL_FORMAT (little-endian, true colour). */
	public byte[] pixelFormat() {
		return new byte[] { (byte) (bpp * 8), (byte) depth, 0, 1, (byte) (redMax >> 8), (byte) redMax,
				(byte) (greenMax >> 8), (byte) greenMax, (byte) (blueMax >> 8), (byte) blueMax,
				(byte) redShift, (byte) greenShift, (byte) blueShift, 0, 0, 0 };
	}

	/** ARGB of a pixel value of this format. */
	public int toArgb(int pixel) {
		if (bpp == 1)
			return palette()[pixel & 0xff];
		return 0xff000000 | channel(pixel, redMax, redShift) << 16
				| channel(pixel, greenMax, greenShift) << 8 | channel(pixel, blueMax, blueShift);
	}

	private static int channel(int pixel, int max, int shift) {
		return ((pixel >> shift) & max) * 255 / max;
	}

	/** The ARGB colour of every byte value; for C8 it is ColorModel8's palette. */
	private int[] palette() {
		if (palette == null) {
			if (this == C8) {
				palette = ColorModel8.colors;
			} else {
				int[] p = new int[256];
				for (int i = 0; i < 256; i++)
					p[i] = 0xff000000 | channel(i, redMax, redShift) << 16
							| channel(i, greenMax, greenShift) << 8 | channel(i, blueMax, blueShift);
				palette = p;
			}
		}
		return palette;
	}

	/** The model kept under this name, C256 when there is none. */
	public static COLORMODEL fromName(String name) {
		for (COLORMODEL cm : values())
			if (cm.name().equals(name))
				return cm;
		return C256;
	}
}
