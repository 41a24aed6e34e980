package welroren.secsignersigg;

import java.util.Set;

public interface RestRequestConstants {
	
	/**
	 * The unit is not set here; the value is read by the code that uses it.
	 */
	public static final Long timeout = 150L;
	
	/** Request can only be performed with authentication method '1'. */
	public static final Set<Integer> singleCode1 = CollectionUtils.unmodifiableSetOf(1);

	/** Request can only be performed with authentication methods '3' or '4'. */
	public static final Set<Integer> codes34 = CollectionUtils.unmodifiableSetOf(3, 4);

	/** Request can only be performed with authentication method '7'. */
	public static final Set<Integer> code7 = CollectionUtils.unmodifiableSetOf(7);

	/** Request can only be performed with authentication method '1', '3', or '4'. */
	public static final Set<Integer> codes134 = CollectionUtils.unmodifiableSetOf(1, 3, 4);

	/** Request can only be performed with authentication method '1'or '5'. */
	public static final Set<Integer> codes15 = CollectionUtils.unmodifiableSetOf(1, 5);

	/** Request can only be performed with authentication methods '3', '4', or '5'. */
	public static final Set<Integer> codes345 = CollectionUtils.unmodifiableSetOf(3, 4, 5);

	/** Request can only be performed with authentication methods '1', '3', '4' or '5'. */
	public static final Set<Integer> codes1345 =
			CollectionUtils.unmodifiableSetOf(1, 3, 4, 5);

	/** The UserName as a request parameter. */
	public static final String[] usernameFields =
			new String[] { "Username" };

    /** The user fields as request parameters. */
    public static final String[] userFieldNames =
            new String[] {
                    "Username",
                    "Firstname",
                    "LastName",
                    "EmailAddress",
                    "mobilPhoneNr"
            };

  /** The profile fields as request parameters. */
  public static final String[] profileFieldNames =
          new String[] {
                  "FirstName",
                  "LastName",
                  "EmailAddress",
                  "MobilePhoneNr"
          };
	
	/** The mobile devices REST methods. */
	public static final String[] mobileDeviceMethods = {
			"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
			"welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
			"welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
			"welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices" };

	/** REST methods for changing a SecSign ID's status. */
	public static final String[] userStatusMethods = {
			"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
			"welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
			"welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
			"welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
			"welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
			"welroren.secsignid.rest.v1.User.updateUserStatus",
			"welroren.secsignid.rest.v1.User.lockUser",
			"welroren.secsignid.rest.v1.User.unlockUser",
			"welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
			"welroren.secsignid.rest.v1.PINAccount.lockUser",
			"welroren.secsignid.rest.v1.PINAccount.unlockUser" };

    /** REST methods for changing a user's or PIN account's status. */
    public static final String[] userLockMethods = {
            "welroren.secsignid.rest.v1.User.updateUserStatus",
            "welroren.secsignid.rest.v1.User.lockUser",
            "welroren.secsignid.rest.v1.User.unlockUser",
            "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
            "welroren.secsignid.rest.v1.PINAccount.lockUser",
            "welroren.secsignid.rest.v1.PINAccount.unlockUser" };

    /**
     * REST methods for changing a SecSign ID's status which only apply to SecSign IDs and not to PIN accounts.
     */
    public static final String[] secSignIdStatusMethods = {
            "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
            "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
            "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
            "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically" };

    /** REST methods for changing a password. */
    public static final String[] passwordMethods =  {
            "welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
            "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"};

	/** REST methods for changing external login data of a SecSign ID. */
	public static final String[] extLoginMethods = {
			"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
			"welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
			"welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
			"welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
			"welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber" };

	/**
	 * REST methods to access SecSign user data.
	 */
	public static final String[] userDetailMethods = {
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
			"welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
			"welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress",
			"welroren.secsignid.rest.v2.UserContingent.getUserContingent" };

}
