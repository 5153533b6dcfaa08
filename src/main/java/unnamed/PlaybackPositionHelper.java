package unnamed;

import android.media.RemoteControlClient;

/**
 * Media Position Information.
 */
public class PlaybackPositionHelper
{
	/**
	 * Callback for position information. (like RemoteControlClient.OnPlaybackPositionUpdateListener)
	 */
	public interface PositionCallback
	{
		/**
		 * Called from {@link PositionListener#onPlaybackPositionUpdate(long)}.
		 * @param newPosition new position in milliseconds
		 */
		void onPositionUpdate(long newPosition);
	}

	/**
	 * RemoteControlClient.OnPlaybackPositionUpdateListener を転送する.
	 * 
	 * @param <T> callback class
	 */
	static class PositionListener<T extends PositionCallback> implements RemoteControlClient.OnPlaybackPositionUpdateListener
	{
		protected final T mUserListener;

		public PositionListener(T userListener)
		{
			mUserListener = userListener;
		}

		@Override
		public void onPlaybackPositionUpdate(long newPositionMs)
		{
			// The position is passed through unchanged, in milliseconds.
			mUserListener.onPositionUpdate(newPositionMs);
		}
	}

	/**
	 * Create RCC.OnPlaybackPositionUpdateListener.
	 */
	public static Object createListener(final PositionCallback userlistener)
	{
		// Returned as Object, so callers need no RemoteControlClient types. Pass it to
		// setListener, which casts it back.
		return new PositionListener<PositionCallback>(userlistener);
	}

	/**
	 * RCC の PlaybackPositionUpdateListener を直接指定する.
	 */
	public static void setListener(Object rcc, Object listener)
	{
		((RemoteControlClient)rcc).setPlaybackPositionUpdateListener((RemoteControlClient.OnPlaybackPositionUpdateListener)listener);
	}

	private static boolean supported = true;
}
