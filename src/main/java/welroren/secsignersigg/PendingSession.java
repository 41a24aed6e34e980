package welroren.secsignersigg;

import java.util.Objects;

/**
 * A log-in session of a user that is awaiting a SecSign log-in.
 */
public class PendingSession
{
	/**
	 * The user's Windows log-in name.
	 */
	private String name;

	/**
	 * The time at which the session was created.
	 */
	private long createdAt;

	/**
	 * Creates a new PendingSession instance.
	 * 
	 * @param name The user's Windows log-in name.
	 */
	public PendingSession(String name)
	{
		this.createdAt = System.currentTimeMillis();
		this.name = name;
	}

	/**
	 * Returns the user's Windows log-in name.
	 * @return The user's Windows log-in name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the time at which the session was created.
	 * @return The time at which the session was created.
	 */
	public long getCreatedAt()
	{
		return createdAt;
	}

	@Override
	/**
	 * Determines if two objects match by name.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o)
	{
		// Wrong instance types cannot be equal.
		if (!(o instanceof PendingSession))
			return false;

		// Only the name counts, and createdAt is ignored. A set therefore holds at most one
		// session per user.
		return Objects.equals(((PendingSession)o).name, name);
	}

	@Override
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// The hash uses the name, consistent with equals. A null name throws here, although equals
		// accepts it.
		return name.hashCode();
	}
}
