/*
 * Response with no fields of its own: parse and writeFields only delegate to
 * PortalDesktopResultCodeMsg, so its encoding is exactly the base class's, built with the fixed
 * values 2094 and 1.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PortalLogoutResponse extends PortalDesktopResultCodeMsg
{
  /**
   * Constructor
   * 
   * @param noException  Don't raise exception
   */
  public PortalLogoutResponse(final int noException)
  {
    super(2094, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);

    // The index from the base class is returned unchanged, since no further elements are read.
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
  }
}
