package unnamed;

/**
 * Makes empty beans of one kind, to be filled from stored rows.
 * 
 * @param <T> bean type
 */
public interface BeanFactory<T extends StoredBean>
{
	public T newBean();
}
