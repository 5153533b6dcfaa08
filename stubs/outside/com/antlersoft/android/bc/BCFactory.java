/*
 * Stand-in for com.antlersoft.android.bc.BCFactory, an outside library that picks an
 * implementation of newer Android calls for the running version. Only what the app calls: the
 * pointer count of a MotionEvent, taken from the MotionEvent itself.
 */
package com.antlersoft.android.bc;

import android.view.MotionEvent;

public class BCFactory {

	/**
	 * MotionEvent calls.
	 */
	public static class BCMotionEvent {
		public int getPointerCount(MotionEvent event) {
			return event.getPointerCount();
		}
	}

	private static final BCFactory instance = new BCFactory();
	private final BCMotionEvent motionEvent = new BCMotionEvent();

	public static BCFactory getInstance() {
		return instance;
	}

	public BCMotionEvent getBCMotionEvent() {
		return motionEvent;
	}
}
