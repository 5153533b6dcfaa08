package unnamed;

/**
 * A bean kept as a row; its id is 0 until it is saved.
 */
public interface StoredBean
{
	public long get_Id();
}
