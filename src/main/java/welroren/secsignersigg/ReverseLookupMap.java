package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * @param <T>
 *            The data type to store
 *
 */
public class ReverseLookupMap<T> extends OrgIdCache<T>
{
	/**
	 * The links from each stored payload back to its ID.
	 */
	private final Map<T, Long> reverseIndex = new HashMap<>();

	/**
	 * Looks up the ID of a payload in {@link #reverseIndex}.
	 * 
	 * @param payload
	 *            the payload of the record to look up.
	 * @return
	 *         <ul>
	 *         <li><code>null</code> if the specified payload cannot be found</li>
	 *         <li>the ID stored for the payload, otherwise</li>
	 *         </ul>
	 */
	public Long getIdOf(final T payload)
	{
		// Payloads are looked up through their equals and hashCode; two equal payloads share one
		// reverse entry, the last put wins.
		return reverseIndex.get(payload);
	}

	/**
	 * Gets an object by ID.
	 * 
	 * @param orgsRequestId
	 *            the ID to look up.
	 * @return the object stored for that ID.
	 */
	public T getObject(final Long orgsRequestId)
	{
		return super.get(orgsRequestId);
	}

	@Override
	public T put(final Long orgsRequestId, final T payload)
	{
		final T previous = super.put(orgsRequestId, payload);
		// update reverse index, too
		if (previous != null && Objects.equals(reverseIndex.get(previous), orgsRequestId))
		{
			reverseIndex.remove(previous);
		}
		reverseIndex.put(payload, orgsRequestId);
		return previous;
	}

	@Override
	public void clear()
	{
		super.clear();
		reverseIndex.clear();
	}
}
