package net.jallanor.PCAny;

import android.widget.ImageView;

/**
 * How the remote desktop is scaled on the canvas. One shared instance per scale type:
 * FIT_CENTER is {@link FitToScreenScaling} (fixed at the fit scale), every other type
 * (ConnectionBean's default MATRIX) is {@link ZoomScaling} (starts at the fit scale, pinch zooms).
 * The fit scale is VncCanvasActivity.fitScale, worked out from the screen and desktop sizes.
 */
public abstract class AbstractScaling {
	private static AbstractScaling fitToScreen;
	private static AbstractScaling zoom;

	private final ImageView.ScaleType scaleType;

	protected AbstractScaling(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public static AbstractScaling getByScaleType(ImageView.ScaleType scaleType) {
		if (scaleType == ImageView.ScaleType.FIT_CENTER) {
			if (fitToScreen == null)
				fitToScreen = new FitToScreenScaling();
			return fitToScreen;
		}
		if (zoom == null)
			zoom = new ZoomScaling();
		return zoom;
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	/** Desktop pixels to screen pixels. */
	public abstract float getScale();

	/** Whether the input mode with this menu id works with this scaling. */
	public abstract boolean isValidInputMode(int modeId);

	/**
	 * Pinch step: multiplies the scale by scaleFactor keeping the desktop point under the screen
	 * point (focusX, focusY) in place. Returns whether the scale changed.
	 */
	public abstract boolean adjust(VncCanvasActivity activity, float scaleFactor, float focusX, float focusY);

	/** Makes this the canvas's scaling, at the fit scale, and keeps the type in the connection. */
	public void setScaleTypeForActivity(VncCanvasActivity activity) {
		VncCanvas canvas = activity.vncCanvas;
		canvas.scaling = this;
		activity.getConnection().setScaleMode(scaleType);
		canvas.absoluteXPosition = 0;
		canvas.absoluteYPosition = 0;
		canvas.pan(0, 0);
		activity.updateMenuChecks();
	}
}
