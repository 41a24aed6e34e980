/*
 * Serves GET and DELETE requests for e-mails in the inboxes linked to the logged-in user's admin
 * workflows, and renders the stored result as HTML. GET either lists e-mails, sorted and paged, or
 * returns one e-mail's details or one of its attachments. DELETE removes given IDs or every e-mail
 * the user can reach. Each operation first checks a data-process permission, then narrows its
 * queries with the inbox condition from buildInboxFilter. listEmails fills both result and
 * matchedEmailIds, so createHtml must run after doGet. The progress, progressMax, nameOverride and
 * canceled fields report progress and stop long loops.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailRecipient;
import welroren.workflow.bo.Workflow;

/**
 * This class handles REST requests to list, show and delete the e-mails in the inboxes that the logged in user manages.
 */
public class EmailListHandler extends AbstractRestHandler {

    /**
     * The IDs of the listed e-mails in the order of the list.
     */
    private List<String> matchedEmailIds = new ArrayList<>();

    /**
     * Branches on isUsingRestDefaults. When it is true, path parameter 0 is an e-mail ID and
     * result holds that e-mail's details. Otherwise result holds the paged list. createHtml later
     * turns whichever map was stored here into HTML.
     */
    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            final String emailId = getPathParam(/* index= */0);
            // The attachment form of the path is ID/Attachment/index, with "Attachment" matched
            // case-insensitively. For example, 42/Attachment/1 returns MIME part 1 of e-mail 42.
            // Any other second segment falls through to the plain details request.
            if (getPathParamCount() > 1 && getPathParam(1).equalsIgnoreCase("Attachment")) {
                if (getPathParamCount() != 3) {
                    final String errorMessage = "Invalid path to get the attachment of an e-mail.";
                    Logger.logError(errorMessage + " " + restPath);
                    throw new RestException(errorMessage, HttpURLConnection.HTTP_BAD_REQUEST);
                }
                // The index stays a string here. getEmailDetails parses it with Integer.valueOf,
                // and toResponseMap then keeps only the part at that position.
                result = getEmailDetails(emailId, getPathParam(2), context, connection);
            } else
                result = getEmailDetails(emailId, /* emailPartIndex= */null, context, connection);
        } else
            result = listEmails(context, connection);
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * Like GET, this acts only when isUsingRestDefaults is true. Any other request is rejected as
     * having the wrong parameter count.
     */
    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            String[] ids;
            // The literal "all", in any case, becomes a single null entry. deleteEmails then
            // builds an inbox-restricted example with no ID, so one pass covers every e-mail the
            // user's inboxes hold.
            if (getPathParam(/* index= */0).equalsIgnoreCase("all"))
                ids = new String[] { null };
            else
                ids = getUrlParams(/* index= */0);
            // Otherwise the IDs come from getUrlParams(0). Each entry is parsed with Long.valueOf
            // inside deleteEmails.
            deleteEmails(ids, context, connection);
        } else
            throw wrongParameterCount();
    }

    /**
     * Builds the list response in five steps: permission check, inbox filter, sorting, a row cap
     * for paging, and a header query. Each header row is then re-read by ID to get its full data,
     * and rows before the start index are skipped. The returned LinkedHashMap maps each e-mail ID
     * string to its summary map, followed by three paging entries. The same IDs are appended to
     * matchedEmailIds in the same order.
     */
    private final Map<String, Object> listEmails(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // Prevent access without this permission
        if (!session.hasDataProcess("welroren.secsignid.rest.mailbox.v1.Email.getEmailList", context, connection)) {
            throw new RestException("User '" + session.getUserDisplayName() + "' is not allowed to get the list of e-mails.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        Objects.requireNonNull(session.getUserId(), "Cannot find e-mails in inboxes since the logged-in UserId is null.");
        Email example = buildInboxFilter(context, connection);
        final String emailSortField = getSortColumn("DateCreated");
        // With no sort parameter, getSortAsc returns false, so the list is newest first by
        // default.
        final boolean sortDescending = !getSortAsc(/*defaultValue=*/false);
        // The code field carries the sort clause of column plus direction. For example, the
        // default becomes "DateCreated DESC".
        example.setCode(emailSortField.trim() + (sortDescending ? " DESC" : " ASC"));

        // e-mail with placeholder values that is passed to the query example
        Email emptyEmail = new Email();
        emptyEmail.setId(Long.valueOf(1L));
        emptyEmail.setSubject("");
        emptyEmail.setStartDate(new Date());
        emptyEmail.setEmailInboxId(Long.valueOf(1L));
        emptyEmail.setMailfrom("");
        example.remove(emptyEmail);

        // limiting the amount of rows fetched
        Long emailListStartIndex = getResultListStartIndex();
        Long emailListMaxLen = getResultListMaxLen();
        // The cap is max length plus start index because the skipped leading rows must also be
        // fetched. For example, start 20 and max 10 give maxRows 30: rows 0 to 19 are dropped in
        // the loop below and rows 20 to 29 are returned. Without a max length, no cap is set and
        // progress counts to 100.
        if (null != emailListMaxLen) {
            long maxRows = emailListMaxLen;
            if (null != emailListStartIndex)
                maxRows += emailListStartIndex;
            example.setModifiedTime(maxRows);
            this.progressMax = maxRows;
        } else {
            this.progressMax = /* 100% */100;
        }
        this.progress = 0;
        this.nameOverride = "Query database for matching e-mails";
        example.reset();

        SmtpSignMailHandler handler = new SmtpSignMailHandler(context, getIdentityProvider());

        // The first query gives the matching rows in sort order. Each row is then queried again by
        // its ID to load the complete e-mail.
        List<Email> headerList = handler.findByExample(example, connection);
        // matchingEmails stays null when nothing matches. The response then carries only the three
        // paging entries, with overallResultCount 0.
        List<Email> matchingEmails = null;
        if (!headerList.isEmpty()) {
            // now run a query for each e-mail with its mail data
            matchingEmails = new ArrayList<>(headerList.size());
            if (!headerList.isEmpty())
            {
                // The progress scale switches to the number of header rows, and progress advances
                // by one per e-mail re-read. The cancel flag is checked before each query so a
                // long list can stop early.
                this.progressMax = headerList.size();
                for (Email headerItem : headerList) {
                    this.progress = this.progress + 1;
                    this.nameOverride = "Query database for e-mail with ID " + headerItem.getId();
                    if (canceled)
                        throw new SecSignerException("The retrieval of e-mails was canceled");
                    Email emailExample = new Email();
                    emailExample.setId(headerItem.getId());
                    List<Email> fullEmail = handler.findByExample(emailExample, connection);
                    long count = fullEmail.size();
                    // The lookup by ID must yield exactly one row. Zero or several rows abort the
                    // whole list with an exception.
                    if (count != 1)
                        throw new SecSignerException("The query for Email with ID = (" + headerItem.getId() + " has returned " + count + " results instead of exactly one.");
                    matchingEmails.add(fullEmail.get(0));
                }
            }
        }

        Map<String, Object> matchingEmailsMap = new LinkedHashMap<>();
        this.nameOverride = "Query database for overall number of matching e-mails";
        long matchingCount = 0;
        if (null != matchingEmails) {
            // in case the list is limited, count all matching e-mails
            if (null != emailListMaxLen) {
                example.setModifiedTime(0L);
                example.setCode(null);
                matchingCount = handler.countBo(example, connection);
                Logger.logTrace("The query for e-mails has " + matchingCount + " results but only the first " + emailListMaxLen
                        + " will be returned to the browser since the browser did not want the whole list.");
            } else
                matchingCount = matchingEmails.size();

            long startIndex = 0;
            if (null != emailListStartIndex)
                startIndex = emailListStartIndex;
            Logger.logTrace("Parsing the matching e-mails.");
            try {
                // j counts every fetched row and decides whether a row is skipped. i counts only
                // the rows added and drives a trace message every 100 e-mails.
                long i = 0;
                long j = 0;
                for (Email matchingEmail : matchingEmails) {
                    if (canceled)
                        throw new SecSignerException("The retrieval of e-mails was canceled");
                    if (j >= startIndex) {
                        matchingEmailsMap.put(matchingEmail.getId().toString(), toResponseMap(matchingEmail, /* withContent= */false, /* mimePartIndex= */null, connection));
                        // matchedEmailIds keeps the list order separately, because the same map
                        // also holds the three paging entries. renderEmailList iterates this list
                        // to emit items.
                        this.matchedEmailIds.add(matchingEmail.getId().toString());
                        i++;
                        if (i % 100 == 0) {
                            Logger.logTrace("So far " + i + " e-mails match the query.");
                        }
                    }
                    j++;
                }
                Logger.logTrace("Overall " + i + " e-mails match the query.");
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new SecSignerException("Failed to generate a REST response list for the e-mails found in the user's inboxes in the database: " + ex.getMessage());
            }
        }
        // These entries are added after the e-mail entries. resultListMaxLen and
        // resultListStartIndex are null when the request gave no paging values.
        matchingEmailsMap.put("overallResultCount", matchingCount);
        matchingEmailsMap.put("resultListMaxLen", emailListMaxLen);
        matchingEmailsMap.put("resultListStartIndex", emailListStartIndex);
        return matchingEmailsMap;
    }

    /**
     * Loads the admin workflows for the session user's SecSignID and organisation, and collects
     * their non-null inbox IDs. It returns a new Email example whose condition on emailinboxid
     * limits every query to those inboxes. Each call builds a fresh example, so callers can set an
     * ID or sort clause on it freely. A BoException while adding the condition becomes an HTTP 400
     * error.
     */
    private final Email buildInboxFilter(RequestContext context, Connection connection) throws SecResultException, SQLException, SecSignerException {
        // Get all workflows of the current user (identified by its session)
        List<Workflow> ownWorkflows = WorkflowTemplateService.getAdminWorkflows(getSecSignId(getSessionUserIdId(), context, connection), session,
                getSessionOrgId(), context, getIdentityProvider(), connection);
        Email example = new Email();
        List<Long> workflowIds = ownWorkflows.stream().map(Workflow::getEmailInboxId).filter(Objects::nonNull).collect(Collectors.toList());
        // If the user has no admin workflows, or the workflows have no inbox IDs, the empty list
        // matches no e-mail.
        try {
            // only the inboxes of these workflows are accessed
            example.addCondition("emailinboxid", 12, workflowIds);
        } catch (BoException e) {
            Logger.logException(e);
            throw new RestException("Could not prepare the EmailInboxAccess sub SQL statement to query the list of e-mails in the inbox: " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        return example;
    }

    /**
     * Checks the same getEmailList permission as the list. It then queries the inbox-restricted
     * example with the given ID. An ID outside the user's inboxes finds no row and ends in the
     * count error below.
     */
    private final Map<String, Object> getEmailDetails(String emailId, String emailAttachmentPartIndex, RequestContext context, Connection connection)
            throws SQLException, SecSignerException, SecResultException {
        // Prevent access without this permission
        if (!session.hasDataProcess("welroren.secsignid.rest.mailbox.v1.Email.getEmailList", context, connection)) {
            throw new RestException("User '" + session.getUserDisplayName() + "' is not allowed to read details of e-mails.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        Objects.requireNonNull(session.getUserId(), "Cannot retrieve e-mail details since the logged-in UserId is null.");
        Email example = buildInboxFilter(context, connection);
        // A non-numeric ID fails here with NumberFormatException, before the query runs.
        example.setId(Long.valueOf(emailId));
        SmtpSignMailHandler handler = new SmtpSignMailHandler(context, getIdentityProvider());
        List<Email> result;
        try {
            result = handler.findByExample(example, connection);
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new RestException("The e-mail with ID '" + emailId + "' cannot be retrieved from the database: " + ex.getMessage(),
                    HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
        }
        int count = result.size();
        // Exactly one row must match; zero or several rows are reported as an error.
        if (1 != count)
            throw new SecSignerException("The details query for the e-mail with ID '" + emailId + "' in the table Email has found " + count + " rows instead of one.");
        Email email = result.get(0);
        try {
            // With a part index, only that position in the parsed part list is returned, and an
            // attachment's bytes go into the top-level map. With a null index, all parts are
            // summarised.
            return toResponseMap(email, /* withContent= */true, (emailAttachmentPartIndex == null) ? null : Integer.valueOf(emailAttachmentPartIndex), connection);
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecSignerException("Could not convert the the results of the details query for the e-mail with ID '" + emailId + "' to a REST response: " + ex.getMessage());
        }
    }

    /**
     * For each ID, runs three steps with a freshly built inbox filter. First it finds the matching
     * e-mails and deletes their EmailRecipient rows. Then it deletes the e-mails by the same
     * example. Finally, for a specific ID, it checks that exactly one row was deleted. The "all"
     * case accepts any count, including zero. progressMax is the number of entries, so it is 1 for
     * "all".
     */
    private final void deleteEmails(String[] emailIds, RequestContext context, Connection connection) throws SecResultException, SecSignerException, SQLException {
        // Prevent access without this permission
        if (!session.hasDataProcess("welroren.secsignid.rest.mailbox.v1.Email.deleteMails", context, connection)) {
            throw new RestException("User '" + session.getUserDisplayName() + "' is not allowed to delete e-mails.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        SmtpSignMailHandler emailHandler = new SmtpSignMailHandler(context, getIdentityProvider());
        EmailRecipientService recipientHandler = new EmailRecipientService(context, getIdentityProvider());
        this.progress = 0;
        this.progressMax = emailIds.length;

        Objects.requireNonNull(session.getUserId(), "Cannot delete e-mails in inboxes since the logged-in UserId is null.");
        for (String emailIdString : emailIds) {
            if (canceled)
                throw new SecSignerException("The deletion of e-mails was canceled.");
            Long emailId = (null == emailIdString) ?
                    null :
                    Long.valueOf(emailIdString);

            // the example restricts the deletion to the inboxes of the user's workflows
            Email example = buildInboxFilter(context, connection);
            example.setId(emailId);

            // Progress is raised before the deletes, so it counts e-mails started rather than
            // finished.
            this.progress++;
            this.nameOverride = "Deleting e-mail with ID " + example.getId() + ".";

            // delete rows in the EmailRecipient table that point to rows in the Email table
            try {
                // The recipient rows are deleted before the e-mail row they point to, and only for
                // e-mails that match the inbox-restricted example.
                for (Email matchedEmail : emailHandler.findByExample(example, connection)) {
                    EmailRecipient exampleRecipient = new EmailRecipient();
                    exampleRecipient.setEmailId(matchedEmail.getId());
                    recipientHandler.delete(exampleRecipient, connection);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new RestException("The EmailRecipient rows for the e-mail with ID '" + emailId + "' could not be deleted: " + ex.getMessage(),
                        HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
            }

            long count;
            try {
                // The count check below applies only to a specific ID. A null ID deleting many
                // rows, or none, is accepted.
                count = emailHandler.delete(example, connection);
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new RestException("The entry '" + example.getId() + "' in the table Email cannot be deleted: " + ex.getMessage(),
                        HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
            }
            // note that emailIdString may be null in case all e-mails are to be deleted
            if (null != emailId && 1 != count)
                throw new SecSignerException("The deletion of the entry '" + example.getId() + "' in the table Email has deleted " + count + " rows instead of one.");
        }
    }

    /**
     * This method returns a {@link Map} representation of an e-mail.
     *
     * @param inboxEmail
     *            An e-mail from the inbox of the recipient.
     *
     * @param includeContent
     *            If set to <code>true</code>, the MIME parts of the e-mail are parsed and the text and the attachments are added.
     * @param mimePartIndex
     *            The index of the only MIME part to return, or <code>null</code> for all parts.
     * @param connection
     *            The database connection.
     * @return The {@link Map} to be added to the enclosing data map.
     */
    private static Map<String, Object> toResponseMap(Email inboxEmail, boolean includeContent, Integer mimePartIndex, Connection connection) {
        // The summary holds id, mailfrom, subject, date and size. size is the raw message length
        // in whole kilobytes by integer division: 1500 bytes give "1 KB", 500 bytes give "0 KB",
        // and missing data gives "empty".
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", inboxEmail.getId());
        dataMap.put("mailfrom", inboxEmail.getMailfrom());
        dataMap.put("subject", inboxEmail.getSubject());
        dataMap.put("date", inboxEmail.getStartDate());
        final byte[] mailData = inboxEmail.getRootBodyPart();
        dataMap.put("size", (null == mailData) ?
                "empty" :
                mailData.length / 1024 + " KB");
        if (includeContent) {
            List<MimePart> attachmentParts = new ArrayList<>();
            try {
                MimePart mailBodyPart = MimePart.parseBytes(/* parent= */null, mailData);
                // Part selection depends on the structure. For multipart/mixed, its direct
                // children are the parts. For multipart/alternative, the children of any mixed
                // child are collected. Any other multipart subtype, or a null subtype, yields no
                // parts and only a warning. A non-multipart body is itself the single part.
                if (mailBodyPart instanceof MimeMultipart) {
                    MimeMultipart mixedMainRootPart = (MimeMultipart) mailBodyPart;
                    String subType = mixedMainRootPart.getSubType();
                    if (subType == null)
                        Logger.logWarning("E-mail with ID " + inboxEmail.getId() + " in the inbox is of type " + mixedMainRootPart.getContentType() + ". Hence, its possible attachments cannot be displayed.");
                    else if (subType.equalsIgnoreCase("MIXED")) {
                        for (int childIndex = 0; childIndex < mixedMainRootPart.getChildCount(); ++childIndex)
                            attachmentParts.add((MimePart) mixedMainRootPart.getChildAt(childIndex));
                    } else if (subType.equalsIgnoreCase("ALTERNATIVE")) {
                        // collect the parts of the MIXED children
                        Enumeration children = mixedMainRootPart.children();
                        while (children.hasMoreElements()) {
                            MimePart child = (MimePart) children.nextElement();
                            if ("MIXED".equalsIgnoreCase(child.getSubType())) {
                                Enumeration grandChildren = child.children();
                                while (grandChildren.hasMoreElements()) {
                                    MimePart grandChild = (MimePart) grandChildren.nextElement();
                                    attachmentParts.add(grandChild);
                                }
                            }
                        }
                    } else
                        Logger.logWarning("E-mail with ID " + inboxEmail.getId() + " in the inbox is of type " + mixedMainRootPart.getContentType() +
                                " (multipart, but not MIXED). Hence, its possible attachments cannot be displayed.");
                } else
                    attachmentParts.add(mailBodyPart);
            } catch (IOException e) {
                // A parse failure is only logged. The attachments list is then empty and no
                // mailtext entry is set.
                Logger.logException(e);
                Logger.logError("Cannot parse the e-mail with ID " + inboxEmail.getId() + " in the inbox: " + e);
            }
            List<Map<String, Object>> mimeParts = new ArrayList<>();
            dataMap.put("attachments", mimeParts);
            // The index i counts every collected part, text parts included. An attachment's
            // mimepartindex is therefore its position among all parts: for parts [text, pdf], the
            // pdf gets "1", which is the index the download path sends back.
            for (int i = 0; i < attachmentParts.size(); ++i) {
                if (null == mimePartIndex || mimePartIndex == i) {
                    MimePart mimePart = attachmentParts.get(i);
                    String name = mimePart.getName();
                    int mimePartType = mimePart.getMimeType();
                    String mimePartFilename = mimePart.getFilename();
                    String dateHeader = mimePart.getHeaderValue("Date");
                    Logger.logInfo("Returning details about the MIME part name=" + name + ", type=" + mimePartType + ", file name=" + mimePartFilename + ", date header=" + dateHeader);
                    // Parts of type 0 or 1 supply mailtext. If several do, the last one overwrites
                    // the earlier ones.
                    if (mimePartType == 0 || mimePartType == 1) {
                        String mailText = null;
                        try {
                            mailText = mimePart.getDecodedText((String) null);
                        } catch (UnsupportedEncodingException e) {
                            Logger.logException(e);
                            mailText = "E-mail text cannot be decoded: " + e.getMessage();
                            Logger.logError(mailText);
                        }
                        dataMap.put("mailtext", mailText);
                    } else {
                        // all other MIME parts are attachments
                        Map<String, Object> smallAttachmentData = new HashMap<>();
                        // The entry is added before it is filled. In single-part mode it stays
                        // empty, and the name, bytes and DocumentContent go into the top-level map
                        // instead.
                        mimeParts.add(smallAttachmentData);
                        if (null != mimePartIndex) {
                            dataMap.put("attachmentname", mimePartFilename);
                            dataMap.put("attachmentcontent", mimePart.getDecodedContent());
                            dataMap.put("attachment", new DocumentContent(mimePart.getDecodedContent(), mimePartFilename));
                        } else {
                            smallAttachmentData.put("attachmentname", mimePartFilename);
                            // The size uses the decoded bytes, again as whole kilobytes rounded
                            // down.
                            smallAttachmentData.put("attachmentsize", mimePart.getDecodedContent().length / 1024 + " KB");
                            smallAttachmentData.put("mimepartindex", Integer.toString(i));
                        }
                    }
                }
            }
        }
        return dataMap;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // POST is rejected by doPost with methodNotAllowed, which matches this GET and DELETE set.
        return methodsGetDelete;
    }

    @Override
    public StringBuilder createHtml() {
        // Chooses the template by path parameter count. With no parameters, result is expected to
        // be the list map; otherwise it is expected to be one e-mail's details map.
        if (getPathParamCount() < 1)
            return renderEmailList();
        return renderEmailDetails();
    }

    private final StringBuilder renderEmailList() {
        // The page is assembled from templates in order: list frame, list start, header, optional
        // empty notice, the items, and list end.
        StringBuilder html = getPatternText("pattern/pattern_email_list.html");
        html.append(getPatternText("pattern/pattern_listview_start.html"));
        html.append(getPatternText("pattern/pattern_email_listhead.html"));

        if (result.isEmpty())
            html.append(getPatternText("pattern/pattern_listview_empty.html"));
        // The list-level placeholders are filled from the paging entries in result.
        StringUtil.replaceKeysEscaped(html, addListMeta(new HashMap<>(), result));

        // generate the list values
        StringBuilder listItemPattern = getPatternText("pattern/pattern_email_listitem.html");
        // Iterating matchedEmailIds keeps the query order. The instanceof check skips any entry
        // that is not an e-mail summary map.
        for (String emailId : this.matchedEmailIds) {
            Object emailObject = result.get(emailId);
            if (emailObject instanceof HashMap) {
                Map<String, String> emailParams = toReplaceValues((Map<String, Object>) emailObject);
                // Each item gets a copy of the pattern, so the template stays unfilled for the
                // next e-mail.
                StringBuilder itemHtml = new StringBuilder(listItemPattern);
                StringUtil.replaceKeysEscaped(itemHtml, emailParams);
                html.append(itemHtml);
            }
        }
        html.append(getPatternText("pattern/pattern_listview_end.html"));

        return html;
    }

    private final StringBuilder renderEmailDetails() {
        StringBuilder html = getPatternText("pattern/pattern_email_details.html");
        // Only the listed keys of the details map are offered as placeholders for the page.
        StringUtil.replaceKeysEscaped(html, toReplaceValues(result, new String[] { "ID", "rootBodyPart", "size", "mailfrom", "subject", "date" }));
        StringBuilder mimeListPart = getPatternText("pattern/pattern_listview_start.html");
        mimeListPart.append(getPatternText("pattern/pattern_email_attachment_listhead.html"));
        StringBuilder listItemPattern = getPatternText("pattern/pattern_email_attachment_listitem.html");

        List<Map<String, Object>> itemList = (List<Map<String, Object>>) result.get("attachments");
        if (null != itemList)
            for (Map<String, Object> listItem : itemList) {
                Map<String, String> formatMap = toReplaceValues(listItem);
                // The e-mail ID comes from the details map, so one missing ID leaves every
                // attachment without a URL.
                Long emailId = (Long) result.get("id");
                String mimePartIndex = formatMap.get("%mimepartindex%");
                if ((null == emailId))
                    Logger.logWarning("The ID of the e-mail is missing. Cannot render the e-mail attachment's download URL.");
                else if (null == mimePartIndex)
                    Logger.logWarning("The MIME part index of the attachment is missing. Cannot render its download URL.");
                else
                    formatMap.put("%email_attachment_url%", getResourcePath() + "/" + emailId + "/" + "Attachment" + "/" + mimePartIndex);
                StringBuilder itemHtml = new StringBuilder(listItemPattern);
                StringUtil.replaceKeysEscaped(itemHtml, formatMap);
                mimeListPart.append(itemHtml);
            }
        mimeListPart.append(getPatternText("pattern/pattern_listview_end.html"));
        // The filled attachment list is inserted at the %attachmentslist% placeholder. loadUnknown
        // is set to false for this replacement.
        return StringUtil.replaceKeysWithFlag(html, Collections.singletonMap("%attachmentslist%", mimeListPart.toString()), /* loadUnknown= */false);
    }
}
