package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserIdTrustedId;

public class UserIdTrustedIdDao extends BaseDao<UserIdTrustedId>
{

	public UserIdTrustedIdDao(RequestContext ctx, DaoConfig session)
	{
		super(ctx, session);
	}

	@Override
	protected UserIdTrustedId createBo()
	{
		return new UserIdTrustedId();
	}

	/**
	 * Generate a random, unused trusted ID for a user (base64 format), replace the user's old trusted IDs
	 * with it in the data base and return it.
	 * 
	 * @param userAgent
	 * @param useridid
	 * @param con
	 * @return
	 * @throws java.sql.SQLException
	 * @throws welroren.secsignersigg.LengthLimitException
	 * @throws welroren.secsignersigg.SecSignerException
	 */
	public String generateTrustedId(String userAgent, Long useridid, Connection con)
			throws SQLException, LengthLimitException, SecSignerException
	{
		// 30 bytes
		// get trusted ID so that we can remember the user when login process is started
		byte[] trustedIdPlain;
		String trustedIdBase64 = "";
		boolean trustedIdIsunused = false;
		while (!trustedIdIsunused)
		{
			trustedIdPlain = OidcTokenManager.generateRandomBytes(30);
			trustedIdBase64 = new String(Base64Codec.encode(trustedIdPlain, false), StandardCharsets.UTF_8);
			// Test if unique

			if (findByTrustedId(trustedIdBase64, con).isEmpty())
			{
				trustedIdIsunused = true;
				Logger.logTrace("Found a free trustedId that can be used for '" + useridid + "'");
			}
		}
		// delete the old entries of this user
		UserIdTrustedId dummyAgForReset = new UserIdTrustedId();
		dummyAgForReset.setUserIdId(useridid);

		// This deletes by userIdId alone, before the trusted ID is set on the same object, which
		// is then reused for the insert.
		deleteByBo(dummyAgForReset, con);
		Logger.logTrace("Deleted old trustedId entries for the user :" + useridid);

		dummyAgForReset.setTrustedId(trustedIdBase64);
		dummyAgForReset.setUserAgent(userAgent);
		insert(dummyAgForReset, con);
		Logger.logTrace("Saved the new trustedId for the user: " + useridid);

		return trustedIdBase64;

	}

	public @NotNull List<UserIdTrustedId> findByTrustedId(String trustedIdBase64, Connection con) throws SQLException
	{
		UserIdTrustedId pKeytobeSearched = new UserIdTrustedId();
		pKeytobeSearched.setTrustedId(trustedIdBase64);
		return findByExample(pKeytobeSearched, con);
	}

	@Override
	public void insert(BusinessObject bo, Connection con) throws LengthLimitException, SecSignerException, SQLException
	{
		this.saveBoFlagged(bo, con, false);
	}

}
