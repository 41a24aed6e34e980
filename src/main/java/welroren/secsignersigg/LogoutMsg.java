package welroren.secsignersigg;

/**
 * Logout message with no fields of its own, only the base fields.
 */
public class LogoutMsg extends PortalRequestMessage
{
  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public LogoutMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "LogoutMsg";
  }

}
