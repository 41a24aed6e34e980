/*
 * Opens the workflow page to start a workflow preset, always in start mode, with the preset id
 * from path parameter 0 and no context.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Page handler to start a workflow preset.
 */
public class WorkflowPresetPage extends WorkflowPage {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(requestContext, connection);

        // Forced after the parent has set it, so createHtml keeps the start section.
        this.notStarted = true;

        Long presetId = getPathParamLong(0);

        result.put("contextwf", null);
        result.put("wfPresetId", presetId);

        SignaturePageBase.putSigningFeatureFlags(result, requestContext, session, connection);
    }
}
