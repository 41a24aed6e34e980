/*
 * Reads and updates the FIDO settings of the first organisation and refreshes the stored FIDO
 * metadata TOC. GET copies the stored settings, a summary header for the TOC and the allowed
 * AAGUID list into the shared result map, which createHtml then pours into the settings template.
 * POST either downloads a new TOC when the path is UpdateMetaData, or saves the form fields, an
 * optional uploaded TOC file and the AAGUID list. Each TOC change also sets the next update date,
 * taken either from the TOC's own nextUpdate field or from a number of days given by the update
 * interval.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoSettings;

public class FidoSettingsHandler extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        // The set admits GET, POST and PUT; DELETE is refused below.
        return methodsGetPostPut;
    }

    @Override
    public StringBuilder createHtml() {
        StringBuilder patternFidoSettings = getPatternText("pattern/pattern_fidosettings.html");
        // The map passed in is the result filled by doGet, so createHtml depends on doGet having
        // run first.
        Map<String, String> fidoSettingsValuesMap = toReplaceValues(result);
        StringUtil.replaceKeysEscaped(patternFidoSettings, fidoSettingsValuesMap);
        return patternFidoSettings;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection conn) throws SecResultException {
        checkSession(requestContext, conn);
        // The settings resource takes no REST-style path, so any request in that form is rejected
        // before the permission check.
        if (isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", requestContext, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO settings info.", 403);
        }


        FidoSettingsService fidoSettingsService = new FidoSettingsService(requestContext, getIdentityProvider());
        try {
            // Settings are scoped to the first organisation id that OrgDao finds or loads, and the
            // same id is used for the AAGUID list below.
            FidoSettings fidoSettings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), conn);
            result.put("regTimeout", fidoSettings.getRegTimeout());
            result.put("threadSleep", fidoSettings.getThreadSleep());
            result.put("nextUpdate", fidoSettings.getNextUpdate());
            result.put("lastUpdate", fidoSettings.getLastUpdate());
            // The stored TOC bytes only decide whether a header is shown; the header text itself
            // comes from the TOC that loadToc returns.
            if (fidoSettings.getMetaDataTOC() != null) {
                JsonObject tocJson = FidoMetadataService.loadToc(conn);
                // The header reports the entry count and the TOC sequence number, e.g. "Meta data
                // for 120 FIDO devices available (MDS Version 3 No 57).", followed by the TOC's
                // legal header when it has one.
                String legalHeader = "Meta data for " + tocJson.getArray("entries").size()
                        + " FIDO devices available (MDS Version 3 No " + tocJson.getString("no") + ").";
                if (tocJson.hasKey("legalHeader")) {
                    legalHeader += " " + tocJson.getString("legalHeader");
                }
                result.put("metaDataTOC", legalHeader);
            } else {
                result.put("metaDataTOC", "");
            }
            result.put("userVerification", fidoSettings.getUserVerification());
            result.put("attConveyancePref", fidoSettings.getAttConveyancePref());
            result.put("mdUpdateInterval", fidoSettings.getMdUpdateInterval());
            result.put("allowEd25519", fidoSettings.getAllowEd25519());
            result.put("allowAttTypeNone", fidoSettings.getAllowAttTypeNone());
            result.put("allowAttTypeBasic", fidoSettings.getAllowAttTypeBasic());
            result.put("allowAttTypeAttCa", fidoSettings.getAllowAttTypeAttCa());
            result.put("allowAttTypeSelf", fidoSettings.getAllowAttTypeSelf());
            result.put("allowAttTypeAnnCa", fidoSettings.getAllowAttTypeAnnCa());
            result.put("onlyDevicesWithMD", fidoSettings.getOnlyDevicesWithMD());
            result.put("onlyFidoCertified", fidoSettings.getOnlyFidoCertified());

            // An empty list yields an empty string; otherwise the AAGUIDs are joined with a comma
            // and a space, which doPost splits on commas and trims.
            String allowedAaguids = "";
            FidoAllowAaguidService fidoAllowAaguidService = new FidoAllowAaguidService(requestContext, getIdentityProvider());
            List<String> allowedList = fidoAllowAaguidService.listAaguids(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), conn);
            if (!allowedList.isEmpty()) {
                allowedAaguids = StringUtil.joinList(allowedList, ", ");
            }
            result.put("allowedAaguids", allowedAaguids);

        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get FIDO Settings.", 403);
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection conn) throws SecResultException {
        checkSession(requestContext, conn);
        // Both the download and the form save need the update permission.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", requestContext, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update FIDO settings info.", 403);
        }

        // A POST to UpdateMetaData fetches the TOC instead of saving form fields, and returns
        // without touching any other setting.
        if (isUsingRestDefaults() && getPathParamCount() == 1 && getPathParam(0).equalsIgnoreCase("UpdateMetaData")) {
            Logger.logTrace("Trying to download FIDO Meta Data");
            try {
                FidoSettingsService fidoSettingsService = new FidoSettingsService(RequestContext.getInstance(), null);
                FidoSettings fidoSettings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), conn);
                // Downloads the TOC blob from the public FIDO metadata service.
                byte[] tocBytes = HttpClient.httpGet("https://mds.fidoalliance.org", requestContext.getSettings().isUseJdkUrlConnection(),
                        null, 0, 0, false).getContent();
                // Parsing and verification happen before the bytes are stored, so a blob that
                // fails them throws and leaves the saved settings unchanged.
                JsonObject tocJson = FidoMetadataTocParser.parseAndVerify(tocBytes, false);
                fidoSettings.setMetaDataTOC(tocBytes);
                fidoSettings.setLastUpdate(new Date());
                Long interval = fidoSettings.getMdUpdateInterval();
                // An interval of 0 means the TOC sets the date: its nextUpdate field, in
                // yyyy-MM-dd form, becomes the next update date. Any other interval n schedules it
                // n days from now, e.g. 30 gives today plus 30 days.
                if (interval == 0) {
                    String nextDate = tocJson.getString("nextUpdate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = sdf.parse(nextDate);
                    fidoSettings.setNextUpdate(date);
                } else {
                    fidoSettings.setNextUpdate(DateUtils.daysFromNow(interval.intValue()));
                }
                fidoSettingsService.saveSettings(fidoSettings, conn);
                Logger.logTrace("Successfully downloaded FIDO Meta Data");
                FidoMetadataService.reloadToc(conn);
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.logError("Can't download FIDO Meta Data: " + ex.getMessage());
            }
            return;
        }

        String regTimeout = getFirstParamValue("regTimeout");
        String threadSleep = getFirstParamValue("threadSleep");
        int userVerification = getParamInt("userVerification");
        int attConveyancePref = getParamInt("attConveyancePref");
        Long mdUpdateInterval = getParamLong("mdUpdateInterval");
        // A missing interval becomes 0, which selects the TOC's own nextUpdate date below.
        if (mdUpdateInterval == null) mdUpdateInterval = 0L;
        Boolean allowEd25519 = getParamBoolean("allowEd25519");
        Boolean allowAttTypeNone = getParamBoolean("allowAttTypeNone");
        Boolean allowAttTypeBasic = getParamBoolean("allowAttTypeBasic");
        Boolean allowAttTypeAttCa = getParamBoolean("allowAttTypeAttCa");
        Boolean allowAttTypeSelf = getParamBoolean("allowAttTypeSelf");
        Boolean allowAttTypeAnnCa = getParamBoolean("allowAttTypeAnnCa");
        Boolean onlyDevicesWithMD = getParamBoolean("onlyDevicesWithMD");
        Boolean onlyFidoCertified = getParamBoolean("onlyFidoCertified");
        DocumentContent metaDataTocFile = getRequest().getFile("metaDataTocFile");
        byte[] tocUploadBytes = metaDataTocFile == null ? null : metaDataTocFile.getContent();
        // tocUploadBytes is concatenated as an array reference, so the trace shows an identity
        // string, not the content.
        Logger.logTrace("Updating FIDO Settings: regTimeout=" + regTimeout + " threadSleep=" + threadSleep +
                " metaDataToc=" + tocUploadBytes + " userVerification=" + userVerification +
                " attConveyancePref=" + attConveyancePref + " mdUpdateInterval=" + mdUpdateInterval +
                " alloweEd25519=" + allowEd25519);

        try {
            FidoSettingsService fidoSettingsService = new FidoSettingsService(requestContext, getIdentityProvider());
            FidoSettings fidoSettings = fidoSettingsService.getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), conn);
            // Blank or missing timeouts keep the stored values; a non-numeric value throws
            // NumberFormatException, which the catch below turns into a 403.
            if (regTimeout != null && !regTimeout.isEmpty()) {
                long regValue = Long.parseLong(regTimeout);
                fidoSettings.setRegTimeout(regValue);
            }
            if (threadSleep != null && !threadSleep.isEmpty()) {
                long threadValue = Long.parseLong(threadSleep);
                fidoSettings.setThreadSleep(threadValue);
            }
            // An uploaded TOC replaces the stored one only after passing parse and verification.
            // Its next update is counted from now, because lastUpdate was just set.
            if (tocUploadBytes != null) {
                JsonObject tocJson = FidoMetadataTocParser.parseAndVerify(tocUploadBytes, false);
                fidoSettings.setMetaDataTOC(tocUploadBytes);
                fidoSettings.setLastUpdate(new Date());
                if (mdUpdateInterval == 0) {
                    String nextDate = tocJson.getString("nextUpdate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = sdf.parse(nextDate);
                    fidoSettings.setNextUpdate(date);
                } else {
                    fidoSettings.setNextUpdate(DateUtils.daysFromNow(mdUpdateInterval.intValue()));
                }
                Logger.logTrace("Successfully parsed uploaded FIDO Meta Data TOC");
            } else {
                // Without an upload, only the next update date is recomputed, and only if a TOC is
                // loaded. With a nonzero interval it counts from the last update, e.g. last update
                // plus 14 days, or from now if there was no last update.
                JsonObject tocJson = FidoMetadataService.loadToc(conn);
                if (tocJson != null) {
                    if (mdUpdateInterval == 0) {
                        String nextDate = tocJson.getString("nextUpdate");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date date = sdf.parse(nextDate);
                        fidoSettings.setNextUpdate(date);
                    } else {
                        Date date = fidoSettings.getLastUpdate();
                        if (date == null) date = new Date();
                        fidoSettings.setNextUpdate(DateUtils.addDays(date, mdUpdateInterval.intValue()));
                    }
                }
            }

            List<String> changedParams = new LinkedList<>();
            // The flags are set on every form save straight from the parameter values, with no
            // check for absent fields, unlike the timeouts above.
            fidoSettings.setAllowEd25519(allowEd25519);
            fidoSettings.setAllowAttTypeNone(allowAttTypeNone);
            fidoSettings.setAllowAttTypeBasic(allowAttTypeBasic);
            fidoSettings.setAllowAttTypeAttCa(allowAttTypeAttCa);
            fidoSettings.setAllowAttTypeSelf(allowAttTypeSelf);
            fidoSettings.setAllowAttTypeAnnCa(allowAttTypeAnnCa);
            fidoSettings.setOnlyDevicesWithMD(onlyDevicesWithMD);
            fidoSettings.setOnlyFidoCertified(onlyFidoCertified);
            fidoSettings.setMdUpdateInterval(mdUpdateInterval);
            String userVerificationValue = null;
            // Form codes map to WebAuthn user verification values: 2 is required, 3 preferred and
            // 4 discouraged. Any other code stores null and records userVerification in
            // changedParams.
            switch (userVerification) {
                case 2:
                    userVerificationValue = UserVerificationRequirement.REQUIRED.getValue();
                    break;
                case 3:
                    userVerificationValue = UserVerificationRequirement.PREFERRED.getValue();
                    break;
                case 4:
                    userVerificationValue = UserVerificationRequirement.DISCOURAGED.getValue();
                    break;
                default:
                    changedParams.add("userVerification");
                    break;
            }
            fidoSettings.setUserVerification(userVerificationValue);
            String attConveyancePrefValue = null;
            // Attestation conveyance uses the same scheme: 2 is none, 3 indirect, 4 direct and 5
            // enterprise. Other codes store null and record attConveyancePref.
            switch (attConveyancePref) {
                case 2:
                    attConveyancePrefValue = AttestationConveyancePreference.NONE.getValue();
                    break;
                case 3:
                    attConveyancePrefValue = AttestationConveyancePreference.INDIRECT.getValue();
                    break;
                case 4:
                    attConveyancePrefValue = AttestationConveyancePreference.DIRECT.getValue();
                    break;
                case 5:
                    attConveyancePrefValue = AttestationConveyancePreference.ENTERPRISE.getValue();
                    break;
                default:
                    changedParams.add("attConveyancePref");
                    break;
            }
            fidoSettings.setAttConveyancePref(attConveyancePrefValue);
            // The names of fields that got no mapped value are passed on through
            // setSelectedAttributes, and only when there is at least one.
            if (!changedParams.isEmpty()) {
                fidoSettings.setSelectedAttributes(changedParams.toArray(new String[0]));
            }

            // Settings are saved before the AAGUID list, so a failure while saving AAGUIDs comes
            // after this save has already run.
            fidoSettingsService.saveSettings(fidoSettings, conn);

            // Allowed AAGUID's
            FidoAllowAaguidService fidoAllowAaguidService = new FidoAllowAaguidService(requestContext, getIdentityProvider());
            List<String> inputAaguids = new LinkedList<>();
            String allowedAaguids = getFirstParamValue("allowedAaguids");
            if (allowedAaguids != null) {
                // Entries are split on commas, trimmed and lower-cased, e.g. " ABC, def " gives
                // abc and def. A missing parameter passes an empty list, while an empty string
                // yields one empty entry.
                for (String str : allowedAaguids.split(",")) {
                    inputAaguids.add(str.trim().toLowerCase());
                }
            }
            fidoAllowAaguidService.saveAaguids(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), conn), inputAaguids, conn);

        } catch (Exception ex) {
            // Any failure, including number or date parse errors, is logged and reported as a 403
            // with the not-allowed message.
            Logger.logException(ex);
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update FIDO Settings.", 403);
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }
}
