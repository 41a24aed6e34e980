package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The default email group for SecSign ID.
 *
 */
class SecSignIdEmailGroup extends DefaultEmailGroup
{
	
	/**
	 * The pattern names are the names of the pattern files in the classpath.
	 * They are used as resource name of the templates for the single groups.
	 */
	final static Map<Integer, String> patternFileNames2;
	
	/**
	 * The id of all email pattern types which belongs to this group.
	 */
	static final Set<Integer> patternTypeIds;
	
	/**
	 * Initialize the email pattern file names for this group.
	 */
	static
	{
		final Map<Integer, String> pfn = new HashMap<>();
		pfn.put(1, "01_e-mail_address_validation");
		pfn.put(2, "02_lock_secsign_id");
		pfn.put(3, "03_restoration_code_validation");
		pfn.put(9, "09_account_created");
		pfn.put(10, "10_otp_per_mail");
		pfn.put(11, "11_account_for_intern_user_created");
		pfn.put(13, "13_account_imported");
		pfn.put(14, "14_init_password_for_generated_certificate");
		pfn.put(15, "15_signup_invitation");
		pfn.put(16, "16_password_forgotten");
		pfn.put(17, "17_sending_otp_by_mail_with_url_link");
		pfn.put(42, "42_confirm_otp_to_register_account");
		pfn.put(43, "43_confirm_otp_to_reset_password");
		pfn.put(49, "49_softkey_will_expire");
		pfn.put(50, "50_timestamp_quota_will_expire");
		pfn.put(54, "54_requested_certificate_issued");
		pfn.put(55, "55_smartcard_renewal_invitation");
		pfn.put(56, "56_general_confirmtion_with_sms_otp");
		pfn.put(57, "57_new_telephone_number_confirmation_with_sms_otp");
		pfn.put(58, "58_restoration_code_by_sms");
		pfn.put(59, "59_changed_mobile_phone_number");
		pfn.put(60, "60_login_permissions_verification");
		pfn.put(61, "61_signature_contingent_invitation");
		pfn.put(65, "65_certificate_signing_request");
		pfn.put(66, "66_softkey_download_link");
		pfn.put(67, "67_requested_certificate_rejected");
		pfn.put(68, "68_general_confirmation_with_mail_otp");
		patternFileNames2 = Collections.unmodifiableMap(pfn);
		// The type id set is a view of the same map's keys, so this group supports exactly the
		// types that have a template file name.
		patternTypeIds = Collections.unmodifiableSet(pfn.keySet());
	}

	
	/**
	 * Constructor.
	 * @param serverContext The server context.
	 */
	SecSignIdEmailGroup(final RequestContext serverContext)
	{
		super(serverContext);
	}
	
	@Override
	protected Set<Integer> getPatternTypeIds()
	{
		return SecSignIdEmailGroup.patternTypeIds;
	}
	
	@Override
	protected String getDisplayName()
	{
		return "SecSign ID Default EMail Group";
	}
	
	@Override
	protected String getGroupName()
	{
		return "SecSignIDDefaultEMailGroup";
	}
	
	@Override
	public int getGroupType()
	{
		return 2;
	}
	
	@Override
	protected RecipientData configurePattern(final RecipientData recipientData)
	{
		RecipientData.Role role;
		// The sort index decides the role: 60 maps to the admin role, every other value to the
		// SecSign ID user role.
		switch (recipientData.getSortIndex()) {
			case 60:
				/* Pattern for an admin. */
				role = RecipientData.Role.ADMIN;
				break;
			default:
				/* Default role for a SecSign ID user. */
				role = RecipientData.Role.SECSIGNID;
		}
		recipientData.setRole(role);
		return recipientData;
	}
	
	@Override
	protected RecipientData newPattern()
	{
		return new RecipientData();
	}
}
