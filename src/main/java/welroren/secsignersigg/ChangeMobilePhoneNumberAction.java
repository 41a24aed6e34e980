package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * A {@link SecSignAction} class to change the mobile phone number of a SecSign ID.
 * 
 */
public class ChangeMobilePhoneNumberAction implements SecSignAction
{
  
  /**
   * The mobile phone number as String, which should be the new mobile phone number.
   */
  private String mobilePhoneNumber = null;
  
  
  /**
   * Constructor to create a SecSignAction instance for mobile phone number change.
   * 
   * @param mobilePhoneNumber The mobile phone number as String, which be the new mobile phone number.
   */
  public ChangeMobilePhoneNumberAction(String mobilePhoneNumber)
  {
    this.mobilePhoneNumber = mobilePhoneNumber;
  }


  @Override
  public String getName()
  {
    return "Change Mobile Phone Number";
  }


  /**
   * {@inheritDoc} The mobile phone number of the given SecSign ID is updated by using the 
   * {@link ChangeMobilePhoneNumberAction#mobilePhoneNumber} attribute already stored in this instance 
   * as new mobile phone number and also a email notification is sent to the user, after 
   * successfully changing the mobile phone number.  
   */
  @Override
  public void execute(SecSignID id, RequestContext context, SecSignIdManager authSessionService, Connection connection) 
      throws AuthSessionException
  {
    // The phone number is written only after the change-phone-number auth session has been
    // authenticated; this action is the step that follows it.
    Logger.logTrace("Updating mobile phone number for SecSign ID " + id.getUserName() + 
        " as the change phone number 2FA auth session was successfully authenticated.");
    try
    {
      // The profile object holds only the values to set, and the criteria object selects the row
      // by SecSign ID and user ID.
      IdProfileDao idProfileDao = new IdProfileDao(context, null);
      IdProfile profile = new IdProfile();
      profile.setMobilPhoneNr(mobilePhoneNumber);
      // The new number is stored as already verified, since the number was confirmed through the
      // finished auth session.
      profile.setMobilPhoneNrVerifd(Boolean.TRUE);
      UserId userId = new UserIdService(context, null).findUserId(id.getUserIdId(), connection);
      IdProfile criteria = new IdProfile();
      criteria.setSecSignId(id);
      criteria.setUserIdId(userId.getId());
      long updateCount = idProfileDao.update(profile, criteria, connection);
      // Exactly one profile row must change. Zero means no matching row was found and more than
      // one means the criteria were ambiguous; both are treated as failures.
      if (updateCount != 1)
      {
        throw new AuthSessionException("Could not update the mobile phone number because the idprofile " 
            + "update count was " + updateCount, 
            10); 
      }
    }
    catch (Exception e)
    {
      // This catch also receives the exception thrown for a wrong update count, so every failure
      // in this block reaches the caller with this message prefix.
      throw new AuthSessionException("Could not update the mobile phone number: " + e.getMessage(), 
          10);
    }
    
    Logger.logTrace("Sending Email Notification about changed mobile phone number to user.");
    // The mail is sent only after the update succeeded. A mail failure still throws, even though
    // the new number is already stored.
    try
    {
      EmailPatternUtils.create(
          59, 
          id.getOrgId())
      .addRecipient(id)
      .addParameter("SECSIGNID", id.getUserName())
      .addParameter("USER_NAME", id.getUserName())
      .addParameter("MOBILE_PHONE_NUMBER", mobilePhoneNumber)
      .send(connection);
    } 
    catch (AuthSessionException | SecSignerException e)
    {
      throw new AuthSessionException("Could not send mobile phone change confirmation mail: " 
          + e.getMessage(), 10);
    }
  }

}
