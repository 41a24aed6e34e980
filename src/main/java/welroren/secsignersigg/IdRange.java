/*
 * Gives the start and end id of a range as nullable Long values.
 */
package welroren.secsignersigg;

public interface IdRange
{
	public Long getFromId();
	public Long getToId();
}
