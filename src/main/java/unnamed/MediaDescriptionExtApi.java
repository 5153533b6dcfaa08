/*
 * Adds a media URI getter and setter to the MediaDescription bridges, using the same Object casts;
 * the other static bridges are inherited.
 */
package unnamed;

import android.net.Uri;

public class MediaDescriptionExtApi extends MediaDescriptionApi
{
	public static Uri getMediaUri(Object object)
	{
		return ((android.media.MediaDescription)object).getMediaUri();
	}

	public static class MediaDescriptionBuilderExtApi extends MediaDescriptionBuilderApi
	{
		public static void setMediaUri(Object object, Uri value)
		{
			((android.media.MediaDescription.Builder)object).setMediaUri(value);
		}
	}
}
