package unnamed;

public class RatingApi
{
	/**
	 * Each call casts to android.media.Rating, so any other type throws ClassCastException.
	 */
	public static boolean isRated2(Object object)
	{
		return ((android.media.Rating)object).isRated();
	}

	public static int getRatingStyle2(Object object)
	{
		return ((android.media.Rating)object).getRatingStyle();
	}

	public static boolean hasHeart2(Object object)
	{
		return ((android.media.Rating)object).hasHeart();
	}

	public static boolean isThumbUp2(Object object)
	{
		return ((android.media.Rating)object).isThumbUp();
	}

	public static float getStarRating2(Object object)
	{
		return ((android.media.Rating)object).getStarRating();
	}

	public static float getPercentRating2(Object object)
	{
		return ((android.media.Rating)object).getPercentRating();
	}
}
