package net.jallanor.PCAny;

import android.widget.ImageView;

/**
 * Starts at the fit scale; a pinch zooms between the fit scale and MAX_SCALE around the fingers.
 */
class ZoomScaling extends AbstractScaling {
	static final float MAX_SCALE = 4.0f;

	private float scale = 1.0f;

	ZoomScaling() {
		super(ImageView.ScaleType.MATRIX);
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public boolean isValidInputMode(int modeId) {
		return modeId != R.id.itemInputFitToScreen;
	}

	@Override
	public boolean adjust(VncCanvasActivity activity, float scaleFactor, float focusX, float focusY) {
		float min = Math.min(VncCanvasActivity.fitScale, MAX_SCALE);
		float newScale = Math.max(min, Math.min(MAX_SCALE, scale * scaleFactor));
		if (newScale == scale)
			return false;
		VncCanvas canvas = activity.vncCanvas;
		// the desktop point under the focus stays there: abs + focus/old == abs' + focus/new
		canvas.absoluteXPosition += focusX / scale - focusX / newScale;
		canvas.absoluteYPosition += focusY / scale - focusY / newScale;
		scale = newScale;
		canvas.pan(0, 0);
		return true;
	}

	@Override
	public void setScaleTypeForActivity(VncCanvasActivity activity) {
		scale = VncCanvasActivity.fitScale;
		super.setScaleTypeForActivity(activity);
	}
}
