/*
 * Static bridges to android.media.MediaDescription and its Builder that take and return plain
 * Object, so callers never name those framework types. Each method casts its argument and forwards
 * the call, and an argument of the wrong type throws ClassCastException. To build, call
 * newBuilder, then any setters on that object, then build, which returns the description.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

public class MediaDescriptionApi
{
	/**
	 * A null argument passes the cast and then throws NullPointerException on the call; the same
	 * holds for every bridge here.
	 */
	public static String getMediaId(Object object)
	{
		return ((android.media.MediaDescription)object).getMediaId();
	}

	public static CharSequence getTitle(Object object)
	{
		return ((android.media.MediaDescription)object).getTitle();
	}

	public static CharSequence getSubtitle(Object object)
	{
		return ((android.media.MediaDescription)object).getSubtitle();
	}

	public static CharSequence getDescription(Object object)
	{
		return ((android.media.MediaDescription)object).getDescription();
	}

	public static Bitmap getIconBitmap(Object object)
	{
		return ((android.media.MediaDescription)object).getIconBitmap();
	}

	public static Uri getIconUri(Object object)
	{
		return ((android.media.MediaDescription)object).getIconUri();
	}

	public static Bundle getExtras(Object object)
	{
		return ((android.media.MediaDescription)object).getExtras();
	}

	/**
	 * Writes in MediaDescription's own parcel format, which createFromParcel reads back.
	 */
	public static void writeToParcel(Object object, Parcel p, int flags)
	{
		((android.media.MediaDescription)object).writeToParcel(p, flags);
	}

	/**
	 * Reads from the parcel's current position, which writeToParcel output must match.
	 */
	public static Object createFromParcel(Parcel p)
	{
		return android.media.MediaDescription.CREATOR.createFromParcel(p);
	}

	//builder
	public static class MediaDescriptionBuilderApi
	{
		/**
		 * The builder is returned as Object. Pass it to the setters below, then to build.
		 */
		public static Object newBuilder()
		{
			return new android.media.MediaDescription.Builder();
		}

		public static void setMediaId(Object object, String value)
		{
			((android.media.MediaDescription.Builder)object).setMediaId(value);
		}

		public static void setTitle(Object object, CharSequence value)
		{
			((android.media.MediaDescription.Builder)object).setTitle(value);
		}

		public static void setSubtitle(Object object, CharSequence value)
		{
			((android.media.MediaDescription.Builder)object).setSubtitle(value);
		}

		public static void setDescription(Object object, CharSequence value)
		{
			((android.media.MediaDescription.Builder)object).setDescription(value);
		}

		public static void setIconBitmap(Object object, Bitmap value)
		{
			((android.media.MediaDescription.Builder)object).setIconBitmap(value);
		}

		public static void setIconUri(Object object, Uri value)
		{
			((android.media.MediaDescription.Builder)object).setIconUri(value);
		}

		public static void setExtras(Object object, Bundle value)
		{
			((android.media.MediaDescription.Builder)object).setExtras(value);
		}

		/**
		 * Returns the MediaDescription built from the values set so far, as Object.
		 */
		public static Object build(Object object)
		{
			return ((android.media.MediaDescription.Builder)object).build();
		}
	}
}
