/*
 * Serves smartcard records over REST. GET lists cards, returns one card's details or a CSV report,
 * or opens a card for renewal. POST registers a card, imports a comma-separated export of cards
 * and software certificates, or runs an action (offline unblock, disable, retire, renewal
 * invitation) on one card; DELETE removes cards. Most paths check a named data-process permission
 * on the session first, then pass example objects to DAO findByExample, update, insert or delete
 * calls. Registration and import both go through storeSmartcard, which inserts or re-initialises
 * the card row, revokes superseded certificates, links new certificates and writes a history
 * event. The inherited result map and smartcardKey are later read by createHtml to pick a details
 * page or a list.
 */
package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardHistory;
import welroren.ca.certmanage.bo.SmartcardIdProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * Builds on SmartcardOwnerSearch for owner lookups such as collectSmartcardOwners and
 * searchLdapUsersForOwner. Per-request state lives in the inherited result map and in
 * smartcardKey, and both are read by the HTML rendering after a handler has filled them.
 */
public class SmartcardResource extends SmartcardOwnerSearch {

    /**
     * First GET path parameter when it names a user. It stays null on every other path, and
     * renderSmartcardList uses that null to choose the generic headline over the per-user one.
     */
    private String smartcardKey;

    /**
     * Only GET, POST and DELETE are routed to this resource. The matching handlers are doGet,
     * doPost and doDelete below.
     */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, ConfigException, SecSignerException, SecResultException {
        prepareRequest(context, connection);
        // This data process lets the caller read any user's card details. It is used twice: to
        // allow a path key other than the caller's own login name, and as the adminAccess flag for
        // getSmartcardDetails.
        final boolean _CUSTOMER_ROLES = session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails", context, connection);
        final HttpRequest value__ = getRequest();

        // A first path parameter selects a report, a user's card list or a single card. With no
        // path parameter the request is either a renewal or a full list.
        final boolean _POSITION = (getPathParamCount() > 0);
        if (_POSITION) {
            final String param1 = getPathParam(0);
            // The report keyword is checked before the value is read as a user key. A user key
            // spelled exactly like the keyword therefore always produces the report.
            if ("generate-SmartCard-Report".equals(param1)) {
                this.result = createSmartcardReport(context, connection);
            } else {
                this.smartcardKey = param1;
                // Access is granted when the caller holds the details permission or when the key
                // equals the caller's login name, ignoring case. For example, key "JDoe" passes
                // for login "jdoe" without any extra permission.
                final boolean _SMARTCARD_KEY = _CUSTOMER_ROLES ? _CUSTOMER_ROLES : this.smartcardKey.equalsIgnoreCase(session.getLoginName());
                if (_SMARTCARD_KEY) {
                    // At most two path parameters are accepted: the user key and an optional card
                    // ID. A third one is rejected before any database access.
                    if (getPathParamCount() > 2) {
                        throw wrongParameterCount();
                    }
                    // The key is lowercased before the lookup. If no SecSign ID is found, longObj
                    // stays null, and getSmartcardList then falls back to the session user or
                    // lists all cards, depending on the caller's permissions.
                    final SecSignID attachedObject = getSecSignId(smartcardKey.toLowerCase(), false, context, connection);
                    final Long longObj = (attachedObject == null) ? null : attachedObject.getUserIdId();
                    if (getPathParamCount() == 2) {
                        // The second path parameter must be a decimal card ID. Long.parseLong
                        // throws NumberFormatException on anything else.
                        final Long longObj1 = Long.parseLong(getPathParam(1));
                        // allowRefCreation is false here, so the ownership check in
                        // getSmartcardDetails applies. A null longObj can only pass that check
                        // with admin access.
                        this.result = getSmartcardDetails(longObj, longObj1, _CUSTOMER_ROLES, false, context, connection);
                    } else {
                        // The serial-number filter arrives Base64-encoded in scSerNumB64 and is
                        // decoded as UTF-8. When decoding yields null, the filter stays null and
                        // the list is limited to cards of the resolved user.
                        final String param2 = value__.getStringParameter("scSerNumB64");
                        final byte[] bytes = Base64Codec.decode(param2);
                        final String strObj = (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
                        this.result = getSmartcardList(longObj, strObj, context, connection);
                    }
                } else {
                    throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to get information about smartcards.", 403);
                }
            }

        } else {
            // A renewal auth code on a request without path parameters switches to the renewal
            // flow. renewSmartcard casts the session to SmartcardRenewalServerSession, so this
            // branch depends on that session type.
            final String proxyResponse = getRenewalAuthCode();
            if (null != proxyResponse) {
                this.result = renewSmartcard(context, connection);
            } else {
                final String[] array = {"scSerNumFilter"};
                final String param2 = getFirstParamValue(array);
                // A null user ID leaves the choice to getSmartcardList. Callers who may list
                // everything get all cards; others get only their own.
                this.result = getSmartcardList(null, param2, context, connection);
            }

        }

    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        prepareRequest(context, connection);
        final HttpRequest value__ = getRequest();

        final boolean _POSITION = (getPathParamCount() > 0);
        if (_POSITION) {
            // Actions on an existing card need exactly two path parameters: the numeric card ID,
            // then the action name.
            if (getPathParamCount() != 2) {
                throw wrongParameterCount();
            }
            // A non-numeric card ID fails here with NumberFormatException, before the action name
            // is checked.
            final long smartcardId = Long.parseLong(getPathParam(0));
            final String param1 = getPathParam(1);
            // Action names are compared case-sensitively. Any name other than the four handled
            // here ends in a 400.
            if ("OfflineUnblock".equals(param1)) {
                this.result = offlineUnblock(smartcardId, context, connection);
            } else {
                if ("Disable".equals(param1)) {
                    // The single ID is wrapped in an array so the batch method can be reused.
                    // retire=false sets status 2.
                    this.result = retireOrDisableSmartcards(new Long[]{smartcardId}, false, context, connection);
                } else {
                    if ("Retire".equals(param1)) {
                        // retire=true sets status 3 and writes history type 5 instead of 6.
                        this.result = retireOrDisableSmartcards(new Long[]{smartcardId}, true, context, connection);
                    } else {
                        if ("InviteRenew".equals(param1)) {
                            this.result = inviteRenewSmartcards(new Long[]{smartcardId}, context, connection);
                        } else {
                            throw new RestException("Illegal option in the Smartcard POST.", 400);
                        }
                    }
                }
            }

        } else {
            // An uploaded csv_file selects the bulk import. Without it the request is a single
            // registration read from form fields.
            final DocumentContent toBeRegisteredDocumentContent = value__.getFile("csv_file");
            if (null != toBeRegisteredDocumentContent) {
                this.result = importSmartcards(toBeRegisteredDocumentContent, context, connection);
            } else {
                this.result = registerSmartcard(context, connection);
            }

        }

    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        final boolean _POSITION = (getPathParamCount() > 0);
        if (_POSITION) {
            // The Long IDs come from getPathParamLongs(1) and are all passed to deleteSmartcards,
            // which deletes them one by one.
            final Long[] scKeys = getPathParamLongs(1);
            deleteSmartcards(scKeys, context, connection);
        } else {
            // DELETE on the collection path itself is refused. Card IDs must be given in the path.
            throw wrongParameterCount();
        }
    }

    /**
     * Returns the details of a smartcard together with its certificates and its history.
     *
     * @param suKey Id of the requesting user.
     * @param scpKey Id of the smartcard.
     * @param adminAccess Whether the user has access to view smartcards of other users.
     * @param allowRefCreation Whether the session user has presented a valid smartcard renewal ticket.
     * @param sContext Service context object.
     * @param conn Open database connection.
     * @return Map with smartcard details.
     * @throws RestException if the smartcard cannot be read or the user may not view it.
     */
    private final Map<String, Object> getSmartcardDetails(final Long suKey, final Long scpKey,
            final boolean adminAccess, final boolean allowRefCreation, final RequestContext sContext, final Connection conn)
            throws ConfigException, SecSignerException, SecResultException {
        // The card is read by example: a Smartcard with only the ID set, so the DAO matches on
        // that ID alone.
        SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(sContext, getIdentityProvider());
        Smartcard pattern = new Smartcard();
        pattern.setId(scpKey);
        List smartcards;
        try {
            smartcards = smartcardDao.findByExample(pattern, conn);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not get the smartcard with ID " + scpKey + ": " + e.getMessage(), 500);
        }
        int size = smartcards.size();
        // Exactly one row must match. Zero rows, for an unknown ID, is also reported as a 500 with
        // the count in the message.
        if (1 != size) {
            throw new RestException("Found " + size + " smartcards with ID " + scpKey + ".", 500);
        }
        Smartcard smartcard = (Smartcard) smartcards.get(0);
        // A valid renewal ticket bypasses both the ownership and the admin check. renewSmartcard
        // passes suKey null together with this flag.
        if (allowRefCreation) {
            Logger.debug("The current session user has presented a valid smartcard renewal ticket and is therefore allowed to request details about the smartcard with ID "
                    + scpKey + " belonging to the userId " + smartcard.getUserId() + ".");
        } else if (!smartcard.getUserId().equals(suKey)) {
            if (!adminAccess) {
                throw new RestException("The userId " + suKey + " has requested details about the smartcard with ID " + scpKey
                        + " belonging to the userId " + smartcard.getUserId()
                        + ". The user does not have the permission to view details about other poeple's smartcards.",
                        403);
            }
            Logger.debug("The userId " + suKey + " has requested details about the smartcard with ID " + scpKey
                    + " belonging to the userId " + smartcard.getUserId()
                    + ". The user has the permission to view details about other poeple's smartcards too.");
        }
        // smartcardToMap supplies the base fields, including the owner's SecSign ID name under
        // smartcardsecsignid. createHtml later uses that key to choose the details page.
        Map fields = smartcardToMap(smartcard, conn);
        // Certificates and history are nested maps, each keyed by the entry's ID as a string.
        fields.put("certificates", getCertificates(scpKey, sContext, conn));
        fields.put("smartcardhistory", getSmartcardHistory(scpKey, sContext, conn));
        // The auth code slot is always present but null here. renewSmartcard overwrites it with
        // the ticket's code.
        fields.put("smartcardrenewalauthcode", null);
        return fields;
    }

    private final Map<String, Object> getSmartcardList(Long userId, String serialNumberFilter, RequestContext context,
            Connection connection) throws SQLException, ConfigException, SecSignerException, SecResultException {
        // Listing needs its own permission, on top of the details permission that doGet checks.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.getSmartcardList", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to get the list of smartcards.", 403);
        }
        Logger.debug("Looking in the database for smartcards of userId " + userId
                + (serialNumberFilter == null ? "" : ", SN=" + serialNumberFilter) + ".");
        // Holders of this permission may list all cards or another user's cards. Everyone else is
        // limited to their own.
        boolean mayListAll = session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.getCompleteSmartcardList", context, connection);
        // Without list-all rights, a null user ID is replaced by the session user. With them, null
        // stays null and means all users.
        if (null == userId && !mayListAll) {
            userId = getSessionUserIdId();
        }
        // With list-all rights and userId null, equals returns false, so the log below also runs
        // for full listings; without those rights a foreign user ID gets a 403.
        if (!getSessionUserIdId().equals(userId)) {
            if (!mayListAll) {
                throw new RestException("The session userId " + getSessionUserIdId() + " has requested details about a smartcard with SN " + serialNumberFilter
                        + " belonging to the userId " + userId
                        + ". The user does not have the permission to view details about other poeple's smartcards.",
                        403);
            }
            Logger.debug("The session userId " + getSessionUserIdId() + " has requested details about a smartcard with SN " + serialNumberFilter
                    + " belonging to the userId " + userId
                    + ". The user has the permission to view details about other poeple's smartcards too.");
        }
        // mayListAll is passed through so buildSmartcardFilter can reject a filter with neither
        // user nor serial restriction. ignoreSorting=false keeps the requested sort order.
        SmartcardIdProf filter = buildSmartcardFilter(userId, serialNumberFilter, context, mayListAll, false, connection);
        // Results are always restricted to the caller's organisation, whatever filters came from
        // the request.
        filter.setOrgId(getUserOrgId());
        Long startIndex = getResultListStartIndex();
        Long maxLength = getResultListMaxLen();
        // The database fetches startIndex plus maxLength rows, and the loop below skips the first
        // startIndex. For example, start 20 and length 10 fetch 30 rows and return rows 20 to 29.
        if (null != maxLength) {
            long maxRows = maxLength;
            if (null != startIndex) {
                maxRows += startIndex;
            }
            filter.setMaxBoNr(maxRows);
            progressMax = maxRows;
        } else {
            // Without a page length the total is unknown in advance, so progress is scaled to a
            // nominal 100.
            progressMax = 100L;
        }
        // The progress fields are reset before the query. progressMessage is updated at each phase
        // below.
        progress = 0L;
        progressMessage = "Query database for matching smartcards";
        filter.reset();
        SmartcardIdProfTask smartcardIdProfDao = new SmartcardIdProfTask(context, getIdentityProvider());
        List found;
        try {
            // Any DAO failure becomes a 500 carrying the original message. The cause is logged
            // first.
            found = smartcardIdProfDao.findByExample(filter, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not get the list of smartcards: " + e.getMessage(), 500);
        }
        long foundCount = found.size();
        // A LinkedHashMap keeps the database order, including the ORDER BY from the filter, in the
        // response.
        Map result = new LinkedHashMap<>();
        progressMessage = "Query database for overall number of matching smartcards";
        long overallCount = 0L;
        // The total count is only computed when the page query returned rows. An empty first
        // result reports overallCount 0.
        if (foundCount > 0L) {
            if (null != maxLength) {
                // The count query reuses the filter with the row limit cleared (0) and no
                // ordering. The total therefore ignores paging: 250 matches with length 10 report
                // 250.
                filter.setMaxBoNr(0L);
                filter.setOrderBy(null);
                overallCount = smartcardIdProfDao.countBo(filter, connection);
                Logger.detail("The query for smartcards has " + overallCount + " results but only the first " + maxLength
                        + " will be returned to the browser since the browser did not want the whole list.");
            } else {
                // Without paging, everything was fetched, so the fetched size is the total.
                overallCount = foundCount;
            }
            long skip = 0L;
            if (null != startIndex) {
                skip = startIndex;
            }
            try {
                long matched = 0L;
                long index = 0L;
                // index counts every fetched row, and only rows at or after skip are added.
                // matched counts the rows actually returned.
                for (SmartcardIdProf entry : (List<SmartcardIdProf>) found) {
                    // The cancel flag is checked per row. Its ServiceException is caught by the
                    // handler below and reported there with the generic list-building message.
                    if (canceled) {
                        throw new ServiceException("The retrieval of smartcards was canceled");
                    }
                    if (index >= skip) {
                        Map entryMap = smartcardIdProfToMap(entry);
                        // Entries are keyed by the card ID as a string. A repeated ID would
                        // overwrite the earlier entry.
                        result.put(String.valueOf(entry.getId()), entryMap);
                        matched += 1L;
                        // Logs a progress line every 100 matched cards. With 250 matches, that is
                        // lines at 100 and 200.
                        if (matched % 100L == 0L) {
                            Logger.detail("So far " + matched + " smartcards match the query.");
                        }
                    }
                    index += 1L;
                }
                Logger.detail("Overall " + matched + " smartcards match the query.");
            } catch (Exception e) {
                Logger.exception(e);
                throw new ServiceException("Failed to generate a REST response list for the matching smartcards found in the database: "
                        + e.getMessage());
            }
        }
        // Paging metadata is added only on request, in the same map as the card entries.
        if (isResultCountRequested()) {
            result.put("overallResultCount", overallCount);
            result.put("resultListMaxLen", maxLength);
            result.put("resultListStartIndex", startIndex);
        }
        return result;
    }

    private final Map<String, Object> createSmartcardReport(RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // The report needs its own permission. Unlike the list, it is never limited to the
        // caller's own cards.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to create a report about the smartcards.", 403);
        }
        Logger.info("Generating a report about the smartcards.");
        StringBuilder report = new StringBuilder();
        // A leading sep=; line declares the field separator for spreadsheet tools that honour it.
        // All lines end in CRLF.
        report.append("sep=;\r\n");
        // The header has five certificate column groups. A card line simply carries as many groups
        // as the card has certificates, so it can be shorter or longer than the header.
        report.append("Karte Seriennummer;Hersteller;Produktname;Kartenstatus;Karte ge\u00e4ndert am;Zertifikat Subjekt;g\u00fcltig nicht vor;g\u00fcltig nicht nach;Zertifikatsprofil;gesperrt am;Zertifikat Subjekt;g\u00fcltig nicht vor;g\u00fcltig nicht nach;Zertifikatsprofil;gesperrt am;Zertifikat Subjekt;g\u00fcltig nicht vor;g\u00fcltig nicht nach;Zertifikatsprofil;gesperrt am;Zertifikat Subjekt;g\u00fcltig nicht vor;g\u00fcltig nicht nach;Zertifikatsprofil;gesperrt am;Zertifikat Subjekt;g\u00fcltig nicht vor;g\u00fcltig nicht nach;Zertifikatsprofil;gesperrt am;\r\n");
        Long orgId = getUserOrgId();
        UserCertificateManager userCertificateDao = new UserCertificateManager(context, getIdentityProvider());
        CertProfileDao certProfileDao = new CertProfileDao(context, getIdentityProvider());
        // An example with no fields set loads every certificate profile once, instead of one query
        // per certificate.
        CertProfile allProfiles = new CertProfile();
        List certProfiles;
        try {
            certProfiles = certProfileDao.findByExample(allProfiles, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not get the certificate profiles list to build a smartcard report: " + e.getMessage(),
                    500);
        }
        Map certProfilesById = new HashMap<>();
        for (CertProfile certProfile : (List<CertProfile>) certProfiles) {
            certProfilesById.put(certProfile.getId(), certProfile);
        }
        // No user restriction and mayListAll=true let the report cover all cards in the
        // organisation, narrowed only by scSerNumFilter and the other request filters.
        SmartcardIdProf filter = buildSmartcardFilter(null, getFirstParamValue(new String[]{"scSerNumFilter"}), context, true, false, connection);
        filter.setOrgId(getUserOrgId());
        filter.reset();
        SmartcardIdProfTask smartcardIdProfDao = new SmartcardIdProfTask(context, getIdentityProvider());
        List smartcards;
        try {
            smartcards = smartcardIdProfDao.findByExample(filter, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not get the list of smartcards to build a report: " + e.getMessage(), 500);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List lines = new ArrayList<>(smartcards.size());
        int lineCount = 0;
        // Each card produces one line: serial; quoted manufacturer; quoted product; status text;
        // date; then five fields per certificate.
        if (CollectionUtils.isNotEmpty((Collection) smartcards)) {
            for (SmartcardIdProf entry : (List<SmartcardIdProf>) smartcards) {
                StringBuilder line = new StringBuilder();
                line.append(entry.getSerialNumber());
                line.append(";\"");
                line.append(entry.getManufacturer());
                line.append("\";\"");
                line.append(entry.getProductName());
                line.append("\";");
                // Status 1 and 2 each get their own text key and every other status gets the
                // third. This matches smartcardIdProfToMap for statuses 1, 2 and 3.
                int status = entry.getStatus().intValue();
                line.append(translate(status == 1 ? "10000247" : status == 2 ? "10000245" : "10000246"));
                line.append(";");
                // The date column shows the last modification, or the creation date for cards
                // never modified.
                line.append(format.format(entry.getModifiedAt() != null ? entry.getModifiedAt() : entry.getCreatedAt()));
                line.append(";");
                // The assignment query is turned into a nested select. A pattern with
                // hashCertificate set is passed to remove, and the SmartcardUserCrt table name is
                // set, so it can stand inside the certificate query's hashCertificate condition.
                SmartcardUserCrt selectPattern = new SmartcardUserCrt();
                selectPattern.setHashCertificate(Long.valueOf(0L));
                SmartcardUserCrt assignmentQuery = new SmartcardUserCrt();
                assignmentQuery.setSmartcardId(entry.getId());
                assignmentQuery.remove(selectPattern);
                assignmentQuery.setTableNameForNestedSelect("SmartcardUserCrt");
                UserCertificate certificateQuery = new UserCertificate();
                try {
                    // Condition code 12, which the error message below calls an IN condition,
                    // links the card's certificate assignments to the certificate query.
                    certificateQuery.addCondition("hashCertificate", 12, assignmentQuery);
                } catch (DatabaseException patternError) {
                    Logger.exception(patternError);
                    throw new ServiceException("Cannot set pattern IN condition for hashCertificate to find user certificates for the smartcard '"
                            + entry.getId() + "' in org with ID '" + orgId + "': " + patternError.getMessage(), patternError);
                }
                List certificates;
                try {
                    certificates = userCertificateDao.findByExample(certificateQuery, connection);
                } catch (Exception e) {
                    Logger.exception(e);
                    throw new ServiceException("Cannot retrieve the user certificates for the smartcard '" + entry.getId()
                            + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
                }
                // Each certificate adds five fields: quoted subject common name, not-before,
                // not-after, quoted profile name, and revocation date.
                for (UserCertificate certificate : (List<UserCertificate>) certificates) {
                    line.append("\"");
                    line.append(certificate.getSubjectCommonName());
                    line.append("\";");
                    line.append(format.format(certificate.getValidNotBefore()));
                    line.append(";");
                    line.append(format.format(certificate.getValidNotAfter()));
                    line.append(";\"");
                    // The profile name comes from the map built above. The certificate's profile
                    // ID must therefore be among the loaded profiles.
                    line.append(((CertProfile) certProfilesById.get(certificate.getCertProfileId())).getName());
                    line.append("\";");
                    Date revocationDate = certificate.getRevocationDate();
                    // Unrevoked certificates leave the revocation field empty but still end with a
                    // separator, keeping the five-field group intact.
                    line.append(revocationDate == null ? "" : format.format(revocationDate));
                    line.append(";");
                }
                line.append("\r\n");
                lines.add(line.toString());
                lineCount++;
            }
        }
        if (lineCount > 0) {
            // Sorting by natural String order puts lines in serial-number text order, since each
            // line starts with the serial. For example "0A1" sorts before "1B0".
            lines.sort(null);
            for (String lineText : (List<String>) lines) {
                report.append(lineText);
            }
        }
        Map result = new HashMap<>();
        result.put("export", "smartcards-report.csv");
        // The report is encoded as ISO-8859-1, which can represent the umlauts in the header.
        // String.getBytes replaces characters outside that charset with '?'.
        result.put("file", new DocumentContent(report.toString().getBytes(StandardCharsets.ISO_8859_1), "smartcards-report.csv"));
        return result;
    }

    private final SmartcardIdProf buildSmartcardFilter(Long userId, String serialNumberFilter, RequestContext context,
            boolean mayListAll, boolean ignoreSorting, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // Every request filter is optional. A missing parameter leaves its condition out of the
        // query entirely.
        Long statusFilter = getParamLong(new String[]{"smartcardStatusFilter"});
        String commonNameFilter = getFirstParamValue(new String[]{"subjCommonNameFilter"});
        Date notBeforeBegin = null;
        String notBeforeBeginStr = getFirstParamValue(new String[]{"certValidNotBeforeBegin"});
        // Each date bound is parsed separately, and a malformed value ends the request with a 400
        // naming the parameter.
        if (null != notBeforeBeginStr) {
            try {
                notBeforeBegin = parseDate(notBeforeBeginStr);
            } catch (ParseException e) {
                throw new RestException("Could not parse the specified certValidNotBeforeBegin date to filter Smartcards: "
                        + e.getMessage(), 400);
            }
        }
        Date notBeforeEnd = null;
        String notBeforeEndStr = getFirstParamValue(new String[]{"certValidNotBeforeEnd"});
        if (null != notBeforeEndStr) {
            try {
                notBeforeEnd = parseDate(notBeforeEndStr);
            } catch (ParseException e) {
                throw new RestException("Could not parse the specified certValidNotBeforeEnd date to filter Smartcards: "
                        + e.getMessage(), 400);
            }
        }
        Date notAfterBegin = null;
        String notAfterBeginStr = getFirstParamValue(new String[]{"certValidNotAfterBegin"});
        if (null != notAfterBeginStr) {
            try {
                notAfterBegin = parseDate(notAfterBeginStr);
            } catch (ParseException e) {
                throw new RestException("Could not parse the specified certValidNotAfterBegin date to filter Smartcards: "
                        + e.getMessage(), 400);
            }
        }
        Date notAfterEnd = null;
        String notAfterEndStr = getFirstParamValue(new String[]{"certValidNotAfterEnd"});
        if (null != notAfterEndStr) {
            try {
                notAfterEnd = parseDate(notAfterEndStr);
            } catch (ParseException e) {
                throw new RestException("Could not parse the specified certValidNotAfterEnd date to filter Smartcards: "
                        + e.getMessage(), 400);
            }
        }
        Date revokedAtBegin = null;
        String revokedAtBeginStr = getFirstParamValue(new String[]{"certRevokedAtBegin"});
        if (null != revokedAtBeginStr) {
            try {
                revokedAtBegin = parseDate(revokedAtBeginStr);
            } catch (ParseException e) {
                throw new RestException("Could not parse the specified certRevokedAtBeginStr date to filter Smartcards: "
                        + e.getMessage(), 400);
            }
        }
        Date revokedAtEnd = null;
        String revokedAtEndStr = getFirstParamValue(new String[]{"certRevokedAtEnd"});
        if (null != revokedAtEndStr) {
            try {
                revokedAtEnd = parseDate(revokedAtEndStr);
            } catch (ParseException e) {
                throw new RestException("Could not parse the specified certRevokedAtEndStr date to filter Smartcards: "
                        + e.getMessage(), 400);
            }
        }
        Long trustedCaFilter = getParamLong(new String[]{"trustedCAIdFilter"});
        Long profileFilter = getParamLong(new String[]{"smartcardProfileFilter"});
        // The sort column defaults to SmartCardId. With ignoreSorting it stays null and no ORDER
        // BY is set at all.
        String sortColumn = null;
        if (!ignoreSorting) {
            sortColumn = getSortColumn("SmartCardId");
        }
        // The default direction is descending for SmartCardId and ascending for any other column.
        // For example, no sort parameters give SmartCardId DESC, and sorting by serialNumber
        // without a direction gives ASC.
        boolean ascending = getSortAsc(!"SmartCardId".equalsIgnoreCase(sortColumn));
        SmartcardIdProf filter = new SmartcardIdProf();
        filter.setSmartcardProfileId(profileFilter);
        filter.setStatus(statusFilter);
        Long orgId = getOrgId();
        try {
            // only smartcards of profiles the session user may access
            SmartcardProfile allowedProfiles = SmartcardProfileService.findProfilesForUser(getSessionUserIdId(), orgId, session, connection);
            // A pattern with only the ID set is removed from the allowed-profiles query, and the
            // table name is set, so the query can be used as a nested select.
            SmartcardProfile profileSelectPattern = new SmartcardProfile();
            profileSelectPattern.setId(Long.valueOf(1L));
            allowedProfiles.remove(profileSelectPattern);
            allowedProfiles.setTableNameForNestedSelect("SmartcardProfile");
            SmartcardIdProf profileCondition = new SmartcardIdProf();
            // Code 12 ties smartcardProfileId to the nested profile query, so only cards of
            // profiles the session user may use are returned.
            profileCondition.addCondition("smartcardProfileId", 12, allowedProfiles);
            filter.save(profileCondition);
            UserCertificate certificateQuery = new UserCertificate();
            // The certificate subquery is built only when a certificate filter is given. An empty
            // common-name string still triggers it, but adds no name condition.
            if (commonNameFilter != null || trustedCaFilter != null || null != notBeforeEnd || null != notBeforeBegin
                    || null != notAfterEnd || null != notAfterBegin || revokedAtEnd != null || revokedAtBegin != null) {
                if (StringUtil.isNotEmpty(commonNameFilter)) {
                    // The column is registered with where-function code 23 and matched against the
                    // lowercased filter wrapped in % on both sides. For example "doe" becomes
                    // "%doe%".
                    certificateQuery.addWhereFunctionPattern("subjectCommonName", 23);
                    certificateQuery.addCondition("subjectCommonName", 5, '%' + commonNameFilter.toLowerCase() + '%');
                }
                // The trusted CA is set even when null, with the same effect as any other unset
                // example field.
                certificateQuery.setTrustedCAId(trustedCaFilter);
                // Each date pair uses addRange (code 10) when both bounds are given, code 9 with
                // only the end bound and code 7 with only the begin bound. The same pattern
                // repeats for validity end and revocation date.
                if (null != notBeforeEnd) {
                    if (null != notBeforeBegin) {
                        certificateQuery.addRange("validNotBefore", 10, notBeforeBegin, notBeforeEnd);
                    } else {
                        certificateQuery.addCondition("validNotBefore", 9, notBeforeEnd);
                    }
                } else if (null != notBeforeBegin) {
                    certificateQuery.addCondition("validNotBefore", 7, notBeforeBegin);
                }
                if (null != notAfterEnd) {
                    if (null != notAfterBegin) {
                        certificateQuery.addRange("validNotAfter", 10, notAfterBegin, notAfterEnd);
                    } else {
                        certificateQuery.addCondition("validNotAfter", 9, notAfterEnd);
                    }
                } else if (null != notAfterBegin) {
                    certificateQuery.addCondition("validNotAfter", 7, notAfterBegin);
                }
                if (null != revokedAtEnd) {
                    if (null != revokedAtBegin) {
                        certificateQuery.addRange("revocationDate", 10, revokedAtBegin, revokedAtEnd);
                    } else {
                        certificateQuery.addCondition("revocationDate", 9, revokedAtEnd);
                    }
                } else if (null != revokedAtBegin) {
                    certificateQuery.addCondition("revocationDate", 7, revokedAtBegin);
                }
                // The certificate query is turned into a nested select by removing a pattern with
                // the ID set and naming the UserCertificate table.
                UserCertificate certificateSelectPattern = new UserCertificate();
                certificateSelectPattern.setId(0L);
                certificateQuery.remove(certificateSelectPattern);
                certificateQuery.setTableNameForNestedSelect("UserCertificate");
                // The chain is: card ID condition on assignments, whose hashCertificate condition
                // is on matching certificates. A card qualifies if at least one of its
                // certificates matches.
                SmartcardUserCrt assignmentQuery = new SmartcardUserCrt();
                assignmentQuery.addCondition("hashCertificate", 12, certificateQuery);
                SmartcardUserCrt assignmentSelectPattern = new SmartcardUserCrt();
                assignmentSelectPattern.setSmartcardId(Long.valueOf(0L));
                assignmentQuery.remove(assignmentSelectPattern);
                assignmentQuery.setTableNameForNestedSelect("SmartcardUserCrt");
                filter.addCondition("smartcardId", 12, assignmentQuery);
            }
            // The serial filter uses the same lowercased %...% pattern and function code 23 as the
            // common-name filter.
            if (StringUtil.isNotEmpty(serialNumberFilter)) {
                filter.addWhereFunctionPattern("serialNumber", 23);
                filter.addCondition("serialNumber", 5, '%' + serialNumberFilter.toLowerCase() + '%');
            }
            // The user restriction applies only when no serial filter is given at all. A serial
            // search therefore spans all owners, still limited to the allowed profiles.
            if (null == serialNumberFilter) {
                if (null == userId) {
                    // Neither a user nor a serial filter is only acceptable for callers who may
                    // list all cards.
                    if (!mayListAll) {
                        throw new RestException("Cannot search smartcards in the database as the specified userIdId is null.",
                                500);
                    }
                } else {
                    // Ownership is resolved through the history table. A card qualifies when any
                    // of its history events names the user as owner.
                    SmartcardHistory historyQuery = new SmartcardHistory();
                    historyQuery.setOwnerUserIdId(userId);
                    historyQuery.setTableNameForNestedSelect("SmartcardHistory");
                    SmartcardHistory historySelectPattern = new SmartcardHistory();
                    historySelectPattern.setSmartcardId(Long.valueOf(1L));
                    historyQuery.remove(historySelectPattern);
                    try {
                        filter.addCondition("smartcardId", 12, historyQuery);
                    } catch (Exception e) {
                        Logger.exception(e);
                        throw new RestException("Could not build the query for the list of smartcards of userId " + userId + ": "
                                + e.getMessage(), 500);
                    }
                }
            }
            if (null != sortColumn) {
                // The sort column and direction are joined into the filter's orderBy as "column
                // ASC" or "column DESC".
                filter.setOrderBy(sortColumn + " " + (ascending ? "ASC" : "DESC"));
            }
            return filter;
        } catch (Exception e) {
            Logger.exception(e);
            throw new ServiceException("Could not assemble the SQL selection to build the filtered list of SoftSignUnits: "
                    + e.getMessage());
        }
    }

    private final void deleteSmartcards(Long[] smartcardIds, RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // The permission is checked before the null test, so even an empty request needs the
        // delete right.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to delete a smartcards from the database.", 403);
        }
        if (smartcardIds == null) {
            return;
        }
        SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(context, getIdentityProvider());
        SmartcardUserCrtStore smartcardUserCrtDao = new SmartcardUserCrtStore(context, getIdentityProvider());
        // One DAO per table is created before the loop and reused for every ID.
        SmartcardHistoryDao historyDao = new SmartcardHistoryDao(RequestContext.getInstance(), null);
        for (Long smartcardId : smartcardIds) {
            Logger.info("Deleting smartcard " + smartcardId + ".");
            Smartcard smartcard = new Smartcard();
            smartcard.setId(smartcardId);
            SmartcardUserCrt assignment = new SmartcardUserCrt();
            assignment.setSmartcardId(smartcardId);
            SmartcardHistory history = new SmartcardHistory();
            history.setSmartcardId(smartcardId);
            long deleted;
            try {
                // Dependent rows are deleted first, history then certificate assignments, so that
                // the card row is the last one removed.
                historyDao.deleteByBo(history, connection);
                smartcardUserCrtDao.delete(assignment, connection);
                deleted = smartcardDao.delete(smartcard, connection);
            } catch (Exception e) {
                Logger.exception(e);
                throw new RestException("Smartcard " + smartcardId + " cannot be deleted: " + e.getMessage(), 500, e);
            }
            // The card delete must remove exactly one row. Zero, for an unknown ID, raises a 500
            // even though the child deletes have already run.
            if (1L != deleted) {
                throw new RestException("The deletion of the smartcard " + smartcardId + " has removed " + deleted
                        + " database rows instead of 1.", 500);
            }
        }
    }

    private final Map<String, Object> retireOrDisableSmartcards(Long[] smartcardIds, boolean retire, RequestContext context,
            Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // Retire and disable are guarded by separate permissions, chosen by the retire flag.
        if (!session.hasDataProcess(retire ? "welroren.secsignid.rest.v2.Smartcard.retireSmartcard"
                : "welroren.secsignid.rest.v2.Smartcard.disableSmartcard", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to " + (retire ? "retire" : "disable") + " a smartcard.", 403);
        }
        // A null ID array ends the call with a null result after the permission check.
        if (smartcardIds == null) {
            return null;
        }
        // The reason code must be a decimal integer. It is handed unchanged to the CA revocation
        // for every certificate on every card.
        String reasonCodeStr = getFirstParamValue(new String[]{"revocReasonCode"});
        if (StringUtil.isNullOrEmpty(reasonCodeStr)) {
            throw new RestException("revocReasonCode missing in smartcard revocation request.", 400);
        }
        int reasonCode;
        try {
            reasonCode = Integer.parseInt(reasonCodeStr);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("revocReasonCode '" + reasonCodeStr + "' in smartcard revocation request is no integer: " + e.getMessage(),
                    400);
        }
        // A non-empty order description is required. It is stored as the text of the history
        // event.
        String orderDescription = getFirstParamValue(new String[]{"revocOrderDesc"});
        if (StringUtil.isNullOrEmpty(orderDescription)) {
            throw new RestException("revocOrderDesc missing in smartcard revocation request.", 400);
        }
        Long orgId = getOrgId();
        SmartcardHistoryDao historyDao = new SmartcardHistoryDao(RequestContext.getInstance(), null);
        SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(context, getIdentityProvider());
        // Cards are handled one by one. A failure on a later ID leaves earlier cards revoked and
        // updated; this method does no undo.
        for (Long smartcardId : smartcardIds) {
            Logger.info((retire ? "Retiring" : "Disabling") + " smartcard " + smartcardId + ".");
            // Certificates are revoked at the CA before the status changes. If revocation throws,
            // the card row keeps its old status.
            revokeSmartcardCertificates(smartcardId, reasonCode, false, context, connection);
            // The update is restricted to the caller's org. A card of another org matches no row
            // and fails the count check below.
            Smartcard where = new Smartcard();
            where.setId(smartcardId);
            where.setOrgId(orgId);
            Smartcard newValues = new Smartcard();
            // Retire writes status 3 and disable writes status 2. Status 1 is what the maps and
            // report treat as active.
            newValues.setStatus(Long.valueOf(retire ? 3L : 2L));
            long updated;
            try {
                updated = smartcardDao.update(newValues, where, connection);
            } catch (Exception e) {
                Logger.exception(e);
                throw new RestException("Smartcard status could not be updated: " + e.getMessage(), 400);
            }
            // Exactly one row must change. Zero means the ID is unknown or belongs to another org.
            if (1L != updated) {
                throw new RestException("The update of status the smartcard with ID " + smartcardId + " has changed " + updated
                        + " entries in the database instead of 1. Maybe the existing smartcard does not belong to org "
                        + orgId + ".", 400);
            }
            // The card is re-read only to get its owner's user ID for the history entry.
            Smartcard pattern = new Smartcard();
            pattern.setId(smartcardId);
            List smartcards;
            try {
                smartcards = smartcardDao.findByExample(pattern, connection);
            } catch (Exception e) {
                throw new RestException("Cannot look up the smartcard with ID '" + smartcardId
                        + "' from the database to retire or disable it: " + e.getMessage(), 500);
            }
            int size = smartcards.size();
            if (size != 1) {
                throw new RestException("Found " + size + " instances of the smartcard with ID '" + smartcardId
                        + "' in the database to retire or disable it.", 404);
            }
            Smartcard smartcard = (Smartcard) smartcards.get(0);
            try {
                // History type 5 records a retirement and 6 a disable. The session user is stored
                // as the trigger.
                historyDao.saveSmartcardHistory(smartcardId, retire ? 5 : 6, orgId, smartcard.getUserId(), getSessionUserIdId(), orderDescription, connection);
            } catch (Exception e) {
                throw new RestException("Could not store retire/disable event in the smartcard event history: " + e.getMessage(),
                        500);
            }
        }
        Map result = new HashMap<>();
        result.put("status", "ok");
        return result;
    }

    private final void revokeSmartcardCertificates(Long smartcardId, int reasonCode, boolean onlyIfRevokeAtRenewal,
            RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        CertProfileDao certProfileDao = new CertProfileDao(context, getIdentityProvider());
        List certificates;
        try {
            // The certificates linked to the card are loaded through the static helper that
            // getCertificates also uses.
            certificates = SmartcardRenewalInvitation.findSmartcardCertificates(smartcardId, context, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not query the certificates on smartcard " + smartcardId + " from the database: "
                    + e.getMessage(), 500, e);
        }
        for (UserCertificate certificate : (List<UserCertificate>) certificates) {
            X509Cert parsedCertificate;
            try {
                // The stored DER bytes are parsed to get the serial number and subject for the
                // revocation and the logs.
                parsedCertificate = new X509Cert(certificate.getCertificate());
            } catch (Exception e) {
                Logger.exception(e);
                throw new RestException("Could not parse a certificate assigned to the smartcard " + smartcardId
                        + " to revoke it at a Windows CA: " + e.getMessage(), 500, e);
            }
            Long certProfileId = certificate.getCertProfileId();
            // Every certificate needs a stored profile ID, because the profile holds the CA
            // configuration used for the revocation.
            if (null == certProfileId) {
                throw new RestException("Cannot revoke the certificate of " + parsedCertificate.getSubjectShortName() + " with SN=" + parsedCertificate.getSerialNumber() + " on smartcard "
                        + smartcardId
                        + " at the Windows CA since the certificate profile ID has not been stored in the database.",
                        500);
            }
            CertProfile pattern = new CertProfile();
            pattern.setId(certProfileId);
            List certProfiles;
            try {
                certProfiles = certProfileDao.findByExample(pattern, connection);
            } catch (Exception e) {
                Logger.exception(e);
                throw new RestException("Could not query the certificate profile " + certProfileId
                        + " from the database to revoke smartcard certificates at a Windows CA: " + e.getMessage(), 500,
                        e);
            }
            int size = certProfiles.size();
            // Exactly one profile must match the stored ID, otherwise the whole revocation loop
            // stops with a 500.
            if (1 != size) {
                throw new RestException("Found " + size + " certificate profiles with ID " + certProfileId
                        + " in the database to revoke smartcard certificates at a Windows CA instead of 1.", 500);
            }
            CertProfile certProfile = (CertProfile) certProfiles.get(0);
            // In renewal mode (onlyIfRevokeAtRenewal) a certificate is revoked only when its
            // profile has the revokeAtRenewal flag. Retire and disable pass false, so they revoke
            // all.
            if (onlyIfRevokeAtRenewal && !certProfile.getRevokeAtRenewal()) {
                Logger.detail("Will not revoke the smartcard's certificate of " + parsedCertificate.getSubjectShortName() + " with SN=" + parsedCertificate.getSerialNumber()
                        + " because getRevokeAtRenewal is false in its certificate profile " + certProfileId + ".");
                continue;
            }
            String windowsCaConfig = certProfile.getWinCaConfigName();
            Logger.info("Will revoke the smartcard's certificate of " + parsedCertificate.getSubjectShortName() + " with SN=" + parsedCertificate.getSerialNumber() + ".");
            // The certificate serial number, the CA configuration name from the profile and the
            // reason code are passed on to WindowsCa.revoke.
            WindowsCa.revoke(parsedCertificate.getSerialNumber(), windowsCaConfig, reasonCode);
        }
    }

    private final Map<String, Object> inviteRenewSmartcards(Long[] smartcardIds, RequestContext context, Connection connection)
            throws ConfigException, SecSignerException, SecResultException {
        // Sending invitations requires its own permission. The renewal itself later runs under a
        // ticket session instead.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to send a smartcard renewal e-mail.", 403);
        }
        // A null ID array is refused with 403 here, unlike deleteSmartcards, which returns
        // silently.
        if (smartcardIds == null) {
            throw new RestException("Cannot send a smartcard renewal e-mail since no smartcard ID of the recipient has been specified.",
                    403);
        }
        SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(context, getIdentityProvider());
        for (Long smartcardId : smartcardIds) {
            // One invitation per card, sent in the caller's org. An exception stops the remaining
            // cards.
            smartcardDao.sendRenewalInvitation(smartcardId, context, getUserOrgId(), connection);
        }
        Map result = new HashMap<>();
        result.put("status", "ok");
        return result;
    }

    private final Map<String, Object> renewSmartcard(RequestContext context, Connection connection) throws SQLException, ConfigException, SecSignerException, SecResultException {
        // Valid only on a renewal session. doGet calls this when a renewal auth code is present;
        // another session type would fail the cast.
        SmartcardRenewalSession ticket = ((SmartcardRenewalServerSession) session).getCardInfo();
        String authCode = ticket.getTicket();
        // Owners disabled in the directory named by the ticket cannot renew. This check runs
        // before any card data is read.
        if (isUserDisabledInActiveDirectory(ticket.getOwnerUsername(), ticket.getExtLdapDirId(), connection)) {
            throw new RestException("Smartcard's certificates cannot be renewed since the owner username '" + ticket.getOwnerUsername()
                    + "' is disabled in the Active Directory.", 500);
        }
        Logger.info("The smartcard owner's username '" + ticket.getOwnerUsername()
                + "' is not disabled in the Active Directory. So his certificates can be renewed.");
        boolean hasRenewalTicket = true;
        // A null user ID plus the ticket flag makes getSmartcardDetails skip the ownership check;
        // the ticket alone authorises access to this card.
        Map details = getSmartcardDetails(null, ticket.getSmartcardId(), false, hasRenewalTicket, context, connection);
        // The ticket's code replaces the null placeholder set by getSmartcardDetails, and the
        // serial number to renew is added next to it.
        details.put("smartcardrenewalauthcode", authCode);
        details.put("scSerNumToRenew", ticket.getSmartcardSerialNumber());
        // smartcardToMap sets this key only when the owner lookup succeeded. A missing key ends
        // the renewal with a 500.
        String secSignIdName = (String) details.get("smartcardsecsignid");
        if (null == secSignIdName) {
            throw new RestException("Could not get the SecSign ID owner of the smartcard with ID " + ticket.getSmartcardId() + ".", 500);
        }
        String namePattern = null;
        boolean exactMatch = false;
        boolean withDetails = true;
        List ldapServerIds = new ArrayList<>();
        ldapServerIds.add(ticket.getExtLdapDirId());
        // The owner is looked up only in the directory named by the ticket, with details, without
        // a name pattern or exact matching.
        Map userDetails = collectSmartcardOwners(secSignIdName, false, false, namePattern, exactMatch, withDetails, false, context, ldapServerIds, connection);
        // Exactly one owner entry must come back. A null map counts as zero.
        int userCount = userDetails == null ? 0 : userDetails.size();
        if (1 != userCount) {
            throw new RestException("Found details about " + userCount + " users owning the smartcard with ID " + ticket.getSmartcardId() + ".", 500);
        }
        details.put("smartcardsecsigniddetails", userDetails.get(secSignIdName));
        Long profileId = (Long) details.get("smartcardprofileid");
        if (null == profileId) {
            throw new RestException("Could not get the smartcard profile ID of the smartcard with ID " + ticket.getSmartcardId() + ".", 500);
        }
        // The profile details are fetched with the same ticket flag, so they are available without
        // normal profile permissions.
        details.put("smartcardprofiledetails", getSmartcardProfileDetails(profileId, hasRenewalTicket, context, connection));
        return details;
    }

    private final Smartcard readSmartcardFromRequest(List<SmartcardCertificate> certificates) throws ConfigException, SecSignerException, SecResultException {
        Smartcard smartcard = new Smartcard();
        // Every field is optional at this point. A missing parameter becomes null; storeSmartcard
        // later enforces the profile ID.
        smartcard.setSerialNumber(getFirstParamValue(new String[]{"scserialnumber"}));
        smartcard.setManufacturer(getFirstParamValue(new String[]{"scmanufacturer"}));
        smartcard.setModel(getFirstParamValue(new String[]{"scmodel"}));
        smartcard.setHardwareVersion(getFirstParamValue(new String[]{"schardwareversion"}));
        smartcard.setFirmwareVersion(getFirstParamValue(new String[]{"scfirmwareversion"}));
        smartcard.setMinPinLength(getParamLong(new String[]{"scminpinlen"}));
        smartcard.setMaxPinLength(getParamLong(new String[]{"scmaxpinlen"}));
        smartcard.setUserId(getParamLong(new String[]{"useridid"}));
        smartcard.setSecurityOfficerPin(getFirstParamValue(new String[]{"securityofficerpin"}));
        smartcard.setSmartcardProfileId(getParamLong(new String[]{"smartcardprofileid"}));
        // Certificates come as numbered pairs cert-N and certprofileid-N, starting at 0. The first
        // missing cert-N ends the list; for example cert-0 and cert-1 without cert-2 yield two
        // certificates.
        int index = 0;
        while (true) {
            String certificateB64 = getFirstParamValue(new String[]{"cert-" + index});
            if (null == certificateB64) {
                return smartcard;
            }
            Long certProfileId = getParamLong(new String[]{"certprofileid-" + index});
            // A certificate without a matching profile ID rejects the whole request with 400.
            if (null == certProfileId) {
                throw new RestException("A certificate on the smartcard could not be registered since the certificate profile is missing in the request.",
                        400);
            }
            try {
                // Certificates are added to the caller's list in request order. index only
                // advances after a successful parse, and a parse failure also ends the request
                // with 400.
                certificates.add(new SmartcardCertificate(new X509Cert(Base64Codec.decode(certificateB64)), certProfileId));
                index++;
            } catch (Exception e) {
                Logger.exception(e);
                throw new RestException("A certificate on the smartcard to be registered could not be parsed: " + e.getMessage(),
                        400);
            }
        }
    }

    private static Map<String, Object> getCertificates(Long smartcardId, RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // Certificates are collected into a map by ID first, so an ID listed twice appears only
        // once.
        List certificates = SmartcardRenewalInvitation.findSmartcardCertificates(smartcardId, context, connection);
        Map certificatesById = new HashMap<>();
        for (UserCertificate certificate : (List<UserCertificate>) certificates) {
            certificatesById.put(certificate.getId(), certificate);
        }
        Map result = new HashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) certificatesById.entrySet()) {
            // toMap is called with true for each certificate, and each entry is keyed by the
            // certificate ID as a string.
            Map certificateMap = toMap((UserCertificate) entry.getValue(), true);
            result.put(((Long) entry.getKey()).toString(), certificateMap);
        }
        return result;
    }

    private final Map<String, Object> getSmartcardHistory(Long smartcardId, RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        SmartcardHistory pattern = new SmartcardHistory();
        pattern.setSmartcardId(smartcardId);
        // The history DAO gets a null second argument, as the other SmartcardHistoryDao instances
        // in this class do.
        SmartcardHistoryDao historyDao = new SmartcardHistoryDao(context, null);
        List events;
        try {
            events = historyDao.findByExample(pattern, connection);
        } catch (Exception e) {
            throw new RestException("Cannot read the history of the smartcard with ID '" + smartcardId + "' from the database: "
                    + e.getMessage(), 500);
        }
        Map result = new HashMap<>();
        for (SmartcardHistory event : (List<SmartcardHistory>) events) {
            // Events are keyed by event ID string in a HashMap, so the map itself carries no
            // order.
            result.put(event.getId().toString(), historyToMap(event, connection));
        }
        return result;
    }

    private final Map<String, Object> historyToMap(SmartcardHistory history, Connection connection) {
        // Owner and trigger are resolved to SecSign ID names. A failed lookup is logged and the
        // map is returned without the missing name.
        Map result = toMap(history);
        SecSignIdBL secSignIdDao = new SecSignIdBL(RequestContext.getInstance(), getIdentityProvider());
        try {
            result.put("ownersecsignid", secSignIdDao.getById(history.getOwnerUserIdId(), connection).getName());
            result.put("triggersecsignid", secSignIdDao.getById(history.getTriggerUserIdId(), connection).getName());
        } catch (Exception e) {
            Logger.error("Could not look up a SecSign ID of the smartcard history event with ID " + history.getId() + ": "
                    + e.getMessage());
            Logger.exception(e);
        }
        String textKey;
        // The action type selects a translation key: types 1 to 8 each have their own key, and any
        // other value gets the default key. Types 1, 2, 5, 6, 7 and 8 are the ones this class
        // writes.
        switch (history.getSmartcardActTypeId().intValue()) {
            case 1:
                textKey = "10000266";
                break;
            case 2:
                textKey = "10000267";
                break;
            case 3:
                textKey = "10000268";
                break;
            case 4:
                textKey = "10000269";
                break;
            case 5:
                textKey = "10000270";
                break;
            case 6:
                textKey = "10000271";
                break;
            case 7:
                textKey = "10000274";
                break;
            case 8:
                textKey = "10000273";
                break;
            default:
                textKey = "10000272";
                break;
        }
        result.put("smartcardactionstr", translate(textKey));
        return result;
    }

    @Override
    public String getStartPath(RequestContext context, Connection connection) {
        // With a path parameter, the start path is the resource path plus the first parameter.
        // Otherwise the superclass decides.
        if ((getPathParamCount() > 0)) {
            String key = getPathParam(0);
            return getResourcePath() + "/" + key;
        }
        return super.getStartPath(context, connection);
    }

    @Override
    public StringBuilder createHtml() {
        // Only a details result has smartcardsecsignid. A details map whose owner lookup failed
        // lacks the key and is rendered as a list.
        if (this.result.containsKey("smartcardsecsignid")) {
            return renderSmartcardDetails();
        }
        // The list is shown as user-specific exactly when doGet stored a user key.
        return renderSmartcardList(smartcardKey != null);
    }

    private final StringBuilder renderSmartcardList(boolean forSpecificUser) {
        // renderItem builds the list markup from the result map under the item name "smartcard".
        StringBuilder builder = renderItem(this.result, "smartcard", true);
        Map replacements = new HashMap<>();
        replacements.put("%smartcard-list-for-specific-userid%", Boolean.toString(forSpecificUser));
        // The per-user headline appends the key from the path to its translated prefix; otherwise
        // a generic translated headline is used.
        replacements.put("%smartcard-list-headline%", forSpecificUser ? translate("10000159") + " " + smartcardKey : translate("10000161"));
        StringUtil.replaceKeysWithFlag(builder, replacements, false);
        return builder;
    }

    private final StringBuilder renderSmartcardDetails() {
        StringBuilder builder;
        // Session type 13 gets the external details page. Every other session type gets the
        // internal page followed by the dialog setup markup.
        if (session.getSessionType() == 13) {
            builder = getPatternText("pattern/pattern_smartcard_details_extern.html");
        } else {
            builder = getPatternText("pattern/pattern_smartcard_details.html")
                    .append(getPatternText("pattern/pattern_smartcard_dialog_init.html"));
        }
        // Card fields are substituted first, then baseurl for the org. The certificate and history
        // fragments are filled in by a second flagged replacement.
        Map replacements = toReplaceValues(this.result);
        replacements.put("%baseurl%", OrgConfigDao.getBaseUrl(getOrgId()));
        StringUtil.replaceKeys(builder, replacements);
        // The certificates and history nested by getSmartcardDetails are rendered into their own
        // fragments before substitution.
        StringBuilder certificateItems = PatternHtmlBuilder.renderCerts(this, (Map) this.result.get("certificates"));
        Map listReplacements = toReplaceValues((Map) null);
        listReplacements.put("%certitem%", certificateItems.toString());
        listReplacements.put("%smartcardhistory%", PatternHtmlBuilder.renderSmartcardHistory(this, (Map) this.result.get("smartcardhistory")).toString());
        StringUtil.replaceKeysWithFlag(builder, listReplacements, false);
        return builder;
    }

    private final Map<String, Object> registerSmartcard(RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        Long renewSmartcardId;
        String userName;
        String userPin;
        Long orgId;
        // On a renewal session the card ID, owner and org come from the ticket, and no user PIN is
        // set, so no PIN letter can be produced.
        if (this.session instanceof SmartcardRenewalServerSession) {
            SmartcardRenewalServerSession renewalSession = (SmartcardRenewalServerSession) this.session;
            SmartcardRenewalSession ticket = renewalSession.getCardInfo();
            renewSmartcardId = ticket.getSmartcardId();
            userName = ticket.getOwnerUsername();
            userPin = null;
            orgId = ticket.getOrgId();
            // The ticket is revoked at once, before any validation. A later failure in this
            // request still leaves the ticket used up.
            TokenGenerator.revokeTicket(renewalSession.getLabel(), orgId, connection);
        } else {
            // Outside renewal, registration requires the permission, and the owner name and user
            // PIN come from the request.
            if (!this.session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.registerSmartcard", context, connection)) {
                throw new RestException("User '" + this.session.getUserIdentity() + "' is not allowed to register a smartcard.", 403);
            }
            userName = getFirstParamValue(new String[]{"smartcardusername"});
            userPin = getFirstParamValue(new String[]{"smartcarduserpin"});
            orgId = getOrgId();
            renewSmartcardId = null;
        }
        ArrayList certificates = new ArrayList<>();
        // The certificate list is filled as a side effect of reading the card fields.
        Smartcard smartcard = readSmartcardFromRequest(certificates);
        SecSignIdBL secSignIdDao = new SecSignIdBL(context, getIdentityProvider());
        // An owner name is required in both modes. Its absence is reported as 500.
        if (null == userName) {
            throw new RestException("Smartcard could not be registered since no owner username has been specified in the request.",
                    500);
        }
        Logger.info("Registering the smartcard " + smartcard + " for the username '" + userName + "'.");
        SecSignID secSignId;
        try {
            secSignId = findSecSignId(userName, orgId, false, context, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Smartcard could not be registered since the look-up of the username '" + userName + "' failed: "
                    + e.getMessage(), 500);
        }
        Long userId;
        // An existing SecSign ID supplies the user ID directly. Otherwise the owner must first be
        // created from directory data.
        if (null != secSignId) {
            userId = secSignId.getUserIdId();
        } else {
            // A renewal must refer to an existing owner. Creating a new user is only allowed for a
            // fresh registration.
            if (null != renewSmartcardId) {
                throw new RestException("The username '" + userName
                        + " of the smartcard does not exist in SecPKI yet although a smartcard of that user should be renewed now.",
                        500);
            }
            try {
                Logger.info("The username '" + userName + " of the smartcard does not exist in SecPKI yet.");
                RegistAuthManager ldapDirectoryDao = new RegistAuthManager(context, null);
                List ldapServerIds;
                try {
                    // Only directories reachable through the registration authorities whose admin
                    // groups include the session user are searched.
                    ldapServerIds = ldapDirectoryDao.findLdapDirectoriesForRegAuth(getSessionUserIdId(), getUserOrgId(), this.session, connection);
                } catch (Exception e) {
                    throw new RestException("Could not look up the LDAP directories in which the registration authorities of whose administrator user groups the session user is member may search to register a smartcard: "
                            + e.getMessage(), 500);
                }
                Logger.detail("The session user may search in the following LDAP directories to register a smartcard: " + ldapServerIds);
                if (null == ldapServerIds || ldapServerIds.isEmpty()) {
                    throw new RestException("Cannot register a smartcard for '" + userName
                            + "' since the current user is not assigned to the administrator user group of any registration auhority that may search at any LDAP server.",
                            400);
                }
                List ldapUsers = new ArrayList<>();
                // Matches from all allowed directories are collected together, and a name found in
                // two directories counts twice.
                for (Long ldapServerId : (List<Long>) ldapServerIds) {
                    ldapUsers.addAll(searchLdapUsersForOwner(userName, ldapServerId, false, context, connection));
                }
                // Exactly one directory user must match. Zero or several matches stop the
                // registration.
                if (1 != ldapUsers.size()) {
                    throw new RestException("Smartcard could not be registered since there are " + ldapUsers.size()
                            + " LDAP users having the name '" + userName + "'. Should have been exactly 1.", 500);
                }
                IdProfile profile = ((OAuthUserData) ldapUsers.get(0)).getProfile();
                boolean active = true;
                Long parentId = null;
                boolean sendMail = false;
                boolean allowLogin = true;
                String ldapGuid = null;
                byte[] photo = null;
                OriginTag reason = new OriginTag(SessionOrigin.DASHBOARD, "Created to register the smartcard: " + smartcard.getSerialNumber());
                Logger.info("Will create the SecSign ID '" + userName + "' to register the new smartcard to it.");
                // The new SecSign ID is active, may log in, gets no mail, photo, parent or
                // directory GUID, and is tagged as created from the dashboard for this serial.
                getMobileAuthService().createSecSignId(userName, orgId, profile, active, photo, sendMail, ldapGuid, allowLogin, parentId, reason, connection);
                userId = getSecSignId(userName, context, connection).getUserIdId();
            } catch (Exception e) {
                String message = "Could not create new SecSign ID '" + userName + "' to register a smartcard for this new user: "
                        + e.getMessage();
                Logger.error(message);
                Logger.exception(e);
                throw new RestException(message, 500, e);
            }
        }
        // imported=false applies the self-issue ban and gives new cards status 3. The Triple
        // returns the stored card, a created flag and an optional PIN letter.
        Triple stored = storeSmartcard(userId, certificates, smartcard, userPin, renewSmartcardId, false, context, connection);
        Map result = smartcardToMap((Smartcard) stored.getFirst(), connection);
        byte[] pinLetter = (byte[]) stored.getThird();
        // The PIN letter bytes are added only when storeSmartcard produced one.
        if (null != pinLetter) {
            result.put("pinletter", pinLetter);
        }
        return result;
    }

    private final Triple<Smartcard, Boolean, byte[]> storeSmartcard(Long userId, List<SmartcardCertificate> certificates,
            Smartcard smartcard, String userPin, Long renewSmartcardId, boolean imported, RequestContext context,
            Connection connection) throws ConfigException, SecSignerException, SecResultException {
        Logger.detail("The smartcard will be registered with userId " + userId);
        Long orgId = getOrgId();
        // The update-any permission widens the update below: without it the owner must match; with
        // it the owner may be reassigned.
        boolean mayUpdateAny = session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.updateAnySmartcard", context, connection);
        if (mayUpdateAny) {
            Logger.debug("The current user has the permission to change any user's smartcards, not only his own smartcards.");
        }
        // Non-imported registrations for the session user's own ID are refused. Imports are exempt
        // from this rule.
        if (!imported && userId.equals(getSessionUserIdId())) {
            throw new RestException("It is not allowed to issue a smartcard for yourself.", 403);
        }
        Long profileId = smartcard.getSmartcardProfileId();
        if (null == profileId) {
            throw new RestException("The smartcard to register has no smartcard profile ID.", 400);
        }
        Smartcard activePattern = new Smartcard();
        activePattern.setUserId(userId);
        activePattern.setStatus(Long.valueOf(1L));
        activePattern.setSmartcardProfileId(profileId);
        SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(context, getIdentityProvider());
        // Without certificates, the user may not already have an active (status 1) card of the
        // same profile. Registrations that carry certificates skip this check.
        if (CollectionUtils.isEmpty((Collection) certificates)) {
            List activeSmartcards;
            try {
                activeSmartcards = smartcardDao.findByExample(activePattern, connection);
            } catch (SQLException e) {
                Logger.exception(e);
                throw new RestException("Smartcard could not be registered since it could not be checked if there is an active smartcard for the same user already: "
                        + e.getMessage(), 400);
            }
            int activeCount = activeSmartcards.size();
            if (activeCount > 0) {
                throw new RestException("Smartcard could not be registered since there are " + activeCount
                        + " active smartcards of the same userId " + userId + " and smartcard profile " + profileId
                        + " in the database already.", 500);
            }
        }
        Smartcard serialPattern = new Smartcard();
        serialPattern.setSerialNumber(smartcard.getSerialNumber());
        UserCertificateManager userCertificateDao = new UserCertificateManager(context, getIdentityProvider());
        SmartcardUserCrtStore smartcardUserCrtDao = new SmartcardUserCrtStore(context, getIdentityProvider());
        List existing;
        try {
            // The serial number decides between inserting a new card and re-initialising an
            // existing one. More than one match is treated as data corruption.
            existing = smartcardDao.findByExample(serialPattern, connection);
        } catch (SQLException e) {
            Logger.exception(e);
            throw new RestException("Smartcard could not be registered since it could not be checked if there is a smartcard with the same serial number already: "
                    + e.getMessage(), 400);
        }
        int size = existing.size();
        if (size > 1) {
            throw new RestException("Smartcard could not be registered since there are " + size
                    + " smartcards with the same serial number " + smartcard.getSerialNumber() + " in the database already.", 500);
        }
        // PIN lengths are clamped before insert or update so that out-of-range values never reach
        // the database.
        fixPinLengths(smartcard);
        Long smartcardId;
        boolean created;
        // No card with this serial exists: a renewal must target a known card, so only fresh
        // registrations insert here.
        if (size == 0) {
            if (null != renewSmartcardId) {
                throw new RestException("The smartcard with ID '" + renewSmartcardId + " to renew is unknown in SecPKI's database.", 500);
            }
            smartcard.setUserId(userId);
            smartcard.setOrgId(orgId);
            // Imported cards start active (1); dashboard registrations start with status 3. The ID
            // is read back after the insert.
            smartcard.setStatus(Long.valueOf(imported ? 1L : 3L));
            try {
                smartcardDao.insert(smartcard, connection);
                smartcardId = smartcard.getId();
                created = true;
            } catch (Exception e) {
                Logger.exception(e);
                throw new RestException("Smartcard could not be registered: " + e.getMessage(), 400);
            }
        } else {
            Smartcard existingSmartcard = (Smartcard) existing.get(0);
            smartcardId = existingSmartcard.getId();
            created = false;
            Logger.warn("There is a registered smartcard with serial number " + smartcard.getSerialNumber()
                    + " in the database already. It has the ID " + smartcardId + " Will update that entry.");
            // Re-registering without certificates is allowed only from status 3. Status 1 and 2
            // give translated 403 messages, and other values a generic 403.
            if (CollectionUtils.isEmpty((Collection) certificates)) {
                int status = existingSmartcard.getStatus().intValue();
                switch (status) {
                    case 1:
                        throw new RestException(translate("10000258"), 403);
                    case 2:
                        throw new RestException(translate("10000257"), 403);
                    case 3:
                        break;
                    default:
                        throw new RestException("Smartcard could not be registered since it is already in the database having status "
                                + status, 403);
                }
            }
            // A renewal must hit the same card row the ticket names. No update or assignment
            // deletion happens on this path, only the revocation below.
            if (null != renewSmartcardId) {
                if (renewSmartcardId.longValue() != smartcardId.longValue()) {
                    throw new RestException("Smartcard could not be registered since the allowed smartcard ID differs from the request.",
                            403);
                }
            } else {
                // The update requires the serial, ID and org to match. Without update-any rights,
                // the owner must match as well.
                Smartcard where = new Smartcard();
                where.setSerialNumber(smartcard.getSerialNumber());
                where.setId(smartcardId);
                where.setOrgId(orgId);
                if (!mayUpdateAny) {
                    where.setUserId(userId);
                }
                String securityOfficerPin = smartcard.getSecurityOfficerPin();
                Smartcard newValues = new Smartcard();
                newValues.setManufacturer(smartcard.getManufacturer());
                newValues.setHardwareVersion(smartcard.getHardwareVersion());
                newValues.setFirmwareVersion(smartcard.getFirmwareVersion());
                newValues.setMaxPinLength(smartcard.getMaxPinLength());
                newValues.setMinPinLength(smartcard.getMinPinLength());
                newValues.setSmartcardProfileId(profileId);
                // New status is 3 without certificates and 1 with them, mirroring the insert
                // path's split between dashboard registration and import.
                newValues.setStatus(Long.valueOf(CollectionUtils.isEmpty((Collection) certificates) ? 3L : 1L));
                if (mayUpdateAny) {
                    newValues.setUserId(userId);
                }
                // The security officer PIN is encrypted when the master password is available,
                // otherwise stored as given. The flag passed to setStoredSecurityOfficerPin
                // records which form was stored.
                boolean encrypt = PasswordUtil.isAvailable();
                String storedPin;
                if (encrypt) {
                    Logger.detail("The security officer's PIN of the smartcard will be encrypted with the entered master password.");
                    try {
                        storedPin = PasswordUtil.encryptPassword(securityOfficerPin);
                    } catch (Exception e) {
                        throw new RestException("Could not encrypt the security officer's PIN of the smartcard using the master password: "
                                + e.getMessage(), 500);
                    }
                } else {
                    Logger.warn("The security officer's PIN of the smartcard will be stored in plain text in the database since no master password has been entered.");
                    storedPin = securityOfficerPin;
                }
                newValues.setStoredSecurityOfficerPin(storedPin, encrypt);
                long updated;
                try {
                    updated = smartcardDao.update(newValues, where, connection);
                } catch (Exception e) {
                    Logger.exception(e);
                    throw new RestException("Smartcard registration could not be updated: " + e.getMessage(), 400);
                }
                // Exactly one row must change. Zero usually means the card belongs to another org
                // or, without update-any rights, to another owner.
                if (1L != updated) {
                    throw new RestException("The update of the already registered smartcard with serial number " + smartcard.getSerialNumber()
                            + " and ID " + smartcardId + " has changed " + updated
                            + " entries in the database instead of 1. Maybe the existing smartcard does not belong to org "
                            + orgId + ".", 400);
                }
                Logger.info("Changing the security officer's PIN of the smartcard with serial number " + smartcard.getSerialNumber()
                        + " and ID " + smartcardId + ".");
                Logger.info("Removing the certificates from the database which had been assigned to the smartcard with serial number "
                        + smartcard.getSerialNumber() + " and ID " + smartcardId + " before its current re-initialization.");
                // Old assignments are removed by card ID so that only the certificates from this
                // request are linked afterwards.
                SmartcardUserCrt assignment = new SmartcardUserCrt();
                assignment.setSmartcardId(smartcardId);
                long removed;
                try {
                    removed = smartcardUserCrtDao.delete(assignment, connection);
                } catch (Exception e) {
                    throw new RestException("The re-initialized smartcard with the serial number " + smartcard.getSerialNumber()
                            + " could not be registered since the previously assigned certificates could not be removed from the database: "
                            + e.getMessage(), 500);
                }
                Logger.info("Removed " + removed
                        + " certificates from the database which had been assigned to the smartcard with serial number "
                        + smartcard.getSerialNumber() + " and ID " + smartcardId + " before its current re-initialization.");
            }
            Logger.info("Revoking the certificates that were previously on this smartcard if configured by the respective certificate profiles.");
            try {
                // Earlier certificates are revoked with reason code 4, and only where their
                // profile asks for revocation at renewal. Any failure becomes a 500.
                revokeSmartcardCertificates(smartcardId, 4, true, context, connection);
            } catch (Exception e) {
                throw new RestException("Could not revoke the previously assigned certificates on the smartcard with the serial number "
                        + smartcard.getSerialNumber() + ": " + e.getMessage(), 500);
            }
        }
        if (!certificates.isEmpty()) {
            boolean publish = RequestContext.getInstance().getSettings().isPublishCertificates();
            int assigned = 0;
            for (SmartcardCertificate smartcardCertificate : certificates) {
                X509Cert parsedCertificate = smartcardCertificate.getCertificate();
                // Each certificate must carry exactly one keyUsage extension. Zero or two reject
                // the whole registration with 400.
                CertificateExtension[] keyUsages = parsedCertificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));
                int keyUsageCount = keyUsages == null ? 0 : keyUsages.length;
                if (1 != keyUsageCount) {
                    throw new RestException("The certificate on the smartcard to import contains " + keyUsageCount + " keyUsage extensions.",
                            400);
                }
                KeyUsage keyUsage = (KeyUsage) keyUsages[0];
                // certificate type derived from the key usage bits
                long certificateType = !keyUsage.isNonRepudiation() && !keyUsage.isDigitalSignature()
                        ? !keyUsage.isKeyEncipherment() && !keyUsage.isDataEncipherment() && !keyUsage.isKeyAgreement() ? 2 : 4
                        : 1L;
                UserCertificate certificate = new UserCertificate();
                certificate.setCertificate(parsedCertificate.getEncoded());
                certificate.setUserIdId(userId);
                certificate.setCertificateTypeId(certificateType);
                certificate.setCertProfileId(smartcardCertificate.getCertProfileId());
                // Every certificate gets source ID 2. computeCertificateId fills the hash that the
                // assignment row is keyed on.
                certificate.setUserCertSourceId(2L);
                PemUtils.computeCertificateId(certificate);
                SmartcardUserCrt assignment = new SmartcardUserCrt();
                assignment.setHashCertificate(certificate.getHashCertificate());
                assignment.setSmartcardId(smartcardId);
                try {
                    // A failed certificate store is only logged, and the assignment insert is
                    // still attempted for it.
                    userCertificateDao.registerUserCertificate(certificate, publish, connection);
                } catch (Exception e) {
                    Logger.exception(e);
                    Logger.error("A certificate of the smartcard with ID " + smartcardId + " and the user with ID " + userId
                            + " could not be stored in the database: " + e.getMessage());
                }
                try {
                    // assigned counts only successful assignment inserts. The log after the loop
                    // therefore shows how many links were really made.
                    smartcardUserCrtDao.insert(assignment, connection);
                    assigned++;
                } catch (Exception e) {
                    Logger.exception(e);
                    Logger.error("A certificate of the smartcard with ID " + smartcardId + " and the user with ID " + userId
                            + " could not be registered for the smartcard: " + e.getMessage());
                }
                // the parsed certificate keeps no key material to clear
            }
            Logger.info("Assigned " + assigned + " certificates to the smartcard with ID " + smartcardId + " and the user with ID " + userId + ".");
        }
        Smartcard storedSmartcard;
        try {
            // The card is re-read by ID so the caller gets the stored row, not the request object.
            storedSmartcard = smartcardDao.getById(smartcardId, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not read the new Smartcard row from the database after registration: " + e.getMessage(),
                    500);
        }
        SmartcardHistoryDao historyDao = new SmartcardHistoryDao(RequestContext.getInstance(), null);
        try {
            String description = null;
            // Without a session user, for example on a renewal session, the owner is recorded as
            // the trigger of the event.
            Long triggerUserId = getSessionUserIdId() == null ? userId : getSessionUserIdId();
            // History type 2 marks an import, 1 a registration without certificates, and 8 a
            // registration with certificates.
            historyDao.saveSmartcardHistory(smartcardId, imported ? 2 : certificates.isEmpty() ? 1 : 8, orgId, userId, triggerUserId, description, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not store the issue/import event in the smartcard event history: " + e.getMessage(),
                    500);
        }
        SmartcardProfileService smartcardProfileDao = new SmartcardProfileService(RequestContext.getInstance(), null);
        SmartcardProfile profilePattern = new SmartcardProfile();
        profilePattern.setId(profileId);
        List profiles;
        try {
            profiles = smartcardProfileDao.findByExample(profilePattern, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not look up the smartcard profile " + profileId + " of the smartcard to register: "
                    + e.getMessage(), 500);
        }
        int profileCount = profiles.size();
        // Exactly one profile must match the card's profile ID. This lookup runs after the card
        // and history are already written.
        if (1 != profileCount) {
            throw new RestException("Found " + profileCount + " smartcard profiles with ID " + profileId + " of the smartcard to register.",
                    500);
        }
        SmartcardProfile smartcardProfile = (SmartcardProfile) profiles.get(0);
        Logger.detail("Check if smartcard profile " + smartcardProfile.getId()
                + " determines that a PIN letter shall be generated: getGenRandomUserPin=" + smartcardProfile.getGenRandomUserPin()
                + ", smartcard user PIN is " + (null == userPin ? "null" : "available") + ", PIN letter ID = " + smartcardProfile.getRegAuthPinLetterId());
        byte[] pinLetter = null;
        // A PIN letter needs three things: a profile that generates random user PINs, a user PIN
        // (absent for renewals and imports) and a configured letter ID.
        if (smartcardProfile.getGenRandomUserPin() && null != userPin && smartcardProfile.getRegAuthPinLetterId() != null) {
            try {
                pinLetter = new RegAuthPinLetterService(context, getIdentityProvider()).generatePinLetter(smartcardProfile.getRegAuthPinLetterId(), userId,
                        smartcard.getSerialNumber(), userPin, orgId, connection).getContent();
            } catch (SQLException | ServiceException e) {
                throw new RestException("Cannot get registry authority pin letter for smartcard profile with ID '" + profileId + "':"
                        + e.getMessage(), 500, e);
            }
            Logger.detail("PIN letter generated of " + (pinLetter == null ? " null" : pinLetter.length + " bytes length."));
        }
        // created is true only for a newly inserted card. importSmartcards counts only those, so
        // updated cards are not counted.
        return new Triple<>(storedSmartcard, created, pinLetter);
    }

    /**
     * Clamps PIN lengths to values the database accepts. A minimum outside 0 to 100 becomes 4, and
     * a maximum outside 0 to 9999 becomes 9999. For example, a reported minimum of 255 becomes 4,
     * while null values stay null.
     */
    private static void fixPinLengths(Smartcard smartcard) {
        Long minPinLength = smartcard.getMinPinLength();
        if (null != minPinLength && (minPinLength > 100L || minPinLength < 0L)) {
            Logger.warn("The new smartcard reports a minimum PIN length of " + minPinLength
                    + ". This value is probably wrong since most likely the PIN policy has not been written to the card yet. This will happen during the initialization. Will replace this value with 4 to avoid database integer range limit violations.");
            smartcard.setMinPinLength(Long.valueOf(4L));
        }
        Long maxPinLength = smartcard.getMaxPinLength();
        if (null != maxPinLength && (maxPinLength > 9999L || maxPinLength < 0L)) {
            Logger.warn("The new smartcard reports a maximum PIN length of " + maxPinLength
                    + ". This value is probably wrong since most likely the PIN policy has not been written to the card yet. This will happen during the initialization. Will replace this value with 9999 to avoid database integer range limit violations.");
            smartcard.setMaxPinLength(Long.valueOf(9999L));
        }
    }

    private final Map<String, Object> importSmartcards(DocumentContent csvFile, RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // Bulk import has its own permission, separate from single registration.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.importSmartcards", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to import a list of smartcards, users and certificates.",
                    403);
        }
        String ldapServerIdStr = getFirstParamValue(new String[]{"ldapserverid"});
        Long ldapServerId;
        try {
            // The directory ID must be numeric. An empty value falls through to the missing-server
            // error below.
            ldapServerId = StringUtil.isNullOrEmpty(ldapServerIdStr) ? null : Long.valueOf(ldapServerIdStr);
        } catch (Exception e) {
            throw new RestException("No LDAP server ID '" + ldapServerIdStr + "' specified in the smartcard import request is invalid.", 400);
        }
        if (null == ldapServerId) {
            throw new RestException("No LDAP server specified in the smartcard import request.", 400);
        }
        Logger.info("Will use the LDAP server with ID " + ldapServerId
                + " to look up the personal data of the smartcard owners to import.");
        LdapConnector ldapServer;
        try {
            ldapServer = new ExtLdapDirService(context, getIdentityProvider()).getConnector(ldapServerId, getOrgId(), connection);
            // The directory must be configured for use case 5, the use case that reads user
            // profile data according to the error text.
            if (!isLdapConfiguredForUseCase(ldapServerId, 5, connection)) {
                throw new RestException("No LDAP server with ID " + ldapServerId
                        + " specified in the smartcard import request is not configured for the use-case to read user profile data.",
                        400);
            }
        } catch (ServiceException | SQLException e) {
            throw new RestException("Could not look up the LDAP server for the smartcard import request from the database: "
                    + e.getMessage(), 500);
        }
        String certProfileIdStr = getFirstParamValue(new String[]{"certprofileid"});
        Long certProfileId;
        try {
            // The certificate profile is applied to every imported certificate, for both
            // smartcards and software certificates.
            certProfileId = StringUtil.isNullOrEmpty(certProfileIdStr) ? null : Long.valueOf(certProfileIdStr);
        } catch (Exception e) {
            throw new RestException("The certificate profile ID '" + certProfileIdStr
                    + "' specified in the smartcard import request is invalid.", 400);
        }
        if (null == certProfileId) {
            throw new RestException("No certificate profile specified in the smartcard import request.", 400);
        }
        String smartcardProfileIdStr = getFirstParamValue(new String[]{"smartcardprofileid"});
        Long smartcardProfileId;
        try {
            // Every imported card is assigned this one smartcard profile.
            smartcardProfileId = StringUtil.isNullOrEmpty(smartcardProfileIdStr) ? null : Long.valueOf(smartcardProfileIdStr);
        } catch (Exception e) {
            throw new RestException("The smartcard profile ID '" + smartcardProfileIdStr + "' specified in the smartcard import request is invalid.",
                    400);
        }
        if (null == smartcardProfileId) {
            throw new RestException("No smartcard profile specified in the smartcard import request.", 400);
        }
        Logger.info("Will assign the imported smartcards to the smartcard profile with ID " + smartcardProfileId
                + " and their certificates to the certificate profile with ID " + certProfileId);
        byte[] content = csvFile.getContent();
        // A leading byte order mark (bytes EF BB BF) is removed before decoding, so that the first
        // field of the first line parses as hex.
        if (content.length >= 3 && content[0] == -17 && content[1] == -69 && content[2] == -65) {
            Logger.debug("Removing the 3 byte order mark at the beginning of the smartcard import file.");
            byte[] withoutBom = new byte[content.length - 3];
            System.arraycopy(content, 3, withoutBom, 0, withoutBom.length);
            content = withoutBom;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content),
                StandardCharsets.UTF_8));
        Logger.info("Processing a smartcard list in csv format to import smartcards, users and certificates.");
        int lineNumber = 0;
        Set importedGuids = new HashSet<>();
        int softkeyCount = 0;
        int smartcardCount = 0;
        while (true) {
            String line;
            try {
                // Reading stops when the reader reports no more ready data, which for an in-memory
                // byte stream means the end of input.
                if (!reader.ready()) {
                    break;
                }
                line = reader.readLine();
            } catch (Exception e) {
                throw new RestException("The line " + lineNumber + " of the MIM export file could not be read: " + e.getMessage(), 400);
            }
            lineNumber++;
            // Each line is split on plain commas: hex PIN, serial GUID, CLM, user GUID, then zero
            // or more Base64 certificates. Fewer than four fields reject the line with 400.
            String[] tokens = line.split(",");
            if (tokens.length < 4) {
                throw new RestException("The line " + lineNumber + " of the MIM export file contains only " + tokens.length
                        + " comma separated tokens.", 400);
            }
            // The security officer PIN arrives in hex and is stored as its decimal string. For
            // example "1F" becomes "31".
            String securityOfficerPin = new BigInteger(tokens[0], 16).toString(10);
            String serialGuid = tokens[1];
            byte[] serialBytes;
            try {
                // The serial GUID is converted to bytes, and those bytes in hex become the stored
                // serial number.
                serialBytes = GuidUtil.guidToBytes(serialGuid);
            } catch (Exception e) {
                throw new RestException("The line " + lineNumber
                        + " of the MIM export file contains an invalid GUID as smartcard serial number: "
                        + e.getMessage(), 400);
            }
            String clm = tokens[2];
            String userGuid = tokens[3];
            ArrayList parsedCertificates = new ArrayList<>();
            int tokenIndex = 4;
            // Every remaining field must be a Base64 certificate. One bad field rejects the whole
            // file with 400.
            while (tokenIndex < tokens.length) {
                try {
                    parsedCertificates.add(new X509Cert(Base64Codec.decode(tokens[tokenIndex])));
                    tokenIndex++;
                } catch (Exception e) {
                    throw new RestException("The line " + lineNumber + " of the MIM export file contains an invalid certificate at index "
                            + (tokenIndex - 4) + ": " + e.getMessage(), 400);
                }
            }
            // The all-zero GUID together with PIN 0 marks a software certificate line. Exactly one
            // of the two being zero is refused, as the error message states.
            boolean zeroSerial = serialGuid.equals("00000000-0000-0000-0000-000000000000");
            boolean zeroPin = securityOfficerPin.equals("0");
            if (zeroSerial != zeroPin) {
                throw new RestException("The line " + lineNumber
                        + " of the MIM export file contains an invalid combination of security officer PIN 0 and serial number 0. Either both are 0 for a software certificate or none of them is 0 for a smartcard. A mixture is not possible.",
                        400);
            }
            if (zeroSerial && zeroPin) {
                Logger.info("Importing a softkey certificate with CLM=" + clm + " and user GUID=" + userGuid + ".");
                // Software certificate lines without a certificate are skipped, and lines with
                // several certificates are rejected.
                if (parsedCertificates.isEmpty()) {
                    Logger.warn("Ignoring the line " + lineNumber + " of the MIM export file as it does not contain a certificate.");
                    continue;
                }
                if (parsedCertificates.size() > 1) {
                    throw new RestException("The line " + lineNumber + " of the MIM export file contains a software certificate with "
                            + parsedCertificates.size() + " certificates. It should be only one.", 400);
                }
                X509Cert parsedCertificate = (X509Cert) parsedCertificates.get(0);
                Pair owner = lookUpOrCreateUser(ldapServer, userGuid, connection);
                // An owner missing from the directory makes the line skip quietly here;
                // lookUpOrCreateUser has already logged the error.
                if (null != owner) {
                    byte[] encoded = parsedCertificate.getEncoded();
                    Long orgId = getOrgId();
                    String emailAddress = ((ActiveDirectoryUserProfile) owner.getValue()).getIdProfile().getEmailAddress();
                    try {
                        // The owner's e-mail address from the directory profile is passed along
                        // with the certificate. A failure is logged, the line is not counted, and
                        // the import continues.
                        getMobileAuthService().createSoftSignUnit(certProfileId, null, null, null, null, encoded, orgId, ((SecSignID) owner.getKey()).getUserIdId(), false, null, 1, null,
                                null, null, emailAddress, null, null, null, connection);
                        softkeyCount++;
                    } catch (Exception e) {
                        Logger.exception(e);
                        Logger.error("Softkey from uploaded csv file could not be registered: " + e.getMessage());
                    }
                }
                continue;
            }
            // Only the first line per serial GUID in a file is imported, and later duplicates are
            // skipped.
            if (importedGuids.contains(serialGuid)) {
                Logger.info("Skipping duplicate smartcard with SN=" + HexUtil.toHex(serialBytes) + "SN (GUID)=" + serialGuid + ".");
                continue;
            }
            Logger.info("Importing smartcard with SN=" + HexUtil.toHex(serialBytes) + "SN (GUID)=" + serialGuid + ", CLM=" + clm
                    + ", user GUID=" + userGuid + " and " + parsedCertificates.size() + " certificates.");
            // The GUID is recorded before the owner lookup, so a duplicate is skipped even when
            // the first line found no owner.
            importedGuids.add(serialGuid);
            Pair owner = lookUpOrCreateUser(ldapServer, userGuid, connection);
            SecSignID secSignId = owner == null ? null : (SecSignID) owner.getKey();
            if (null != secSignId) {
                List smartcardCertificates = new ArrayList<>();
                Smartcard smartcard = new Smartcard();
                smartcard.setSerialNumber(HexUtil.toHex(serialBytes));
                smartcard.setUserId(secSignId.getUserIdId());
                smartcard.setSecurityOfficerPin(securityOfficerPin);
                smartcard.setSmartcardProfileId(smartcardProfileId);
                for (X509Cert parsedCertificate : (ArrayList<X509Cert>) parsedCertificates) {
                    smartcardCertificates.add(new SmartcardCertificate(parsedCertificate, certProfileId));
                }
                // imported=true gives new cards status 1, skips the self-issue ban, and with a
                // null user PIN produces no PIN letter. Only newly inserted cards are counted.
                if ((Boolean) storeSmartcard(secSignId.getUserIdId(), smartcardCertificates, smartcard, null, null, true, context, connection).getSecond()) {
                    smartcardCount++;
                }
            }
        }
        // The summary is both logged and returned, together with the two counts.
        String summary = smartcardCount + " smartcards and " + softkeyCount + " softkeys imported.";
        Logger.info(summary);
        Map result = new HashMap<>();
        result.put("importsuccessmsg", summary);
        result.put("importedsmartcardscount", smartcardCount);
        result.put("importedsoftkeyscount", softkeyCount);
        return result;
    }

    private final Map<String, Object> offlineUnblock(long smartcardId, RequestContext context, Connection connection) throws ConfigException, SecSignerException, SecResultException {
        // Offline unblocking has its own permission. The response lets a card be unblocked without
        // a live connection to it.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard", context, connection)) {
            throw new RestException("User '" + session.getUserIdentity() + "' is not allowed to offline unblock a smartcard.", 403);
        }
        String challengeHex = getFirstParamValue(new String[]{"challenge"});
        if (null == challengeHex) {
            throw new RestException("Missing challenge value to unblock a smartcard offline.", 400);
        }
        byte[] challenge;
        try {
            challenge = HexUtil.fromHex(challengeHex);
        } catch (Exception e) {
            throw new RestException("Illegal challenge value to unblock a smartcard offline. Only hex digits are allowed.", 400);
        }
        // The challenge must be exactly one 8-byte block, that is 16 hex digits such as
        // "0011223344556677".
        if (challenge.length != 8) {
            throw new RestException("Illegal challenge value to unblock a smartcard offline. Must be exactly 8 bytes (16 hex digits) long.",
                    400);
        }
        Logger.info("Computing the offline unblock response for the smartcard with ID " + smartcardId + " with the challenge "
                + HexUtil.toHex(challenge) + ".");
        SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(context, getIdentityProvider());
        Smartcard pattern = new Smartcard();
        pattern.setId(Long.valueOf(smartcardId));
        List smartcards;
        try {
            smartcards = smartcardDao.findByExample(pattern, connection);
        } catch (SQLException e) {
            Logger.exception(e);
            throw new RestException("Smartcard to unblock offline could not be retrieved from the database: " + e.getMessage(),
                    400);
        }
        int size = smartcards.size();
        if (size != 1) {
            throw new RestException("Smartcard to unblock offline could not be retrieved from the database since there are "
                    + size + " smartcards with the ID " + smartcardId + " in the database.", 500);
        }
        Smartcard smartcard = (Smartcard) smartcards.get(0);
        String storedPin = smartcard.getStoredSecurityOfficerPin();
        String securityOfficerPin;
        // The stored PIN is decrypted when it was stored encrypted; otherwise it is used as
        // stored.
        if (smartcard.isSecurityOfficerPinEncrypted()) {
            securityOfficerPin = PasswordUtil.decryptPassword(storedPin);
        } else {
            securityOfficerPin = storedPin;
        }
        byte[] adminKey;
        // A 48-character PIN is taken directly as 24 hex-encoded key bytes. Any other PIN is
        // turned into a 24-byte key by PKCS#12 key derivation with ID byte 1, an empty salt and
        // one iteration, and then gets DES parity bits.
        if (securityOfficerPin.length() == 48) {
            adminKey = HexUtil.fromHex(securityOfficerPin);
        } else {
            byte[] pinBytes;
            try {
                pinBytes = Pkcs12Keystore.passwordToBytes(securityOfficerPin);
            } catch (Exception e) {
                throw new RestException("Smartcard offline unblock offline failed since the security officer's PIN could not be processed in the Atos mode.",
                        500);
            }
            adminKey = Pkcs12Keystore.deriveKey(pinBytes, (byte) 1, new byte[0], 1, new DigestCalculator(), 24);
            DesKeyUtil.setParity(adminKey);
        }
        // The 3DES key encrypts the challenge as a single block. The 8 result bytes are returned
        // as space-separated hex.
        TripleDesCipher cipher = new TripleDesCipher();
        try {
            cipher.initEncrypt(adminKey);
        } catch (SecSignerCheckException keyError) {
            throw new RestException("Smartcard offline unblock offline failed since the admin key computed from the security officer's PIN could not be used as 3DES key.",
                    500);
        }
        String response = HexUtil.toHex(cipher.encryptBlock(challenge), ' ');
        Logger.info("Response to unblock the smartcard: " + response);
        Long orgId = getOrgId();
        SmartcardHistoryDao historyDao = new SmartcardHistoryDao(RequestContext.getInstance(), null);
        try {
            // History type 7 records the offline unblock, with the card owner and the session
            // user.
            historyDao.saveSmartcardHistory(Long.valueOf(smartcardId), 7, orgId, smartcard.getUserId(), getSessionUserIdId(), null, connection);
        } catch (Exception e) {
            throw new RestException("Could not store the offline unblocking in the smartcard event history: " + e.getMessage(),
                    500);
        }
        Map result = new HashMap<>();
        result.put("response", response);
        return result;
    }

    private final Pair<SecSignID, ActiveDirectoryUserProfile> lookUpOrCreateUser(LdapConnector ldapServer, String userGuid,
            Connection connection) throws ConfigException, SecSignerException, SecResultException {
        Logger.info("Look up the user with GUID " + userGuid);
        ActiveDirectoryUserProfile profile;
        try {
            // The directory user is found by objectGUID. A lookup error ends the whole import with
            // a 500.
            profile = ldapServer.getUserProfileByAttribute("objectGUID", userGuid, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not look up the user with the GUID " + userGuid + " at the LDAP server at " + ldapServer.getServerUrl() + ": "
                    + e.getMessage(), 500, e);
        }
        // A GUID unknown to the directory yields null. Callers then skip the line without failing
        // the import.
        if (null == profile) {
            Logger.error("No user with GUID " + userGuid + " found at the LDAP server at " + ldapServer.getServerUrl()
                    + ". Cannot import the smartcard of this user.");
            return null;
        }
        String userAccount = profile.getUserAccount();
        Logger.detail("The user's account name at the LDAP server is '" + userAccount + "'.");
        RequestContext context = RequestContext.getInstance();
        SecSignID secSignId;
        try {
            // The SecSign ID is looked up by the directory account name, so that name must be the
            // SecSign ID's name.
            secSignId = getSecSignId(userAccount, false, context, connection);
        } catch (Exception e) {
            Logger.exception(e);
            throw new RestException("Could not look up the user '" + userAccount + "' with the GUID " + userGuid + " in the database: "
                    + e.getMessage(), 500, e);
        }
        if (secSignId == null) {
            Logger.info("A SecSign ID '" + userAccount + "' does not exists yet for the user '" + userAccount
                    + "' with the GUID " + userGuid
                    + ". Creating a new SecSign ID with that username to allow the smartcard import for this user.");
            try {
                boolean active = true;
                Long parentId = null;
                boolean sendMail = false;
                boolean allowLogin = true;
                byte[] photo = null;
                OriginTag reason = new OriginTag(SessionOrigin.IMPORT, "Created to import a smartcard.");
                // A missing SecSign ID is created from the directory profile. The connector ID,
                // the GUID and an import origin tag are passed, and no mail is sent.
                getMobileAuthService().createSecSignId(userAccount, ldapServer.getConnectorId(), profile.getIdProfile(), active, photo, sendMail, userGuid, allowLogin, parentId, reason, connection);
                secSignId = getSecSignId(userAccount, context, connection);
            } catch (Exception e) {
                Logger.logExceptionWithMessage(e, "Could not create new SecSign ID '" + userAccount + "'.");
                throw new RestException("Could not validate user: " + e.getMessage(), 500, e);
            }
        }
        // The Pair carries the SecSign ID for the user ID and the directory profile for the e-mail
        // address used by software certificate imports.
        return new Pair<>(secSignId, profile);
    }

    private final Map<String, Object> smartcardIdProfToMap(SmartcardIdProf entry) {
        Map result = toMap((BusinessObject) entry);
        // Status 1 marks active and 3 marks retired. Every other status, such as 2 for disabled,
        // gets the third text key.
        boolean active = entry.getStatus().longValue() == 1L;
        boolean retired = entry.getStatus().longValue() == 3L;
        result.put("smartcardisactive", active);
        result.put("smartcardisretired", retired);
        result.put("scstatustext", translate(active ? "10000247" : retired ? "10000246" : "10000245"));
        return result;
    }

    private final Map<String, Object> smartcardToMap(Smartcard smartcard, Connection connection) {
        Map result = toMap((BusinessObject) smartcard);
        String storedPin = smartcard.getStoredSecurityOfficerPin();
        String securityOfficerPin;
        // The security officer PIN is decrypted when needed and put into the map as plain text
        // under securityofficerpin.
        if (smartcard.isSecurityOfficerPinEncrypted()) {
            securityOfficerPin = PasswordUtil.decryptPassword(storedPin);
        } else {
            securityOfficerPin = storedPin;
        }
        result.put("securityofficerpin", securityOfficerPin);
        boolean active = smartcard.getStatus().longValue() == 1L;
        boolean retired = smartcard.getStatus().longValue() == 3L;
        result.put("smartcardisactive", active);
        result.put("smartcardisretired", retired);
        result.put("scstatustext", translate(active ? "10000247" : retired ? "10000246" : "10000245"));
        SecSignIdBL secSignIdDao = new SecSignIdBL(RequestContext.getInstance(), getIdentityProvider());
        try {
            // The owner's SecSign ID name is added when the lookup succeeds. On failure the key is
            // missing, which createHtml and renewSmartcard both react to.
            result.put("smartcardsecsignid", secSignIdDao.getById(smartcard.getUserId(), connection).getName());
        } catch (Exception e) {
            Logger.error("Could not look up the SecSign ID of the smartcard with ID " + smartcard.getId() + ": " + e.getMessage());
            Logger.exception(e);
        }
        return result;
    }
}
