package net.jallanor.PCAny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.jallanor.PCAny.UI.IntroActivity;

/**
 * README's start: runs the app under Robolectric as Android would (application from the manifest,
 * the launcher activity, the main looper, every activity the app starts, permissions granted when
 * asked), with the stand-ins of stubs/ on this machine, then prints the screen that is up with its
 * texts and saves it as a PNG. Properties: standins (all or none), serverinfo (another settings file
 * for the server-info stand-in), deny (deny the permissions), steps
 * (input to give, separated by ';': type ID TEXT, click ID, text LABEL, item ID POS, longitem ID POS,
 * key KEYCODE, tap ID X Y, drag ID X1 Y1 X2 Y2, back, wait MS, show), shot (the PNG's path).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private ShadowActivity.PermissionsRequest answered;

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
		try {
			open(new Intent(Intent.ACTION_MAIN).setClass(
					org.robolectric.RuntimeEnvironment.getApplication(), IntroActivity.class));
			settle(20000);
			for (String step : System.getProperty("steps", "").split(";")) {
				if (!step.trim().isEmpty()) {
					System.out.println("> " + step.trim());
					act(step.trim().split("\\s+", 3));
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
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i).get();
			}
		}
		return null;
	}

	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity top = current();
		if (top != null) {
			shadowOf(Looper.getMainLooper()).idle();
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Runs the main looper and Android's part until nothing has happened for a while. */
	private void settle(long maxMs) throws Exception {
		long end = SystemClock.uptimeMillis() + maxMs, quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 1500 && SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				Intent next = shadowOf(c.get()).getNextStartedActivity();
				if (next != null) {
					busy = true;
					if (next.getComponent() != null && next.getComponent().getPackageName().equals(c.get().getPackageName())) {
						System.out.println("started " + next.getComponent().getShortClassName());
						open(next);
					} else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
						System.out.println("intent to outside the app: " + next.getAction() + " " + next.getData());
					}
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
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing() && !stack.get(i).get().isDestroyed()) {
					busy = true;
					stack.get(i).pause().stop().destroy();
					if (current() != null && i == stack.size() - 1) {
						stack.get(stack.indexOf(lastAlive())).start().resume();
					}
				}
			}
			if (busy) {
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
	}

	private ActivityController<? extends Activity> lastAlive() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i);
			}
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	private View find(String name) {
		Activity a = current();
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		View v = root().findViewById(id);
		if (v == null) {
			v = a.getWindow().getDecorView().findViewById(id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + name);
		}
		return v;
	}

	private View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void act(String[] s) throws Exception {
		switch (s[0]) {
			case "type":
				((EditText) find(s[1])).setText(s.length > 2 ? s[2] : "");
				break;
			case "click":
				find(s[1]).performClick();
				break;
			case "text":
				String label = s.length > 2 ? s[1] + " " + s[2] : s[1];
				View v = withText(root(), label);
				if (v == null) {
					throw new IllegalArgumentException("no view shows " + label);
				}
				v.performClick();
				break;
			case "item":
			case "longitem":
				AdapterView<?> list = (AdapterView<?>) find(s[1]);
				int pos = Integer.parseInt(s[2]);
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				if (s[0].equals("item")) {
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				} else {
					list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
				}
				break;
			case "key":
				int code = Integer.parseInt(s[1]);
				current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "tap":
			case "drag":
				String[] n = s[2].split("\\s+");
				View target = find(s[1]);
				float x1 = Float.parseFloat(n[0]), y1 = Float.parseFloat(n[1]);
				float x2 = s[0].equals("tap") ? x1 : Float.parseFloat(n[2]), y2 = s[0].equals("tap") ? y1 : Float.parseFloat(n[3]);
				long t = SystemClock.uptimeMillis();
				target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
				for (int i = 1; i <= 5 && s[0].equals("drag"); i++) {
					target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
							x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
				}
				target.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
				break;
			case "back":
				if (dialog() != null) {
					dialog().onBackPressed();
				} else {
					current().onBackPressed();
				}
				break;
			case "wait":
				Thread.sleep(Long.parseLong(s[1]));
				break;
			case "show":
				show(null);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	/** Prints the screen that is up, its dialog and texts, and saves it as a PNG when path is given. */
	private void show(String path) throws Exception {
		Activity a = current();
		System.out.println("screen: " + (a == null ? "(the app has ended)" : a.getClass().getSimpleName()));
		if (a == null) {
			return;
		}
		texts(a.getWindow().getDecorView(), "  ");
		if (dialog() != null) {
			System.out.println("dialog:");
			texts(dialog().getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (path != null) {
			View v = root();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bitmap));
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
				name = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				// a view without a resource id
			}
			String hint = t.getText().length() == 0 && t.getHint() != null ? " (hint: " + t.getHint() + ")" : "";
			System.out.println(indent + v.getClass().getSimpleName() + " " + name + ": " + t.getText() + hint);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
