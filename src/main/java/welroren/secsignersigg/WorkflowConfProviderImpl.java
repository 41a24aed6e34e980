/*
 * Supplies workflow configuration and annotation settings through the injected connection and
 * session. getWorkflowConf loads one org's config and adjusts it to the timestamp server setting
 * and to the sealing means on hand. It keeps the result in a field, so repeated calls for the same
 * org return the same instance. The annotation methods turn annotations found or created for the
 * session's org into maps, each with its external counterpart under the externalannotsettings key.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SigAnnotation;
import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

@ServiceComponent
public class WorkflowConfProviderImpl implements WorkflowConfProvider {

    @InjectDependency
    private RequestContext context;

    @InjectDependency
    private Connection connection;

    @InjectDependency
    private ServerSession entry;

    /**
     * Config of the last org asked for; replaced when another org ID comes in.
     */
    private WorkflowConf cachedConf;

    @Override
    public WorkflowConf getWorkflowConf(Long orgId) throws SecSignerException {

        // A null org gets a new default config on each call, and it is never cached.
        if (orgId == null) {
            Logger.logTrace("Org ID is null. Getting default workflow config.");
            return WorkflowConfService.createDefaultConfig((Long) null);
        }

        // A request for another org drops the cached config, so it is reloaded below.
        if (this.cachedConf != null && !orgId.equals(this.cachedConf.getOrgId())) {
            this.cachedConf = null;
        }
        if (this.cachedConf == null) {
            Logger.logTrace("Getting workflow config for org ID '" + orgId + "'.");
            try {
                this.cachedConf = WorkflowConfService.findConfig(orgId, connection);
            } catch (SecSignerException|SQLException e) {
                throw new SecSignerException("Cannot load workflow config for org id '"
                        + orgId + "' from database: " + e.getMessage(), e);
            }

            // With no timestamp server URL, both timestamp flags are turned off on the cached
            // config, so callers never see timestamping enabled.
            if (StringUtil.isNullOrEmpty(context.getSettings().getOversigTimeStampServerUrl())) {
                Logger.logTrace("No timestamp server available. Will set timestamping to false in the config.");
                cachedConf.setShowCreateTsp(Boolean.FALSE);
                cachedConf.setCreateTsp(Boolean.FALSE);
            }

            // The check for seal soft-sign units runs only when no remote provider of this type is
            // listed for the org, and the two flags change only when both are missing.
            if (context.getLicence().isSealingEnabled()) {
                List<?> lrsp;
                try {
                    RemoteSigProvManager rspm = BlFactory.getInstance(RemoteSigProvManager.class);
                    lrsp = rspm.listByType(17, true, orgId, connection);
                } catch (SQLException | SecSignerException e) {
                    throw new SecSignerException("Cannot load sealing remote signature provider for org id '"
                            + orgId + "' from database: " + e.getMessage(), e);
                }
                if (CollectionUtils.isEmpty(lrsp)) {

                    SoftSignUnit filter = new SoftSignUnit();
                    filter.setOrgId(orgId);
                    filter.setIsSeal(Boolean.TRUE);
                    List<SoftSignUnit> units;
                    try {
                        units = BlFactory.getInstance(SoftSignUnitDao.class).findByExample(filter, connection);
                    } catch (SQLException e) {
                        throw new SecSignerException("Cannot load seal softsign units for org id '"
                                + orgId + "' from database: " + e.getMessage(), e);
                    }
                    if (units.isEmpty()) {
                        Logger.logTrace("Neither a remote signature provider for digital seals nor a local softtoken digitial seal available. Will set signing documents and protocols to false in the config.");
                        cachedConf.setAllowSimNamesEid(Boolean.FALSE);
                        cachedConf.setAllowCustSender(Boolean.FALSE);
                    }
                }
            }
        }
        // The adjustments above run only on a fresh load; later calls for the same org return the
        // same instance, including any changes callers made to it.
        return this.cachedConf;
    }

    @Override
    public Map<String, Object> getAnnotationSettings(WorkflowContext workflowContext, boolean shouldStoreSetup, boolean withContext) {
        Map<String, Object> result = new HashMap<>();
        Map<Integer, SigAnnotation> annots = new HashMap<>();
        // Builds one map per signing document type, keyed by the type as a string; types that
        // share a signature level reuse the annotation loaded once for that level through the
        // annots map.
        for (int docType : WorkflActionTypeDao.signingTypes) {
            int annotType = WorkflActionTypeDao.getSignatureLevel(docType);
            SigAnnotation annot = annots.computeIfAbsent(annotType, id -> {
                SigAnnotation annotation = SigAnnotationDao.findOrCreateAnnotation(
                        id, workflowContext, entry.getOrgId(), context, connection);
                return annotation;
            });
            Map<String, Object> settings = BaseDao.toMap(annot, false, !shouldStoreSetup);
            // The external annotation at 1000 plus the level is looked up again on every pass and
            // converted with false as the third argument, whatever shouldStoreSetup is.
            Object extSettings = BaseDao.toMap(
                    getAnnotation(1000 + annotType), false, false);
            settings.put("externalannotsettings", extSettings);
            result.put(String.valueOf(docType), settings);
        }

        String typeName = String.valueOf(24);
        // When withContext is set and type 24 has no entry yet, that key gets the settings of
        // annotation 6, without an external part.
        if (withContext && !result.containsKey(typeName)) {
            Object settings = BaseDao.toMap(getAnnotation(6), false, false);
            result.put(typeName, settings);
        }
        return result;
    }

    @Override
    public Map<String, Object> getSettingsForAnnotation(int type, boolean shouldStoreSetup) {
        int annotType = WorkflActionTypeDao.getSignatureLevel(type);
        Map<String, Object> withoutStored = BaseDao.toMap(getAnnotation(annotType), false, !shouldStoreSetup);
        Object withStored = BaseDao.toMap(getAnnotation(1000 + annotType), false, !shouldStoreSetup);
        withoutStored.put("externalannotsettings", withStored);
        return withoutStored;
    }

    @Override
    public SigAnnotation getAnnotation(final int type) {
        // Finds or creates the annotation of this type for the session's org, without a workflow
        // context.
        return SigAnnotationDao.findOrCreateAnnotation(type, null, entry.getOrgId(), context, connection);
    }
}
