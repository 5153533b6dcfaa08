package net.jallanor.PCAny;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.jallanor.PCAny.jallanor.Jallanor_Protocol;
import net.jallanor.PCAny.jallanor.Jallanor_defineKeyEvent;
import net.jallanor.PCAny.jallanor.configurationBean;

import unnamed.AlertDialog2;
import unnamed.FileTransferManager;

/**
 * The remote desktop view (R.layout.canvas_02, id vnc_canvas). initializeVncCanvas reads the PC's
 * ServerInit and starts a thread that reads what the PC sends: framebuffer updates
 * drawn into the desktop bitmap, and the monitor, resolution and Hangul key answers. onDraw shows the
 * bitmap scaled by {@link #scaling} and panned to absoluteX/YPosition, with a mark at the pointer.
 * Input from the activity goes out as RFB key and pointer events.
 */
public class VncCanvas extends View {
	static final String TAG = "VncCanvas";

	/** Keyboard command codes (CustomKeyboardView) the activity acts on; never sent as keys. */
	static final int FIRST_COMMAND_CODE = 50000, LAST_COMMAND_CODE = 50017;

	public RfbProto rfb;
	public Handler handler;
	public AbstractScaling scaling;
	public configurationBean configure = configurationBean.getInstance();
	/** The resolutions the PC reports for the shared monitor. */
	public ArrayList<ResolutionData> arrayResolutionData = new ArrayList<ResolutionData>();
	public BitmapData bitmapData;
	public FileTransferManager fileTransfer;

	/** Where the remote pointer is, in desktop pixels. */
	public int mouseX, mouseY;
	public boolean cameraButtonDown = false;

	/** The desktop pixel at the view's top left. */
	float absoluteXPosition, absoluteYPosition;

	private ConnectionBean connection;
	private Runnable modeRunnable;
	private COLORMODEL colorModel = COLORMODEL.C256;
	private int preferredEncoding;
	private volatile boolean repaintsEnabled = true;
	private volatile boolean isRefresh;
	private volatile boolean closing;
	private volatile boolean languageInfoRequested;
	private boolean koreanMode;
	private int keyboardHeight;
	private Thread updateThread;
	private final Inflater inflater = new Inflater();
	private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** One entry of the PC's resolution list. */
	public static class ResolutionData {
		private final int width, height;

		ResolutionData(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/** The desktop: ARGB pixels and the bitmap drawn from them. */
	public class BitmapData {
		final int width, height;
		final int[] pixels;
		final Bitmap bitmap;

		BitmapData(int width, int height) {
			this.width = width;
			this.height = height;
			pixels = new int[width * height];
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		synchronized void updateBitmap(int x, int y, int w, int h) {
			bitmap.setPixels(pixels, y * width + x, width, x, y, w, h);
		}

		synchronized void copyRect(int srcX, int srcY, int x, int y, int w, int h) {
			int[] rows = new int[w * h];
			for (int r = 0; r < h; r++)
				System.arraycopy(pixels, (srcY + r) * width + srcX, rows, r * w, w);
			for (int r = 0; r < h; r++)
				System.arraycopy(rows, r * w, pixels, (y + r) * width + x, w);
		}

		synchronized void draw(Canvas canvas) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		/** Saves the desktop as a PNG in the pictures folder of external storage. */
		public boolean PictureSaveToBitmapFile() {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				Log.e(TAG, "capture: no folder " + dir);
				return false;
			}
			File file = new File(dir, "capture_" + System.currentTimeMillis() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				synchronized (this) {
					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
						return false;
				}
				Log.i(TAG, "capture saved to " + file);
				return true;
			} catch (IOException e) {
				Log.e(TAG, "capture: " + e);
				return false;
			}
		}
	}

	public VncCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler(Looper.getMainLooper());
		if (Jallanor_defineKeyEvent.hangul == null)
			new Jallanor_defineKeyEvent();
	}

	/**
	 * Takes the channel the host list opened: ClientInit, ServerInit (so the desktop size is known
	 * when this returns), the pixel format and encodings, the monitor request (its answer asks for the
	 * shared monitor's resolutions) and a full update request; then starts the update thread and has
	 * setModes run on the UI thread.
	 */
	public void initializeVncCanvas(ConnectionBean bean, Runnable setModes) {
		connection = bean;
		modeRunnable = setModes;
		colorModel = COLORMODEL.fromName(bean.getColorModel());
		preferredEncoding = bean.getPrefEncoding();
		rfb = RfbProto.getInstance();
		try {
			rfb.writeClientInit();
			rfb.readServerInit();
			bitmapData = new BitmapData(rfb.framebufferWidth, rfb.framebufferHeight);
			mouseX = rfb.framebufferWidth / 2;
			mouseY = rfb.framebufferHeight / 2;
			rfb.writeSetPixelFormat(colorModel);
			rfb.writeSetEncodings(encodings());
			rfb.writeShortMessage(Jallanor_Protocol.nfpMonitorInfoRequest, 0, 0, 0);
			rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);
		} catch (Exception e) {
			Log.e(TAG, "initializeVncCanvas: " + e);
			showJallanorAlertDialog(getResources().getString(R.string.error_disconnect));
			return;
		}
		handler.post(modeRunnable);
		updateThread = new Thread(new Runnable() {
			public void run() {
				processNormalProtocol();
			}
		}, "VncCanvas-update");
		updateThread.start();
	}

	/** The encodings to ask for: the preferred one first, DesktopSize always. */
	private int[] encodings() {
		boolean zlib = preferredEncoding == RfbProto.EncodingZlib;
		return new int[] { zlib ? RfbProto.EncodingZlib : RfbProto.EncodingRaw, RfbProto.EncodingCopyRect,
				zlib ? RfbProto.EncodingRaw : RfbProto.EncodingZlib, RfbProto.EncodingNewFBSize };
	}

	// ------------------------------------------------------------------ update thread

	/** Reads the PC's messages until the channel closes; an unplanned end shows the alert. */
	void processNormalProtocol() {
		try {
			while (true) {
				int type = rfb.readU8();
				switch (type) {
				case RfbProto.FramebufferUpdate:
					int rects = readFramebufferUpdate();
					if (rects == 0 || !repaintsEnabled)
						Thread.sleep(repaintsEnabled ? 50 : 500);
					boolean full = isRefresh;
					isRefresh = false;
					rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth,
							rfb.framebufferHeight, !full);
					break;
				case RfbProto.SetColourMapEntries:
					rfb.readBytes(3);
					rfb.skip(rfb.readU16() * 6);
					break;
				case RfbProto.Bell:
					break;
				case RfbProto.ServerCutText:
					rfb.readBytes(3);
					rfb.skip(rfb.readU32());
					break;
				case Jallanor_Protocol.nfpMonitorInfoRequest:
					byte[] info = rfb.readBytes(3);
					configure.setTotalMonotor(info[0]);
					configure.setSelectMonotor(info[1]);
					rfb.writeShortMessage(Jallanor_Protocol.nfpResolutionInfo, info[1], 0, 0);
					break;
				case Jallanor_Protocol.nfpResolutionInfo:
					readResolutionInfo();
					break;
				case Jallanor_Protocol.nfpHangeulKeyInfo:
					readHangulKeyInfo();
					break;
				default:
					throw new IOException("unknown message type " + type);
				}
			}
		} catch (Exception e) {
			if (!closing) {
				Log.e(TAG, "connection lost: " + e);
				closing = true;
				handler.post(new Runnable() {
					public void run() {
						showJallanorAlertDialog(getResources().getString(R.string.error_disconnect));
					}
				});
			}
		}
	}

	/** Reads one FramebufferUpdate into the bitmap; returns its rectangle count. */
	int readFramebufferUpdate() throws IOException {
		COLORMODEL cm = rfb.beginUpdate();
		rfb.readU8();
		int rects = rfb.readU16();
		for (int i = 0; i < rects; i++) {
			int x = rfb.readU16(), y = rfb.readU16(), w = rfb.readU16(), h = rfb.readU16();
			int encoding = rfb.readU32();
			if (encoding == RfbProto.EncodingNewFBSize) {
				resizeDesktop(w, h);
				continue;
			}
			BitmapData bd = bitmapData;
			if (x + w > bd.width || y + h > bd.height)
				throw new IOException("rectangle outside the desktop");
			switch (encoding) {
			case RfbProto.EncodingRaw:
				readRawRect(bd, cm, x, y, w, h);
				break;
			case RfbProto.EncodingCopyRect:
				int srcX = rfb.readU16(), srcY = rfb.readU16();
				if (srcX + w > bd.width || srcY + h > bd.height)
					throw new IOException("copy source outside the desktop");
				bd.copyRect(srcX, srcY, x, y, w, h);
				break;
			case RfbProto.EncodingZlib:
				readZlibRect(bd, cm, x, y, w, h);
				break;
			default:
				throw new IOException("unknown encoding " + encoding);
			}
			bd.updateBitmap(x, y, w, h);
		}
		if (rects > 0 && repaintsEnabled)
			postInvalidate();
		return rects;
	}

	private void readRawRect(BitmapData bd, COLORMODEL cm, int x, int y, int w, int h)
			throws IOException {
		int rowBytes = w * cm.bpp();
		int band = Math.max(1, RfbProto.READ_CHUNK / Math.max(1, rowBytes));
		byte[] buf = new byte[Math.min(band, h) * rowBytes];
		for (int row = 0; row < h; row += band) {
			int rows = Math.min(band, h - row);
			rfb.readFully(buf, 0, rows * rowBytes);
			toPixels(bd, cm, buf, x, y + row, w, rows);
		}
	}

	/** Zlib: u32 length, then data of the one stream of the connection, inflating to Raw. */
	private void readZlibRect(BitmapData bd, COLORMODEL cm, int x, int y, int w, int h)
			throws IOException {
		int len = rfb.readU32();
		if (len < 0)
			throw new IOException("bad zlib length");
		byte[] data = new byte[len];
		rfb.readFully(data, 0, len);
		inflater.setInput(data);
		byte[] raw = new byte[w * h * cm.bpp()];
		try {
			int done = 0;
			while (done < raw.length) {
				int n = inflater.inflate(raw, done, raw.length - done);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("zlib data too short");
				done += n;
			}
		} catch (DataFormatException e) {
			throw new IOException("zlib: " + e);
		}
		toPixels(bd, cm, raw, x, y, w, h);
	}

	private static void toPixels(BitmapData bd, COLORMODEL cm, byte[] buf, int x, int y, int w, int rows) {
		int bpp = cm.bpp();
		int i = 0;
		synchronized (bd) {
			for (int r = 0; r < rows; r++) {
				int p = (y + r) * bd.width + x;
				for (int c = 0; c < w; c++, i += bpp) {
					int v = bpp == 1 ? buf[i] & 0xff
							: (buf[i] & 0xff) | (buf[i + 1] & 0xff) << 8 | (buf[i + 2] & 0xff) << 16
									| (buf[i + 3] & 0xff) << 24;
					bd.pixels[p++] = cm.toArgb(v);
				}
			}
		}
	}

	/** DesktopSize: a new bitmap of the new size, a full update next, the fit scale and scaling again. */
	private void resizeDesktop(int w, int h) {
		Log.i(TAG, "desktop size " + w + "x" + h);
		rfb.framebufferWidth = w;
		rfb.framebufferHeight = h;
		bitmapData = new BitmapData(w, h);
		mouseX = Math.min(mouseX, w - 1);
		mouseY = Math.min(mouseY, h - 1);
		isRefresh = true;
		if (modeRunnable != null)
			handler.post(new Runnable() {
				public void run() {
					if (getContext() instanceof VncCanvasActivity)
						((VncCanvasActivity) getContext()).getScreenSpec();
					modeRunnable.run();
				}
			});
	}

	private void readResolutionInfo() throws IOException {
		int monitor = rfb.readU8();
		int count = rfb.readU16();
		final ArrayList<ResolutionData> list = new ArrayList<ResolutionData>();
		for (int i = 0; i < count; i++) {
			int w = rfb.readU16();
			list.add(new ResolutionData(w, rfb.readU16()));
		}
		Log.i(TAG, "monitor " + monitor + ": " + count + " resolutions");
		handler.post(new Runnable() {
			public void run() {
				arrayResolutionData.clear();
				arrayResolutionData.addAll(list);
			}
		});
	}

	/** The PC's input mode; in answer to requestLanguageInfoMsg the keyboard follows it. */
	private void readHangulKeyInfo() throws IOException {
		koreanMode = rfb.readU8() == 1;
		rfb.readBytes(2);
		if (languageInfoRequested && getContext() instanceof VncCanvasActivity) {
			languageInfoRequested = false;
			final VncCanvasActivity activity = (VncCanvasActivity) getContext();
			final int layout = koreanMode ? 0 : 1;
			handler.post(new Runnable() {
				public void run() {
					if (activity.jallanorKeyboard != null)
						activity.jallanorKeyboard.selectKeyboard(layout);
				}
			});
		}
	}

	// ------------------------------------------------------------------ drawing, scale, pan

	@Override
	protected void onDraw(Canvas canvas) {
		BitmapData bd = bitmapData;
		if (bd == null)
			return;
		float scale = getScale();
		canvas.save();
		canvas.scale(scale, scale);
		canvas.translate(-absoluteXPosition, -absoluteYPosition);
		bd.draw(canvas);
		// the remote pointer: a white dot ringed in black, the same size at any scale
		float r = 5 / scale;
		pointerPaint.setStyle(Paint.Style.FILL);
		pointerPaint.setColor(0xffffffff);
		canvas.drawCircle(mouseX, mouseY, r, pointerPaint);
		pointerPaint.setStyle(Paint.Style.STROKE);
		pointerPaint.setStrokeWidth(2 / scale);
		pointerPaint.setColor(0xff000000);
		canvas.drawCircle(mouseX, mouseY, r, pointerPaint);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		pan(0, 0);
	}

	public float getScale() {
		return scaling == null ? 1.0f : scaling.getScale();
	}

	/**
	 * Moves the view by (dx, dy) screen pixels, kept over the desktop (centred where the desktop is
	 * smaller than the view); true when it moved.
	 */
	public boolean pan(int dx, int dy) {
		float scale = getScale();
		float oldX = absoluteXPosition, oldY = absoluteYPosition;
		absoluteXPosition = clamp(absoluteXPosition + dx / scale, getWidth() / scale,
				rfb == null ? 0 : rfb.framebufferWidth);
		absoluteYPosition = clamp(absoluteYPosition + dy / scale,
				(getHeight() - keyboardHeight) / scale, rfb == null ? 0 : rfb.framebufferHeight);
		postInvalidate();
		return oldX != absoluteXPosition || oldY != absoluteYPosition;
	}

	private static float clamp(float position, float visible, int size) {
		float max = size - visible;
		if (max <= 0)
			return max / 2;
		return Math.max(0, Math.min(max, position));
	}

	/** Pans just enough to keep the pointer in the visible part of the view. */
	private void panToMouse() {
		float scale = getScale();
		float visibleW = getWidth() / scale, visibleH = (getHeight() - keyboardHeight) / scale;
		if (visibleW <= 0 || visibleH <= 0)
			return;
		float dx = 0, dy = 0;
		if (mouseX < absoluteXPosition)
			dx = mouseX - absoluteXPosition;
		else if (mouseX >= absoluteXPosition + visibleW)
			dx = mouseX - absoluteXPosition - visibleW + 1;
		if (mouseY < absoluteYPosition)
			dy = mouseY - absoluteYPosition;
		else if (mouseY >= absoluteYPosition + visibleH)
			dy = mouseY - absoluteYPosition - visibleH + 1;
		if (dx != 0 || dy != 0)
			pan(Math.round(dx * scale), Math.round(dy * scale));
	}

	/** Screen coordinates of an event to desktop coordinates. */
	public void changeTouchCoordinatesToFullFrame(MotionEvent e) {
		float scale = getScale();
		int[] location = new int[2];
		getLocationInWindow(location);
		e.setLocation(absoluteXPosition + (e.getX() - location[0]) / scale,
				absoluteYPosition + (e.getY() - location[1]) / scale);
	}

	/** The custom keyboard's height over the bottom of the view (0 when hidden). */
	public void setKeyboardHeight(int height) {
		keyboardHeight = height;
		pan(0, 0);
		panToMouse();
	}

	public void enableRepaints() {
		repaintsEnabled = true;
		postInvalidate();
	}

	public void disableRepaints() {
		repaintsEnabled = false;
	}

	// ------------------------------------------------------------------ pointer and keys

	public boolean processPointerEvent(MotionEvent evt, boolean downEvent) {
		return processPointerEvent(evt, downEvent, cameraButtonDown);
	}

	public boolean processPointerEvent(MotionEvent evt, boolean downEvent, boolean useRightButton) {
		return processPointerEvent(evt, 0, downEvent, useRightButton);
	}

	public boolean processPointerEvent(MotionEvent evt, int modifiers, boolean downEvent,
			boolean useRightButton) {
		return processPointerEvent((int) evt.getX(), (int) evt.getY(), evt.getAction(), modifiers,
				downEvent, useRightButton);
	}

	/**
	 * Sends the pointer at (x, y) in desktop pixels: the button (right when useRightButton, else
	 * left) is held when mouseIsDown or on ACTION_DOWN, released otherwise. Modifier bits SHIFT 1,
	 * ALT 2, CTRL 4 are held with the button.
	 */
	public boolean processPointerEvent(int x, int y, int action, int modifiers, boolean mouseIsDown,
			boolean useRightButton) {
		if (rfb == null || closing)
			return false;
		boolean pressed = mouseIsDown || action == MotionEvent.ACTION_DOWN;
		int mask = pressed ? (useRightButton ? Jallanor_defineKeyEvent.MOUSE_BUTTON_RIGHT
				: Jallanor_defineKeyEvent.MOUSE_BUTTON_LEFT) : Jallanor_defineKeyEvent.MOUSE_BUTTON_NONE;
		mouseX = Math.max(0, Math.min(rfb.framebufferWidth - 1, x));
		mouseY = Math.max(0, Math.min(rfb.framebufferHeight - 1, y));
		try {
			rfb.writePointerEvent(mouseX, mouseY, modifiers & 7, mask);
		} catch (IOException e) {
			Log.e(TAG, "pointer: " + e);
			return false;
		}
		panToMouse();
		postInvalidate();
		return true;
	}

	/**
	 * A key from the custom keyboard or a text: the code's keysym (see keysymOf) with the modifier
	 * bits SHIFT 1, ALT 2, CTRL 4; the keyboard's command codes are not sent.
	 */
	public void sendKey(int key, int modifiers, boolean down) {
		int keysym = keysymOf(key);
		if (keysym == 0 || rfb == null)
			return;
		try {
			rfb.writeKeyEvent(keysym, modifiers, down);
		} catch (IOException e) {
			Log.e(TAG, "key: " + e);
		}
	}

	/**
	 * The keysym of a keyboard code: 0 for the command codes; newline Return, backspace (8 or
	 * Keyboard.KEYCODE_DELETE) BackSpace, tab Tab; a Hangul jamo the Latin key at its place on the
	 * Korean layout; Latin-1 and X keysyms (0xff00 up, e.g. F1 65470) as they are; other characters
	 * their Unicode keysym.
	 */
	static int keysymOf(int code) {
		if (code >= FIRST_COMMAND_CODE && code <= LAST_COMMAND_CODE)
			return 0;
		if (code == '\n' || code == '\r')
			return Jallanor_defineKeyEvent.VK_ENTER;
		if (code == '\b' || code == (char) Keyboard.KEYCODE_DELETE)
			return Jallanor_defineKeyEvent.VK_BACK_SPACE;
		if (code == '\t')
			return Jallanor_defineKeyEvent.VK_TAB;
		Character latin = Jallanor_defineKeyEvent.hangul.get((char) code);
		if (latin != null)
			return latin;
		if (code < 0x100 || code >= 0xff00)
			return code;
		return 0x01000000 | code;
	}

	/** A hardware key: its keysym pressed or released; false for keys that have none. */
	public boolean processLocalKeyEvent(int keyCode, KeyEvent evt) {
		if (rfb == null || closing)
			return false;
		int keysym;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL: keysym = Jallanor_defineKeyEvent.VK_BACK_SPACE; break;
		case KeyEvent.KEYCODE_FORWARD_DEL: keysym = Jallanor_defineKeyEvent.VK_DELETE; break;
		case KeyEvent.KEYCODE_ENTER: keysym = Jallanor_defineKeyEvent.VK_ENTER; break;
		case KeyEvent.KEYCODE_TAB: keysym = Jallanor_defineKeyEvent.VK_TAB; break;
		case KeyEvent.KEYCODE_ESCAPE: keysym = Jallanor_defineKeyEvent.VK_ESCAPE; break;
		case KeyEvent.KEYCODE_DPAD_UP: keysym = Jallanor_defineKeyEvent.VK_UP; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: keysym = Jallanor_defineKeyEvent.VK_DOWN; break;
		case KeyEvent.KEYCODE_DPAD_LEFT: keysym = Jallanor_defineKeyEvent.VK_LEFT; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: keysym = Jallanor_defineKeyEvent.VK_RIGHT; break;
		case KeyEvent.KEYCODE_MOVE_HOME: keysym = Jallanor_defineKeyEvent.VK_HOME; break;
		case KeyEvent.KEYCODE_MOVE_END: keysym = Jallanor_defineKeyEvent.VK_END; break;
		case KeyEvent.KEYCODE_PAGE_UP: keysym = Jallanor_defineKeyEvent.VK_PAGE_UP; break;
		case KeyEvent.KEYCODE_PAGE_DOWN: keysym = Jallanor_defineKeyEvent.VK_PAGE_DOWN; break;
		case KeyEvent.KEYCODE_INSERT: keysym = Jallanor_defineKeyEvent.VK_INSERT; break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT: keysym = Jallanor_defineKeyEvent.VK_SHIFT_L; break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT: keysym = Jallanor_defineKeyEvent.VK_CTRL_L; break;
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT: keysym = Jallanor_defineKeyEvent.VK_ALT_L; break;
		default:
			if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
				keysym = Jallanor_defineKeyEvent.VK_F1 + keyCode - KeyEvent.KEYCODE_F1;
			} else {
				int unicode = evt.getUnicodeChar(evt.getMetaState() & KeyEvent.META_SHIFT_MASK);
				if (unicode == 0)
					return false;
				keysym = keysymOf(unicode);
			}
		}
		try {
			rfb.writeKeyEvent(keysym, 0, evt.getAction() == KeyEvent.ACTION_DOWN);
		} catch (IOException e) {
			Log.e(TAG, "key: " + e);
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ requests to the PC

	public void setIsRefresh(boolean refresh) {
		isRefresh = refresh;
	}

	/** Asks for an update of the whole desktop now: all of it after setIsRefresh(true). */
	public void requestFrameUpdate() {
		boolean full = isRefresh;
		isRefresh = false;
		try {
			rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, !full);
		} catch (IOException e) {
			Log.e(TAG, "update request: " + e);
		}
	}

	public void setColorModel(COLORMODEL cm) {
		colorModel = cm;
		try {
			rfb.writeSetPixelFormat(cm);
		} catch (IOException e) {
			Log.e(TAG, "pixel format: " + e);
		}
	}

	public boolean isColorModel(COLORMODEL cm) {
		return colorModel == cm;
	}

	public COLORMODEL getColorModel() {
		return colorModel;
	}

	public void setPreferredEncoding(int encoding) {
		preferredEncoding = encoding;
		try {
			rfb.writeSetEncodings(encodings());
		} catch (IOException e) {
			Log.e(TAG, "encodings: " + e);
		}
	}

	/** Asks the PC for its Korean/English input mode; the keyboard layout follows the answer. */
	public void requestLanguageInfoMsg() {
		languageInfoRequested = true;
		sendShortMessage(Jallanor_Protocol.nfpHangeulKeyInfoRequest, 0);
	}

	/** Switches the PC's input mode between Korean and English. */
	public void changeLanguageMsg() {
		sendShortMessage(Jallanor_Protocol.nfpChangeHangeulKey, 0);
	}

	public void sendResolutionInfoMsg(int monitor) {
		sendShortMessage(Jallanor_Protocol.nfpResolutionInfo, monitor);
	}

	public void sendMonitorChangeMsg(int monitor) {
		sendShortMessage(Jallanor_Protocol.nfpMonitorChangeMsg, monitor);
	}

	public void sendChangeDiplayResolutionMsg(int monitor, int width, int height) {
		try {
			rfb.writeChangeResolution(monitor, width, height);
		} catch (IOException e) {
			Log.e(TAG, "resolution change: " + e);
		}
	}

	/** Share background, lock PC and optimize, sent only while the bean is marked changed. */
	public void sendOptionChangeMsg(configurationBean bean) {
		if (!bean.IsChanged())
			return;
		try {
			rfb.writeShortMessage(Jallanor_Protocol.nfpClientOptionChange, bean.IsShareBackground() ? 1 : 0,
					bean.IsLockRemotePC() ? 1 : 0, bean.IsOptimize() ? 1 : 0);
		} catch (IOException e) {
			Log.e(TAG, "option change: " + e);
		}
	}

	private void sendShortMessage(int type, int arg) {
		try {
			rfb.writeShortMessage(type, arg, 0, 0);
		} catch (IOException e) {
			Log.e(TAG, "message " + type + ": " + e);
		}
	}

	/**
	 * Asks the PC to take a file channel, then creates the FileTransferManager, which opens it
	 * through the relay for the server number the app keeps.
	 */
	public void requestCreateCommandSocket() {
		try {
			rfb.writeShortMessage(RfbProto.FileChannelRequest, 0, 0, 0);
			FileTransferApplication app = (FileTransferApplication) getContext().getApplicationContext();
			fileTransfer = FileTransferManager.getInstance(rfb.host, rfb.port, app.getServerNum(),
					getContext());
		} catch (IOException e) {
			Log.e(TAG, "file channel: " + e);
		}
	}

	// ------------------------------------------------------------------ closing

	/** Tells the PC the client leaves and closes the channel; the update thread then ends. */
	public void closeConnection() {
		if (closing || rfb == null) {
			closing = true;
			return;
		}
		closing = true;
		sendShortMessage(Jallanor_Protocol.nfpExitClient, 0);
		// the PC closes the channel on exit: read on until it has, so what it still sends doesn't
		// make this side reset the channel before the PC read the exit
		try {
			if (updateThread != null)
				updateThread.join(1000);
		} catch (InterruptedException e) {
			Log.w(TAG, "close: " + e);
		}
		rfb.remove();
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (updateThread != null)
			updateThread.interrupt();
		inflater.end();
		bitmapData = null;
	}

	/** The one-button alert; closing it ends the activity (VncCanvasActivity.onDismiss). */
	public void showJallanorAlertDialog(String message) {
		AlertDialog2 dialog = new AlertDialog2(getContext(), message);
		if (getContext() instanceof DialogInterface.OnDismissListener)
			dialog.setOnDismissListener((DialogInterface.OnDismissListener) getContext());
		dialog.show();
	}
}
