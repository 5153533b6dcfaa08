/*
 * Wraps a ParcelCreatorCallbacks in a Parcelable.ClassLoaderCreator, so both platform entry points
 * and array creation go to that one callback.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds a Parcelable.ClassLoaderCreator (API 13 and up) that hands on to ParcelCreatorCallbacks.
 */
final class ClassLoaderCreatorFactory
{
	static <T> Parcelable.Creator<T> create(final ParcelCreatorCallbacks<T> callbacks)
	{
		return new Parcelable.ClassLoaderCreator<T>()
		{
			public T createFromParcel(Parcel in)
			{
				// The one-argument form passes a null loader, meaning none is known.
				return callbacks.createFromParcel(in, null);
			}

			public T createFromParcel(Parcel in, ClassLoader loader)
			{
				return callbacks.createFromParcel(in, loader);
			}

			public T[] newArray(int size)
			{
				return callbacks.newArray(size);
			}
		};
	}
}
