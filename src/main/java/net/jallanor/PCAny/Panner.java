package net.jallanor.PCAny;

import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Moves the view while a key is held: every STEP_MS on the canvas handler it lets the
 * VelocityUpdater change the velocity, then pans by it (pixels per step), until stop() or the
 * updater returns false.
 */
public class Panner implements Runnable {
	/** Changes velocity in place; elapsedMS is the time since the previous step. False stops. */
	public interface VelocityUpdater {
		boolean updateVelocity(PointF velocity, long elapsedMS);
	}

	static final long STEP_MS = 50;

	VncCanvasActivity activity;
	Handler handler;
	PointF velocity = new PointF();
	VelocityUpdater updater;
	long lastTime;

	public Panner(VncCanvasActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void start(float xv, float yv, VelocityUpdater updater) {
		stop();
		velocity.set(xv, yv);
		this.updater = updater;
		lastTime = SystemClock.uptimeMillis();
		handler.postDelayed(this, STEP_MS);
	}

	public void stop() {
		handler.removeCallbacks(this);
		updater = null;
	}

	public void run() {
		if (updater == null)
			return;
		long now = SystemClock.uptimeMillis();
		long elapsed = now - lastTime;
		lastTime = now;
		if (!updater.updateVelocity(velocity, elapsed)) {
			updater = null;
			return;
		}
		move((int) velocity.x, (int) velocity.y);
		handler.postDelayed(this, STEP_MS);
	}

	void move(int dx, int dy) {
		activity.vncCanvas.pan(dx, dy);
	}
}
