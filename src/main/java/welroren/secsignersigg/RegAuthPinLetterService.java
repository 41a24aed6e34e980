/*
 * Reads, deletes and fills in registration authority PIN letters stored through BaseDao, always
 * scoping each letter to an organization id. getPinLetterForOrg is the guarded lookup that
 * generatePinLetter reuses. deletePinLetter clears the letter's pattern rows through Dialogs
 * before removing the letter. generatePinLetter maps each pattern row of the letter to a
 * replacement value and writes the values into the stored PDF with PdfDocumentWriter, returning
 * the resulting bytes with the letter's file name.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

public class RegAuthPinLetterService extends BaseDao<RegAuthPinLetter> {

    public RegAuthPinLetterService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected RegAuthPinLetter createBo() {
        return new RegAuthPinLetter();
    }

    public RegAuthPinLetter getPinLetterForOrg(Long pinLetterId, Long orgId, Connection dbConn)
            throws SQLException, SecSignerException {
        // Null ids fail with NullPointerException before any database access; a missing letter and
        // a letter of another organization both become SecSignerException.
        Objects.requireNonNull(pinLetterId, "Cannot get reg authority pin letter. PinLetterId is null.");
        Objects.requireNonNull(orgId, "Cannot get reg authority pin letter. OrgId is null.");

        RegAuthPinLetter pinLetter = getById(pinLetterId, dbConn);
        if (pinLetter == null) {
            throw new SecSignerException("Reg authority pin letter with ID '" + pinLetterId + "' not found.");
        }

        if (!SoapUtils.equalsNullSafe((Object) orgId, (Object) pinLetter.getOrgId())) {
            throw new SecSignerException(
                    "Reg authority pin letter with ID '" + pinLetterId + "' belongs to a different org.");
        }
        return pinLetter;
    }

    public List<RegAuthPinLetter> getPinLettersByOrg(Long orgId, Connection dbConn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get list of reg authority pin lettern. OrgId is null.");

        // This is a query by example: only orgId is set on the probe, so all of that
        // organization's letters match.
        RegAuthPinLetter search = new RegAuthPinLetter();
        search.setOrgId(orgId);
        return findByExample(search, dbConn);
    }

    /**
     * Returns what BaseDao.delete reports. An absent letter gives 0 without touching the pattern
     * rows.
     */
    public long deletePinLetter(Long pinLetterId, Long orgId, Connection dbConn) throws SecSignerException, SQLException {
        Objects.requireNonNull(pinLetterId, "Cannot delete reg authority pin letter. PinLetterId is null.");
        Objects.requireNonNull(orgId, "Cannot delete reg authority pin letter. OrgId is null.");

        // The pattern rows are deleted before the letter itself so that none remain pointing to
        // it. The letter's organization is checked first, so a wrong orgId removes nothing.
        RegAuthPinLetter existing = getById(pinLetterId, dbConn);
        if (existing == null || !SoapUtils.equalsNullSafe((Object) orgId, (Object) existing.getOrgId())) {
            return 0;
        }
        Dialogs pinLetterPatternDao = new Dialogs(context, session);
        pinLetterPatternDao.deleteByPinLetterId(pinLetterId, dbConn);
        
        // The delete also matches on id and orgId together, so it repeats the ownership rule.
        RegAuthPinLetter search = new RegAuthPinLetter();
        search.setId(pinLetterId);
        search.setOrgId(orgId);
        return delete(search, dbConn);
    }

    public DocumentContent generatePinLetter(Long pinLetterId, Long userIdId, String serialNumber, String secret,
            Long orgId, Connection dbConn) throws SQLException, SecSignerException {
        // The ownership check runs before userIdId is checked, so a null userIdId is reported only
        // after a letter was found.
        RegAuthPinLetter pinLetter = getPinLetterForOrg(pinLetterId, orgId, dbConn);

        Objects.requireNonNull(userIdId, "Cannot get reg authority pin letter with replace pattern. UserIdId is null.");

        // Starts with the stored bytes, which are returned unchanged when the letter has no
        // pattern rows.
        DocumentContent docContent = new DocumentContent(pinLetter.getPinLetter(), pinLetter.getFileName());

        IdProfileDao idProfileDao = new IdProfileDao(context, session);
        // The user's id profile, as a column-to-value map, feeds patterns whose column name is
        // none of the fixed keywords.
        Map<String, Object> idProfilePatterns = BaseDao
                .getBoAsMap(idProfileDao.findByUserIdId(userIdId, dbConn));

        Dialogs pinLetterPatternDao = new Dialogs(context, session);
        List<RegAuthLttrPttrn> pinLetterPatterns = pinLetterPatternDao.findByPinLetterId(pinLetter.getId(), dbConn);
        if (!pinLetterPatterns.isEmpty()) {
            Map<String, String> text2Replaces = new HashMap<>();

            for (RegAuthLttrPttrn pattern : pinLetterPatterns) {
                // Column names choose the value case-insensitively: empty gives null, pin the
                // secret, serialno the serial number, date today's date in the default locale's
                // long format, and anything else the matching profile column, or null if it is
                // absent. For example, a row with column "PIN" maps its pattern name to secret. A
                // repeated pattern name keeps the last row's value.
                if (StringUtil.isNullOrEmpty(pattern.getColumnName())) {
                    text2Replaces.put(pattern.getPatternName(), null);
                } else if (pattern.getColumnName().equalsIgnoreCase("pin")) {
                    text2Replaces.put(pattern.getPatternName(), secret);
                } else if (pattern.getColumnName().equalsIgnoreCase("serialno")) {
                    text2Replaces.put(pattern.getPatternName(), serialNumber);
                } else if (pattern.getColumnName().equalsIgnoreCase("date")) {
                    DateFormat f = DateFormat.getDateInstance(DateFormat.LONG);
                    Date now = new Date();
                    text2Replaces.put(pattern.getPatternName(), f.format(now));
                } else {
                    text2Replaces.put(pattern.getPatternName(), 
                            Objects.toString(idProfilePatterns.get(pattern.getColumnName()), null));
                }
            }

            try {
                PdfDocumentWriter pdfDocumentWriter = new PdfDocumentWriter(pinLetter.getPinLetter());
                pdfDocumentWriter.replaceText(text2Replaces);
                docContent.setContent(pdfDocumentWriter.buildUpdatedBytes());
            } catch (ParseException | PdfException | IOException e) {
                throw new SecSignerException("Cannot replace pattern in registry authority pin letter with ID '"
                        + pinLetter.getId() + "': " + e.getMessage(), e);
            }
        }

        return docContent;
    }

}
