/*
 * Declares access to an org's workflow configuration and to signature annotations, either one at a
 * time by type or as settings maps keyed by document type.
 */
package welroren.secsignersigg;

import java.util.Map;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public interface WorkflowConfProvider {

    WorkflowConf getWorkflowConf(Long orgId) throws SecSignerException;

    Map<String, Object> getAnnotationSettings(WorkflowContext workflowContext, boolean shouldStoreSetup, boolean withContext);

    Map<String, Object> getSettingsForAnnotation(int type, boolean shouldStoreSetup);

    SigAnnotation getAnnotation(int type);
}
