/*
 * Combines the fields of a soft signing unit, without its key, certificate or password fields,
 * with a first name, last name and e-mail address. It declares its id name as SoftSignUnitID,
 * answers false to isSingleKey, and has no validate of its own. Each field has a plain getter and
 * setter matched to a name in attributeNames.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class SoftSignUnitIdProf extends BusinessObject
{
	/**
	 * No id entry appears here; getIdName supplies the id's name instead. The lowercase firstname
	 * and lastname match the getter names getFirstname and getLastname, not the field names.
	 */
	private static final String[] attributeNames =
		{
			"orgId",
			"userIdID",
			"CertProfileId",
			"holder",
			"authPwdIsInitial",
			"authPwdDateChanged",
			"CertValidNotAfter",
			"CertValidNotBefore",
			"Active",
			"isSeal",
			"ActivationDate",
			"procedureName",
			"firstname",
			"lastname",
			"emailAddress"
		};
	private static final long serialVersionUID = 20240423001L;
	private String holder;
	private Boolean active;
	private Date certValidNotAfter;
	private Date certValidNotBefore;
	private Boolean isSeal;
	private Boolean authPwdIsInitial;
	private Date authPwdDateChanged;
	private Date activationDate;
	private String procedureName;
	private Long orgId;
	private Long userIdId;
	private Long certProfileId;
	private String firstName;
	private String lastName;
	private String  emailAddress;

	@Override
	public String getIdName()
	{
		// Reports SoftSignUnitID as the name of this object's id, in place of the base class's own
		// choice.
		return "SoftSignUnitID";
	}

	@Override
	public boolean isSingleKey()
	{
		// Returns false in place of the base answer, alongside the id name given above.
		return false;
	}
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	/**
	 * Several setters sit apart from their getters, but every one of the fifteen fields has both.
	 */
	public void setUserIdId( Long userIdId )
	{
		this.userIdId = userIdId;
	}
	public void setCertProfileId(Long certProfileId_)
	{
		this.certProfileId = certProfileId_;
	}
	public String getHolder()
	{
		return holder;
	}
	public Long getOrgId()
	{
		return orgId;
	}
	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
	public Long getUserIdId()
	{
		return userIdId;
	}
	public Date getActivationDate()
	{
		return activationDate;
	}
	public void setActive(Boolean value)
	{
		active = value;
	}
	public Boolean getActive()
	{
		return active;
	}
	public Date getCertValidNotAfter()
	{
		return certValidNotAfter;
	}
	public Date getCertValidNotBefore()
	{
		return certValidNotBefore;
	}
	public String getProcedureName()
	{
		return procedureName;
	}
	@Override
	public String toString()
	{
		// Prints only the holder, the seal and password-change state, and the person fields. Dates
		// print through Date.toString, and nulls print as null.
		return "holder=" + holder +
			", isSeal=" + isSeal +
			", authPwdIsInitial=" + authPwdIsInitial +
			", authPwdDateChanged=" + authPwdDateChanged +
			"first name = " + firstName +
			", last name = " + lastName +
			", e-mail=" + emailAddress;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	public Boolean getAuthPwdIsInitial() {
		return authPwdIsInitial;
	}

	public void setAuthPwdIsInitial(Boolean authPwdIsInitial) {
		this.authPwdIsInitial = authPwdIsInitial;
	}

	public Date getAuthPwdDateChanged() {
		return authPwdDateChanged;
	}

	public void setAuthPwdDateChanged(Date authPwdDateChanged) {
		this.authPwdDateChanged = authPwdDateChanged;
	}

	public void setCertValidNotAfter(Date certValidNotAfter) {
		this.certValidNotAfter = certValidNotAfter;
	}

	public void setCertValidNotBefore(Date certValidNotBefore) {
		this.certValidNotBefore = certValidNotBefore;
	}

	public Boolean getIsSeal() {
		return isSeal;
	}

	public void setIsSeal(Boolean isSeal) {
		this.isSeal = isSeal;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public String getFirstname() {
		return firstName;
	}

	public void setFirstname(String firstName) {
		this.firstName = firstName;
	}

	public String getLastname() {
		return lastName;
	}

	public void setLastname(String lastName) {
		this.lastName = lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
