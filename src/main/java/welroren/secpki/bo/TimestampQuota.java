/*
 * Holds a timestamp quota for one authenticated user: a total, the remaining amount, and an
 * optional validity window. validate requires the user id and both counts, and throws at the first
 * one that is null.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class TimestampQuota extends BusinessObject
{
	private static final long serialVersionUID = 20211116001L;
	private static final String[] attributeNames =
	{
		"AuthUserIdId",
		"ValidFrom",
		"ValidUntil",
		"TotalQuota",
		"RemainingQuota"
	};

	private Long authUserIdId;
	private Date validFrom;
	private Date validUntil;
	private Long totalQuota;
	private Long remainingQuota;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// The dates may be null, and neither they nor the two counts are compared with each other
		// here. A remaining count above the total, a from date after the until date, and zero or
		// negative counts all pass.
		if(this.getAuthUserIdId() == null)
		{
			throw new LengthLimitException(this, "AuthUserIdId", BoErrorType.REQUIRED);
		}
		if(this.getTotalQuota() == null)
		{
			throw new LengthLimitException(this, "TotalQuota", BoErrorType.REQUIRED);
		}
		if(this.getRemainingQuota() == null)
		{
			throw new LengthLimitException(this, "RemainingQuota", BoErrorType.REQUIRED);
		}
	}
	public Long getAuthUserIdId()
	{
		return authUserIdId;
	}
	public void setAuthUserIdId(Long authUserId)
	{
		authUserIdId = authUserId;
	}
	public Date getValidFrom()
	{
		return validFrom;
	}
	public void setValidFrom(Date validFrom_)
	{
		validFrom = validFrom_;
	}
	public Date getValidUntil()
	{
		return validUntil;
	}
	public void setValidUntil(Date validUntil_)
	{
		validUntil = validUntil_;
	}
	public Long getTotalQuota()
	{
		return totalQuota;
	}
	public void setTotalQuota(Long total)
	{
		totalQuota = total;
	}
	public Long getRemainingQuota()
	{
		return remainingQuota;
	}
	public void setRemainingQuota(Long remaining)
	{
		remainingQuota = remaining;
	}
}
