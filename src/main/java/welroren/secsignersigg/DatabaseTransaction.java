package welroren.secsignersigg;

/**
 * A pooled connection that can be taken out of its pool, so that it is not handed out again
 * with the state of an earlier transaction.
 */
public interface DatabaseTransaction {

	/**
	 * Drops the connection's statement cache; the pool discards it instead of reusing it.
	 */
	void destroy();
}
