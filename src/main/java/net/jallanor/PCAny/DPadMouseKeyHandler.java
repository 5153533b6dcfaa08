/*
 * Turns D-pad keys into pointer input on the VncCanvas. Center presses and releases the mouse
 * button at the current pointer position. Arrow keys start a MouseMover whose motion builds while
 * the key is held, and key up stops it. Any other key goes to the activity's default handlers. The
 * mouseButtonDown and panning flags carry state from onKeyDown to onKeyUp.
 */
package net.jallanor.PCAny;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class DPadMouseKeyHandler
{
    private VncCanvasActivity activity;
    private VncCanvas vncCanvas;
    
    private MouseMover mouseMover;
    private boolean mouseButtonDown;
    private boolean panning;
    
    DPadMouseKeyHandler(VncCanvasActivity activity,Handler handler)
    {
        this.activity = activity;
        vncCanvas = activity.vncCanvas;
        mouseMover = new MouseMover(activity,handler);
    }

    public boolean onKeyDown(int keyCode, final KeyEvent evt) {
		int dx = 0;
		int dy = 0;
		boolean result = true;
		
		Log.d("dd", "DPadMouseKeyHandler onKeyDown keyCode " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Key repeat re-delivers center down, so the flag sends only one press until onKeyUp
			// clears it.
			if (mouseButtonDown)
				break;
			mouseButtonDown = true;
			result = vncCanvas.processPointerEvent(vncCanvas.mouseX, vncCanvas.mouseY,MotionEvent.ACTION_DOWN, evt.getMetaState(),mouseButtonDown,vncCanvas.cameraButtonDown);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			dy = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			dy = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			dx = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			dx = 1;
			break;
		default:
			// Returning here skips the panning step below for non-D-pad keys.
			result = activity.defaultKeyDownHandler(keyCode, evt);
			return result;
		}
		
		// The panning guard keeps repeated arrow events from restarting the mover while the key is
		// held.
		if ((dx!=0 || dy!=0) && ! panning) {
			panning = true;
			final int moveX = dx;
			final int moveY = dy;
			mouseMover.start(dx,dy,new Panner.VelocityUpdater() {

				@Override
				public boolean updateVelocity(PointF pos,
						long interpolationTime) {
					// adj grows with elapsed time: 50 ms gives 1.2, so (int)(1*1.2) adds 1; 30 ms
					// gives 0.72, which truncates to 0. Growth stops once a component reaches 500
					// in size.
					double adj = 1.2*interpolationTime/50.0;

					if (Math.abs(pos.x) < 500.0f)
						pos.x += (int)(moveX*adj);
					if (Math.abs(pos.y) < 500.0f)
						pos.y += (int)(moveY*adj);
					return true;
				}
				
			});
			// Moves the pointer one step immediately at key press.
			vncCanvas.processPointerEvent(vncCanvas.mouseX+dx,vncCanvas.mouseY+dy,MotionEvent.ACTION_MOVE, evt.getMetaState(),mouseButtonDown,vncCanvas.cameraButtonDown);
		}
		return result;
	}
    
    public boolean onKeyUp(int keyCode, KeyEvent evt) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (mouseButtonDown) {
				mouseButtonDown = false;
				result = vncCanvas.processPointerEvent(vncCanvas.mouseX, vncCanvas.mouseY, MotionEvent.ACTION_UP, evt.getMetaState(),mouseButtonDown,vncCanvas.cameraButtonDown);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mouseMover.stop();
			// Clearing panning lets the next arrow press start a new mover.
			panning = false;
			break;
		default:
			result = activity.defaultKeyUpHandler(keyCode, evt);
			return result;
		}
		return result;
	}

}
