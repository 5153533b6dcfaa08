package net.jallanor.PCAny;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys that are not characters: each Android key code with the X keysym (RFB's key value) that
 * the PC takes for it.
 */
public class MetaKeyBean {

	/**
	 * One key: its Android key code and its keysym.
	 */
	public static class MetaKeyBase {
		public final int keyCode;
		public final int keySym;

		MetaKeyBase(int keyCode, int keySym) {
			this.keyCode = keyCode;
			this.keySym = keySym;
		}
	}

	/** Android key code to key, e.g. KEYCODE_ENTER (66) to Return (0xff0d). */
	public static final Map<Integer, MetaKeyBase> keysByKeyCode = new HashMap<Integer, MetaKeyBase>();

	private static void add(int keyCode, int keySym) {
		keysByKeyCode.put(keyCode, new MetaKeyBase(keyCode, keySym));
	}

	static {
		add(KeyEvent.KEYCODE_ENTER, 0xff0d);
		add(KeyEvent.KEYCODE_DEL, 0xff08);
		add(KeyEvent.KEYCODE_TAB, 0xff09);
		add(KeyEvent.KEYCODE_ESCAPE, 0xff1b);
		add(KeyEvent.KEYCODE_FORWARD_DEL, 0xffff);
		add(KeyEvent.KEYCODE_INSERT, 0xff63);
		add(KeyEvent.KEYCODE_MOVE_HOME, 0xff50);
		add(KeyEvent.KEYCODE_MOVE_END, 0xff57);
		add(KeyEvent.KEYCODE_PAGE_UP, 0xff55);
		add(KeyEvent.KEYCODE_PAGE_DOWN, 0xff56);
		add(KeyEvent.KEYCODE_DPAD_LEFT, 0xff51);
		add(KeyEvent.KEYCODE_DPAD_UP, 0xff52);
		add(KeyEvent.KEYCODE_DPAD_RIGHT, 0xff53);
		add(KeyEvent.KEYCODE_DPAD_DOWN, 0xff54);
		// F1 to F12 are consecutive in both
		for (int i = 0; i < 12; i++)
			add(KeyEvent.KEYCODE_F1 + i, 0xffbe + i);
	}
}
