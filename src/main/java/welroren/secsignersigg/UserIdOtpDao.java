/*
 * Stores one-time passwords in UserIdOtp rows and removes them. saveOtpIfUnused checks the OTP
 * value before createOtp inserts it, so a value already stored for any user is refused.
 * deleteByUserId first detaches and deletes the UserContingentSU rows that a user's OTP rows point
 * to, and then deletes the OTP rows themselves.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserContingentSU;
import welroren.user.bo.UserIdOtp;

public class UserIdOtpDao extends BaseDao<UserIdOtp>
{
	public UserIdOtpDao(RequestContext ctx, DaoConfig session)
	{
		super(ctx, session);
	}

	@Override
	protected UserIdOtp createBo()
	{
		return new UserIdOtp();
	}

	/**
	 * Matches every row holding this OTP value. An SQLException is logged and rethrown as
	 * SecSignerException with the driver message appended.
	 */
	@NotNull
	public List<UserIdOtp> findByOtp(String otp, Connection conn) throws SecSignerException
	{
		UserIdOtp otpToSearch = new UserIdOtp();
		otpToSearch.setOtp(otp);
		try
		{
			return findByExample(otpToSearch, conn);
		}
		catch (SQLException e)
		{
			Logger.logException(e);
			throw new SecSignerException("Could not find the Otp" + e.getMessage());
		}
	}

	/**
	 * Contingent rows are handled first because the OTP rows reference them. The returned count
	 * covers only the deleted OTP rows.
	 */
	public long deleteByUserId(Long userIdId, Connection conn) throws SecSignerException, SQLException
	{
		if (userIdId == null)
		{
			throw new SecSignerException("A userIdId must be provided when deleting otps");
		}
		UserIdOtp selectBo = new UserIdOtp();
		selectBo.setUserIdId(userIdId);

		deleteContingentSUs(findByExample(selectBo, conn), conn);

		return delete(selectBo, conn);
	}

	/**
	 * Update and then delete SU Items from UserContingentSU table.
	 * 
	 * @param arg_oldUsers
	 * @param arg_con
	 * @throws welroren.secsignersigg.SecSignerException
	 * @throws java.sql.SQLException
	 */
	public void deleteContingentSUs(List<UserIdOtp> arg_oldUsers, Connection arg_con)
			throws SecSignerException, SQLException
	{
		if (arg_oldUsers == null || arg_oldUsers.isEmpty())
		{
			return;
		}

		// whereBo holds no values but lists userContingentSUId as an attribute to write as null.
		// It is passed to updateBo with each old row to clear that reference before the referenced
		// contingent row is deleted.
		UserIdOtp whereBo = new UserIdOtp();
		whereBo.setUpdateNullAttributes(new String[] { "userContingentSUId" });

		UserContingentSuDao dao = new UserContingentSuDao(context, session);
		for (UserIdOtp oldBo : arg_oldUsers)
		{
			// Rows without a contingent reference need no change.
			if (oldBo.getUserContingentSUId() != null)
			{
				try
				{
					updateBo(whereBo, oldBo, arg_con);
				}
				catch (BoException e)
				{
					Logger.logException(e);
					throw new SecSignerException("Can't update UserIdOtp FK to UserContingentSU");
				}

				UserContingentSU whatBo = new UserContingentSU();
				whatBo.setUserContingentSUId(oldBo.getUserContingentSUId());
				long rowsAffected = dao.delete(whatBo, arg_con);
				// Exactly one deleted row is required. Zero or several rows abort with an
				// exception, and rows already handled earlier in the loop stay changed on this
				// connection.
				if (rowsAffected != 1)
				{
					throw new SecSignerException("Can't delete UserIdOtp because the deletion of UserContingentSU with ID " + oldBo.getUserContingentSUId() + " affected " + rowsAffected + " rows instead of 1.");
				}
			}
		}
	}

	/**
	 * Checks that the otp is not used yet. If the otp is already in table userIdOtp, false is returned.
	 * Otherwise, another entry is made in the table and true is returned.
	 * 
	 * @param otp
	 * @param userIdId
	 * @param usecase
	 * @param orgId
	 * @param userIdMail
	 * @param previousContingentSU
	 * @param con
	 * @return
	 * @throws welroren.secsignersigg.SecSignerException
	 * @throws java.sql.SQLException
	 * @throws welroren.secsignersigg.LengthLimitException
	 */
	public boolean saveOtpIfUnused(String otp, Long userIdId, Long usecase, Long orgId, String userIdMail,
			Long previousContingentSU, Connection con)
			throws SecSignerException, SQLException, LengthLimitException
	{
		// Check if otp is provided
		if (StringUtil.isNullOrEmpty(otp))
		{
			// A null or empty OTP is refused without touching the database.
			return false;
		}
		List<UserIdOtp> userIdList = findByOtp(otp, con);

		// The OTP is written only when no row for any user holds the same value.
		if (userIdList.isEmpty())
		{
			Logger.logTrace("This otp is not taken. Attempts to write otp + useridid + usecase to the database.");
			createOtp(otp, userIdId, usecase, orgId, userIdMail, previousContingentSU, con);
			Logger.logTrace("Otp was successfully written to the database for :" + userIdId);
			return true;
		}
		Logger.logTrace("Failed to write otp to the DB. It is already in use for another user.");
		return false;
	}

	/**
	 * Builds a row stamped with the current time and inserts it. previousContingentSU may be null,
	 * which leaves the row without a contingent reference.
	 */
	public UserIdOtp createOtp(String otp, Long userIdId, Long usecase, Long orgId, String userIdMail,
			Long previousContingentSU, Connection con)
			throws SecSignerException, SQLException, LengthLimitException
	{
		UserIdOtp user2Save;
		user2Save = new UserIdOtp();
		user2Save.setUserIdId(userIdId);
		user2Save.setUsecase(usecase);
		user2Save.setOtp(otp);
		user2Save.setDateCreated(new Date());
		user2Save.setOrgId(orgId);
		user2Save.setEmail(userIdMail);
		user2Save.setUserContingentSUId(previousContingentSU);
		insert(user2Save, con);
		return user2Save;
	}

	@Override
	public void insert(BusinessObject bo, Connection con) throws LengthLimitException, SecSignerException, SQLException
	{
		// Inserts go through saveBoFlagged with the flag false instead of the inherited insert.
		this.saveBoFlagged(bo, con, false);
	}

}
