/*
 * Builds an intent that launches a component, choosing the implementation once by SDK level in the
 * static initializer. Below HONEYCOMB, it builds a MAIN intent with the LAUNCHER category; from
 * HONEYCOMB on, MainIntentHelper.makeMainIntent builds it.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

/**
 * Android 버전에 따라 PackageManager.launchIntent에 대응하는 intent를 생성한다.
 * 
 */
public final class LaunchIntentCompat
{
	static interface LaunchIntentImpl
	{
		Intent createLaunchIntent(ComponentName component);
	}

	static class BaseLaunchHelper implements LaunchIntentImpl
	{
		public Intent createLaunchIntent(ComponentName component)
		{
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(component);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			return intent;
		}
	}

	static class ApiLevel11Helper extends BaseLaunchHelper
	{
		public Intent createLaunchIntent(ComponentName component)
		{
			return MainIntentHelper.makeMainIntent(component);
		}
	}

	static class ApiLevel15Helper extends ApiLevel11Helper
	{
	}

	static
	{
		final int version = Build.VERSION.SDK_INT;
		if(version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			impl = new ApiLevel15Helper();
		}
		else if(version >= Build.VERSION_CODES.HONEYCOMB)
		{
			impl = new ApiLevel11Helper();
		}
		else
		{
			impl = new BaseLaunchHelper();
		}
	}

	/**
	 * This field has no initializer, so the value the static block assigns is kept; adding "=
	 * null" here would reset it, because static initializers run in textual order.
	 */
	private static LaunchIntentImpl impl;

	public static Intent createLaunchIntent(ComponentName component)
	{
		return impl.createLaunchIntent(component);
	}
}
