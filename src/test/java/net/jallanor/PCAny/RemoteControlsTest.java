/*
 * Runs the app's own path from login to the remote screen against local servers, then works the
 * screen's controls and compares what PcServer records. setUp types credentials, waits for the
 * login and host-list worker threads by name, opens the first host, builds VncCanvasActivity from
 * the started intent and waits for the first frame; then it clears the recorded events so each
 * test sees only its own. events() waits for a count of events, removes them and rewrites keys
 * into a short form, and touch() presses on-screen keys at their centre.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jallanor.PCAny.UI.LoginActivity;
import net.jallanor.PCAny.UI.RemoteListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.PcServer;

/**
 * The controls as a user works them on the remote screen opened from the host list: the keyboard's
 * layouts and command keys touched, hardware keys and trackball, menu hide and show, refresh, close and back
 * with their confirm dialog, the network failover dialog; each seen as what the PC stand-in gets.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlsTest {
	/**
	 * Kept so tearDown can hand the screen's controller to StandIns.stop.
	 */
	private ActivityController<VncCanvasActivity> screen;
	private VncCanvasActivity a;

	@Before
	public void setUp() throws Exception {
		StandIns.start(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edittext_id)).setText("user1");
		((EditText) login.findViewById(R.id.edittext_password)).setText("pass1");
		login.findViewById(R.id.button_login).performClick();
		// Each step waits for its worker thread, then runs the main looper so the thread's posted
		// result starts the next screen.
		join("Login-Thread");
		RemoteListActivity list = Robolectric
				.buildActivity(RemoteListActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		shadowOf(list.getListView()).populateItems();
		shadowOf(list.getListView()).performItemClick(0);
		join("RemoteList-Thread");
		screen = Robolectric.buildActivity(VncCanvasActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		a = screen.get();
		// The live pixel array; up to ten seconds (400 × 25 ms) are allowed for the last pixel to
		// be drawn.
		int[] px = a.vncCanvas.bitmapData.pixels;
		for (int i = 0; i < 400 && px[px.length - 1] == 0; i++)
			Thread.sleep(25);
		idle();
		// Clears what the connection itself sent so the tests count from zero.
		PcServer.events().clear();
	}

	@After
	public void tearDown() {
		StandIns.stop(screen);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void join(String thread) throws InterruptedException {
		// Joins every thread of that name for up to ten seconds each.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(thread))
				t.join(10000);
		idle();
	}

	/** The PC's events, taken once n came; a key as d or u, keysym, "/" modifier bits ("d71/4"). */
	private static String events(int n) throws InterruptedException {
		List<String> got = new ArrayList<>();
		// Up to five seconds (200 × 25 ms); server threads append to the list, so it is copied
		// under its lock.
		for (int i = 0; i < 200 && got.size() < n; i++) {
			Thread.sleep(25);
			synchronized (PcServer.events()) {
				got = new ArrayList<>(PcServer.events());
			}
		}
		// Removes only the events taken, leaving later ones for the next call.
		PcServer.events().removeAll(got);
		// "key up keysym=0xffe1 mod=0" becomes "uffe1/0", and the host's "[1001] " prefix is
		// dropped.
		return String.join(" ", got).replaceAll("key (.)\\w+ keysym=0x(\\w+) mod=", "$1$2/").replace("[1001] ", "");
	}

	/** Touches each key (by its code) where the shown layout has it. */
	private void touch(int... codes) {
		KeyboardView kv = a.findViewById(R.id.keyboardview);
		for (int code : codes) {
			// Takes the last key whose first code matches; a code missing from the shown layout
			// leaves key null and fails at key.x.
			Keyboard.Key key = null;
			for (Keyboard.Key k : kv.getKeyboard().getKeys())
				if (k.codes[0] == code)
					key = k;
			int[] at = new int[2];
			kv.getLocationInWindow(at);
			// The view's window position plus padding plus the key's offset and half its size
			// gives the key's centre.
			float x = at[0] + kv.getPaddingLeft() + key.x + key.width / 2f;
			float y = at[1] + kv.getPaddingTop() + key.y + key.height / 2f;
			// Down at time 0 and up at 50 ms, a plain tap.
			a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
			idle();
		}
	}

	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static String text(Dialog d) {
		return ((TextView) d.findViewById(R.id.dialog_text_message)).getText().toString();
	}

	@Test
	public void keyboardLayoutsWithShift_commandKeys_hide() throws Exception {
		KeyboardView kv = a.findViewById(R.id.keyboardview);
		// The first layout, so the test starts from a known keyboard.
		a.jallanorKeyboard.selectKeyboard(0);
		a.findViewById(R.id.button_keyboard).performClick(); // asks the PC's input mode: English
		// A private flag set while the input-mode question is unanswered; polled for up to two
		// seconds.
		Field asked = VncCanvas.class.getDeclaredField("languageInfoRequested"); // until the answer came
		asked.setAccessible(true);
		for (int i = 0; i < 200 && asked.getBoolean(a.vncCanvas); i++)
			Thread.sleep(10);
		idle();
		// A first key of 'q' means the English layout is shown.
		assertEquals('q', kv.getKeyboard().getKeys().get(0).codes[0]);
		// English q, Shift Q; KO/EN; Korean ㅂ is q, Shift ㅆ is T; Alt; Esc (sent with Ctrl); Fn's Ctrl+C/X/V/Z
		touch('q', 50003, 'Q', 50003, 50016, 'ㅂ', 50003, 'ㅆ', 50003, 50001, 'ㅂ', 50001, 50002, 50005, 50006,
				50007, 50009, 50010, 50005, 50017);
		String ctrl = "";
		// Each Ctrl combination gives four events: Ctrl down with bit 4, the key down and up with
		// bit 4, Ctrl up with 0; five keys give 20.
		for (String k : new String[] { "ff1b", "63", "78", "76", "7a" })
			ctrl += " dffe3/4 d" + k + "/4 u" + k + "/4 uffe3/0";
		// 17 events before the Ctrl combinations and 20 in them make 37; Korean ㅂ goes out as
		// keysym 71 like q, and ㅆ as Shift with keysym 54.
		assertEquals("d71/0 u71/0 dffe1/1 d51/1 u51/1 uffe1/0 input mode korean d71/0 u71/0 dffe1/1 d54/1 u54/1"
				+ " uffe1/0 dffe9/2 d71/2 u71/2 uffe9/0" + ctrl, events(37));
		// After the sequence, ending with 50017, the keyboard is gone and the main menu is shown.
		assertEquals(View.GONE, kv.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_main_menu).getVisibility());
	}

	@Test
	public void hardwareKeysDPadCentreAndTrackball() throws Exception {
		int[][] keys = { { KeyEvent.KEYCODE_SHIFT_LEFT, 0 }, { KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON },
				{ KeyEvent.KEYCODE_ENTER, 0 }, { KeyEvent.KEYCODE_F5, 0 }, { KeyEvent.KEYCODE_DPAD_CENTER, 0 } };
		// Keys go down in order and up in reverse, each carrying its meta state; Shift gives mod=1
		// until it is released last.
		for (int[] k : keys)
			a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, k[0], 0, k[1]));
		for (int i = keys.length - 1; i >= 0; i--)
			a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keys[i][0], 0, keys[i][1]));
		// A trackball move of 0.5 shifts the pointer from x 512 to 527; the press and release then
		// click there with no modifier.
		a.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0, 0));
		a.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		a.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("dffe1/1 d41/1 dff0d/1 dffc2/1 pointer x=512 y=384 mask=1 mod=1 pointer x=512 y=384 mask=0"
				+ " mod=1 uffc2/1 uff0d/1 u41/1 uffe1/0 pointer x=527 y=384 mask=0 mod=0 pointer x=527 y=384"
				+ " mask=1 mod=0 pointer x=527 y=384 mask=0 mod=0", events(13));
	}

	@Test
	public void menuHidesAndShows_refreshRedrawsTheWholeDesktop() throws Exception {
		View menu = a.findViewById(R.id.layout_main_menu), on = a.findViewById(R.id.button_menuon);
		// The off button hides the menu and shows the on button, which swaps them back.
		a.findViewById(R.id.button_menuoff).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, on.getVisibility());
		on.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.INVISIBLE, on.getVisibility());

		// px is the live array the screen draws into; drawn keeps a copy of the first frame.
		int[] px = a.vncCanvas.bitmapData.pixels, drawn = px.clone();
		Arrays.fill(px, 0); // only a full update draws it again
		// Time for any update not asked for to arrive.
		Thread.sleep(300);
		assertEquals(0, px[px.length - 1]);
		// Refresh asks for the whole desktop; up to five seconds for the last pixel to come back.
		a.findViewById(R.id.button_refresh).performClick();
		for (int i = 0; i < 200 && px[px.length - 1] == 0; i++)
			Thread.sleep(25);
		assertArrayEquals(drawn, px);
	}

	@Test
	public void closeAndBackAsk_failoverAsks_okDisconnects() throws Exception {
		// Close asks to confirm; cancel keeps the connection.
		a.findViewById(R.id.button_close).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.message_disconnect), text(d));
		d.findViewById(R.id.button_cancel).performClick();
		idle();
		a.findViewById(R.id.button_keyboard).performClick();
		back(); // only hides the keyboard
		assertEquals(View.GONE, a.findViewById(R.id.keyboardview).getVisibility());
		// Back with the keyboard shown opened no new dialog.
		assertEquals(d, ShadowDialog.getLatestDialog());

		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// The framework's setter is private; marking the active network as failover makes the
		// connectivity broadcast look like a failover.
		Method failover = NetworkInfo.class.getDeclaredMethod("setFailover", boolean.class);
		failover.setAccessible(true);
		failover.invoke(net, true);
		a.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.network_change), text(d));
		// Cancel keeps the screen open.
		d.findViewById(R.id.button_cancel).performClick();
		idle();
		assertFalse(a.isFinishing());

		// With the keyboard hidden, back asks the disconnect question, and OK finishes and closes
		// the connection.
		back();
		d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.message_disconnect), text(d));
		d.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals("exit closed", events(2));
	}
}
