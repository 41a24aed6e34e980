/*
 * Declares a Product built from a name, two further strings and a long list of dotted data process
 * names covering signature portal workflow templates, workflows, documents, signature positions,
 * presets, uploads, profiles and searches.
 */
package welroren.secsignersigg;

/**
 * Extends Product and adds nothing but the constructor, so all of its behaviour comes from that
 * base class and the arguments passed to it.
 */
public class SignaturePortalUserPreset extends Product {

   public SignaturePortalUserPreset() {
      // The first two names are the ones StandardPreset.getRequiredDataProcesses returns, which
      // createPreset checks before mapping a user group to a standard preset, so renaming either
      // in one place and not the other leaves the two lists out of step.
      super("SignaturePortal Workflow User", "50012603", "50012604"
            , "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow"
            , "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList"
            , "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList"
            , "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList"
            , "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList"
            , "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList"
            , "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList"
            , "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails"
            , "welroren.secsignid.rest.v1.UploadDocument.getUploadDocuments"
            , "welroren.secsignid.rest.v1.UploadDocument.getUploadDocumentDetails"
            , "welroren.secsignid.rest.v1.UploadDocument.createUploadDocument"
            , "welroren.secsignid.rest.v1.UploadDocument.deleteUploadDocument"
            , "welroren.secsignid.rest.v1.UploadDocument.updateUploadDocument"
            , "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails"
            , "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList"
            , "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages"
            , "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile"
            , "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile"
            , "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile"
            , "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups"
            , "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups"
            , "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");
   }

}
