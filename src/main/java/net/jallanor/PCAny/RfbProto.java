package net.jallanor.PCAny;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.jallanor.Jallanor_Protocol;
import net.jallanor.PCAny.jallanor.Jallanor_defineKeyEvent;

import unnamed.ByteUtils;

/**
 * The RFB channel to the PC through its relay (one per session; getInstance() is the current one).
 * Wire contract:
 * <ul>
 * <li>startCSTONMS: JBlastSock to the relay, RECVAESKEY (the relay sends the AES key), one 52-byte
 * chunk with command 343 (LE short at 0) and the server number (LE int at 2), then CREATEAESKEY (the
 * PC sends its public key). After that every message goes in JBlastSock's length frames: one message
 * per frame from the app; the PC's frames (at most 16 KB) are read as one stream in small requests.</li>
 * <li>RFB 3.8 (RFC 6143, big-endian): version "RFB 003.008\n" both ways; security None (1) or VNC
 * authentication (2, DES challenge-response), a count of 0 means refused; ClientInit shared; ServerInit
 * whose name may end in "\0" and flags: M = the PC takes the project's messages, F = file transfer.
 * The app sends SetPixelFormat, SetEncodings (Raw 0, CopyRect 1, Zlib 6, DesktopSize -223),
 * FramebufferUpdateRequest, KeyEvent (modifiers as Shift_L/Alt_L/Control_L key events around the key)
 * and PointerEvent; the PC answers every update request with one FramebufferUpdate, in order.</li>
 * <li>The project's messages (first byte = the Jallanor_Protocol code): app to PC 9 option change
 * [9, share background, lock PC, optimize], 40 monitor info request, 41 monitor change [41, monitor],
 * 42 resolution change [42, monitor, 0, 0, u16 width, u16 height], 44 resolution info request
 * [44, monitor], 46 Hangul key change, 47 exit, 48 Hangul key info request, 50 file channel request
 * (all others 4 bytes, unused bytes 0); PC to app 40 [40, count, shared monitor, 0], 44 [44, monitor,
 * u16 n, n x (u16 width, u16 height)], 49 [49, mode 0 English / 1 Korean, 0, 0].</li>
 * </ul>
 */
public class RfbProto {
	static final String TAG = "RfbProto";

	static final String VERSION = "RFB 003.008\n";

	// client to PC
	static final int SetPixelFormat = 0, SetEncodings = 2, FramebufferUpdateRequest = 3,
			KeyboardEvent = 4, PointerEvent = 5;
	static final int FileChannelRequest = 50;
	// PC to client
	static final int FramebufferUpdate = 0, SetColourMapEntries = 1, Bell = 2, ServerCutText = 3;

	static final int EncodingRaw = 0, EncodingCopyRect = 1, EncodingZlib = 6,
			EncodingNewFBSize = -223;

	static final int SecTypeNone = 1, SecTypeVncAuth = 2;

	/** Modifier bits (Jallanor_defineKeyEvent) and the keysyms that press them. */
	static final int[] MODIFIER_BITS = { Jallanor_defineKeyEvent.CTRL_MASK, Jallanor_defineKeyEvent.ALT_MASK,
			Jallanor_defineKeyEvent.SHIFT_MASK };
	static final int[] MODIFIER_KEYSYMS = { Jallanor_defineKeyEvent.VK_CTRL_L, Jallanor_defineKeyEvent.VK_ALT_L,
			Jallanor_defineKeyEvent.VK_SHIFT_L };

	/** Largest single readFully request (ByteQueue refuses more than 54576 queued bytes). */
	static final int READ_CHUNK = 16384;

	private static RfbProto instance;
	private static boolean fileFlag;

	String host;
	int port;
	private JBlastSock sock;
	private final Object writeLock = new Object();
	private volatile boolean closed;

	int serverMajor, serverMinor;
	private byte[] challenge;

	public int framebufferWidth, framebufferHeight;
	String desktopName;
	private boolean extended;

	private int pointerModifiers;

	/** Pixel format switches: {number of requests sent before it, COLORMODEL ordinal}. */
	private final ArrayDeque<int[]> formatSwitches = new ArrayDeque<int[]>();
	private int requestsSent, updatesRead;
	private COLORMODEL updateFormat = COLORMODEL.C256;

	private RfbProto(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** The current channel, null when none was opened (or it was removed). */
	public static RfbProto getInstance() {
		return instance;
	}

	/** The current channel, made for this relay address when there is none. */
	public static synchronized RfbProto getInstance(String host, int port) {
		if (instance == null)
			instance = new RfbProto(host, port);
		instance.host = host;
		instance.port = port;
		return instance;
	}

	/** Whether the PC said (ServerInit's flags) that it offers file transfer. */
	public static boolean getFileFlag() {
		return fileFlag;
	}

	/** Whether the PC takes the monitor, resolution, colour and option messages. */
	public boolean checkSupportVersion() {
		return extended;
	}

	/** Closes the channel and forgets it, so the next connection starts afresh. */
	public void remove() {
		close();
		synchronized (RfbProto.class) {
			if (instance == this)
				instance = null;
		}
		fileFlag = false;
	}

	void close() {
		closed = true;
		if (sock != null)
			sock.close();
	}

	boolean isClosed() {
		return closed;
	}

	/**
	 * Opens the channel through the relay to PC serverNum: relay key exchange, the
	 * 343 packet naming the PC, then the key exchange with the PC itself.
	 */
	public void startCSTONMS(String ip, int port, long serverNum) {
		if (sock != null)
			sock.close();
		closed = false;
		host = ip;
		this.port = port;
		sock = new JBlastSock(ip, port);
		sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

		byte[] packet = new byte[52];
		ByteUtils.writeShortLE(Jallanor_Protocol.NMS_C_CSTONMS, packet, 0);
		ByteUtils.writeIntLE((int) serverNum, packet, 2);
		sock.write(packet);

		sock.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY);
		Log.i(TAG, "channel to " + ip + ":" + port + " for server " + serverNum);
	}

	// ------------------------------------------------------------------ handshake

	public void readVersionMsg() throws IOException {
		byte[] b = readBytes(12);
		String v = new String(b, StandardCharsets.US_ASCII);
		if (!v.startsWith("RFB ") || v.charAt(7) != '.' || b[11] != '\n')
			throw new IOException("not an RFB server: " + v);
		try {
			serverMajor = Integer.parseInt(v.substring(4, 7));
			serverMinor = Integer.parseInt(v.substring(8, 11));
		} catch (NumberFormatException e) {
			throw new IOException("bad RFB version: " + v);
		}
		if (serverMajor < 3 || (serverMajor == 3 && serverMinor < 8))
			throw new IOException("RFB version too old: " + v);
	}

	public void writeVersionMsg() throws IOException {
		write(VERSION.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Security type negotiation: 1 connected without a password, 2 the PC asks for its access code
	 * (answer with authenticateResult), 3 the PC refused.
	 */
	public int authenticateVNC() throws IOException {
		int count = readU8();
		if (count == 0) {
			Log.i(TAG, "refused: " + readReason());
			return 3;
		}
		byte[] types = readBytes(count);
		boolean none = false, vnc = false;
		for (byte t : types) {
			none |= t == SecTypeNone;
			vnc |= t == SecTypeVncAuth;
		}
		if (none) {
			write(new byte[] { SecTypeNone });
			if (readU32() == 0)
				return 1;
			Log.i(TAG, "refused: " + readReason());
			return 3;
		}
		if (vnc) {
			write(new byte[] { SecTypeVncAuth });
			challenge = readBytes(16);
			return 2;
		}
		return 3;
	}

	/** Answers the PC's challenge with the access code: 0 right, 1 wrong. */
	public int authenticateResult(String code) throws IOException {
		if (challenge == null)
			throw new IOException("no challenge to answer");
		write(desResponse(challenge, code));
		challenge = null;
		if (readU32() == 0)
			return 0;
		Log.i(TAG, "authentication failed: " + readReason());
		return 1;
	}

	/** The challenge DES-encrypted with the code's first 8 bytes, each bit-reversed (VNC rule). */
	static byte[] desResponse(byte[] challenge, String code) throws IOException {
		byte[] key = new byte[8];
		byte[] pw = code.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < 8 && i < pw.length; i++)
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception e) {
			throw new IOException("DES: " + e);
		}
	}

	private String readReason() throws IOException {
		int len = readU32();
		return len > 0 && len < 4096 ? new String(readBytes(len), StandardCharsets.UTF_8) : "";
	}

	public void writeClientInit() throws IOException {
		write(new byte[] { 1 });
	}

	/** Size, pixel format (its own, replaced by SetPixelFormat), name and the PC's flags. */
	public void readServerInit() throws IOException {
		framebufferWidth = readU16();
		framebufferHeight = readU16();
		readBytes(16);
		int len = readU32();
		if (len < 0 || len > READ_CHUNK)
			throw new IOException("bad desktop name length " + len);
		String name = new String(readBytes(len), StandardCharsets.UTF_8);
		int nul = name.indexOf('\0');
		String flags = nul < 0 ? "" : name.substring(nul + 1);
		desktopName = nul < 0 ? name : name.substring(0, nul);
		extended = flags.indexOf('M') >= 0;
		fileFlag = flags.indexOf('F') >= 0;
		Log.i(TAG, "desktop " + desktopName + " " + framebufferWidth + "x" + framebufferHeight
				+ " flags " + flags);
	}

	// ------------------------------------------------------------------ client to PC

	void writeSetPixelFormat(COLORMODEL cm) throws IOException {
		byte[] b = new byte[20];
		b[0] = SetPixelFormat;
		System.arraycopy(cm.pixelFormat(), 0, b, 4, 16);
		synchronized (writeLock) {
			write(b);
			formatSwitches.add(new int[] { requestsSent, cm.ordinal() });
		}
	}

	void writeSetEncodings(int[] encodings) throws IOException {
		byte[] b = new byte[4 + 4 * encodings.length];
		b[0] = SetEncodings;
		putU16(b, 2, encodings.length);
		for (int i = 0; i < encodings.length; i++)
			putU32(b, 4 + 4 * i, encodings[i]);
		write(b);
	}

	void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
			throws IOException {
		byte[] b = new byte[10];
		b[0] = FramebufferUpdateRequest;
		b[1] = (byte) (incremental ? 1 : 0);
		putU16(b, 2, x);
		putU16(b, 4, y);
		putU16(b, 6, w);
		putU16(b, 8, h);
		synchronized (writeLock) {
			write(b);
			requestsSent++;
		}
	}

	/**
	 * One key press or release; the modifier bits (SHIFT 1, ALT 2, CTRL 4) are pressed before the
	 * key goes down and released after it comes up.
	 */
	public void writeKeyEvent(int keysym, int metaState, boolean down) throws IOException {
		if (down)
			writeModifierKeys(metaState, true);
		writeKey(keysym, down);
		if (!down)
			writeModifierKeys(metaState, false);
	}

	private void writeModifierKeys(int metaState, boolean down) throws IOException {
		for (int i = 0; i < MODIFIER_BITS.length; i++) {
			int k = down ? i : MODIFIER_BITS.length - 1 - i;
			if ((metaState & MODIFIER_BITS[k]) != 0)
				writeKey(MODIFIER_KEYSYMS[k], down);
		}
	}

	private void writeKey(int keysym, boolean down) throws IOException {
		byte[] b = new byte[8];
		b[0] = KeyboardEvent;
		b[1] = (byte) (down ? 1 : 0);
		putU32(b, 4, keysym);
		synchronized (writeLock) {
			checkOpen();
			sock.writeKeyFully(b, 0, 8);
		}
	}

	/**
	 * Pointer at (x, y) with the RFB button mask; modifier keys go down with the first pressed
	 * button and up when all buttons are released.
	 */
	void writePointerEvent(int x, int y, int modifiers, int buttons) throws IOException {
		if (buttons != 0 && modifiers != 0 && pointerModifiers == 0) {
			writeModifierKeys(modifiers, true);
			pointerModifiers = modifiers;
		}
		byte[] b = new byte[6];
		b[0] = PointerEvent;
		b[1] = (byte) buttons;
		putU16(b, 2, x);
		putU16(b, 4, y);
		synchronized (writeLock) {
			checkOpen();
			sock.writeEventFully(b);
		}
		if (buttons == 0 && pointerModifiers != 0) {
			writeModifierKeys(pointerModifiers, false);
			pointerModifiers = 0;
		}
	}

	/**
	 * A 4-byte project message [type, a, b, c]; not sent to a PC that did not say
	 * it takes them.
	 */
	void writeShortMessage(int type, int a, int b, int c) throws IOException {
		if (extended)
			write(new byte[] { (byte) type, (byte) a, (byte) b, (byte) c });
	}

	void writeChangeResolution(int monitor, int width, int height) throws IOException {
		byte[] b = new byte[8];
		b[0] = (byte) Jallanor_Protocol.nfpChangeDiplayResolution;
		b[1] = (byte) monitor;
		putU16(b, 4, width);
		putU16(b, 6, height);
		if (extended)
			write(b);
	}

	private void write(byte[] b) throws IOException {
		synchronized (writeLock) {
			checkOpen();
			sock.writeFully(b);
		}
	}

	private void checkOpen() throws IOException {
		if (sock == null || closed)
			throw new IOException("not connected");
	}

	private static void putU16(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	private static void putU32(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	// ------------------------------------------------------------------ PC to client

	/** Starts reading a FramebufferUpdate: the pixel format its pixels are in. */
	COLORMODEL beginUpdate() {
		synchronized (writeLock) {
			updatesRead++;
			while (!formatSwitches.isEmpty() && updatesRead > formatSwitches.peek()[0])
				updateFormat = COLORMODEL.values()[formatSwitches.poll()[1]];
			return updateFormat;
		}
	}

	int readU8() throws IOException {
		return readBytes(1)[0] & 0xff;
	}

	int readU16() throws IOException {
		byte[] b = readBytes(2);
		return (b[0] & 0xff) << 8 | (b[1] & 0xff);
	}

	int readU32() throws IOException {
		byte[] b = readBytes(4);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	byte[] readBytes(int len) throws IOException {
		byte[] b = new byte[len];
		readFully(b, 0, len);
		return b;
	}

	/** Fills b[off..off+len) from the stream in requests of at most READ_CHUNK bytes. */
	void readFully(byte[] b, int off, int len) throws IOException {
		if (sock == null || closed)
			throw new IOException("not connected");
		while (len > 0) {
			int n = Math.min(len, READ_CHUNK);
			if (off == 0 && n == b.length) {
				sock.readFully(b);
			} else {
				byte[] chunk = new byte[n];
				sock.readFully(chunk);
				System.arraycopy(chunk, 0, b, off, n);
			}
			off += n;
			len -= n;
		}
		if (closed)
			throw new IOException("closed");
	}

	void skip(int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, READ_CHUNK);
			readBytes(n);
			len -= n;
		}
	}
}
