/*
 * Stand-in for android.support.v4.app.ActivityCompat of the Android support library (support-v4),
 * which is served only as an AAR that no plain class path can use. Only what the app calls:
 * requestPermissions, handed on to the platform's Activity.requestPermissions, whose answer comes
 * back to the activity's onRequestPermissionsResult.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	/**
	 * What an activity that asks for permissions implements to get the answer.
	 */
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
