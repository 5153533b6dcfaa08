package net.jallanor.PCAny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import net.jallanor.PCAny.UI.IntroActivity;

/**
 * README's start: runs the app under Robolectric as Android would (application from the manifest,
 * the launcher activity, the main looper with its clock moving as the real time does, every
 * activity the app starts, CLEAR_TOP and SINGLE_TOP intents handed to the existing activity,
 * permissions granted when asked), with the stand-ins of stubs/ on this machine, then prints every
 * window that is up with its texts and saves the screen as a PNG. Input goes where Android sends
 * it: a touch to the window on top at that point, a key to the focused window. Properties:
 * standins (all or none), serverinfo (another settings file for the server-info stand-in), deny
 * (deny the permissions), steps (input to give, separated by ';', as README lists it), shot (the PNG's path).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
	private ActivityController<? extends Activity> shown;
	private ShadowActivity.PermissionsRequest answered;
	private long clock = System.currentTimeMillis();
	private View touched;

	@Test
	public void start() throws Exception {
		boolean standIns = !"none".equals(System.getProperty("standins", "all"));
		if (standIns) {
			String info = System.getProperty("serverinfo");
			if (info == null) {
				stubs.ServerInfoServer.start();
			} else {
				stubs.ServerInfoServer.start(stubs.ServerInfoServer.DEFAULT_PORT, stubs.ServerInfoServer.load(new java.io.File(info)));
			}
			stubs.LoginServer.start();
			stubs.PcServer.start();
		}
		// the phone's storage, with room for what is received
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		try {
			open(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), IntroActivity.class));
			settle(20000);
			for (String step : System.getProperty("steps", "").split(";")) {
				if (!step.trim().isEmpty()) {
					System.out.println("> " + step.trim());
					act(step.trim().split("\\s+", 2));
					settle(20000);
				}
			}
			show(System.getProperty("shot", "target/screen.png"));
		} finally {
			if (standIns) {
				stubs.PcServer.stop();
				stubs.LoginServer.stop();
				stubs.ServerInfoServer.stop();
			}
		}
	}

	private Activity current() {
		return shown == null ? null : shown.get();
	}

	private ActivityController<? extends Activity> lastAlive() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i);
			}
		}
		return null;
	}

	/** Moves the main looper's clock on by the real time since its last move, running what falls due. */
	private void tick() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
	}

	/** Lets ms of real time pass, the main looper's clock with it. */
	private void pass(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			Thread.sleep(Math.min(20, left));
			tick();
		}
		tick();
	}

	/** Starts an activity as Android does, or hands a CLEAR_TOP and SINGLE_TOP intent to the one that runs. */
	private void open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> existing = null;
		for (int i = stack.size() - 1; i >= 0 && existing == null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
			if (!stack.get(i).get().isFinishing() && stack.get(i).get().getClass() == cls) {
				existing = stack.get(i);
			}
		}
		if (existing != null) {
			for (int i = stack.size() - 1; stack.get(i) != existing; i--) {
				stack.get(i).get().finish();
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				if (shown != null) {
					shown.pause();
				}
				if (stopped.remove(existing)) {
					existing.restart();
				}
				existing.newIntent(intent).resume();
				shown = existing;
				return;
			}
			existing.get().finish();
		}
		ActivityController<? extends Activity> below = shown;
		if (below != null) {
			below.pause();
		}
		stack.add(shown = Robolectric.buildActivity(cls, intent).setup());
		if (below != null && !below.get().isFinishing()) {
			below.stop();
			stopped.add(below);
		}
	}

	/** Runs the main looper and Android's part until nothing has happened for a while. */
	private void settle(long maxMs) throws Exception {
		long end = System.currentTimeMillis() + maxMs, quiet = System.currentTimeMillis();
		Application app = RuntimeEnvironment.getApplication();
		while (System.currentTimeMillis() - quiet < 1500 && System.currentTimeMillis() < end) {
			pass(50);
			boolean busy = false;
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				busy = true;
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					System.out.println("started " + next.getComponent().getShortClassName());
					open(next);
				} else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
					System.out.println("intent to outside the app: " + next.getAction() + " " + next.getData());
				}
			}
			Activity top = current();
			if (top != null) {
				ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
				if (asked != null && asked != answered) {
					answered = asked;
					busy = true;
					boolean deny = Boolean.getBoolean("deny");
					int[] grants = new int[asked.requestedPermissions.length];
					Arrays.fill(grants, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
					if (!deny) {
						shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
					}
					System.out.println((deny ? "denied " : "granted ") + Arrays.toString(asked.requestedPermissions));
					top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
				}
			}
			for (ActivityController<? extends Activity> c : stack) {
				Activity tab = c.get() instanceof ActivityGroup ? ((ActivityGroup) c.get()).getLocalActivityManager().getCurrentActivity() : null;
				if (tab != null && tab.isFinishing() && !c.get().isFinishing()) {
					busy = true;
					c.get().finishFromChild(tab); // what a tab's activity's finish() does on Android
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing() && !c.get().isDestroyed()) {
					busy = true;
					if (c == shown) {
						c.pause();
						shown = lastAlive();
						if (shown != null && stopped.remove(shown)) {
							shown.restart().resume();
						}
					}
					if (!stopped.remove(c)) {
						c.stop();
					}
					c.destroy();
				}
			}
			if (busy) {
				quiet = System.currentTimeMillis();
			}
		}
	}

	/** The windows that are up, top first as Android stacks them: by type, then the later added on top. */
	private List<View> windows() {
		Object global = WindowManagerGlobal.getInstance();
		List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
		List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
		List<View> up = new ArrayList<>();
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.get(i).isShown() && (owner(views.get(i)) == null || owner(views.get(i)) == current())) {
				up.add(views.get(i));
			}
		}
		up.sort(Comparator.comparingInt(v -> -params.get(views.indexOf(v)).type));
		return up;
	}

	/** The activity whose screen the window belongs to (a tab's activity belongs to its tab activity's). */
	private Activity owner(View root) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getWindow().getDecorView() == root) {
				return c.get();
			}
		}
		Context context = root.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		Activity owner = (Activity) context;
		return owner != null && owner.getParent() != null ? owner.getParent() : owner;
	}

	private static WindowManager.LayoutParams params(View root) {
		return (WindowManager.LayoutParams) root.getLayoutParams();
	}

	/** Hands the event to the window that Android gives it to: a key to the focused one, a touch to the one on top at its point. */
	private void inject(InputEvent event) {
		if (event instanceof MotionEvent && ((MotionEvent) event).getActionMasked() != MotionEvent.ACTION_DOWN) {
			if (windows().contains(touched)) { // the rest of a gesture goes where it began
				int[] loc = new int[2];
				touched.getLocationOnScreen(loc);
				((MotionEvent) event).offsetLocation(-loc[0], -loc[1]);
				touched.dispatchTouchEvent((MotionEvent) event);
			}
			return;
		}
		for (View root : windows()) {
			int flags = params(root).flags;
			if (event instanceof KeyEvent) {
				if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
					root.dispatchKeyEvent((KeyEvent) event);
					return;
				}
				continue;
			}
			MotionEvent touch = (MotionEvent) event;
			int[] loc = new int[2];
			root.getLocationOnScreen(loc);
			boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
			boolean inside = touch.getX() >= loc[0] && touch.getY() >= loc[1] && touch.getX() < loc[0] + root.getWidth() && touch.getY() < loc[1] + root.getHeight();
			if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && (modal || inside)) {
				touch.offsetLocation(-loc[0], -loc[1]);
				touched = root;
				root.dispatchTouchEvent(touch);
				return;
			}
			if (touch.getActionMasked() == MotionEvent.ACTION_DOWN && (flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
				MotionEvent outside = MotionEvent.obtain(touch);
				outside.setAction(MotionEvent.ACTION_OUTSIDE);
				root.dispatchTouchEvent(outside);
			}
		}
	}

	private View find(String name) {
		Activity a = current();
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		for (View w : windows()) {
			View v = shownWithId(w, id);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + name);
	}

	/** The first field that shows in the window, for a field without an id. */
	private View firstEditText(View v) {
		if (v instanceof EditText && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = firstEditText(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view with the id that shows (rows of a list share theirs). */
	private View shownWithId(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shownWithId(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view showing the text, in the window on top that has one. */
	private View withText(String text) {
		for (View w : windows()) {
			View v = withText(w, text);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view shows " + text);
	}

	private View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) { // the last drawn is on top
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A touch event of the fingers at the given screen points, to the window on top there. */
	private void touch(long down, int action, float[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		inject(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** The screen point at x, y in the view. */
	private float[] at(View v, float x, float y) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		return new float[] {loc[0] + x, loc[1] + y};
	}

	private void tap(View v, float x, float y, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			long down = SystemClock.uptimeMillis();
			touch(down, MotionEvent.ACTION_DOWN, at(v, x, y));
			pass(60);
			touch(down, MotionEvent.ACTION_UP, at(v, x, y));
			if (i < times - 1) {
				pass(100);
			}
		}
	}

	private void key(int code) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		inject(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
		pass(50);
		inject(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
	}

	private void act(String[] s) throws Exception {
		String[] n = s.length > 1 ? s[1].split("\\s+") : new String[0];
		float[] f = new float[n.length];
		for (int i = 1; i < n.length; i++) {
			f[i] = s[0].equals("type") || s[0].equals("text") ? 0 : Float.parseFloat(n[i]);
		}
		switch (s[0]) {
			case "type":
				View field = n[0].equals("*") ? firstEditText(windows().get(0)) : find(n[0]);
				((EditText) field).setText(s[1].substring(n[0].length()).trim());
				break;
			case "click":
				find(n[0]).performClick();
				break;
			case "text":
				View shows = withText(s[1]);
				shows.requestRectangleOnScreen(new Rect(0, 0, shows.getWidth(), shows.getHeight()), true); // scrolled to, as a finger would
				pass(300);
				shows = withText(s[1]);
				tap(shows, shows.getWidth() / 2f, shows.getHeight() / 2f, 1);
				break;
			case "item":
				AdapterView<?> list = (AdapterView<?>) find(n[0]);
				int pos = Integer.parseInt(n[1]);
				list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
				break;
			case "key":
				key(Integer.parseInt(n[0]));
				break;
			case "back":
				key(KeyEvent.KEYCODE_BACK);
				break;
			case "tap":
				tap(find(n[0]), f[1], f[2], n.length > 3 ? (int) f[3] : 1);
				break;
			case "press":
			case "drag":
				View target = find(n[0]);
				long down = SystemClock.uptimeMillis();
				touch(down, MotionEvent.ACTION_DOWN, at(target, f[1], f[2]));
				if (s[0].equals("press")) {
					pass((long) f[3]);
					touch(down, MotionEvent.ACTION_UP, at(target, f[1], f[2]));
					break;
				}
				for (int i = 1; i <= 10; i++) {
					pass(20);
					touch(down, MotionEvent.ACTION_MOVE, at(target, f[1] + (f[3] - f[1]) * i / 10, f[2] + (f[4] - f[2]) * i / 10));
				}
				touch(down, MotionEvent.ACTION_UP, at(target, f[3], f[4]));
				break;
			case "pinch":
				View zoomed = find(n[0]);
				long start = SystemClock.uptimeMillis();
				touch(start, MotionEvent.ACTION_DOWN, at(zoomed, f[1] - f[3] / 2, f[2]));
				pass(20);
				for (int i = 0; i <= 10; i++) {
					float span = f[3] + (f[4] - f[3]) * i / 10;
					int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
					touch(start, action, at(zoomed, f[1] - span / 2, f[2]), at(zoomed, f[1] + span / 2, f[2]));
					pass(20);
				}
				touch(start, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
						at(zoomed, f[1] - f[4] / 2, f[2]), at(zoomed, f[1] + f[4] / 2, f[2]));
				touch(start, MotionEvent.ACTION_UP, at(zoomed, f[1] - f[4] / 2, f[2]));
				break;
			case "trackball":
				long now = SystemClock.uptimeMillis();
				MotionEvent roll = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, Float.parseFloat(n[0]), Float.parseFloat(n[1]), 0);
				roll.setSource(InputDevice.SOURCE_TRACKBALL);
				current().getWindow().getDecorView().dispatchTrackballEvent(roll);
				break;
			case "failover":
				Application app = RuntimeEnvironment.getApplication();
				NetworkInfo failover = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
				failover.setFailover(true);
				shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(failover);
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
				break;
			case "wait":
				pass(Long.parseLong(n[0]));
				break;
			case "show":
				show(null);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	/** Prints every window that is up, bottom first, with its texts, and saves the screen as a PNG when path is given. */
	private void show(String path) throws Exception {
		Activity a = current();
		System.out.println("screen: " + (a == null ? "(the app has ended)" : a.getClass().getSimpleName()));
		if (a == null) {
			return;
		}
		List<View> windows = windows();
		View screen = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = windows.size() - 1; i >= 0; i--) {
			View w = windows.get(i);
			if (w != screen) {
				System.out.println((w.getClass().getSimpleName().equals("DecorView") ? "dialog:" : "window:"));
			}
			texts(w, "  ");
			int[] loc = new int[2];
			w.getLocationOnScreen(loc);
			canvas.save();
			canvas.translate(loc[0], loc[1]);
			w.draw(canvas);
			canvas.restore();
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (path != null) {
			File file = new File(path).getAbsoluteFile();
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		}
	}

	private void texts(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String name = "";
			try {
				name = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				// a view without a resource id
			}
			String hint = t.getText().length() == 0 && t.getHint() != null ? " (hint: " + t.getHint() + ")" : "";
			String check = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(indent + v.getClass().getSimpleName() + " " + name + ": " + t.getText() + hint + check);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
