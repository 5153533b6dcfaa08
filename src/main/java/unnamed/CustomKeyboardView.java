/*
 * Drives an activity's KeyboardView as an on-screen keyboard with six layouts: default, Korean
 * shift, English, English shift, symbol and function. Key presses reach keyActionListener.onKey,
 * which stores the code and then either switches layouts or inserts the code as a char into
 * hiddenEnterText at its cursor. Layout switching shares two fields: returnKeyboard holds the last
 * letter layout used before symbol or function, and previousKeyboard holds the layout that symbol
 * or function toggles back to. For three codes, a key's on flag is copied across layouts through
 * per-layout code-to-index maps built in the constructor. bindEditText makes an EditText's focus
 * show and hide the keyboard.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.List;

import net.jallanor.PCAny.R;

/**
 * Most work goes to keyboardView, the KeyboardView found in the activity by id: layouts, shift
 * state, visibility and the key listener are all set there, not on this instance.
 */
public class CustomKeyboardView extends KeyboardView {
	private Activity activity = null;
	private KeyboardView keyboardView = null;

	private Keyboard defaultKeyboard;
	private Keyboard englishShiftKeyboard;
	private Keyboard englishKeyboard;
	private Keyboard koreanShiftKeyboard;
	private Keyboard symbolKeyboard;
	private Keyboard functionKeyboard;
	/**
	 * The layout that a second symbol or function press switches back to; it is whatever was
	 * current when symbol or function was last entered, so it can itself be the symbol or function
	 * layout.
	 */
	private Keyboard previousKeyboard;
	/**
	 * The letter layout that was in use when symbol or function was entered from a letter layout;
	 * it stays null until one of them has been opened once.
	 */
	private Keyboard returnKeyboard;

	private final String logTag = "CustomKeyboard";
	/**
	 * The last code received by onKey; the symbol and function toggles insert this field as a
	 * character, so it must be set before they run.
	 */
	private int primaryCode;

	List<Keyboard.Key> englishKeys;
	List<Keyboard.Key> englishShiftKeys;
	List<Keyboard.Key> defaultKeys;
	List<Keyboard.Key> koreanShiftKeys;
	List<Keyboard.Key> symbolKeys;
	List<Keyboard.Key> functionKeys;
	/**
	 * Per layout, this maps a key code (the first entry of codes) to the key's position in that
	 * layout's getKeys() list; when a code appears twice, the later position wins.
	 */
	HashMap<Integer, Integer> englishKeyIndex = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> englishShiftKeyIndex = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> defaultKeyIndex = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> koreanShiftKeyIndex = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> symbolKeyIndex = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> functionKeyIndex = new HashMap<Integer, Integer>();

	/**
	 * keyboardViewID must name a KeyboardView in the activity's current content, and keyboardID
	 * must name the XML of the starting layout, which becomes defaultKeyboard.
	 */
	public CustomKeyboardView(Activity _activity, int keyboardViewID, int keyboardID) {
		super(_activity.getApplicationContext(), null);
		activity = _activity;
		keyboardView = (KeyboardView) activity.findViewById(keyboardViewID);
		keyboardView.setKeyboard(new Keyboard(activity, keyboardID));
		keyboardView.setPreviewEnabled(true);
		keyboardView.setOnKeyboardActionListener(keyActionListener);
		// 시스템 키보드 숨김
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				);

		defaultKeyboard = keyboardView.getKeyboard();
		englishShiftKeyboard = new Keyboard(activity, R.xml.kbdenglish_shift);
		englishKeyboard = new Keyboard(activity, R.xml.kbdenglish);
		koreanShiftKeyboard = new Keyboard(activity, R.xml.kbdkorean_shift);
		symbolKeyboard = new Keyboard(activity, R.xml.kbdsymbol);
		functionKeyboard = new Keyboard(activity, R.xml.kbdfunction);

		englishKeys = englishKeyboard.getKeys();
		englishShiftKeys = englishShiftKeyboard.getKeys();
		defaultKeys = defaultKeyboard.getKeys();
		koreanShiftKeys = koreanShiftKeyboard.getKeys();
		symbolKeys = symbolKeyboard.getKeys();
		functionKeys = functionKeyboard.getKeys();

		// The default, Korean shift and English shift lists are read at the same indexes as the
		// English list, so each must have at least as many keys as the English layout; symbol and
		// function are indexed by their own sizes.
		for (int i=0; i<englishKeys.size(); i++) {
			englishKeyIndex.put(englishKeys.get(i).codes[0], i);
			englishShiftKeyIndex.put(englishShiftKeys.get(i).codes[0], i);
			defaultKeyIndex.put(defaultKeys.get(i).codes[0], i);
			koreanShiftKeyIndex.put(koreanShiftKeys.get(i).codes[0], i);
		}
		for (int i=0; i<symbolKeys.size(); i++) {
			symbolKeyIndex.put(symbolKeys.get(i).codes[0], i);
		}
		for (int i=0; i<functionKeys.size(); i++) {
			functionKeyIndex.put(functionKeys.get(i).codes[0], i);
		}
	}

	private void setPrimaryCode(int primaryCode) {
		this.primaryCode = primaryCode;
	}

	public int getPrimaryCode() {
		return primaryCode;
	}

	@Override
	public boolean isShifted() {
		return keyboardView.isShifted();
	}

	/**
	 * 0 selects the starting layout and 1 the English one; any other number leaves the layout
	 * unchanged. Neither case touches returnKeyboard or previousKeyboard.
	 */
	public void selectKeyboard(int number) {
		switch (number) {
		case 0:
			keyboardView.setKeyboard(defaultKeyboard);
			break;
		case 1:
			keyboardView.setKeyboard(englishKeyboard);
			break;
		}
	}

	private OnKeyboardActionListener keyActionListener = new OnKeyboardActionListener() {

		// Each of the six layouts must hold a key with this code, because every index lookup
		// returns an Integer that is unboxed.
		private void markKeysOn(int primaryCode) {
			defaultKeys.get(defaultKeyIndex.get(primaryCode)).on = true;
			koreanShiftKeys.get(koreanShiftKeyIndex.get(primaryCode)).on = true;
			englishKeys.get(englishKeyIndex.get(primaryCode)).on = true;
			englishShiftKeys.get(englishShiftKeyIndex.get(primaryCode)).on = true;
			symbolKeys.get(symbolKeyIndex.get(primaryCode)).on = true;
			functionKeys.get(functionKeyIndex.get(primaryCode)).on = true;
		}

		private void markKeysOff(int primaryCode) {
			defaultKeys.get(defaultKeyIndex.get(primaryCode)).on = false;
			koreanShiftKeys.get(koreanShiftKeyIndex.get(primaryCode)).on = false;
			englishKeys.get(englishKeyIndex.get(primaryCode)).on = false;
			englishShiftKeys.get(englishShiftKeyIndex.get(primaryCode)).on = false;
			symbolKeys.get(symbolKeyIndex.get(primaryCode)).on = false;
			functionKeys.get(functionKeyIndex.get(primaryCode)).on = false;
		}

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Log.d(logTag, "primaryCode : " + primaryCode);

			// Stored first because toggleSymbolKeyboard and toggleFunctionKeyboard insert the
			// field's value, not an argument.
			setPrimaryCode(primaryCode);

			// The field is looked up on every key. Inserting at the selection start adds the
			// character before any selected text instead of replacing it.
			EditText edit = (EditText) activity.findViewById(R.id.hiddenEnterText);
			Editable editable = edit.getText();
			int start = edit.getSelectionStart();

			// Codes 50004 and 50005 switch layouts and still insert their char, while 50016
			// inserts a space instead. Codes 50000, 50001 and 50003 copy the key's on flag, and
			// 50003 also flips shift. Every other code is inserted as its char value.
			if (primaryCode == 50004) {
				toggleSymbolKeyboard(editable, start);
			} else if (primaryCode == 50005) {
				toggleFunctionKeyboard(editable, start);
			} else if (primaryCode == 50016) {
				toggleLanguageKeyboard(editable, start);
			} else if (primaryCode == 50000 || primaryCode == 50001 || primaryCode == 50003) {
				// The key in the current layout carries the on flag for this press; its value is
				// copied to the same key in every layout so that the state stays visible after a
				// layout change.
				if (keyboardView.getKeyboard() == englishKeyboard) {
					if (keyboardView.getKeyboard().getKeys().get(englishKeyIndex.get(primaryCode)).on) {
						markKeysOn(primaryCode);
					} else {
						markKeysOff(primaryCode);
					}
				} else if (keyboardView.getKeyboard() == englishShiftKeyboard) {
					if (keyboardView.getKeyboard().getKeys().get(englishShiftKeyIndex.get(primaryCode)).on) {
						markKeysOn(primaryCode);
					} else {
						markKeysOff(primaryCode);
					}
				} else if (keyboardView.getKeyboard() == defaultKeyboard) {
					if (keyboardView.getKeyboard().getKeys().get(defaultKeyIndex.get(primaryCode)).on) {
						markKeysOn(primaryCode);
					} else {
						markKeysOff(primaryCode);
					}
				} else if (keyboardView.getKeyboard() == koreanShiftKeyboard) {
					if (keyboardView.getKeyboard().getKeys().get(koreanShiftKeyIndex.get(primaryCode)).on) {
						markKeysOn(primaryCode);
					} else {
						markKeysOff(primaryCode);
					}
				} else if (keyboardView.getKeyboard() == functionKeyboard) {
					if (keyboardView.getKeyboard().getKeys().get(functionKeyIndex.get(primaryCode)).on) {
						markKeysOn(primaryCode);
					} else {
						markKeysOff(primaryCode);
					}
				} else if (keyboardView.getKeyboard() == symbolKeyboard) {
					if (keyboardView.getKeyboard().getKeys().get(symbolKeyIndex.get(primaryCode)).on) {
						markKeysOn(primaryCode);
					} else {
						markKeysOff(primaryCode);
					}
				}
				// Shift is flipped after the flags are copied, so the new layout already shows the
				// key's state; the char is inserted after the switch.
				if (primaryCode == 50003) {
					toggleShiftKeyboard(editable, start);
				}
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50001) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50002) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50006) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50007) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50008) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50009) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50010) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50011) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50012) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50013) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50014) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else if (primaryCode == 50015) {
				editable.insert(start, Character.toString((char) primaryCode));
			} else {
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {

		}

		@Override
		public void onRelease(int primaryCode) {

		}

		@Override
		public void onText(CharSequence text) {

		}

		@Override
		public void swipeDown() {

		}

		@Override
		public void swipeLeft() {

		}

		@Override
		public void swipeRight() {

		}

		@Override
		public void swipeUp() {

		}
	};

	/**
	 * From the symbol or function layout, KO/EN first goes back to the letter layout saved on
	 * entry. It then swaps language within the same shift state: default with English, Korean
	 * shift with English shift.
	 */
	private void toggleLanguageKeyboard(Editable editable, int start) {
		if (keyboardView.getKeyboard() == symbolKeyboard ||
				keyboardView.getKeyboard() == functionKeyboard) {
			keyboardView.setKeyboard(returnKeyboard);
		}
		if (keyboardView.getKeyboard() == defaultKeyboard) {
			keyboardView.setKeyboard(englishKeyboard);
		} else if (keyboardView.getKeyboard() == englishKeyboard) {
			keyboardView.setKeyboard(defaultKeyboard);
		} else if (keyboardView.getKeyboard() == englishShiftKeyboard) {
			keyboardView.setKeyboard(koreanShiftKeyboard);
		} else if (keyboardView.getKeyboard() == koreanShiftKeyboard) {
			keyboardView.setKeyboard(englishShiftKeyboard);
		}
		editable.insert(start, Character.toString(' '));
	}

	/**
	 * Swaps each letter layout with its pair: English with English shift, and default with Korean
	 * shift. From symbol or function it changes nothing.
	 */
	private void toggleShiftKeyboard(Editable editable, int start) {
		if (keyboardView != null) {
			if (keyboardView.getKeyboard() == englishKeyboard) {
				keyboardView.setKeyboard(englishShiftKeyboard);
			} else if (keyboardView.getKeyboard() == englishShiftKeyboard) {
				keyboardView.setKeyboard(englishKeyboard);
			} else if (keyboardView.getKeyboard() == defaultKeyboard) {
				keyboardView.setKeyboard(koreanShiftKeyboard);
			} else if (keyboardView.getKeyboard() == koreanShiftKeyboard) {
				keyboardView.setKeyboard(defaultKeyboard);
			}
		}

	}

	/**
	 * For example, from English, symbol sets both return and previous to English; function then
	 * sets previous to symbol; a second function press goes back to symbol, not English.
	 */
	private void toggleSymbolKeyboard(Editable editable, int start) {
		if (keyboardView != null) {
			// returnKeyboard is only overwritten from a letter layout, so hopping between symbol
			// and function keeps the letter layout that KO/EN goes back to.
			if (!(keyboardView.getKeyboard() == symbolKeyboard ||
					keyboardView.getKeyboard() == functionKeyboard)) {
				returnKeyboard = keyboardView.getKeyboard();
			}
			if (keyboardView.getKeyboard() != symbolKeyboard) {
				previousKeyboard = keyboardView.getKeyboard();
				keyboardView.setKeyboard(symbolKeyboard);
			} else {
				keyboardView.setKeyboard(previousKeyboard);
			}
			editable.insert(start, Character.toString((char) primaryCode));
		}
	}

	private void toggleFunctionKeyboard(Editable editable, int start) {
		if (keyboardView != null) {
			if (!(keyboardView.getKeyboard() == symbolKeyboard ||
					keyboardView.getKeyboard() == functionKeyboard)) {
				returnKeyboard = keyboardView.getKeyboard();
			}
			if (keyboardView.getKeyboard() != functionKeyboard) {
				previousKeyboard = keyboardView.getKeyboard();
				keyboardView.setKeyboard(functionKeyboard);
			} else {
				keyboardView.setKeyboard(previousKeyboard);
			}
			editable.insert(start, Character.toString((char) primaryCode));
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.d(logTag, "onMeasure");
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(logTag, "onSizeChanged");
	}

	/**
	 * After the superclass draws, a filled rectangle is painted over each key of this view's own
	 * keyboard: back_blue where the first code is the character 's', and back_line for every other
	 * key.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d(logTag, "lsc, onDraw ");
		List<Keyboard.Key> keyList = getKeyboard().getKeys();
		for (Keyboard.Key key : keyList) {
			if(key.codes[0] == 's') {
				Log.e("KEY", "Drawing key with code " + key.codes[0]);
				Drawable drawable = activity.getResources().getDrawable(R.color.back_blue);
				drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
				drawable.draw(canvas);
			} else {
				Drawable drawable = activity.getResources().getDrawable(R.color.back_line);
				drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
				drawable.draw(canvas);
			}
		}
	}

	public boolean isVisible() {
		return keyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * When a view is given, this also asks the input method manager to hide the system keyboard
	 * for that view's window; a null view skips only that step.
	 */
	public void showKeyboard(View view) {
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void hideKeyboard() {
		keyboardView.setVisibility(View.GONE);
		keyboardView.setEnabled(false);
	}

	public void bindEditText(int editTextId) {
		EditText editText = (EditText) activity.findViewById(editTextId);
		// Gaining focus shows the keyboard and losing it hides it; a click also shows it, which
		// covers taps on a field that already has focus.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showKeyboard(view);
				} else {
					hideKeyboard();
				}
			}
		});
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(logTag, "edittext.setOnClickListener");
				showKeyboard(view);
			}
		});

		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.d(logTag, "edittext.setOnTouchListener");
				EditText edittext = (EditText) view;
				int inType = edittext.getInputType();
				// The field handles the touch, such as placing the cursor, while it has no text
				// input type; the saved type is restored right after, and returning true stops
				// further touch handling.
				edittext.setInputType(InputType.TYPE_NULL);
				edittext.onTouchEvent(event);
				edittext.setInputType(inType);
				return true;
			}
		});

		// Adds the no-suggestions flag while keeping every other bit of the field's input type.
		editText.setInputType(editText.getInputType()
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
}
