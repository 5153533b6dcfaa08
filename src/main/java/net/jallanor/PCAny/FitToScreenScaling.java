package net.jallanor.PCAny;

import android.widget.ImageView;

/**
 * The whole desktop fitted to the screen: the scale is always the fit scale and a pinch leaves it.
 */
class FitToScreenScaling extends AbstractScaling {

	FitToScreenScaling() {
		super(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public float getScale() {
		return VncCanvasActivity.fitScale;
	}

	@Override
	public boolean isValidInputMode(int modeId) {
		return modeId == R.id.itemInputFitToScreen || modeId == R.id.itemInputTouchpad;
	}

	@Override
	public boolean adjust(VncCanvasActivity activity, float scaleFactor, float focusX, float focusY) {
		return false;
	}
}
