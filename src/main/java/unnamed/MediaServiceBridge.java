/*
 * Subclass of MediaServiceBase with an empty constructor that declares ServiceCallback, a callback
 * taking a request code, a Bundle and a Parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

public class MediaServiceBridge extends MediaServiceBase
{
	public interface ServiceCallback
	{
		public void onServiceResult(final int requestCode, final Bundle data, final Parcel parcel);
	}

	public MediaServiceBridge()
	{
	}
}
