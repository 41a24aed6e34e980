/*
 * A message with no fields of its own, always sent with ID 5007 and version 1.
 */
package welroren.secsignersigg;

public class EmptyRequest extends AsnMessage
{
	public EmptyRequest(int errorCode)
	{
		super(5007, 1);
	}
}
