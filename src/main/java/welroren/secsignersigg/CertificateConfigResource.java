/*
 * Serves an organisation's certificate configuration over REST. A GET returns the configuration
 * stored for the session's organisation, its automatic certificate-generation conditions and two
 * licence flags. A POST writes the posted configuration back and then brings the stored conditions
 * in line with the posted ones. Both handlers check the rest-defaults path shape and a named
 * permission before touching the database, and both use the org ID from the session rather than
 * one taken from the request. DELETE is rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.AutoGenCertCond;
import welroren.secpki.bo.CertificateConf;

public class CertificateConfigResource extends RestRequest {

    /**
     * The result map is built from the configuration object first, so the condition and licence
     * keys are added on top of its fields. A failed condition lookup is reported as 404 with the
     * cause's message.
     */
    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Get the certificate configuration and the auto gen cert conditions
        if (this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get certificate configuration.", 403);
        }
        Long orgId = getSessionOrgId();
        CertificateConf certificateConf = new CertificateConfDao(ctx, getIdentityProvider()).findByOrgId(orgId, true, conn);
        result = toMap(certificateConf);

        AutoGenCertCondDao autoGenCertCondDao = new AutoGenCertCondDao(ctx, getIdentityProvider());
        // An example object with only the org ID set is the search example for findByExample,
        // which narrows the lookup to this organisation.
        AutoGenCertCond cond = new AutoGenCertCond();
        cond.setOrgId(orgId);
        List<AutoGenCertCond> conds;
        try {
            conds = autoGenCertCondDao.findByExample(cond, conn);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException("Certificate profiles for automatic user-certificate generation for the org with ID " + orgId
                    + " could not be read from the database: " + e.getMessage(), 404);
        }
        if (!conds.isEmpty()) {
            Map<String, Object> autoGenCertMappers = new HashMap<>();
            // Conditions are keyed by their zero-based position as a string, so three conditions
            // become "0", "1" and "2", much like the numbered certProfileIdN/emailDomainN fields
            // that the POST reads.
            int i = 0;
            for (AutoGenCertCond autoGenCertCond : conds) {
                Map<String, Object> map = toMap(autoGenCertCond);
                autoGenCertMappers.put(Integer.toString(i), map);
                i++;
            }
            result.put("autogencertconditions", autoGenCertMappers);
        } else {
            // An empty list is still sent as an explicit null entry, so the key is present in the
            // response either way.
            result.put("autogencertconditions", null);
        }

        // These flags come from the licence in the request context, not from the database, and sit
        // beside the stored settings in the response.
        boolean certGenEnabledByLicence = ctx.getLicence().isCertGenEnabled();
        boolean useCertServiceManagerEnabledByLicence = ctx.getLicence().hasCsmOption();

        result.put("certGenEnabledByLicence", certGenEnabledByLicence);
        result.put("useCertServiceManagerEnabledByLicence", useCertServiceManagerEnabledByLicence);
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Update the certificate configuration and the auto gen cert conditions
        if (this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update certificate configuration.", 403);
        }
        // The session org ID, not a request value, decides which configuration row updateByOrgId
        // changes.
        CertificateConf certificateConf = this.buildCertificateConf(true);
        new CertificateConfDao(ctx, getIdentityProvider()).updateByOrgId(certificateConf, this.getSessionOrgId(), conn);

        // Conditions are synced after updateByOrgId has run on the same connection, so an
        // exception in the sync is thrown after the configuration update was issued.
        updateAutoGenCertConditions(ctx, conn);
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }

    /**
     * Only orgshortnamelta is read from the request. A parameter that is present but empty is
     * added to the null-attribute list instead of being set; for example, orgshortnamelta= yields
     * ["orgShortNameLTA"]. An absent parameter leaves the field unset and unlisted.
     */
    private final CertificateConf buildCertificateConf(boolean forUpdate) {
        CertificateConf certificateConf = new CertificateConf();
        certificateConf.setOrgId(this.getSessionOrgId());
        certificateConf.setTertiaryId(this.getSessionUserId());
        certificateConf.setDateChanged(new Date());
        List<String> attrToUpdateAsNull = new ArrayList<>();
        if (this.hasParameter("orgshortnamelta")) {
            String orgShortNameLta = this.getPostedValue("orgshortnamelta");
            if (StringUtil.isNullOrEmpty(orgShortNameLta)) {
                attrToUpdateAsNull.add("orgShortNameLTA");
            } else {
                certificateConf.setOrgShortNameLta(orgShortNameLta);
            }
        }

        // The null list is attached only for updates and only when it is non-empty. With forUpdate
        // false, a blank value is simply dropped.
        if (forUpdate && !attrToUpdateAsNull.isEmpty()) {
            certificateConf.setUpdateNullAttributes(attrToUpdateAsNull.toArray(new String[0]));
        }
        return certificateConf;
    }

    /**
     * Reads numbered pairs certProfileId0/emailDomain0, certProfileId1/emailDomain1 and so on,
     * stopping at the first missing index, so posted indexes 0, 1 and 3 stop after 1 and ignore 3.
     * Stored conditions missing from the post are deleted, and each delete must affect exactly one
     * row. Posted conditions not yet stored are then inserted. Membership tests rely on
     * AutoGenCertCond equality and hashing.
     */
    private final void updateAutoGenCertConditions(RequestContext ctx, Connection conn) throws SecResultException, SQLException {

        Long orgId = this.getSessionOrgId();
        Set<AutoGenCertCond> postedAutoGenConds = new HashSet<>();
        boolean gotEmptyEmailDomain = false;

        int i = 0;
        while (true) {
            Long certProfileId = this.getParamLong("certProfileId" + i);
            if (null == certProfileId) {
                break;
            }
            String emailDomain = this.getPostedValue("emailDomain" + i);
            // Null and "" both count as empty. A second empty domain is rejected before the set
            // insert, whatever its profile ID.
            if (StringUtil.isNullOrEmpty(emailDomain)) {
                if (gotEmptyEmailDomain) {
                    throw new SecResultException("There can be at most one condition with an empty e-mail domain since this is then the default condition for all users whose e-mail domain does "
                            + "not match a specific condition with a defined e-mail domain.", 400);
                }
                gotEmptyEmailDomain = true;
            }
            AutoGenCertCond cond = new AutoGenCertCond();
            cond.setCertProfileId(certProfileId);
            cond.setEmailDomain(emailDomain);
            cond.setOrgId(orgId);
            // Posted pairs that compare equal collapse into one set entry, so a repeated pair
            // leads to at most one insert.
            postedAutoGenConds.add(cond);
            i++;
        }

        AutoGenCertCondDao autoGenCertCondDao = new AutoGenCertCondDao(ctx, getIdentityProvider());
        final AutoGenCertCond listCond = new AutoGenCertCond();
        listCond.setOrgId(orgId);
        List<AutoGenCertCond> currentAutoGenConds = autoGenCertCondDao.findByExample(listCond, conn);
        Set<AutoGenCertCond> currentAutoGenCondsSet = new HashSet<>(currentAutoGenConds);
        for (AutoGenCertCond condToRemove : currentAutoGenCondsSet) {
            if (!postedAutoGenConds.contains(condToRemove)) {
                long affectedRows;
                try {
                    affectedRows = autoGenCertCondDao.delete(condToRemove, conn);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not delete the AutoGenCertCond with certificate profile ID " + condToRemove.getCertProfileId()
                            + " and e-mail domain '" + condToRemove.getEmailDomain() + " for orgID" + condToRemove.getOrgId() + ": " + e.getMessage(), 500);
                }
                // Any count other than 1, including 0, aborts with 500 before the remaining
                // deletes and all inserts.
                if (1 != affectedRows) {
                    throw new SecResultException("The deletion of the AutoGenCertCond with user certificate profile ID " + condToRemove.getCertProfileId()
                            + " and e-mail domain '" + condToRemove.getEmailDomain() + " for orgID" + condToRemove.getOrgId() + " has removed " + affectedRows
                            + " database rows instead of 1.", 500);
                }
            }
        }

        // With nothing posted, every stored condition was deleted above and nothing is inserted.
        if (CollectionUtils.isNotEmpty(postedAutoGenConds)) {
            for (AutoGenCertCond condToAdd : postedAutoGenConds) {
                if (!currentAutoGenCondsSet.contains(condToAdd)) {
                    try {
                        autoGenCertCondDao.insert(condToAdd, conn);
                    } catch (Exception e) {
                        Logger.logException(e);
                        throw new SecResultException("Could not insert the AutoGenCertCond with user certificate profile ID " + condToAdd.getCertProfileId()
                                + " and e-mail domain '" + condToAdd.getEmailDomain() + " for orgID" + condToAdd.getOrgId() + ": " + e.getMessage(), 500);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
