package net.jallanor.PCAny;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * Moves the remote pointer while a D-pad direction is held: a Panner whose steps send pointer moves
 * (no button held) from the pointer's current place instead of panning the view.
 */
public class MouseMover extends Panner {

	public MouseMover(VncCanvasActivity activity, Handler handler) {
		super(activity, handler);
	}

	@Override
	void move(int dx, int dy) {
		VncCanvas canvas = activity.vncCanvas;
		canvas.processPointerEvent(canvas.mouseX + dx, canvas.mouseY + dy, MotionEvent.ACTION_MOVE, 0,
				false, canvas.cameraButtonDown);
	}
}
