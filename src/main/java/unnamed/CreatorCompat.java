/*
 * Builds a Parcelable.Creator from ParcelCreatorCallbacks, choosing the implementation by SDK
 * level.
 */
package unnamed;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public final class CreatorCompat
{
	/**
	 * バージョンに応じて最適なCreatorを生成する
	 * @param <T> element type of array
	 * @param callbacks
	 * @return Creator instance
	 */
	public static <T> Parcelable.Creator<T> createCreator(ParcelCreatorCallbacks<T> callbacks)
	{
		// From HONEYCOMB_MR2 on, the creator comes from ClassLoaderCreatorFactory; below that
		// level, CreatorWrapper forwards to the callbacks.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? ClassLoaderCreatorFactory.create(callbacks) : new CreatorWrapper<T>(callbacks);
	}

	static class CreatorWrapper<T> implements Parcelable.Creator<T>
	{
		final ParcelCreatorCallbacks<T> reader;

		public CreatorWrapper(ParcelCreatorCallbacks<T> reader)
		{
			this.reader = reader;
		}

		public T createFromParcel(Parcel in)
		{
			// Passes null as the second argument, since Parcelable.Creator supplies only the
			// parcel.
			return reader.createFromParcel(in, null);
		}

		public T[] newArray(int size)
		{
			return reader.newArray(size);
		}
	}
}
