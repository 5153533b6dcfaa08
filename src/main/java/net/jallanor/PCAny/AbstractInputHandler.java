package net.jallanor.PCAny;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * One input mode of the remote screen. VncCanvasActivity hands every key, touch and trackball event
 * to the current mode; getName is the name ConnectionBean keeps, getHandlerDescription the toast text.
 */
public interface AbstractInputHandler {
	boolean onKeyDown(int keyCode, KeyEvent evt);

	boolean onKeyUp(int keyCode, KeyEvent evt);

	boolean onTouchEvent(MotionEvent evt);

	boolean onTrackballEvent(MotionEvent evt);

	CharSequence getHandlerDescription();

	String getName();
}
