package unnamed;

import android.media.MediaMetadataEditor;
import android.media.Rating;
import android.media.RemoteControlClient;

/**
 * RemoteControlClient のメタデータ更新を扱う Helper.
 */
public class MetadataHelper
{

	/**
	 * メタデータを転送する for OnMetadataUpdateListener.
	 */
	static class MetadataListener<T extends MetadataCallback> implements RemoteControlClient.OnMetadataUpdateListener
	{
		protected final T listener;

		public MetadataListener(T listener)
		{
			this.listener = listener;
		}

		public void onMetadataUpdate(int key, Object value)
		{
			// Only the user rating key with a Rating value is forwarded. Every other key is
			// dropped silently.
			if(key == MediaMetadataEditor.RATING_KEY_BY_USER && value instanceof Rating)
				listener.onMetadata(value);
		}
	}

	/**
	 * Callback for metadata. like {@link RemoteControlClient.OnMetadataUpdateListener}.
	 */
	public interface MetadataCallback extends PlaybackPositionHelper.PositionCallback
	{
		/**
		 * Called from {@link RemoteControlClient.OnMetadataUpdateListener#onMetadataUpdate(int, Object)} implemented by {@link MetadataListener}.
		 * @param rating {@link MediaMetadataEditor#RATING_KEY_BY_USER} のみを転送
		 */
		void onMetadata(final Object rating);
	}

	/**
	 * Create RCC.OnMetadataUpdateListener.
	 */
	public static Object createListener(final MetadataCallback userlistener)
	{
		// Returned as Object. setListener casts it back to OnMetadataUpdateListener, so only pass
		// objects created here.
		return new MetadataListener<MetadataCallback>(userlistener);
	}

	/**
	 * Set RemoteControlClient.OnMetadataUpdateListener.
	 */
	public static void setListener(Object rcc, Object listener)
	{
		((RemoteControlClient)rcc).setMetadataUpdateListener((RemoteControlClient.OnMetadataUpdateListener)listener);
	}
}
