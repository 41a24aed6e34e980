/*
 * Reads and writes SAML identity provider settings per organization, and maps short NameID policy
 * names to SAML format URNs. Lookups build an example SamlIdentityProv and pass it to
 * findByExample or getById. Changes go through save, through update with a values object and an
 * ID-only criteria object, or through delete. Several methods log SQL errors and rethrow them as
 * SecSignerException with the query values in the message, while findById, setActive and
 * updateIdentityProvider let SQLException through. findGlobalLoginProvider reads the org's global
 * login setting through a repository built on the same context and session, then loads the
 * identity provider that setting points to.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.SamlIdentityProv;

public class SamlIdentityProvDao extends BaseDao<SamlIdentityProv>{

    public SamlIdentityProvDao(RequestContext requestContext, DaoConfig appThread) {
        super(requestContext, appThread);
    }

    /**
     * A missing row gives null rather than an exception, after a trace entry; the lookup result is
     * logged in both cases.
     */
    public SamlIdentityProv findById(Long samlIdentityProviderId, Connection conn) throws SecSignerException, SQLException {
        SamlIdentityProv samlIdentityProv = getById(samlIdentityProviderId, conn);
        Logger.logTrace("Get " + samlIdentityProv + " from Saml identity provider table with id '" + samlIdentityProviderId + "'");
        if(samlIdentityProv == null){
            Logger.logTrace("No OIDC identity providers with id '" + samlIdentityProviderId + "' found");
            return null;
        }else{
            return samlIdentityProv;
        }
    }

    /**
     * Every call builds the condition from all three arguments. findByOrgId calls this with a null
     * name and a null active.
     */
    @NotNull
    public List<SamlIdentityProv> findByCriteria(String name, Boolean active, Long orgId, Connection conn) throws SecSignerException {

        Logger.logTrace("Get Saml identity providers from database with name='" + name + "', active=" + active + ", orgId=" + orgId);
        List<SamlIdentityProv> samlIdentityProvs;
        SamlIdentityProv samlIdentityProvCond = new SamlIdentityProv();
        samlIdentityProvCond.setName(name);
        samlIdentityProvCond.setActive(active);
        samlIdentityProvCond.setOrgId(orgId);
        try {
            samlIdentityProvs = findByExample(samlIdentityProvCond, conn);
        } catch (SQLException e) {
            // The SQLException is logged before being wrapped, and the message repeats the
            // criteria so a failure can be matched to its query.
            Logger.logException(e);
            throw new SecSignerException("Could not query the SAML identity provider with name='" + name + "', active=" + active + ", orgId=" + orgId + " from the database: " + e.getMessage());
        }
        // Callers get a non-null list in every case. On no match it is the immutable
        // Collections.emptyList(), so it must not be added to.
        if (samlIdentityProvs.isEmpty()) {
            Logger.logTrace("No SAML identity providers with search criteria name='" + name + "', active=" + active + ", orgId=" + orgId + " found.");
            return Collections.emptyList();
        } else {
            return samlIdentityProvs;
        }
    }

    /**
     * Searches by organization alone through findByCriteria, so it shares that method's wrapping
     * of SQL errors and its empty-list result.
     */
    @NotNull
    public List<SamlIdentityProv> findByOrgId(Long orgId, Connection conn) throws SecSignerException {
        return findByCriteria(null, null, orgId, conn);
    }

    /**
     * Each argument is copied onto a new SamlIdentityProv field by field, then saved on the
     * caller's connection. The returned object is the same one handed to save.
     */
    public SamlIdentityProv createIdentityProvider(Long orgId, String name, String assertConsAttr, String nameIdPolicy,
                                                Boolean forceAuthn, Boolean isPassive, Boolean signAuthnRequest,
                                                String ssoServiceUrl, String postLoginUri, Boolean active, String attrForUsername,
                                                String attrForLastName, String attrForFirstName, String attrForEmail,
                                                String attrForCountry, String attrForState, String attrForLocation,
                                                String attrForDepartmnt, String attrForCompany, String attrForPosition,
                                                String attrForUpn, String attrForAdGuid, String attrForAdSid,
                                                String logoutUri, Connection conn)
            throws BoException, SecSignerException, LengthLimitException {

        SamlIdentityProv samlIdentityProv = new SamlIdentityProv();
        samlIdentityProv.setOrgId(orgId);
        samlIdentityProv.setName(name);
        samlIdentityProv.setAssertConsAttr(assertConsAttr);
        samlIdentityProv.setNameIdPolicy(nameIdPolicy);
        samlIdentityProv.setForceAuthn(forceAuthn);
        samlIdentityProv.setSignAuthnRequest(signAuthnRequest);
        samlIdentityProv.setIsPassive(isPassive);
        samlIdentityProv.setActive(active);
        samlIdentityProv.setPostLoginUri(postLoginUri);
        samlIdentityProv.setSsoServiceUrl(ssoServiceUrl);
        samlIdentityProv.setAttrForUsername(attrForUsername);
        samlIdentityProv.setAttrForLastName(attrForLastName);
        samlIdentityProv.setAttrForFirstName(attrForFirstName);
        samlIdentityProv.setAttrForEmail(attrForEmail);
        samlIdentityProv.setAttrForCountry(attrForCountry);
        samlIdentityProv.setAttrForState(attrForState);
        samlIdentityProv.setAttrForLocation(attrForLocation);
        samlIdentityProv.setAttrForDepartmnt(attrForDepartmnt);
        samlIdentityProv.setAttrForCompany(attrForCompany);
        samlIdentityProv.setAttrForPosition(attrForPosition);
        samlIdentityProv.setAttrForUpn(attrForUpn);
        samlIdentityProv.setAttrForAdGuid(attrForAdGuid);
        samlIdentityProv.setAttrForAdSid(attrForAdSid);
        samlIdentityProv.setLogoutUri(logoutUri);

        // Only SQLException is wrapped here; the other exceptions this method declares pass
        // through unchanged.
        try {
            save(samlIdentityProv, conn);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not create the SAML identity provider " + e.getMessage());
        }
        return samlIdentityProv;
    }

    /**
     * Updates the active flag of the rows matched by ID alone. It returns the values object, which
     * holds only the active flag, not the full provider.
     */
    public SamlIdentityProv setActive(Boolean active, Long samlIdentiyProvId, Connection conn) throws BoException, SecSignerException, LengthLimitException, SQLException {
        SamlIdentityProv criteria;
        criteria = new SamlIdentityProv();
        criteria.setId(samlIdentiyProvId);
        SamlIdentityProv values;
        values = new SamlIdentityProv();
        values.setActive(active);
        // update takes the values to write first and the criteria that pick rows second, the same
        // order updateIdentityProvider uses.
        update(values, criteria, conn);

        Logger.logTrace("Updated the state of SamlIdentityProv with ID '" + samlIdentiyProvId + "' to '" + (active ? "active" : "inactive") + "'.");
        return values;
    }

    /**
     * Both samlIdentiyProvId and orgId must be non-null, or a SecSignerException is thrown before
     * anything else runs. Rows are matched by ID only; orgId goes into the values, not the
     * criteria. The returned object is the values object sent to update, not a row read back from
     * the database.
     */
    public SamlIdentityProv updateIdentityProvider(Long orgId, String name, String ssoServiceUrl, String nameIdPolicy,
                                                            Boolean forceAuthn, Boolean isPassive, Boolean signAuthnRequest,
                                                            String postLoginUri, String logoutUri, String attrForUsername,
                                                            String attrForLastName, String attrForFirstName, String attrForEmail,
                                                            String attrForCountry, String attrForState, String attrForLocation,
                                                            String attrForDepartmnt, String attrForCompany, String attrForPosition,
                                                            String attrForUpn, String attrForAdGuid, String attrForAdSid,
                                                            Long samlIdentiyProvId, String metadataUrl,
                                                            Connection conn)
            throws BoException, SecSignerException, LengthLimitException, SQLException {

        String[] selectedAttributes;
        if (samlIdentiyProvId == null) {
            throw new SecSignerException("Cannot update SAML Identity Provider. SamlIdentityProviderId is null.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot update SAML Identity Provider. orgId is null.");
        }

        // Collects field names for the arguments that are null, or for strings null or empty,
        // checked in a fixed order. For example, with only name and logoutUri empty and all others
        // set, the list ends up as name, logoutUri.
        List<String> selectedAttributesList = new ArrayList<>();
        if(StringUtil.isNullOrEmpty(name)) {
            selectedAttributesList.add("name");
        }
        if(StringUtil.isNullOrEmpty(ssoServiceUrl)) {
            selectedAttributesList.add("ssoServiceUrl");
        }
        if(StringUtil.isNullOrEmpty(nameIdPolicy)) {
            selectedAttributesList.add("nameIdPolicy");
        }
        if(forceAuthn == null) {
            selectedAttributesList.add("assertConsAttr");
        }
        if(isPassive == null) {
            selectedAttributesList.add("forceAuthn");
        }
        if(signAuthnRequest == null) {
            selectedAttributesList.add("isPassive");
        }
        if(StringUtil.isNullOrEmpty(logoutUri)) {
            selectedAttributesList.add("logoutUri");
        }
        if(StringUtil.isNullOrEmpty(postLoginUri)) {
            selectedAttributesList.add("postLoginUri");
        }
        if(StringUtil.isNullOrEmpty(attrForUsername)) {
            selectedAttributesList.add("attrForUsername");
        }
        if(StringUtil.isNullOrEmpty(attrForLastName)) {
            selectedAttributesList.add("attrForLastName");
        }
        if(StringUtil.isNullOrEmpty(attrForFirstName)) {
            selectedAttributesList.add("attrForFirstName");
        }
        if(StringUtil.isNullOrEmpty(attrForEmail)) {
            selectedAttributesList.add("attrForEmail");
        }
        if(StringUtil.isNullOrEmpty(attrForCountry)) {
            selectedAttributesList.add("attrForCountry");
        }
        if(StringUtil.isNullOrEmpty(attrForState)) {
            selectedAttributesList.add("attrForState");
        }
        if(StringUtil.isNullOrEmpty(attrForLocation)) {
            selectedAttributesList.add("attrForLocation");
        }
        if(StringUtil.isNullOrEmpty(attrForDepartmnt)) {
            selectedAttributesList.add("attrForDepartmnt");
        }
        if(StringUtil.isNullOrEmpty(attrForCompany)) {
            selectedAttributesList.add("attrForCompany");
        }
        if(StringUtil.isNullOrEmpty(attrForPosition)) {
            selectedAttributesList.add("attrForPosition");
        }
        if(StringUtil.isNullOrEmpty(attrForUpn)) {
            selectedAttributesList.add("attrForUpn");
        }
        if(StringUtil.isNullOrEmpty(attrForAdGuid)) {
            selectedAttributesList.add("attrForAdGuid");
        }
        if(StringUtil.isNullOrEmpty(attrForAdSid)) {
            selectedAttributesList.add("attrForAdSid");
        }
        if(StringUtil.isNullOrEmpty(metadataUrl)) {
            selectedAttributesList.add("metadataUrl");
        }

        // criteria carries only the ID, so update selects rows by ID alone.
        SamlIdentityProv criteria = new SamlIdentityProv();
        criteria.setId(samlIdentiyProvId);
        SamlIdentityProv values = new SamlIdentityProv();
        values.setOrgId(orgId);
        values.setName(name);
        values.setAssertConsAttr(ssoServiceUrl);
        values.setNameIdPolicy(nameIdPolicy);
        values.setForceAuthn(forceAuthn);
        values.setIsPassive(isPassive);
        values.setSignAuthnRequest(signAuthnRequest);
        values.setPostLoginUri(logoutUri);
        values.setSsoServiceUrl(postLoginUri);
        values.setAttrForUsername(attrForUsername);
        values.setAttrForLastName(attrForLastName);
        values.setAttrForFirstName(attrForFirstName);
        values.setAttrForEmail(attrForEmail);
        values.setAttrForCountry(attrForCountry);
        values.setAttrForState(attrForState);
        values.setAttrForLocation(attrForLocation);
        values.setAttrForDepartmnt(attrForDepartmnt);
        values.setAttrForCompany(attrForCompany);
        values.setAttrForPosition(attrForPosition);
        values.setAttrForUpn(attrForUpn);
        values.setAttrForAdGuid(attrForAdGuid);
        values.setAttrForAdSid(attrForAdSid);
        values.setLogoutUri(metadataUrl);

        // The names are attached as selectedAttributes only when at least one was collected. With
        // every argument set, values keeps its default selectedAttributes.
        if(!selectedAttributesList.isEmpty()){
            selectedAttributes = selectedAttributesList.toArray(new String[0]);
            values.setSelectedAttributes(selectedAttributes);
        }
        update(values, criteria, conn);
        return values;
    }

    /**
     * A null ID is refused up front. Otherwise, deleting by an ID-only pattern returns the row
     * count; a count of 0 is logged as a trace but still returned, not treated as an error.
     */
    public long deleteById(Long samlIdentityProviderId, Connection conn) throws SecSignerException {
        if (samlIdentityProviderId == null) {
            throw new SecSignerException("Cannot delete SAML Identity provider. SAMLIdentityProvId is null.");
        }
        long deletedEntries;
        SamlIdentityProv samlIdentityProv = new SamlIdentityProv();
        samlIdentityProv.setId(samlIdentityProviderId);
        try {
            deletedEntries = delete(samlIdentityProv, conn);
            Logger.logTrace("Removed " + deletedEntries + " entries from SAML Identity Provider table with id '" + samlIdentityProviderId + "'");
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not delete the SAML Identity Provider with id '" + samlIdentityProviderId + "' " + e.getMessage());
        }
        if (deletedEntries == 0){
            Logger.logTrace("No SAML Identity Providers found to delete");
        }
        return deletedEntries;
    }


    /**
     * Returns null when the org has no global login setting, and throws when it has more than one.
     * With exactly one setting, it loads the identity provider named by that setting's
     * AutoRedirSamlPrvId; when that ID is null, it logs an error and returns null.
     */
    public SamlIdentityProv findGlobalLoginProvider(Long orgId, Connection conn) throws SecSignerException{
        // A new repository is created on each call and shares this DAO's context and session.
        GlobLoginSettingRepository globLoginSettingRepository = new GlobLoginSettingRepository(this.context, this.session);
        List <GlobLoginSetting> globLoginSettings;
        try {
            globLoginSettings = globLoginSettingRepository.findByOrgId(orgId, conn);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not query the login settings for the SAML identity provider with Global Login Enabled " + e.getMessage());
        }
        if(!globLoginSettings.isEmpty()){
            // The first setting is read before the size check but is used only when exactly one
            // exists. For example, two settings give the message "There are 2 global login
            // settings ...".
            GlobLoginSetting globLoginSetting = globLoginSettings.get(0);
            SamlIdentityProv samlIdentityProv;
            if(globLoginSettings.size() > 1){
                throw new SecSignerException("There are " + globLoginSettings.size() + " global login settings for the SAML identity provider " +
                        "with Global Login Enabled with orgId " + orgId);
            }
            else{
                Long samlPrvId = globLoginSetting.getAutoRedirSamlPrvId();
                Logger.logTrace("Saml identity provider id: " + samlPrvId);
                try {
                    samlIdentityProv = getById(samlPrvId, conn);
                } catch (SQLException e) {
                    Logger.logException(e);
                    throw new SecSignerException("Could not find the Saml identity provider with Global Login Enabled " + e.getMessage());
                }
                if(samlPrvId == null){
                    Logger.logError("Identity Provider for Global Login has no AutoRedirSamlPrvId");
                    return null;
                }
                return samlIdentityProv;
            }
        }else{
            Logger.logTrace("No Saml Identity Provider with Global Login Enabled has been found.");
            return null;
        }
    }

    @Override
    protected SamlIdentityProv createBo() {
        return new SamlIdentityProv();
    }

    /**
     * Maps the four supported short names to their NameID format URNs: emailAddress and
     * unspecified under SAML 1.1, persistent and transient under SAML 2.0. Matching is
     * case-sensitive, and any other name throws SamlException. A null policy makes the String
     * switch throw NullPointerException.
     */
    public static String toNameIdFormat(String policy) throws SamlException {
        switch (policy) {
            case "emailAddress":
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
            case "unspecified":
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
            case "persistent":
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
            case "transient":
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            default:
                throw new SamlException("Policy '" + policy + "' could not be resolved or is not supported yet.");
        }
    }
}
