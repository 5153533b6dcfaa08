package net.jallanor.PCAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PcServer;

/** Gesture rules of the remote screen's two touch modes, checked as the pointer events the PC stand-in gets. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	private VncCanvasActivity a;
	private long downTime;

	@Before
	public void setUp() throws Exception {
		StandIns.connectOfficePc();
		a = Robolectric.buildActivity(VncCanvasActivity.class).setup().get();
		idle(100);
		PcServer.events().clear();
	}

	@After
	public void tearDown() {
		StandIns.disconnect(a);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** One finger's event at (x, y), then ms of time passing. */
	private void touch(int action, float x, float y, long ms) {
		touch(action, ms, x, y);
	}

	/** An event of one or two fingers (x0, y0, x1, y1), then ms of time passing. */
	private void touch(int action, long ms, float... xy) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		a.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
		idle(ms);
	}

	private void tap(float x, float y, long ms) {
		touch(MotionEvent.ACTION_DOWN, x, y, 50);
		touch(MotionEvent.ACTION_UP, x, y, ms);
	}

	/** Two fingers 200 px apart around (160, 235) spread to 240 (the pinch begins), then to 300. */
	private void pinch() {
		touch(MotionEvent.ACTION_DOWN, 60, 235, 20);
		touch(261, 20, 60, 235, 260, 235);
		touch(MotionEvent.ACTION_MOVE, 20, 40, 235, 280, 235);
		touch(MotionEvent.ACTION_MOVE, 20, 10, 235, 310, 235);
		touch(262, 20, 10, 235, 310, 235);
		touch(MotionEvent.ACTION_UP, 10, 235, 400);
	}

	/** Waits for the PC to get exactly these pointer events ("x y mask"), then forgets them. */
	private static void assertPointer(String... expected) throws InterruptedException {
		List<String> got = new ArrayList<>();
		for (int i = 0; i < 100 && got.size() <= expected.length; i++) {
			Thread.sleep(i < 25 ? 20 : 50);
			got.clear();
			for (String e : new ArrayList<>(PcServer.events()))
				if (e.contains("pointer"))
					got.add(e.replaceAll(".*pointer x=(\\d+) y=(\\d+) mask=(\\d+).*", "$1 $2 $3"));
			if (got.size() == expected.length && i >= 5)
				break;
		}
		assertEquals(Arrays.asList(expected), got);
		PcServer.events().clear();
	}

	@Test
	public void trackpadTapDragLongPressDoubleTapAndPinch() throws Exception {
		tap(100, 100, 400); // clicks where the pointer is
		assertPointer("512 384 1", "512 384 0");
		touch(MotionEvent.ACTION_DOWN, 100, 100, 20); // 30 px on the screen at scale 0.3125 is 96 on the PC
		touch(MotionEvent.ACTION_MOVE, 130, 100, 20);
		touch(MotionEvent.ACTION_MOVE, 160, 120, 20);
		touch(MotionEvent.ACTION_UP, 160, 120, 400);
		assertPointer("608 384 0", "704 448 0");
		touch(MotionEvent.ACTION_DOWN, 100, 100, 600); // long press: right click
		touch(MotionEvent.ACTION_UP, 100, 100, 400);
		assertPointer("704 448 4", "704 448 0");
		tap(100, 100, 100);
		tap(100, 100, 400);
		assertPointer("704 448 1", "704 448 0", "704 448 1", "704 448 0");
		tap(100, 100, 100); // double tap and drag: a left-button drag, no double click
		touch(MotionEvent.ACTION_DOWN, 100, 100, 20);
		for (int x = 130; x <= 250; x += 30)
			touch(MotionEvent.ACTION_MOVE, x, 100, 20);
		touch(MotionEvent.ACTION_UP, 250, 100, 400);
		assertPointer("704 448 1", "800 448 1", "896 448 1", "992 448 1", "1023 448 1", "1023 448 0");
		// pinch: span steps of 30 px or more are made bigger (fineCtrlScale): 60 counts 120
		pinch();
		assertEquals(0.3125f * 360 / 240, a.vncCanvas.getScale(), 1e-4);
		assertPointer();
	}

	@Test
	public void mouseButtonViewsClickAndDrag() throws Exception {
		tap(30, 440, 400);
		assertPointer("512 384 1", "512 384 0");
		tap(90, 440, 400);
		assertPointer("512 384 4", "512 384 0");
		// left view held, a second finger drags on the pad
		touch(MotionEvent.ACTION_DOWN, 30, 440, 20);
		touch(261, 20, 30, 440, 160, 200);
		for (int x = 190; x <= 250; x += 30)
			touch(MotionEvent.ACTION_MOVE, 20, 30, 440, x, 200);
		touch(6, 20, 30, 440, 250, 200);
		touch(MotionEvent.ACTION_UP, 250, 200, 400);
		assertPointer("512 384 1", "608 384 1", "704 384 1", "704 384 0");
	}

	@Test
	public void zoomModePinchPanAndTapsWhereTheFingerIs() throws Exception {
		a.findViewById(R.id.button_mouse).performClick();
		assertTrue(a.inputHandler instanceof VncCanvasActivity.ZoomInputHandler);
		pinch();
		assertEquals(0.3125f * 300 / 240, a.vncCanvas.getScale(), 1e-4);
		float x = a.vncCanvas.absoluteXPosition;
		touch(MotionEvent.ACTION_DOWN, 200, 235, 20); // a drag pans
		touch(MotionEvent.ACTION_MOVE, 170, 235, 20);
		touch(MotionEvent.ACTION_MOVE, 140, 235, 20);
		touch(MotionEvent.ACTION_UP, 140, 235, 400);
		assertTrue(a.vncCanvas.absoluteXPosition > x);
		assertPointer();
		String at = (int) (a.vncCanvas.absoluteXPosition + 160 / 0.390625f) + " "
				+ (int) (a.vncCanvas.absoluteYPosition + 235 / 0.390625f) + " ";
		tap(160, 235, 400);
		assertPointer(at + 1, at + 0);
		touch(MotionEvent.ACTION_DOWN, 160, 235, 600);
		touch(MotionEvent.ACTION_UP, 160, 235, 400);
		assertPointer(at + 4, at + 0);
		tap(160, 235, 100);
		tap(160, 235, 400);
		assertPointer(at + 1, at + 0, at + 1, at + 0);
	}

	@Test
	public void heldDPadMovesThePointerFasterEachStepUntilReleased() throws Exception {
		KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
		idle(175); // one pixel at once, then a step each 50 ms, each 1 faster
		a.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.changeAction(right, KeyEvent.ACTION_UP));
		idle(200);
		assertPointer("513 384 0", "515 384 0", "518 384 0", "522 384 0");
	}
}
