/*
 * Drives the remote-screen flow under Robolectric against the stub servers in stubs. Most tests
 * sign in as user1 through LoginActivity, click a host-list row and let VncCanvasActivity connect
 * until its bitmap equals the PcServer desktop. setUp starts every stub and tearDown closes the
 * screen held in the screen field before stopping them, so a test that opens a screen must go
 * through open() or null the field itself. Worker threads are awaited by name and the main looper
 * is then idled so what they posted runs; keys the app sends are read back from PcServer's event
 * log.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.inputmethodservice.KeyboardView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.jallanor.PCAny.UI.AuthenticationActivity;
import net.jallanor.PCAny.UI.LoginActivity;
import net.jallanor.PCAny.UI.RemoteListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PcServer;

/** Jobs 4 (connecting), 5, 7 (desktop, keyboard, capture, scaling) and 10 against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest {

	/**
	 * The controller of the last screen open() built; StandIns.stop closes it after each test, and
	 * it stays null when a test never reaches a screen.
	 */
	private ActivityController<VncCanvasActivity> screen;

	@Before
	public void setUp() throws Exception {
		StandIns.start(null);
	}

	@After
	public void tearDown() {
		StandIns.stop(screen);
	}

	/**
	 * Joins every live thread with that name for up to 10 s each; if it has already ended nothing
	 * is joined and the looper is simply idled.
	 */
	private static void join(String thread) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(thread))
				t.join(10000);
		// Runs the handler messages the worker posted, such as starting the next activity, which
		// otherwise stay queued on the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in as user1, clicks the host list's row and returns the activity that started. */
	private Intent clickHost(int row) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edittext_id)).setText("user1");
		((EditText) login.findViewById(R.id.edittext_password)).setText("pass1");
		((CheckBox) login.findViewById(R.id.checkBiz)).setChecked(false);
		// The click starts Login-Thread, so the next started activity is only known after join()
		// below.
		login.findViewById(R.id.button_login).performClick();
		join("Login-Thread");
		Intent i = shadowOf(login).getNextStartedActivity();
		RemoteListActivity list = Robolectric.buildActivity(RemoteListActivity.class, i).setup().get();
		ListView l = list.getListView();
		// Makes the ListView create its rows so performItemClick has a child view to click.
		shadowOf(l).populateItems();
		shadowOf(l).performItemClick(row);
		join("RemoteList-Thread");
		// Null when the host-list click started nothing, as the refusing-PC case checks.
		return shadowOf(list).getNextStartedActivity();
	}

	/** Opens the remote screen and waits until it shows the PC's desktop in ConnectionBean's C256. */
	private VncCanvasActivity open(Intent i, int serverNum) throws Exception {
		// A host without an access code must lead straight to the remote screen, not to
		// AuthenticationActivity.
		assertEquals(VncCanvasActivity.class.getName(), i.getComponent().getClassName());
		screen = Robolectric.buildActivity(VncCanvasActivity.class, i).setup();
		VncCanvasActivity a = screen.get();
		int[] expected = null;
		// Polls, idling the looper and sleeping 50 ms per pass, until the canvas pixels equal the
		// stub's desktop converted to C256; the expected pixels are recomputed on every pass.
		for (long end = SystemClock.uptimeMillis() + 10000; SystemClock.uptimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			expected = c256(PcServer.desktop(serverNum).pixels());
			if (java.util.Arrays.equals(expected, a.vncCanvas.bitmapData.pixels))
				break;
			Thread.sleep(50);
		}
		// Repeats the comparison as an assertion so a screen that never matched fails with the
		// differing array index.
		assertArrayEquals(expected, a.vncCanvas.bitmapData.pixels);
		return a;
	}

	/** What C256 (bgr233) makes of the PC's colours. */
	private static int[] c256(int[] argb) {
		int[] out = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			// Scales red and green to 0..7 and blue to 0..3, packing them into bits 0-2, 3-5 and
			// 6-7; e.g. 0xFF8040 gives r=255*7/255=7, g=128*7/255=3, b=64*3/255=0, so v=7|3<<3=31.
			int v = (c >> 16 & 255) * 7 / 255 | ((c >> 8 & 255) * 7 / 255) << 3 | ((c & 255) * 3 / 255) << 6;
			out[i] = COLORMODEL.C256.toArgb(v);
		}
		return out;
	}

	/** The PC's key lines, once at least n of them came. */
	private static List<String> keys(int n) throws InterruptedException {
		List<String> keys = new ArrayList<>();
		// Rebuilds the list from scratch on every 20 ms pass for up to 5 s; it returns what came
		// even when fewer than n lines arrived, so the assertion shows the shortfall.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && keys.size() < n;) {
			Thread.sleep(20);
			keys.clear();
			// The server thread appends to the same list, so it is read under its lock.
			synchronized (PcServer.events()) {
				for (String e : PcServer.events())
					if (e.startsWith("[1001] key "))
						keys.add(e.substring(11));
			}
		}
		return keys;
	}

	private static void press(Activity a, int... codes) throws Exception {
		// The listener has no public getter, so it is fetched by reflection and called directly,
		// running the activity's key handling without touching the drawn keyboard.
		Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		m.setAccessible(true);
		KeyboardView.OnKeyboardActionListener l = (KeyboardView.OnKeyboardActionListener) m
				.invoke(a.findViewById(R.id.keyboardview));
		for (int code : codes)
			l.onKey(code, new int[] { code });
	}

	@Test
	public void hostWithoutCodeShowsTheDesktop_captureSavesIt() throws Exception {
		VncCanvasActivity a = open(clickHost(0), 1001);
		assertEquals(1024, a.vncCanvas.rfb.framebufferWidth);
		assertTrue(RfbProto.getFileFlag());

		// After this code the capture toast must show and exactly one file must be in Pictures.
		press(a, 50015);
		assertEquals(a.getString(R.string.capture_message), ShadowToast.getTextOfLatestToast());
		File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, shots.length);
		Bitmap png;
		try (FileInputStream in = new FileInputStream(shots[0])) {
			png = BitmapFactory.decodeStream(in);
		}
		assertEquals(768, png.getHeight());
		// Pixel 5000 of the row-major 1024-wide buffer is x=5000%1024=904, y=5000/1024=4, so the
		// PNG must keep the canvas colours at that spot.
		assertEquals(a.vncCanvas.bitmapData.pixels[5000], png.getPixel(5000 % 1024, 5000 / 1024));
	}

	@Test
	public void keyboardCodesModifierBitsAndHangul_enterTextDialog() throws Exception {
		VncCanvasActivity a = open(clickHost(0), 1001);
		// Clears the connection's own events so only the presses below are compared.
		PcServer.events().clear();
		// Ctrl (4) on, 'a', off; Alt+F4 (2); ㄱ is r; hide keyboard sends nothing; backspace;
		// Shift (1) on, ㅃ is Q, off; Ctrl+Alt+Del adds 2 and 4; Shift on, Ctrl on and off keeps Shift, ㅑ is i.
		press(a, 50000, 'a', 50000, 50008, 'ㄱ', 50017, 65288, 50003, 'ㅃ', 50003, 50014, 50003, 50000, 50000, 'ㅑ');
		String[] expected = { "down keysym=0xffe3 mod=4", "down keysym=0x61 mod=4", "up keysym=0x61 mod=4",
				"up keysym=0xffe3 mod=0", "down keysym=0xffe9 mod=2", "down keysym=0xffc1 mod=2",
				"up keysym=0xffc1 mod=2", "up keysym=0xffe9 mod=0", "down keysym=0x72 mod=0",
				"up keysym=0x72 mod=0", "down keysym=0xff08 mod=0", "up keysym=0xff08 mod=0",
				"down keysym=0xffe1 mod=1", "down keysym=0x51 mod=1", "up keysym=0x51 mod=1",
				"up keysym=0xffe1 mod=0", "down keysym=0xffe3 mod=4", "down keysym=0xffe9 mod=6",
				"down keysym=0xffff mod=6", "up keysym=0xffff mod=6", "up keysym=0xffe9 mod=4",
				"up keysym=0xffe3 mod=0", "down keysym=0xffe1 mod=1", "down keysym=0x69 mod=1",
				"up keysym=0x69 mod=1", "up keysym=0xffe1 mod=0" };
		// Waits until all 26 lines arrived, then checks their order too.
		assertEquals(List.of(expected), keys(expected.length));

		PcServer.events().clear();
		EnterTextDialog dialog = new EnterTextDialog(a);
		dialog.show();
		((EditText) dialog.findViewById(R.id.textEnterText)).setText("Hi\n");
		dialog.findViewById(R.id.buttonSendText).performClick();
		// "Hi\n" must become H, i and 0xff0d, each sent down then up with no modifier.
		assertEquals(List.of("down keysym=0x48 mod=0", "up keysym=0x48 mod=0", "down keysym=0x69 mod=0",
				"up keysym=0x69 mod=0", "down keysym=0xff0d mod=0", "up keysym=0xff0d mod=0"), keys(6));
	}

	@Test
	public void screenWithoutASignInShowsTheLostConnectionAlert_okCloses() {
		// Built without an intent and so without a connection.
		screen = Robolectric.buildActivity(VncCanvasActivity.class).setup();
		// The "alert" dialog must show, and dismissing it must finish the activity once the looper
		// runs.
		assertEquals("alert", ShadowDialog.getLatestDialog().toString());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void accessCodeEmptyWrongRight_andARefusingPc() throws Exception {
		Intent i = clickHost(1);
		assertEquals(AuthenticationActivity.class.getName(), i.getComponent().getClassName());
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, i).setup().get();
		// An empty access code must give the alert without starting anything.
		auth.findViewById(R.id.button_connect).performClick();
		join("Auth-Thread");
		assertEquals("alert", ShadowDialog.getLatestDialog().toString());
		((EditText) auth.findViewById(R.id.edittext_accesscode)).setText("4321");
		auth.findViewById(R.id.button_connect).performClick();
		join("Auth-Thread");
		assertEquals(auth.getString(R.string.error_fail_password), ShadowToast.getTextOfLatestToast());
		// A wrong code gives the password toast and finishes the authentication screen, so the
		// right code is tried from a fresh host-list click.
		assertTrue(auth.isFinishing());

		auth = Robolectric.buildActivity(AuthenticationActivity.class, clickHost(1)).setup().get();
		((EditText) auth.findViewById(R.id.edittext_accesscode)).setText("1234");
		auth.findViewById(R.id.button_connect).performClick();
		join("Auth-Thread");
		// The code-protected host is PcServer's desktop 1002.
		open(shadowOf(auth).getNextStartedActivity(), 1002);
		screen.get().finish();
		screen.pause().stop().destroy();
		// Already closed here, so tearDown must not close it again.
		screen = null;

		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/servers/pc.properties")) {
			p.load(in);
		}
		// Restarts PcServer from its settings file with host 1001 set to refuse; clicking row 0
		// must then start no activity and show the connect-failure toast.
		p.setProperty("host.1001.refuse", "busy");
		PcServer.start(p);
		assertEquals(null, clickHost(0));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_fail_connect),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void desktopFitsTheScreen_pinchZoomsPansAndMapsTouches_fitButtonResets() throws Exception {
		VncCanvasActivity a = open(clickHost(0), 1001);
		VncCanvas canvas = a.vncCanvas;
		android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// The scale that fits a 1024x768 desktop on the display; e.g. a 480x800 display gives
		// min(0.46875, 1.04)=0.46875.
		float fit = Math.min(dm.widthPixels / 1024f, dm.heightPixels / 768f);
		assertEquals(fit, VncCanvasActivity.fitScale, 0.01f);
		assertEquals(fit, canvas.getScale(), 0.0001f);

		assertTrue(canvas.scaling.adjust(a, 2f, 0, 0));
		assertEquals(2 * fit, canvas.getScale(), 0.0001f);
		// Pan is in screen pixels, so the desktop offset is 100 divided by the scale; with fit
		// 0.46875 that is 100/0.9375, about 106.7.
		assertTrue(canvas.pan(100, 40));
		assertEquals(100 / (2 * fit), canvas.absoluteXPosition, 0.01f);
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
		canvas.changeTouchCoordinatesToFullFrame(e);
		// A touch at screen x=10 maps to the panned offset plus 10 divided by the scale.
		assertEquals(canvas.absoluteXPosition + 10 / (2 * fit), e.getX(), 0.01f);
		// Panning far left stops at the desktop's edge, 0.
		canvas.pan(-100000, 0);
		assertEquals(0, canvas.absoluteXPosition, 0.0001f);
		// A factor of 100 is capped at MAX_SCALE.
		canvas.scaling.adjust(a, 100f, 0, 0);
		assertEquals(ZoomScaling.MAX_SCALE, canvas.getScale(), 0.0001f);

		a.findViewById(R.id.button_fitscale).performClick();
		assertEquals(fit, canvas.getScale(), 0.0001f);
		assertEquals(0, canvas.absoluteXPosition, 0.0001f);
		// The FIT_CENTER scaling refuses pinch adjustment by returning false.
		assertFalse(AbstractScaling.getByScaleType(ImageView.ScaleType.FIT_CENTER).adjust(a, 2f, 0, 0));
	}
}
