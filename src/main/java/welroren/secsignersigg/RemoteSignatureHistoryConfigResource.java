/*
 * Reads and writes the per-organisation remote signature history configuration (RemSigHstryConf)
 * over REST; GET and POST are served and DELETE is refused. Each request checks its own permission
 * and answers 403 without it. GET loads the organisation's configuration through
 * RemSigHstryConfManager and returns it as a map. POST builds a configuration from the request
 * parameters with buildConfig, inserts it when the organisation has none or updates the single
 * existing row, and then calls updateScheduleState.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.RemSigHstryConf;

public class RemoteSignatureHistoryConfigResource extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) throw wrongParameterCount();
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration", requestContext, con)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get remote signature history configuration.", 403);
        }
        RemSigHstryConfManager manager = new RemSigHstryConfManager(requestContext, getIdentityProvider());
        RemSigHstryConf conf = manager.findByOrgId(getOrgId(), con);
        // The export column list travels in modifiedBy as comma-joined text, the same field
        // buildConfig fills from the exportorder parameter.
        conf.setModifiedBy(StringUtil.joinArray(conf.buildExportColumns(), ","));
        result = toMap(conf);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) throw wrongParameterCount();
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration", requestContext, con)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update remote signature history configuration.", 403);
        }
        Long orgId = getOrgId();
        // tmp carries only the org id. It serves as the search example and, for updates, as the
        // example handed to updateBo.
        RemSigHstryConf tmp = new RemSigHstryConf();
        tmp.setOrgId(orgId);
        RemSigHstryConfManager manager = new RemSigHstryConfManager(requestContext, getIdentityProvider());
        List<RemSigHstryConf> confs = manager.findByExample(tmp, con);
        // Zero rows means insert and exactly one means update; more than one is refused because
        // the row to change would be ambiguous.
        if (confs.isEmpty()) {
            // buildConfig(false) keeps the list of unset attributes off the inserted
            // configuration.
            RemSigHstryConf conf = buildConfig(false);
            try {
                manager.save(conf, con);
            } catch (BoException e) {
                throw internalError("Cannot insert remote signature history config for org id " + orgId, e);
            }
        } else if (confs.size() > 1) {
            throw internalError("Cannot update remote signature history configuration. Found " + confs.size() + " entries for org id " + orgId + " in database. Must be exactly 1.");
        } else {
            RemSigHstryConf conf = buildConfig(true);
            try {
                manager.updateBo(conf, tmp, con);
            } catch (BoException e) {
                throw internalError("Cannot update remote signature history config for org id " + getOrgId(), e);
            }
        }
        // Reached only after a successful insert or update; any earlier failure throws before the
        // schedule state is touched.
        manager.updateScheduleState(orgId, con);
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    private final RemSigHstryConf buildConfig(boolean update) throws SecSignerException {
        RemSigHstryConf conf = new RemSigHstryConf();
        conf.setOrgId(getOrgId());
        // Every built configuration carries the session user's id as tertiaryId and the current
        // time as endDate.
        conf.setTertiaryId(getSessionUserIdId());
        conf.setEndDate(new Date());
        // attributes without a value in the request
        List<String> selected = new ArrayList<>();
        conf.setEnableRemSigHstry(Boolean.valueOf(getFirstParamValue("enableremsighstry")));

        String numberParam = getFirstParamValue("deleteafterdays");
        // A null or empty value leaves deleteAfterDays unset and records its name; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException, which is not caught here.
        if(StringUtil.isNullOrEmpty(numberParam)) selected.add("deleteAfterDays");
        else conf.setDeleteAfterDays(Integer.valueOf(numberParam));

        conf.setLogUserName(Boolean.valueOf(getFirstParamValue("logusername")));
        conf.setLogUserFirstName(Boolean.valueOf(getFirstParamValue("loguserfirstname")));
        conf.setLogUserLastName(Boolean.valueOf(getFirstParamValue("loguserlastname")));
        conf.setLogUserEmailAddr(Boolean.valueOf(getFirstParamValue("loguseremailaddr")));
        conf.setLogMobilePhoneNr(Boolean.valueOf(getFirstParamValue("logmobilephonenr")));
        conf.setLogUserDepartment(Boolean.valueOf(getFirstParamValue("loguserdepartment")));
        conf.setLogBrowserIpAddr(Boolean.valueOf(getFirstParamValue("logbrowseripaddr")));
        conf.setLogBrwsrUserAgent(Boolean.valueOf(getFirstParamValue("logbrwsruseragent")));
        conf.setLogDocumentName(Boolean.valueOf(getFirstParamValue("logdocumentname")));
        conf.setLogSignatureType(Boolean.valueOf(getFirstParamValue("logsignaturetype")));

        // Only null counts as missing here, so an empty pattern goes to DateUtils.validatePattern
        // instead of being recorded as absent; an invalid pattern is reported with the translated
        // field label.
        String dateFormat = getFirstParamValue("uidateformat");
        if (dateFormat != null) {
            try {
                DateUtils.validatePattern(dateFormat);
            } catch (IllegalArgumentException e) {
                throw new SecSignerException("Error while setting the value for '" + translate("70000721") + "' Reason: " + e.getLocalizedMessage(), e);
            }
            conf.setUiDateFormat(dateFormat);
        } else {
            selected.add("uiDateFormat");
        }

        String exportDateFormat = getFirstParamValue("exportdateformat");
        if (exportDateFormat != null) {
            try {
                DateUtils.validatePattern(exportDateFormat);
            } catch (IllegalArgumentException e) {
                throw new SecSignerException("Error while setting the value for '" + translate("70000722") + "' Reason: " + e.getLocalizedMessage(), e);
            }
            conf.setExportDateFormat(exportDateFormat);
        } else {
            selected.add("exportDateFormat");
        }

        if(hasParameter("exportorder")) {
            // Several exportorder values are joined with commas, e.g. username and datecreated
            // give "username,datecreated", which is kept in modifiedBy as doGet returns it.
            conf.setModifiedBy(CollectionUtils.join(getParamStrings("exportorder"), ","));
        } else {
            selected.add("exportOrder");
        }

        // The export language id is kept in fltRemSigActTypeId, which the history resource reads
        // as its translation language. Without the parameter the id of language "en" is used, and
        // a non-numeric value throws NumberFormatException.
        String exportLang = getFirstParamValue("exportlanguageid");
        if(exportLang != null) {
            conf.setFltRemSigActTypeId(Long.valueOf(exportLang));
        } else {
            conf.setFltRemSigActTypeId(Long.valueOf(LanguageDao.getLanguageId("en")));
        }
        // The action type filter is kept in exportLanguageId as a comma list, e.g. values 2 and 5
        // give "2,5"; without the parameter it stays unset.
        if(hasParameter("fltremsigacttypeid")) {
            conf.setExportLanguageId(CollectionUtils.join(getParamStrings("fltremsigacttypeid"), ","));
        }

        // The names of the attributes left without a value are attached only on update, and only
        // when there is at least one.
        if (update && !selected.isEmpty()) conf.setSelectedAttributes(selected.toArray(new String[0]));

        return conf;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
