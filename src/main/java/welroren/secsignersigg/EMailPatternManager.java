package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welroren.bo.EMailPattern;

public class EMailPatternManager extends BaseDao<EMailPattern> {

	public EMailPatternManager(RequestContext context, DaoConfig secSignerThread) {
		super(context, secSignerThread);
	}

	@Override
	protected EMailPattern createBo() {
		return new EMailPattern();
	}

	/**
	 * Flags the old pattern as modified before the shared replace logic runs.
	 */
	@Override
	public long update(BusinessObject oldBo, BusinessObject newBo, Connection conn) throws SecSignerException, SQLException, BoException, LengthLimitException {

		((EMailPattern) oldBo).setModified(Boolean.TRUE);

		return super.update(oldBo, newBo, conn);
	}

	public void saveAll(
			Iterator<? extends BusinessObject> updateBos,
			Iterator<? extends BusinessObject> insertBos,
			Connection conn
	) throws LengthLimitException, SecSignerException, SQLException {

		// Every updated pattern is flagged as modified before saving; inserted patterns are passed
		// on unchanged.
		List<EMailPattern> orgList = new ArrayList<>();
		while (updateBos.hasNext()) {
			EMailPattern temp = (EMailPattern)updateBos.next();
			temp.setModified(Boolean.TRUE);
			orgList.add(temp);

		}
		for (EMailPattern pattern : orgList) {
			updateBoDefault(pattern, conn);
		}
		while (insertBos.hasNext()) {
			BusinessObject bo = insertBos.next();
			saveBoFlagged(bo, conn, bo.isSingleKey());
		}
	}
	
	/**
	 * Get the email pattern by email pattern id.
	 *
	 * @param emailPatternId
	 *            The email pattern id.
	 * @param orgId
	 *            Org, the pattern belongs to
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SecSignerException
	 *             An error occurred while getting the email pattern object from
	 *             the database.
	 * @throws SQLException
	 */
	public EMailPattern findPatternById(Long emailPatternId, Long orgId, Connection conn) throws SecSignerException, SQLException {
		if (emailPatternId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern id. EmailPatternId is null.");
		if (orgId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern id. OrgID is null.");

		// The org is part of the example, so a pattern ID from another org finds nothing.
		EMailPattern emailPattern = new EMailPattern();
		emailPattern.setOrgId(orgId);
		emailPattern.setId(emailPatternId);

		List<EMailPattern> results = findByExample(emailPattern, conn);
		if (results.isEmpty())
			return null;
		// More than one match is treated as an error, not resolved by picking one.
		if (results.size() > 1)
			throw new SecSignerException(
					"Found " + results.size() + " entries for email pattern with ID '" + emailPatternId
							+ "' in org with ID '" + orgId + "'. Must be exactly 1!");
		return results.get(0);
	}

	/**
	 * Get the email patterns of an org
	 *
	 * @param orgId
	 *            Id of the org, for which patterns should exist
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SecSignerException
	 *             An error occurred while getting the email pattern object from
	 *             the database.
	 * @throws SQLException
	 */
	public List<EMailPattern> findPatternsByOrg(Long orgId, Connection conn) throws SecSignerException, SQLException {
		if (orgId == null)
			throw new SecSignerException("Cannot get email pattern for org. OrgID is null.");

		EMailPattern emailPattern = new EMailPattern();
		emailPattern.setOrgId(orgId);
		return findByExample(emailPattern, conn);
	}

	/**
	 * Get the email patterns of given type.
	 *
	 * @param orgId
	 *            The organization which mails should be searched
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SecSignerException
	 *             An error occurred while getting the email pattern object from
	 *             the database.
	 * @throws SQLException
	 */
	public List<EMailPattern> findPatternsByType(int emailPttrnTypeId, Long orgId, Connection conn)
			throws SecSignerException, SQLException {
		// The group is not filtered, so patterns of all email groups in the org are returned.
		if (orgId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern type. OrgID is null.");

		EMailPattern emailPattern = new EMailPattern();
		emailPattern.setOrgId(orgId);
		emailPattern.setEMailPttrnTypeId(Integer.valueOf(emailPttrnTypeId));
		return findByExample(emailPattern, conn);
	}

	/**
	 * Get the email patterns of given type and email group.
	 *
	 * @param emailPttrnTypeId
	 *            The email pattern type id.
	 * @param emailGroupId
	 *            The email group id.
	 * @param orgId
	 *            Org, the mail pattern belongs to
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SecSignerException
	 *             An error occurred while getting the email pattern object from
	 *             the database.
	 * @throws SQLException
	 */
	public List<EMailPattern> findPatternsByTypeAndGroup(int emailPttrnTypeId, Long emailGroupId, Long orgId,
			Connection conn) throws SecSignerException, SQLException {
		if (orgId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern type. OrgID is null.");
		if (emailGroupId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern type. EMailGroupId is null.");

		EMailPattern emailPattern = new EMailPattern();
		emailPattern.setOrgId(orgId);
		emailPattern.setEMailGroupId(emailGroupId);
		emailPattern.setEMailPttrnTypeId(Integer.valueOf(emailPttrnTypeId));
		return findByExample(emailPattern, conn);
	}

    /**
     * Get the first email pattern of given type.
     *
     * @param emailPttrnTypeId
     *            The email pattern type id.
     * @param orgId
     *            Org, the mail pattern belongs to
     * @param conn
     *            The SQL connection.
     * @return The email pattern object.
     * @throws SecSignerException
     *             An error occurred while getting the email pattern object from
     *             the database.
     * @throws SQLException
     */
    public EMailPattern findFirstPatternByType(int emailPttrnTypeId, Long orgId, Connection conn)
			throws SecSignerException, SQLException {
        if (orgId == null)
            throw new SecSignerException("Cannot get email pattern for email pattern type. OrgID is null.");

        EMailPattern emailPattern = new EMailPattern();
        emailPattern.setOrgId(orgId);
        emailPattern.setEMailPttrnTypeId(Integer.valueOf(emailPttrnTypeId));
        List<EMailPattern> mailPatterns = findByExample(emailPattern, conn);
        // Which pattern is first depends on the order of the query result.
        if (!mailPatterns.isEmpty())
            return mailPatterns.get(0);
        return null;
    }

	/**
	 * Get the email pattern of given type, language and email group.
	 *
	 * @param emailPttrnTypeId
	 *            The email pattern type id.
	 * @param languageId
	 *            The language in which to get the email pattern.
	 * @param emailGroupId
	 *            The email group id.
	 * @param orgId
	 *            Org, the mail pattern belongs to
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SecSignerException
	 *             An error occurred while getting the email pattern object from
	 *             the database.
	 * @throws SQLException
	 */
	public EMailPattern getPatternByTypeAndLanguage(int emailPttrnTypeId, int languageId, Long emailGroupId, Long orgId,
			Connection conn) throws SecSignerException, SQLException {
		if (orgId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern type. OrgId is null.");
		if (emailGroupId == null)
			throw new SecSignerException("Cannot get email pattern for email pattern type. EMailGroupId is null.");

		EMailPattern emailPattern = new EMailPattern();
		emailPattern.setOrgId(orgId);
		emailPattern.setEMailGroupId(emailGroupId);
		emailPattern.setEMailPttrnTypeId(Integer.valueOf(emailPttrnTypeId));
		emailPattern.setLanguageId(Long.valueOf(languageId));

		List<EMailPattern> emailPatternList = findByExample(emailPattern, conn);

		// Not found and duplicate matches are told apart by error codes 2 and 115.
		if (emailPatternList.isEmpty())
			throw new SecSignerException(2, "Could not find instance of email pattern with email pattern type ID '" + emailPttrnTypeId + "' and language ID '" + languageId + "' for email group ID '" + emailGroupId + "' in database.");
		if (emailPatternList.size() != 1)
			throw new SecSignerException(115,
					"Found " + emailPatternList.size() + " entries of email pattern in database for email pattern type ID '" + emailPttrnTypeId + "' and language ID '" + languageId + "' for email group ID '" + emailGroupId + "'.");

		return emailPatternList.get(0);
	}

	/**
	 * Get the email patterns in the email group.
	 *
	 * @param emailGroupId
	 *            The email group id.
	 * @param orgId
	 *            Org, the mail pattern belongs to
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SQLException
	 * @throws SecSignerException
	 *             The error occurred while getting the required object.
	 */
	public List<EMailPattern> findPatternsByGroup(Long emailGroupId, Long orgId, Connection conn)
			throws SQLException, SecSignerException {
		// Null type and oldFormat true mean every pattern of the group, old format ones included.
		return findPatternsInGroup(emailGroupId, null, true, orgId, conn);
	}

	/**
	 * Get the email patterns in the email group.
	 *
	 * @param emailGroupId
	 *            The email group id.
	 * @param emailPttrnTypeId
	 *            The email pattern type id. Null means all pattern types.
	 * @param oldFormat
	 *            <tt>true</tt> for reading a given old format patterns for
	 *            backward compatibility, <tt>false</tt> for only searching for
	 *            the non-old format pattern of the given email pattern type in
	 *            the given language.
	 * @param orgId
	 *            Org, the mail pattern belongs to
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SQLException
	 * @throws SecSignerException
	 *             The error occurred while getting the required object.
	 */
	public List<EMailPattern> findPatternsInGroup(Long emailGroupId, Long emailPttrnTypeId, boolean oldFormat, Long orgId,
			Connection conn) throws SQLException, SecSignerException {
		return queryPatterns(orgId, emailGroupId, emailPttrnTypeId, null, oldFormat, conn);
	}

	/**
	 * Get the email patterns in the email group.
	 *
	 * @param emailGroupId
	 *            The email group id.
	 * @param emailPttrnTypeId
	 *            The email pattern type id. Null means all pattern types.
	 * @param languageId
	 *            The language in which to get the email pattern.
	 * @param oldFormat
	 *            <tt>true</tt> for reading a given old format patterns for
	 *            backward compatibility, <tt>false</tt> for only searching for
	 *            the non-old format pattern of the given email pattern type in
	 *            the given language.
	 * @param orgId
	 *            Org, the mail pattern belongs to
	 * @param conn
	 *            The SQL connection.
	 * @return The email pattern object.
	 * @throws SQLException
	 * @throws SecSignerException
	 *             The error occurred while getting the required object.
	 */
	public List<EMailPattern> findPatternsInGroupByType(Long emailGroupId, Long emailPttrnTypeId, int languageId,
			boolean oldFormat, Long orgId, Connection conn) throws SQLException, SecSignerException {
		// The int language ID is boxed, so queryPatterns always filters by language here.
		return queryPatterns(orgId, emailGroupId, emailPttrnTypeId, Long.valueOf(languageId), oldFormat, conn);
	}

	/**
	 * Null type or language leaves that field out of the example, so it is not filtered.
	 */
	private final List<EMailPattern> queryPatterns(Long orgId, Long emailGroupId, Long emailPttrnTypeId,
			Long languageId, boolean oldFormat, Connection conn) throws SQLException, SecSignerException {
		if (orgId == null)
			throw new SecSignerException("Cannot get email pattern of email group. OrgID is null.");
		if (emailGroupId == null)
			throw new SecSignerException("Cannot get email pattern of email group. EMailGroupId is null.");

		EMailPattern pattern = new EMailPattern();
		pattern.setOrgId(orgId);
		pattern.setEMailGroupId(emailGroupId);
		if (languageId != null)
			pattern.setLanguageId(languageId);
		if (emailPttrnTypeId != null)
			pattern.setEMailPttrnTypeId(Integer.valueOf(emailPttrnTypeId.intValue()));

		// Removing this fully set example with oldFormat false limits the result to patterns not
		// in the old format; the other fields seem to only fill the required columns of the
		// subquery.
		if (!oldFormat) {
			EMailPattern patternParent = new EMailPattern();
			patternParent.setOrgId(Long.valueOf(1));
			patternParent.setId(Long.valueOf(1));
			patternParent.setEMailGroupId(Long.valueOf(1));
			patternParent.setEMailPttrnTypeId(Integer.valueOf(1));
			patternParent.setDescription("");
			patternParent.setSubject("");
			patternParent.setLanguageId(Long.valueOf(1));
			patternParent.setOldFormat(Boolean.valueOf(false));
			pattern.remove(patternParent);
		}

		return findByExample(pattern, conn);
	}
}
