/*
 * Holds the name, contact and address details of a delegate together with a delegation mode
 * string, and answers one question derived from that mode. Every field is a plain string set and
 * read through accessors. isDelegatingToSecondSigner compares the stored mode with the scenario
 * name of one DelegationType constant from WorkflApprovDataDao.
 */
package welroren.secsignersigg;

public class DelegationInfo extends TransferObject
{
  private String delegateName;
  private String delegateEmail;
  private String delegatePhone;
  private String delegateCompany;
  private String delegateTitle;
  private String delegateStreet;
  private String delegateCity;
  /**
   * Kept as a raw string and compared against DelegationType scenario names, not an enum, so any
   * text can be stored here.
   */
  private String delegationMode;
  
  public String getDelegateName()
  {
    return delegateName;
  }
  
  public void setDelegateName(String delegateName)
  {
    this.delegateName = delegateName;
  }
  
  public String getDelegateEmail()
  {
    return delegateEmail;
  }
  
  public void setDelegateEmail(String delegateEmail)
  {
    this.delegateEmail = delegateEmail;
  }
  
  public String getDelegatePhone()
  {
    return delegatePhone;
  }
  
  public void setDelegatePhone(String delegatePhone)
  {
    this.delegatePhone = delegatePhone;
  }
  
  public String getDelegateCompany()
  {
    return delegateCompany;
  }
  
  public void setDelegateCompany(String delegateCompany)
  {
    this.delegateCompany = delegateCompany;
  }
  
  public String getDelegateTitle()
  {
    return delegateTitle;
  }
  
  public void setDelegateTitle(String delegateTitle)
  {
    this.delegateTitle = delegateTitle;
  }
  
  public String getDelegateStreet()
  {
    return delegateStreet;
  }
  
  public void setDelegateStreet(String delegateStreet)
  {
    this.delegateStreet = delegateStreet;
  }
  
  public String getDelegateCity()
  {
    return delegateCity;
  }
  
  public void setDelegateCity(String delegateCity)
  {
    this.delegateCity = delegateCity;
  }

  public String getDelegationMode()
  {
    return delegationMode;
  }
  
  public void setDelegationMode(String delegationMode)
  {
    this.delegationMode = delegationMode;
  }
  
  /**
   * Calls equals on the constant's scenario name rather than on delegationMode, so a null mode
   * simply yields false instead of throwing; only an exact, case-sensitive match returns true.
   */
  public boolean isDelegatingToSecondSigner()
  {
    return WorkflApprovDataDao.DelegationType.DELEGATE_ALSO_TO_SECOND_SIGNER.getScenarioName().equals(delegationMode);
  }
}
