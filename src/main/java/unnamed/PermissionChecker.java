package unnamed;

import android.content.Context;
import android.os.Process;

/**
 * Checks whether this app holds a permission.
 */
public final class PermissionChecker
{
	/**
	 * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
	 */
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
