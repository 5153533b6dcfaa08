package net.jallanor.PCAny;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

/**
 * Base of the touch input modes: every touch goes to a GestureDetector (taps, scrolls, long press,
 * double tap, handled by the subclass) and to a ScaleGestures detector (pinch zoom of the canvas).
 * While the left or right mouse-button flag is set (an on-screen mouse button held, or a double tap
 * in trackpad mode), a finger moving on the pad drags the remote pointer with that button held.
 */
public abstract class AbstractGestureInputHandler extends GestureDetector.SimpleOnGestureListener
		implements AbstractInputHandler, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * The platform's pinch detector with the double-tap state: a touch that began as a double tap
	 * (isDoubletap) is a drag, so none of it reaches the pinch detection; moveFirst means the next
	 * move of the drag finger starts a new drag. Both are cleared when the touch ends.
	 */
	public class ScaleGestures extends ScaleGestureDetector {
		boolean isDoubletap;
		boolean moveFirst;

		ScaleGestures(Context context) {
			super(context, AbstractGestureInputHandler.this);
			// A double tap and drag is a mouse drag in both modes, never the platform's quick scale.
			setQuickScaleEnabled(false);
		}

		public void setIsDoubletap(boolean doubletap) {
			isDoubletap = doubletap;
		}

		public void setMoveFirst(boolean first) {
			moveFirst = first;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			int action = e.getActionMasked();
			boolean result = isDoubletap || super.onTouchEvent(e);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				isDoubletap = false;
				moveFirst = false;
			}
			return result;
		}
	}

	protected VncCanvasActivity activity;
	protected GestureDetector gestures;
	protected ScaleGestures scaleGestures;
	/** True between a pinch's begin and end. */
	protected boolean inScaling;

	private boolean flagLeftButton, flagRightButton, wasLeft, wasRight;
	/** The finger that drags, where its last move was taken, whether the PC got the press. */
	private int dragId = -1;
	private float dragX, dragY;
	private boolean pressed;
	private final int touchSlop;

	AbstractGestureInputHandler(VncCanvasActivity c) {
		activity = c;
		gestures = new GestureDetector(c, this);
		scaleGestures = new ScaleGestures(c);
		touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
	}

	public void setFlagLeftButton(boolean on) {
		flagLeftButton = on;
		releaseIfDone();
	}

	public void setFlagRightButton(boolean on) {
		flagRightButton = on;
		releaseIfDone();
	}

	/**
	 * Turns a pinch step's change of finger distance (pixels) into the change applied to the
	 * scale; as it is, the canvas follows the fingers.
	 */
	public float fineCtrlScale(float velocity) {
		return velocity;
	}

	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		int index = e.getActionIndex();
		// A finger going down drags, unless its own down just pressed an on-screen mouse button.
		boolean buttonDown = (flagLeftButton && !wasLeft) || (flagRightButton && !wasRight);
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && !buttonDown) {
			dragId = e.getPointerId(index);
			dragX = e.getX(index);
			dragY = e.getY(index);
			scaleGestures.moveFirst = true;
		} else if (action == MotionEvent.ACTION_MOVE && (flagLeftButton || flagRightButton))
			drag(e);
		// The gesture callbacks may move the event (to desktop or pointer coordinates): they come last.
		boolean result = scaleGestures.onTouchEvent(e);
		result |= gestures.onTouchEvent(e);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| (action == MotionEvent.ACTION_POINTER_UP && e.getPointerId(index) == dragId))
			dragId = -1;
		wasLeft = flagLeftButton;
		wasRight = flagRightButton;
		return result;
	}

	private void drag(MotionEvent e) {
		int index = e.findPointerIndex(dragId);
		if (index < 0)
			return;
		VncCanvas canvas = activity.vncCanvas;
		float x = e.getX(index), y = e.getY(index);
		if (scaleGestures.moveFirst) {
			// The drag starts once the finger leaves the touch slop, so a plain tap presses nothing.
			if (Math.abs(x - dragX) < touchSlop && Math.abs(y - dragY) < touchSlop)
				return;
			scaleGestures.moveFirst = false;
			dragX = x;
			dragY = y;
			if (!pressed) {
				pressed = true;
				canvas.processPointerEvent(canvas.mouseX, canvas.mouseY, MotionEvent.ACTION_DOWN,
						activity.systemKeyState, true, flagRightButton);
			}
			return;
		}
		// The pointer moves by the finger's travel in desktop pixels; the unused fraction is kept.
		float scale = canvas.getScale();
		int dx = (int) ((x - dragX) / scale);
		int dy = (int) ((y - dragY) / scale);
		if (dx == 0 && dy == 0)
			return;
		dragX += dx * scale;
		dragY += dy * scale;
		canvas.processPointerEvent(canvas.mouseX + dx, canvas.mouseY + dy, MotionEvent.ACTION_MOVE,
				activity.systemKeyState, true, flagRightButton);
	}

	/** Once neither button flag is set, a drag's button is released where the pointer is. */
	private void releaseIfDone() {
		if (pressed && !flagLeftButton && !flagRightButton) {
			pressed = false;
			VncCanvas canvas = activity.vncCanvas;
			canvas.processPointerEvent(canvas.mouseX, canvas.mouseY, MotionEvent.ACTION_UP,
					activity.systemKeyState, false, false);
		}
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Two fingers while a mouse button is held are a drag, not a pinch.
		inScaling = !flagLeftButton && !flagRightButton;
		return inScaling;
	}

	public boolean onScale(ScaleGestureDetector detector) {
		float span = detector.getPreviousSpan();
		if (span <= 0)
			return false;
		float factor = (span + fineCtrlScale(detector.getCurrentSpan() - span)) / span;
		activity.vncCanvas.scaling.adjust(activity, Math.max(factor, 0.5f), detector.getFocusX(),
				detector.getFocusY());
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
		inScaling = false;
	}
}
