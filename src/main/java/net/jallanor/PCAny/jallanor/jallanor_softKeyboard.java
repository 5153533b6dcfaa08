/*
 * An InputMethodService whose keyboard-action callbacks only write a debug log line under the tag
 * "lsc". No key, press, text or swipe event is turned into input.
 */
package net.jallanor.PCAny.jallanor;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

public class jallanor_softKeyboard  extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		Log.d("lsc", "lsc, onKey");
	}

	@Override
	public void onPress(int primaryCode) {
		Log.d("lsc","lsc, onPress");

		 
	}

	@Override
	public void onRelease(int primaryCode) {
		Log.d("lsc","lsc, onRelease");

	}

	@Override
	public void onText(CharSequence text) {
		Log.d("lsc", "lsc, onText");

	}

	@Override
	public void swipeDown() {
		Log.d("lsc", "lsc, swipeDown");

	}

	@Override
	public void swipeLeft() {
		Log.d("lsc", "lsc, swipeLeft");

	}

	@Override
	public void swipeRight() {
		Log.d("lsc", "lsc, swipeRight");

	}

	@Override
	public void swipeUp() {
		Log.d("lsc", "lsc, swipeUp");

	}
	/**
	 * Runs the InputMethodService implementation before logging, so the base class's
	 * start-of-input handling is kept.
	 */
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
	   
		Log.d("lsc", "lsc, onStartInputView");
	}

}
