/*
 * Collects fully qualified REST method names into string arrays, each array grouping operations of
 * one area: user detail reads, person and profile updates, form and form instance details,
 * creation of form parts, and signature portal automatic signature positions. Every array is a
 * constant of the interface and is read elsewhere by its name.
 */
package welroren.secsignersigg;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written below add nothing and each array is reachable as RestMethodNames.name.
 */
public interface RestMethodNames {

	/**
	 * Holds 29 entries on the SecSignId resource, one for each user detail section;
	 * getUsersSignatureImages and getUserShippingAddress belong here even though they lack the
	 * getUserDetails prefix. The trailing comma after the last entry is legal in a Java array
	 * initializer.
	 */
	static final String[] userDetailsMethods = new String[] { 
		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode",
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
		};
	/**
	 * Unlike updatePersonDataMethods and deleteUserContactMethods below, this pair lists only the
	 * SecSignId variants, combining an update and a delete of person data.
	 */
	static final String[] userPersonDataMethods = new String[] { 
		"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
		"welroren.secsignid.rest.v1.SecSignId.deleteUserContact"
	};
	static final String[] userIdProfileMethods = new String[] { 
		"welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
		"welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber"
	};
	/**
	 * Names the same operation on two resources, User and SecSignId, so either class name matches.
	 */
	static final String[] updatePersonDataMethods = new String[] { 
		"welroren.secsignid.rest.v1.User.updateUserPersonData",
		"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"
	};
	/**
	 * Like updatePersonDataMethods, this lists the contact deletion for both the SecSignId and the
	 * User resource.
	 */
	static final String[] deleteUserContactMethods = new String[] { 
		"welroren.secsignid.rest.v1.SecSignId.deleteUserContact",
		"welroren.secsignid.rest.v1.User.deleteUserContact"
	};
	/**
	 * Shares the FormComponent and Field detail entries with formDetailsMethods and adds the form
	 * instance and form field value reads.
	 */
	static final String[] formInstanceDetailsMethods = new String[] { 
		"welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails",
		"welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails",
		"welroren.secsignid.rest.v1.Field.getFieldDetails",
		"welroren.secsignid.rest.v1.FormFieldValue.getFormFieldValueDetails"
	};
	
	/**
	 * Lists the details of a form definition with its components and fields, with no instance
	 * data.
	 */
	static final String[] formDetailsMethods = new String[] { 
		"welroren.secsignid.rest.v1.Form.getFormDetails",
		"welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails",
		"welroren.secsignid.rest.v1.Field.getFieldDetails"
	};

	/**
	 * The methods that create a Form, FormComponent, Field or Component.
	 */	
	static final String[] createMethods = new String[] {
		"welroren.secsignid.rest.v1.Form.createForm",
		"welroren.secsignid.rest.v1.FormComponent.createFormComponent",
		"welroren.secsignid.rest.v1.Field.createField",
		"welroren.secsignid.rest.v1.Component.createComponent",
	};
	/**
	 * These names live in the signatureportal.v1 package rather than rest.v1, so a prefix test on
	 * rest.v1 would not match them.
	 */
	static final String[] signaturePortalAutoSigPosMethods = new String[] { 
			"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
			"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails"
	};
	}
