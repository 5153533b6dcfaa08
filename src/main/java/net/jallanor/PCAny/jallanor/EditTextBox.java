/*
 * An EditText that sees key events before the input method does. When the back key goes down, it
 * sends the empty message 1002 to the Handler given through setHandler, then passes the event on
 * to the default handling either way.
 */
package net.jallanor.PCAny.jallanor;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBox extends EditText {
	/**
	 * Null until setHandler is called; while it is null, back presses are only logged.
	 */
	private Handler handler;
	private String logTag = "EditTextBox";
	Context context;

	public EditTextBox(Context context) {
		super(context);
		this.context = context;

	}

	public EditTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		Log.i(logTag, "onKeyDown keyCode" + keyCode);

		// Only ACTION_DOWN sends the message, so the matching key-up of the same press does not
		// send it a second time.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// notify the handler that the back key was pressed
				Log.d(logTag, "keycode_back");
				if (this.handler != null) {
					handler.sendEmptyMessage(1002);
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

}
