/*
 * Keeps the screen on and bright through one static PowerManager wake lock. acquireFullWakeLock
 * creates and acquires the lock only while none is held. releaseCpuLock releases it and clears the
 * field, so a later acquire builds a new one.
 */
package net.jallanor.PCAny.jallanor;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class JallanorWakeLock {
	private static PowerManager.WakeLock wakeLock = null;
	private static String logTag = "JallanorWakeLock";

	@SuppressWarnings("deprecation")
	public static void acquireFullWakeLock(Context context) {
		Log.i(logTag, "acquireFullWakeLock");
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE
							| PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"PcAnyPro");
			wakeLock.acquire();
		}
	}

	public static void releaseCpuLock() {
		Log.i(logTag, "releaseCpuLock");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
