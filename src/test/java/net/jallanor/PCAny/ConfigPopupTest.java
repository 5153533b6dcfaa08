/*
 * Drives VncCanvasActivity's option popup and monitor button under Robolectric, checking results
 * both in the app's views and canvas and in what PcServer logs and holds for desktop 1001. setUp
 * connects, waits for the first full desktop in C256 colours and for the resolution list, then
 * clears the log so each test sees only its own events. Helpers poll with short sleeps while
 * idling the main looper, since answers arrive on other threads and are posted back to it.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jallanor.PCAny.jallanor.configurationBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PcDesktop;
import stubs.PcServer;

/** The config popup and the remote screen's monitor button, checked as what reaches the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigPopupTest {
	private VncCanvasActivity a;

	@Before
	public void setUp() throws Exception {
		StandIns.connectOfficePc();
		// Set before the activity is built, so its setup reads it.
		configurationBean.getInstance().setSelectMonotor(1); // as a session on the other monitor leaves it
		a = Robolectric.buildActivity(VncCanvasActivity.class).setup().get();
		// Waits until the first update has filled the bitmap in C256 colours.
		await(COLORMODEL.C256);
		event("options"); // onResume's
		// At most 100 tries of 50 ms, about five seconds; the loop stops once the list has
		// entries.
		for (int i = 0; i < 100 && a.vncCanvas.arrayResolutionData.isEmpty(); i++) {
			Thread.sleep(50); // the resolutions come after the monitor answer, posted to the main looper
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Cleared last, so the setup's own events, including the awaited options line, are absent
		// from each test's checks.
		PcServer.events().clear();
	}

	@After
	public void tearDown() {
		StandIns.disconnect(a);
	}

	/** What the PC's ARGB pixels look like in a colour model: each channel cut to the format's max. */
	private static int[] shown(COLORMODEL cm, int[] argb) {
		// For channel c (0 red, 1 green, 2 blue) the byte at 5+2c is taken as its max and the byte
		// at 10+c as its shift; the 8-bit channel is scaled by max/255 with integer division and
		// shifted into place. Example: green 200 with max 7 gives 1400/255 = 5.
		byte[] f = cm.pixelFormat();
		int[] out = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int v = 0;
			for (int c = 0; c < 3; c++)
				v |= (argb[i] >> 16 - 8 * c & 255) * (f[5 + 2 * c] & 255) / 255 << f[10 + c];
			// toArgb turns the packed value back into a colour, so the array compares directly
			// with bitmapData.pixels.
			out[i] = cm.toArgb(v);
		}
		return out;
	}

	/** Waits until the app's desktop is the stand-in's as the colour model shows it. */
	private void await(COLORMODEL cm) throws InterruptedException {
		PcDesktop d = PcServer.desktop(1001);
		int[] want = null;
		// Up to 200 tries of 50 ms; after a timeout the assertion below fails showing the last
		// expected pixels.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (d) {
				want = shown(cm, d.pixels());
			}
			if (Arrays.equals(want, a.vncCanvas.bitmapData.pixels))
				break;
			Thread.sleep(50);
		}
		assertArrayEquals(want, a.vncCanvas.bitmapData.pixels);
		// One more idle runs whatever the last update posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stand-in logged a line containing s. */
	private static void event(String s) throws InterruptedException {
		// Matching on the log's toString lets s be any part of any line.
		for (int i = 0; i < 100 && !PcServer.events().toString().contains(s); i++)
			Thread.sleep(50);
		assertTrue(s + " in " + PcServer.events(), PcServer.events().toString().contains(s));
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private boolean popupShown() {
		// popup_root is found only while the popup is in the view tree, so null means it is
		// closed.
		return a.findViewById(R.id.popup_root) != null;
	}

	/** Clicks a row of the popup and returns the list it slid in. */
	private ListView list(int row) {
		click(row);
		ViewSwitcher s = a.findViewById(R.id.popup_switcher);
		// The slid-in list is the first child of the switcher's current page.
		return (ListView) ((ViewGroup) s.getCurrentView()).getChildAt(0);
	}

	private static List<Object> items(ListView l) {
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			items.add(l.getItemAtPosition(i));
		return items;
	}

	private void back() {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A finger tap on the screen at (x, y), time enough after it for a single tap. */
	private void tap(float x, float y) {
		// Both events share down time t; idleFor moves the looper clock, so the 400 ms after the
		// UP lets delayed tap handling run before the caller asserts.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private float fit(int w, int h) {
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// The smaller ratio makes the whole desktop fit. Example: 1024x768 on a 480x800 screen
		// gives min(0.46875, 1.0417) = 0.46875.
		return Math.min(dm.widthPixels / (float) w, dm.heightPixels / (float) h);
	}

	@Test
	public void popupOpensOnTheOptionButton_closesOnItOnATapOutsideAndOnBack() throws Exception {
		click(R.id.button_option);
		assertTrue(popupShown());
		click(R.id.button_option);
		assertFalse(popupShown());
		click(R.id.button_option);
		list(R.id.config_color);
		tap(40, 100); // a list showing: the tap steps back to the settings
		assertTrue(popupShown());
		// Child 0 is the settings page.
		assertEquals(0, ((ViewSwitcher) a.findViewById(R.id.popup_switcher)).getDisplayedChild());
		tap(40, 100);
		assertFalse(popupShown());
		click(R.id.button_option);
		list(R.id.config_monitor);
		back();
		assertTrue(popupShown());
		back();
		assertFalse(popupShown());
		Thread.sleep(300);
		// Taps that only close or step back the popup must reach the PC as no pointer event.
		assertFalse(PcServer.events().toString().contains("pointer"));
	}

	@Test
	public void resolutionListIsThePcsWithTheSizeChecked_aPickResizesTheDesktop() throws Exception {
		click(R.id.button_option);
		ListView l = list(R.id.config_resolution);
		// The PC's order, not sorted: the current size, 1024 X 768, comes first and is checked.
		assertEquals(List.of("1024 X 768", "1280 X 800", "800 X 600"), items(l));
		assertEquals(0, l.getCheckedItemPosition());
		l.performItemClick(null, 0, 0); // the size it has: the fit stays
		event("resolution monitor=0 1024x768");
		// Picking the current size still sends a resolution event, and fitScale stays at the
		// 1024x768 fit.
		assertEquals(fit(1024, 768), VncCanvasActivity.fitScale, 1e-4);
		l.performItemClick(null, 2, 2);
		event("resolution monitor=0 800x600");
		// The PC's desktop is resized before the app is made to redraw in C256.
		assertEquals(800, PcServer.desktop(1001).width());
		await(COLORMODEL.C256);
		assertEquals(600, a.vncCanvas.bitmapData.bitmap.getHeight());
		assertEquals(fit(800, 600), a.vncCanvas.getScale(), 1e-4);
		back();
		// After stepping back, the settings row shows the pick, and reopening the list checks
		// index 2.
		assertEquals("800 X 600", ((TextView) a.findViewById(R.id.resolution_text)).getText().toString());
		assertEquals(2, list(R.id.config_resolution).getCheckedItemPosition());
	}

	@Test
	public void colourListSendsEachModelsPixelFormat_andTheDesktopShowsIt() throws Exception {
		// Indexed like COLORMODEL.values(): entry i is what PcServer logs when model i is picked.
		String[] formats = { "bpp=32 depth=24 trueColour=true max=255/255/255 shift=16/8/0",
				"bpp=8 depth=8 trueColour=true max=7/7/3 shift=0/3/6",
				"bpp=8 depth=6 trueColour=true max=3/3/3 shift=4/2/0",
				"bpp=8 depth=3 trueColour=true max=1/1/1 shift=2/1/0" };
		click(R.id.button_option);
		int current = 1; // C256, ConnectionBean's
		// The order 0, 2, 3, 1 visits every other model and ends back at C256, checking the
		// checked row after each change.
		for (int i : new int[] { 0, 2, 3, 1 }) {
			ListView l = list(R.id.config_color);
			assertEquals(current, l.getCheckedItemPosition());
			PcServer.events().clear();
			l.performItemClick(null, i, i);
			event("pixel format " + formats[i]);
			// Each change also sends the same encodings list again.
			event("encodings [6, 1, 0, -223]");
			COLORMODEL cm = COLORMODEL.values()[i];
			await(cm);
			// With max 255 per channel, shown() leaves pixels unchanged, so the 24-bit model must
			// match the PC's pixels exactly.
			if (cm == COLORMODEL.C24bit)
				assertArrayEquals(PcServer.desktop(1001).pixels(), a.vncCanvas.bitmapData.pixels);
			// Max 1/1/1 leaves one bit per channel, at most eight colours.
			if (cm == COLORMODEL.C8)
				assertTrue(Arrays.stream(a.vncCanvas.bitmapData.pixels).distinct().count() <= 8);
			assertEquals(cm.toString(), ((TextView) a.findViewById(R.id.color_text)).getText().toString());
			back();
			current = i;
		}
	}

	@Test
	public void monitorListAndMonitorButtonSwitchTheSharedMonitor() throws Exception {
		click(R.id.button_option);
		ListView l = list(R.id.config_monitor);
		assertEquals(2, l.getCount());
		assertEquals(0, l.getCheckedItemPosition());
		l.performItemClick(null, 1, 1);
		event("monitor 1");
		assertEquals(1, PcServer.desktop(1001).monitor());
		await(COLORMODEL.C256);
		// The framebuffer width and scale follow the second monitor's 800x600 desktop.
		assertEquals(800, a.vncCanvas.rfb.framebufferWidth);
		assertEquals(fit(800, 600), a.vncCanvas.getScale(), 1e-4);
		back();
		l = list(R.id.config_resolution);
		// The resolution list is now that monitor's, again led by its current size.
		assertEquals(List.of("800 X 600", "1024 X 768", "640 X 480"), items(l));
		assertEquals(0, l.getCheckedItemPosition());
		back();
		assertEquals(1, list(R.id.config_monitor).getCheckedItemPosition());
		// Closes the popup before the monitor button is pressed.
		click(R.id.button_option);

		PcServer.events().clear();
		// Switches from monitor 1 back to monitor 0.
		click(R.id.button_monitor);
		event("monitor 0");
		await(COLORMODEL.C256);
		assertEquals(1024, a.vncCanvas.rfb.framebufferWidth);
		// The resolution list returns to monitor 0's widths.
		assertEquals(List.of(1024, 1280, 800), Arrays.asList(a.vncCanvas.arrayResolutionData.get(0).getWidth(),
				a.vncCanvas.arrayResolutionData.get(1).getWidth(), a.vncCanvas.arrayResolutionData.get(2).getWidth()));
	}

	@Test
	public void checkBoxesSendTheOptions_onlyWhileChanged() throws Exception {
		click(R.id.button_option);
		configurationBean c = configurationBean.getInstance();
		a.vncCanvas.sendOptionChangeMsg(c); // not marked changed: nothing goes
		int[] boxes = { R.id.check_desktop, R.id.check_pc_lock, R.id.check_optimize };
		// Each box is clicked on, then all are clicked off, making six clicks; each sends one
		// options line showing the state after that click, in click order.
		for (int id : boxes)
			((CheckBox) a.findViewById(id)).performClick();
		for (int id : boxes)
			((CheckBox) a.findViewById(id)).performClick();
		// Waits up to five seconds for all six lines.
		for (int i = 0; i < 100 && PcServer.events().size() < 6; i++)
			Thread.sleep(50);
		assertEquals(List.of("[1001] options shareBackground=1 lockPC=0 optimize=0",
				"[1001] options shareBackground=1 lockPC=1 optimize=0",
				"[1001] options shareBackground=1 lockPC=1 optimize=1",
				"[1001] options shareBackground=0 lockPC=1 optimize=1",
				"[1001] options shareBackground=0 lockPC=0 optimize=1",
				"[1001] options shareBackground=0 lockPC=0 optimize=0"), PcServer.events());
		// Sending clears the changed mark again.
		assertFalse(c.IsChanged());
		assertEquals("shareBackground=0 lockPC=0 optimize=0", PcServer.desktop(1001).options());
	}

	@Test
	public void refreshRedrawsTheWholeDesktop_fitScaleUndoesAZoom_keyboardRowsPickTheLayout() throws Exception {
		click(R.id.button_option);
		Arrays.fill(a.vncCanvas.bitmapData.pixels, 0); // only a full update brings the desktop back
		click(R.id.config_refresh);
		await(COLORMODEL.C256);

		// A zoom of 2 is applied first, so the fit button has something to undo.
		assertTrue(a.vncCanvas.scaling.adjust(a, 2f, 0, 0));
		click(R.id.config_fit_scale);
		assertEquals(fit(1024, 768), a.vncCanvas.getScale(), 1e-4);

		KeyboardView kv = a.findViewById(R.id.keyboardview);
		click(R.id.config_keyboard_to_english);
		// The first key's code shows the layout: 'q' for English, 'ㅂ' for Korean.
		assertEquals('q', kv.getKeyboard().getKeys().get(0).codes[0]);
		click(R.id.config_keyboard_to_korean);
		assertEquals('ㅂ', kv.getKeyboard().getKeys().get(0).codes[0]);
	}
}
