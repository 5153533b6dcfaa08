/*
 * Static bridges that cast a plain Object to android.media.Rating and forward to its accessors, so
 * callers can query a rating without naming Rating. An argument of the wrong type throws
 * ClassCastException.
 */
package unnamed;

public class RatingApi
{
	public static boolean isRated(Object object)
	{
		return ((android.media.Rating)object).isRated();
	}

	public static int getRatingStyle(Object object)
	{
		return ((android.media.Rating)object).getRatingStyle();
	}

	public static boolean hasHeart(Object object)
	{
		return ((android.media.Rating)object).hasHeart();
	}

	public static boolean isThumbUp(Object object)
	{
		return ((android.media.Rating)object).isThumbUp();
	}

	public static float getStarRating(Object object)
	{
		return ((android.media.Rating)object).getStarRating();
	}

	public static float getPercentRating(Object object)
	{
		return ((android.media.Rating)object).getPercentRating();
	}
}
