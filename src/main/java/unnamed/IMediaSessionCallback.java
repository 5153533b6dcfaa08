package unnamed;

import android.os.IInterface;

/**
 * A session callback that IMediaSessionBinder registers and unregisters.
 */
public interface IMediaSessionCallback extends IInterface
{
}
