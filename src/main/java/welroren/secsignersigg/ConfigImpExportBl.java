/*
 * Data access for ConfigImpExport records that relies wholly on inherited BaseDao methods, with
 * createBo supplying the empty instance they fill.
 */
package welroren.secsignersigg;

import welroren.bo.ConfigImpExport;

/**
 * Business Logic for class ConfigImpExport.
 *
 */
public class ConfigImpExportBl extends BaseDao<ConfigImpExport> {

    public ConfigImpExportBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected ConfigImpExport createBo() {
        return new ConfigImpExport();
    }
}
