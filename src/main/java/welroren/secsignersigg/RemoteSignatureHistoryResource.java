/*
 * Lists and exports the remote signature history of the caller's organisation. GET either returns
 * a paged, sorted list of entries through loadHistoryList or, when the download parameter is
 * present, a CSV file through exportCsv; POST and DELETE are refused. Both paths load the
 * organisation's RemSigHstryConf, build a query view from it with buildQueryView and run that view
 * through queryEntries, which also translates each entry's identification type. The list path
 * stores the configured columns in fieldNames. createHtml later uses fieldNames to render the
 * header and the rows, so it relies on loadHistoryList having run in the same instance.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Language;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemSigHstryView;

public class RemoteSignatureHistoryResource extends RestRequest {

    // text ids of the column labels
    private static final Map<String, String> fieldTextIds = new HashMap<>();
    /**
     * Holds the column keys from conf.buildExportColumns and is set only by loadHistoryList;
     * buildHeader and buildRowTemplate iterate it, so it must be filled before createHtml runs.
     */
    private String[] fieldNames;
    
    static {
        // Keys missing from this table are labelled with their own name by buildHeader.
        fieldTextIds.put("username", "70000141");
        fieldTextIds.put("documentname", "70000142");
        fieldTextIds.put("datecreated", "50011244");
        fieldTextIds.put("shortname", "70000143");
        fieldTextIds.put("signaturetype", "70000144");
        fieldTextIds.put("browseruseragent", "51012380");
        fieldTextIds.put("department", "70000179");
        fieldTextIds.put("emailaddress", "81000013");
        fieldTextIds.put("firstname", "70000188");
        fieldTextIds.put("lastname", "70000189");
        fieldTextIds.put("identificationtype", "70000044");
        fieldTextIds.put("portfolioid", "81000035");
        fieldTextIds.put("workflowstepid", "70000749");
        fieldTextIds.put("wflactiontypeid", "81001122");
        fieldTextIds.put("actiontypeid", "81001123");
        fieldTextIds.put("actiontypedesc", "81001124");
        fieldTextIds.put("smscount", "51012561");
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) throw wrongParameterCount();
        // The download flag only needs to be present. from and until are epoch milliseconds, e.g.
        // from=0 means the start of the epoch, and a non-numeric value fails the whole request.
        // Only the bounds that were sent end up in dateParams, which is how exportCsv chooses its
        // date restriction.
        if (hasParameter("download")) {
            Map<String, Object> dateParams = new HashMap<>();
            try {
                if (hasParameter("from")) {
                    dateParams.put("from", Date.from(Instant.ofEpochMilli(Long.valueOf(getFirstParamValue("from")))));
                }
                if (hasParameter("until")) {
                    dateParams.put("until", Date.from(Instant.ofEpochMilli(Long.valueOf(getFirstParamValue("until")))));
                }
            } catch (Exception e) {
                throw new SecSignerException("Error while parsing the epoch timestamps from the query parameters 'from'=" + getFirstParamValue("from") + " and 'until'=" + getFirstParamValue("until"), e);
            }
            exportCsv(dateParams, requestContext, con);
        } else {
            result = loadHistoryList(requestContext, con);
        }
    }

    protected void exportCsv(Map<String, Object> dateParams, RequestContext requestContext, Connection con) throws SecSignerException, SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory", requestContext, con)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get/download remote signature history.", 403);
        }
        RemSigHstryConfManager confmanager = new RemSigHstryConfManager(requestContext, getIdentityProvider());
        RemSigHstryConf conf;
        try {
            conf = confmanager.findByOrgId(getOrgId(), con);
        } catch (SecSignerException | SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while determining the remote signature provider history configuration for download. Reason: " + e.getLocalizedMessage(), e);
        }
        // The filename gets _from_ and _until_ parts with a compact timestamp and zone offset only
        // for the bounds that were sent, and it always ends with _exported_at_ plus the current
        // time and .csv.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmssXX");
        Date fromDate = null;
        Date untilDate = null;
        String filename = "secsign_remotesignaturehistory_export";
        try {
            if (dateParams.get("from") != null) {
                fromDate = (Date) dateParams.get("from");
                String fromTimestamp = df.format(fromDate);
                filename += "_from_" + fromTimestamp;
            }
            if (dateParams.get("until") != null) {
                untilDate = (Date) dateParams.get("until");
                String untilTimestamp = df.format(untilDate);
                filename += "_until_" + untilTimestamp;
            }
            String exportTimestamp = df.format(new Date());
            filename += "_exported_at_" + exportTimestamp + ".csv";
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Error formatting timestamps for csv export filename 'fromDate'=" + fromDate + " and 'untilDate'=" + untilDate + " Reason: " + e.getLocalizedMessage(), e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CsvWriter cw = new CsvWriter(out) ) {
            // exportedfields filters the configured columns but keeps their configured order and
            // drops unknown names. For example, columns username, documentname, datecreated with
            // exportedfields=datecreated,username give username, datecreated.
            String[] headers = conf.buildExportColumns();
            String exportedFields = getFirstParamValue("exportedfields");
            if (exportedFields != null) {
                List<String> fieldList = Arrays.asList(exportedFields.split(","));
                List<String> headerList = new ArrayList<>();
                for (String header : headers) {
                    if (fieldList.contains(header)) {
                        headerList.add(header);
                    }
                }
                headers = headerList.toArray(new String[0]);
            }
            cw.setColumns(headers);
            // setDatePattern is called only when the configuration holds an export date format.
            if (conf.getExportDateFormat() != null ) {
                cw.setDatePattern(conf.getExportDateFormat());
            }
            RemSigHstryView view = buildQueryView(conf);
            // restrict to the requested creation date range
            if (dateParams.containsKey("from") && dateParams.containsKey("until")) {
                view.addRange("dateCreated", 10, fromDate, untilDate);
            }
            // With only one bound a one-sided condition on dateCreated is added; with neither
            // bound no date restriction is added at all.
            if (dateParams.containsKey("from") && !dateParams.containsKey("until")) {
                view.addCondition("dateCreated", 7, fromDate);
            }
            if (dateParams.containsKey("until") && !dateParams.containsKey("from")) {
                view.addCondition("dateCreated", 8, untilDate);
            }
            List<RemSigHstryView> entries = queryEntries(view, conf, requestContext, con);
            // The whole CSV is built in memory in out. Any failure up to here is logged and
            // rethrown as SecSignerException, and no configuration is written.
            cw.writeAll(entries);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Error while preparing CSV export. Reason: " + e.getLocalizedMessage(), e);
        }
        try {
            // Runs only after the CSV was built. The requested field list, which is null when
            // exportedfields is absent, is stored as the export order and written back with
            // updateBo, using an object that carries only the org id. A failure here discards the
            // file that was already built.
            RemSigHstryConf newConf = new RemSigHstryConf();
            newConf.setOrgId(conf.getOrgId());
            conf.setExportOrder(getFirstParamValue("exportedfields"));
            confmanager.updateBo(conf, newConf, con);
        } catch (SecSignerException | SQLException | BoException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while saving the remote signature provider history configuration for export. Reason: " + e.getLocalizedMessage(), e);
        }
        // The file goes back under the download key of result, together with the generated
        // filename.
        DocumentContent content = new DocumentContent(out.toByteArray(), filename);
        result.put("download", content);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    private final Map<String, Object> loadHistoryList(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory", requestContext, con)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get remote signature history.", 403);
        }
        RemSigHstryConfManager confmanager = new RemSigHstryConfManager(requestContext, getIdentityProvider());
        RemSigHstryConf conf = confmanager.findByOrgId(getOrgId(), con);
        fieldNames = conf.buildExportColumns();
        Map<String, Object> map = new LinkedHashMap<>();
        Long startIndex = getResultListStartIndex();
        Long maxLen =  getResultListMaxLen();
        // getSortColumn and getSortAsc receive DateCreated and false; the column and direction are
        // stored together in the view's code, e.g. "DateCreated DESC".
        String sortedBy = getSortColumn("DateCreated");
        boolean order = getSortAsc(false);
        String userName = "";
        RemSigHstryView view;
        try {
            view = buildQueryView(conf);
        } catch (BoException e) {
            Logger.logException(e);
            throw new SecSignerException("Error displaying remote signature provider history Reason: " + e.getLocalizedMessage(), e);
        }

        view.setCode(sortedBy.trim()+ (order ? " ASC" : " DESC"));
        // read at most maxLen entries, counted from the start index if one is given
        if ( null != maxLen) {
            // The limit includes the skipped entries: maxLen 20 with startIndex 40 gives 60, and
            // the loop below then keeps entries 40 to 59.
            long tmpMaxTime = maxLen;
            if (null != startIndex) tmpMaxTime += startIndex;
            view.setModifiedTime(tmpMaxTime);
            progressMax = tmpMaxTime;

        } else {
            // progressMax is 100 when no page length is set, and it becomes the result count once
            // the rows are back.
            progressMax = 100;
        }
        progress = 0;
        nameOverride = "Query database for remote signature history";
        long start = System.currentTimeMillis();
        List<RemSigHstryView> results = queryEntries(view, conf, requestContext, con);
        // An empty query returns an empty map, without the count and paging entries even when they
        // were requested.
        if (results.isEmpty()) {
            Logger.logTrace("Found no remote signature history entry in database for '" + userName + "' in " + (System.currentTimeMillis() - start) + "ms.");
            return map;
        }
        Logger.logTrace("Found " + results.size() + " remote signature history entries in database for '" + userName + "' in " + (System.currentTimeMillis() - start) + "ms.");
        RemSigHstryViewManager rshvm = new RemSigHstryViewManager(requestContext, getIdentityProvider());
        long listNumberMax = 0;
        long startNumber = 0;
        progressMax = results.size();
        // the result list may be cut off, so count the overall number of entries
        if (null != maxLen && maxLen <= results.size()) {
            // The count query drops the row limit and the sort, so countBo counts every matching
            // entry. It only runs when the query came back full, e.g. maxLen 20 and at least 20
            // rows.
            view.setModifiedTime(0L);
            view.setCode((String) null);
            listNumberMax = rshvm.countBo(view, con);
            Logger.logTrace("The query for remote signature entries has " + listNumberMax + " results but only the first " + maxLen + " will be returned.");
        }
        else {
            listNumberMax = results.size();
        }
        if (null != startIndex) {
            startNumber = startIndex;
            if (startNumber > listNumberMax) {
                // start index beyond the result count: jump to the start of the last page
                long pageLen = maxLen == null ? maxListLength : maxLen;
                // Integer division rounds down to a page boundary: 45 entries with a page length
                // of 20 give 40. maxListLength is used when no maxLen was sent.
                startNumber = (listNumberMax / pageLen) * pageLen;
            } else if (startNumber < 0) startNumber = 0;
            startIndex = startNumber;
        }
        long index = 0;
        // Row keys are the absolute positions as text, e.g. "40" and "41"; rows before startNumber
        // are left out, but the numbering is not reset.
        for(RemSigHstryView hstryView : results) {
            if(index >= startNumber) {
                map.put(String.valueOf(index), toMap(hstryView));
            }
            index++;
        }
        // These meta entries share the map with the rows and are added only when a result count
        // was requested.
        if(isResultCountRequested()) {
            map.put("overallResultCount", listNumberMax);
            map.put("resultListMaxLen", maxLen);
            map.put("resultListStartIndex", startIndex);
            map.put("resultListUiDateFormat", conf.getUiDateFormat());
        }
        return map;
    }

    private final List<RemSigHstryView> queryEntries(RemSigHstryView view, RemSigHstryConf conf, RequestContext requestContext, Connection con) throws SQLException, SecResultException, SecSignerException {
        RemSigHstryViewManager viewManager = new RemSigHstryViewManager(requestContext, getIdentityProvider());
        // The organisation id is carried in orgId of the display view built by
        // buildQueryView. A null there means no organisation, so the query is refused.
        if (getOrgId() == null) {
            throw new SecResultException("Cannot get list of remote signature entries. Org ID is null.");
        }
        List<RemSigHstryView> results = viewManager.findByExample(view, con);
        if (results.isEmpty()) return Collections.emptyList();
        // The language comes from the id kept in fltRemSigActTypeId; without an id, or when
        // getLanguage returns null, "en" is used.
        Language lang = conf.getFltRemSigActTypeId() == null ? null : new LanguageDao(requestContext, getIdentityProvider()).getLanguage(conf.getFltRemSigActTypeId().intValue(), con);
        String language = "en";
        if (lang != null) {
            language = lang.getLanguageCode2();
        }
        Map<Long, String> replacements = new HashMap<>(WorkflActionTypeDao.getCodeByActionType());
        // the keys of the further code tables are offset so that they do not collide
        for (Map.Entry<Long, String> entry : IdentVerifyHstryDao.getDefaultCodes().entrySet()) {
            // Identity verification codes sit at 100 and above and SMS country codes at 1000 and
            // above, e.g. key 3 of the verification table becomes 103.
            replacements.put(100L + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Long, String> entry : SmsHistoryDao.getCountryCodes().entrySet()) {
            replacements.put(1000L + entry.getKey(), entry.getValue());
        }
        for(RemSigHstryView hstryView : results) {
            // translate identification type values
            String idType = replacements.getOrDefault(hstryView.getActionTypeId(), "");
            hstryView.setIdentificationType(translate(idType, null, language, false));
        }
        return results;
    }

    private final RemSigHstryView buildQueryView(RemSigHstryConf conf) throws DisallowedAttributeException, BoException {
        RemSigHstryView view = new RemSigHstryView();
        // Every attribute of view gets a placeholder value, and view is passed to remove on
        // displayView. displayView itself is otherwise given only the org id and, when configured,
        // the action type links.
        view.setRemSigActionTypeId(1L);
        view.setUsername("");
        view.setOrgId(1L);
        view.setLastName("");
        view.setStartDate(new Date());
        view.setDepartment("");
        view.setEmailAddress("");
        view.setFirstName("");
        view.setUserIdId(1L);
        view.setRemSigProvTypeId(1L);
        view.setShortName("");
        view.setDocumentName("");
        view.setSignatureType("");
        view.setBrowserIpAddr("");
        view.setBrowserUserAgent("");
        view.setShortname("");
        view.setPortfolioId(1L);
        view.setWorkflowStepId(1L);
        view.setWflActionTypeId(1L);
        view.setActionTypeId(1L);
        view.setIdentificationType("");
        view.setSmsCount(1);
        RemSigHstryView displayView = new RemSigHstryView();
        displayView.setOrgId(getOrgId());

        // With an action type filter configured, each non-empty id of the comma list becomes a
        // linked view with that remSigActionTypeId; e.g. "2,,5" adds links for 2 and 5, and a
        // non-numeric id throws NumberFormatException.
        if(StringUtil.isNotEmpty(conf.getExportLanguageId())) {
            RemSigHstryView rmvnull = new RemSigHstryView();
            rmvnull.setUpdateNullAttributes(new String[]{"remSigActionTypeId"});
            displayView.save(rmvnull);

            String[] langids = conf.getExportLanguageId().split(",");

            for (String id : langids) {
                if(StringUtil.isNullOrEmpty(id)) continue;
                Long longId = Long.valueOf(id);
                RemSigHstryView rsv = new RemSigHstryView();
                rsv.setRemSigActionTypeId(longId);
                rmvnull.addLink(rsv);
            }

        }
        displayView.remove(view);
        return displayView;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    public StringBuilder createHtml() {

        Map<String, String> baseValues = toReplaceValues(null);
        // The base values and the list meta are applied to the page pattern, and each row then
        // gets its own copy of the row template.
        addListMeta(baseValues, result);

        String pattern = "yyyy-MM-dd HH:mm:ss";
        // The configured UI date format replaces the default pattern only when loadHistoryList
        // added the meta entries.
        if(result.get("resultListUiDateFormat") != null) pattern = String.valueOf(result.get("resultListUiDateFormat"));

        StringBuilder sb = getPatternText("pattern/pattern_remote_signature_history_list.html");

        sb.append(getPatternText("pattern/pattern_listview_start.html"));
        sb.append(buildHeader());
        if(result.isEmpty()) {
            sb.append(getPatternText("pattern/pattern_listview_empty.html"));
            StringUtil.replaceKeysEscaped(sb, baseValues);
        } else {
            StringUtil.replaceKeysEscaped(sb, baseValues);
            List<String> resultList = new ArrayList<>(result.keySet());
            StringBuilder sbPattern = buildRowTemplate();
            for(String key : resultList) {
                Object val = result.get(key);
                // Only HashMap values are rows, so overallResultCount and the other meta values
                // are skipped here.
                if(!(val instanceof HashMap)) continue;
                Map<String, String> mapVals = formatRowMap(null, (Map<String, Object>) val, pattern);
                StringBuilder item = new StringBuilder(sbPattern);
                StringUtil.replaceKeysEscaped(item, mapVals);
                sb.append(item);
            }
        }
        sb.append(getPatternText("pattern/pattern_listview_end.html"));
        return sb;
    }

    /**
     * The replace values ("%key%") of one history row: dates are written with the given pattern,
     * missing values as empty text.
     */
    private static Map<String, String> formatRowMap(Map<String, String> values, Map<String, Object> row, String datePattern) {
        // For example, the row entry username=x yields "%username%" mapped to "x", the same
        // placeholder buildRowTemplate writes for that column; when values is null a new map is
        // filled.
        Map<String, String> map = values == null ? new HashMap<>() : values;
        SimpleDateFormat format = new SimpleDateFormat(datePattern);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            map.put("%" + entry.getKey() + "%", value == null ? "" : value instanceof Date ? format.format((Date) value) : value.toString());
        }
        return map;
    }

    private final Object buildHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"li remote-sig-history head nosort\"");
        // The fields attribute is a fixed list of column keys, independent of fieldNames, while
        // the label texts go through replaceMessages.
        sb.append(" asc=\"%asc%\" fields=\"username documentname shortname department emailaddress firstname lastname identificationtype portfolioid\">");
        for (String key : fieldNames) {
            String str = fieldTextIds.getOrDefault(key, key);
            sb
                    .append("<div class=\"label ")
                    .append(key).append("\" sortby=\"").append(key)
                    .append("\">")
                    .append(str)
                    .append("</div>");
        }
        sb.append("</div>");
        return replaceMessages(sb);
    }

    private final StringBuilder buildRowTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"li remote-sig-history\"");
        for (String key : fieldNames) {
            // Each configured column appears twice: as an attribute of the row element, and as a
            // cell whose class is the key and whose title and text are the same placeholder, e.g.
            // %username%.
            sb.append(" ").append(key).append("=\"").append("%").append(key).append("%\"");
        }
        sb.append(">");
        for (String key : fieldNames) {
            sb
                    .append("<div class=\"").append(key)
                    .append("\" title=\"").append("%").append(key)
                    .append("%\">").append("%").append(key)
                    .append("%</div>");
        }
        sb.append("</div>");
        return sb;
    }
}
