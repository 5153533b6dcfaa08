package unnamed;

import android.os.Parcel;

/**
 * What CreatorCompat's creators hand on to: reads one object from a Parcel and makes arrays.
 * 
 * @param <T> element type
 */
public interface ParcelCreatorCallbacks<T>
{
	/**
	 * @param loader class loader for the parcel's contents, or null when none is known
	 */
	public T createFromParcel(Parcel in, ClassLoader loader);

	public T[] newArray(int size);
}
