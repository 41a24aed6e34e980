/*
 * Records a TLS session by its name bytes, an integer stored as its hash, the owning user and
 * organisation, and the time of last use. validate requires the hash, user id, name bytes and
 * last-use time, and leaves orgId optional.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class TLSSession extends BusinessObject
{
	private static final long serialVersionUID = 20170424001L;
	private Integer hashUrlSessionName;
	private Long userIdId;
	private Long orgId;
	/**
	 * Stored and returned as the same array, without a copy, so callers share it.
	 */
	private byte [] urlSessionName;
	private Date lastUse;

	private static final String[] attributeNames =
	{
		"HashUrlSessionName",
		"UserIdId",
		"OrgId",
		"UrlSessionName",
		"LastUse"
	};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// Checks run in this order and throw a REQUIRED LengthLimitException at the first null. An
		// empty name array passes, since only null is tested.
		if(this.getHashUrlSessionName() == null )
		{
			throw new LengthLimitException(this, "HashUrlSessionName", BoErrorType.REQUIRED);
		}
		if(this.getUserIdId() == null )
		{
			throw new LengthLimitException(this, "UserIdId", BoErrorType.REQUIRED);
		}
		if(this.getUrlSessionName() == null )
		{
			throw new LengthLimitException(this, "UrlSessionName", BoErrorType.REQUIRED);
		}
		if(this.getLastUse() == null )
		{
			throw new LengthLimitException(this, "LastUse", BoErrorType.REQUIRED);
		}
	}

	public Integer getHashUrlSessionName()
	{
		return hashUrlSessionName;
	}
	public Long getUserIdId()
	{
		return userIdId;
	}
	public void setUserIdId(Long userIdId_)
	{
		userIdId = userIdId_;
	}
	public void setOrgId(Long orgId_)
	{
		orgId = orgId_;
	}
	public byte[] getUrlSessionName()
	{
		return urlSessionName;
	}
	public void setUrlSessionName(byte[] urlSessionName_)
	{
		urlSessionName = urlSessionName_;
	}
	public Date getLastUse()
	{
		return lastUse;
	}

	public void setHashUrlSessionName(Integer hashUrlSessionName) {
		this.hashUrlSessionName = hashUrlSessionName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setLastUse(Date lastUse) {
		this.lastUse = lastUse;
	}
}
