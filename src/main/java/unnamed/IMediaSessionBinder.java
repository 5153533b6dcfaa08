/*
 * Binder interface for adding and removing IMediaSessionCallback listeners; either call can fail
 * with RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface IMediaSessionBinder extends IInterface
{
	public void registerCallback(IMediaSessionCallback mMediaSessionCallback) throws RemoteException;

	public void unregisterCallback(IMediaSessionCallback mMediaSessionCallback) throws RemoteException;
}
