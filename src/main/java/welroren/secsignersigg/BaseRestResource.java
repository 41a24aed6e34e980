/*
 * Shared helpers for REST resources that read request maps and turn them into workflow and form
 * records. Form filling, document restrictions, step authentication checks, signature annotation
 * building, placeholder signers and upload scanning each take the request context and the caller's
 * database connection, and create their DAOs per call from that context. Organisation settings
 * come from loadWorkflowConf for the session organisation, and request texts and languages come
 * from the base class. Form building calls back into this class as a ValueResolver. Setting
 * placeholders needs the concrete resource to be a WorkflowPortfolioBase.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import welroren.bo.SigAnnotation;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Implements ValueResolver through resolve, so an instance can be handed to form-building code, as
 * updateFormFieldValues does, to turn text IDs into text in the request language.
 */
public abstract class BaseRestResource extends WorkflowServiceBase implements ValueResolver {

    /**
     * Resolves a text ID, such as the title of a form, to its text in the language of the request.
     */
    @Override
    public String resolve(Long textId, RequestContext context, Connection con) throws SecSignerException {
        try {
            // A new TranslationDao is made for each call and reads on the caller's connection; an
            // SQL failure becomes a ServiceException whose message names the text ID.
            return new TranslationDao(context, this.getIdentityProvider()).findTranslation(textId, this.getRequestLanguage(), con);
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the text with ID " + textId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes posted form field values into a form instance, but only when the list is non-empty
     * and the licence allows form filling; otherwise it returns with no effect. Each item names
     * its field by sequence or by fieldName. Values are compared with the stored rows: new rows
     * are queued for insert and changed rows for update. All writes happen after the whole list is
     * parsed, so an item that fails validation aborts the call before any row is written.
     */
    protected final void updateFormFieldValues(FormInstance formInstance, List<Map<String, Object>> formFields, RequestContext context, Connection con) throws RestException, SecSignerException {
        if (!CollectionUtils.isEmpty(formFields) && context.getLicence().isFormFillLicensed()) {
            try {
                FormFieldValueDao ffvDao = new FormFieldValueDao(context, this.getIdentityProvider());
                FormComponentDao formCompDao = new FormComponentDao(context, this.getIdentityProvider());
                FieldDao fieldDao = new FieldDao(context, this.getIdentityProvider());
                FormInstanceService formInstService = new FormInstanceService(context, this.getIdentityProvider());
                List<FormFieldValue> ffvsAdd = new ArrayList<>();
                List<FormFieldValue> ffvsUpdate = new ArrayList<>();
                Long formInstId = formInstance.getId();
                List<FieldMetadata> requiredFields = new ArrayList<>();
                // The built form data yields one metadata entry per field. These are keyed by
                // sequence below, so data type and required flag can be looked up per component.
                List<FieldMetadata> fieldMetadata = new ArrayList<>(formInstService.buildFormData(formInstance, this, this.getRequestLanguage(), formCompDao, fieldDao, con).getFields());
                // Collectors.toMap throws IllegalStateException on a duplicate key, so the built
                // field list must not hold two entries with the same sequence.
                Map<Integer, FieldMetadata> fieldMetaMap = fieldMetadata.stream().collect(Collectors.toMap(FieldMetadata::getSequence, Function.identity()));
                Long formId = formInstance.getFormId();

                for(Map<String, Object> formItem : formFields) {
                    // An item passes with either key. The fieldValue check below is separate, and
                    // a key that is present with a null value still counts as present.
                    if (!formItem.containsKey("sequence") && !formItem.containsKey("fieldName")) {
                        throw new RestException("Cannot parse filled forms: Missing sequence or fieldName", 500);
                    }

                    if (!formItem.containsKey("fieldValue")) {
                        throw new RestException("Cannot parse filled forms: Missing fieldValue", 500);
                    }

                    String fieldName = MapHelper.getString(formItem, new String[]{"fieldName"});
                    Long formCompId = MapHelper.getLong(formItem, new String[]{"sequence"});
                    // A null fieldValue is stored as a single space rather than null, and a
                    // non-string value is stored through toString, so a posted Boolean true
                    // becomes "true".
                    String filledValue = formItem.get("fieldValue") == null ? " " : formItem.get("fieldValue").toString();
                    List<Long> formCompIds;
                    // A posted sequence is used as is, without looking it up among the form's
                    // components; only a name lookup reads the component list.
                    if (formCompId != null) {
                        formCompIds = Collections.singletonList(formCompId);
                    } else {
                        List<FormComponent> comps = formCompDao.findByFormId(formId, con);
                        if (comps.isEmpty()) {
                            throw new ServiceException("No FormComponents found in form with ID " + formId);
                        }

                        // formCompId is always null on this branch, so the helper matches by field
                        // name and can return several sequences, such as every item of a radio
                        // group.
                        formCompIds = resolveFormComponentIds(comps, formCompId, fieldName, fieldDao, (String)formItem.get("docname"), con);
                    }

                    for(Long compId : formCompIds) {
                        // Existing values are found by instance ID and component sequence, so each
                        // resolved component gets at most one insert or one update per posted
                        // item.
                        FormFieldValue ffv = ffvDao.findByFieldAndSequence(formInstId, compId.intValue(), con);
                        FieldMetadata fieldMeta = fieldMetaMap.get(compId.intValue());
                        boolean isBinary = false;
                        // Only FormField3 metadata can mark a field as the multiline data type.
                        // Such values go to the LOB column as UTF-8 bytes instead of the text
                        // column, both when comparing and when writing.
                        if (fieldMeta instanceof FormField3) {
                            FormField3 formField = (FormField3)fieldMeta;
                            isBinary = formField.getDataType().getId().equals((long)DataTypeBl.MULTILINE_STRING_TYPE.intValue());
                        }

                        if (ffv != null) {
                            // Both the stored and the posted value pass through
                            // StringUtil.nonNullOrEmpty before comparing, so an update is queued
                            // only when the text actually differs.
                            String currentValue = StringUtil.nonNullOrEmpty(ffv.getValue());
                            // For multiline fields the LOB content, when present, replaces the
                            // text column as the value to compare against.
                            if (isBinary && ffv.getValueLob() != null) {
                                currentValue = new String(ffv.getValueLob(), StandardCharsets.UTF_8);
                            }

                            if (!currentValue.equals(StringUtil.nonNullOrEmpty(filledValue))) {
                                if (isBinary) {
                                    ffv.setValueLob(filledValue.getBytes(StandardCharsets.UTF_8));
                                } else {
                                    ffv.setValue(filledValue);
                                }

                                // Unchanged values are never queued, so posting the same data
                                // twice writes nothing the second time.
                                ffvsUpdate.add(ffv);
                            }
                        } else {
                            if (SoapUtils.isExactlyTrue(fieldMeta.getRequired())) {
                                requiredFields.add(fieldMeta);
                            }

                            // A new row carries the instance ID, form ID and sequence, the same
                            // three fields the update loop below uses as its key.
                            ffv = new FormFieldValue();
                            ffv.setFormInstanceId(formInstId);
                            ffv.setFormId(formInstance.getFormId());
                            ffv.setSequence(compId.intValue());
                            if (isBinary) {
                                ffv.setValueLob(filledValue.getBytes(StandardCharsets.UTF_8));
                            } else {
                                ffv.setValue(filledValue);
                            }

                            ffvsAdd.add(ffv);
                        }
                    }
                }

                // Inserts run before updates. Both loops use the caller's connection, so commit or
                // rollback stays with the caller.
                for(FormFieldValue ffv : ffvsAdd) {
                    ffvDao.save(ffv, con, false);
                }

                for(FormFieldValue ffv : ffvsUpdate) {
                    // The key object names the row to change by form ID, sequence and instance ID,
                    // copied from the row that was read, so the update cannot move a value to
                    // another row.
                    FormFieldValue key = new FormFieldValue();
                    key.setFormId(ffv.getFormId());
                    key.setSequence(ffv.getSequence());
                    key.setFormInstanceId(ffv.getFormInstanceId());
                    ffvDao.update(ffv, key, con);
                }

            } catch (BoException | SQLException e) {
                throw new ServiceException("Cannot update FormFieldValue to fill forms", e);
            }
        }
    }

    /**
     * Maps a sequence or a field name to component sequences. An empty or null component list
     * gives an empty result. A sequence is first turned into the name of its component, then every
     * component whose name equals the name, or starts with the name plus a dot, is returned. For
     * example, "choice" matches "choice", "choice.1" and "choice.2" but not "choices". An
     * unmatched name, or neither input, throws a ServiceException.
     */
    protected static List<Long> resolveFormComponentIds(List<FormComponent> formComps, Long formCompId, String fieldName, FieldDao fieldDao, String docName, Connection con) throws ServiceException {
        List<Long> formCompIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(formComps)) {
            return formCompIds;
        } else {
            // If no component has the given sequence, the fieldName argument is left as passed and
            // decides the match alone.
            if (formCompId != null) {
                // A given sequence takes the field name of its component, if one matches
                for(FormComponent comp : formComps) {
                    if (comp.getSequence().longValue() == formCompId.longValue()) {
                        fieldName = comp.getName();
                        break;
                    }
                }
            }

            if (fieldName != null) {
                // A name ending in RadioItem.groupSuffix loses its last segment, so the group's
                // item components are then matched through the dotted prefix test.
                if (fieldName.endsWith(RadioItem.groupSuffix)) {
                    fieldName = RadioItem.removeLastSegment(fieldName);
                }

                for(FormComponent comp : formComps) {
                    // Adding the dot to the prefix keeps "field1" from matching "field10" while
                    // still matching "field1.a".
                    if (comp.getName().equals(fieldName) || comp.getName().startsWith(fieldName + ".")) {
                        formCompIds.add(Long.valueOf(comp.getSequence().longValue()));
                    }
                }

                if (formCompIds.isEmpty()) {
                    // The message uses the form ID of the first component, and adds the document
                    // name only when the caller passed one.
                    StringBuilder builder = new StringBuilder("FormComponent with formId " + formComps.get(0).getFormId());
                    if (docName != null) {
                        builder.append(" for document with name \"");
                        builder.append(docName);
                        builder.append("\"");
                    }

                    builder.append(" and field with name \"" + fieldName + "\" does not exist!");
                    throw new ServiceException(builder.toString());
                }

                return formCompIds;
            } else {
                throw new ServiceException("Neither sequence nor fieldname was provided.");
            }
        }
    }

    /**
     * Saves visibility and signability of template documents for a template step from the
     * "docrestrictions" list, and returns the saved access records keyed by template document ID.
     * Items without a document ID under either key are logged and skipped. Duplicate IDs are each
     * saved again, and the later result replaces the earlier one in the returned map.
     */
    protected Map<Long, WorkflDocAccess> setStepDocRestrictions(WorkflowStep workflowStep, Map<String, Object> restParams, RequestContext context, Connection con) throws SQLException, ServiceException {
        Map<Long, WorkflDocAccess> retVal = new HashMap<>();
        List<Map<String, Object>> restrictedDocs = MapHelper.getMapList(restParams, "docrestrictions");
        if (CollectionUtils.isNotEmpty(restrictedDocs)) {
            WorkflDocAccessDao wflDocAccessDao = new WorkflDocAccessDao(context, this.getIdentityProvider());

            for(Map<String, Object> restrictedDoc : restrictedDocs) {
                Long docId = MapHelper.getLong(restrictedDoc, new String[]{"workfldoctmpltid", "docid"});
                if (docId == null) {
                    Logger.logWarning("Cannot set document restriction as no template document id was provided: " + restrictedDoc);
                } else {
                    // Both flags are read with getBoolean and handed to saveDocAccess as read;
                    // this method applies no default of its own.
                    Boolean visibility = getBoolean("visible", restrictedDoc);
                    Boolean signability = getBoolean("signable", restrictedDoc);
                    WorkflDocAccess docAccess;
                    try {
                        // A SecSignerException from saving is wrapped with the document ID. An
                        // SQLException propagates unchanged, and entries saved before it stay on
                        // the connection.
                        docAccess = wflDocAccessDao.saveDocAccess(workflowStep.getId(), docId, visibility, signability, con);
                    } catch (SecSignerException e) {
                        throw new ServiceException("Cannot save the access to template document " + docId + ": " + e.getMessage(), e);
                    }
                    retVal.put(docId, docAccess);
                }
            }
        }

        return retVal;
    }

    /**
     * Portfolio counterpart of setStepDocRestrictions. A document can also be named by "docname"
     * and resolved through docIdMap. Access is stored for the given portfolio run through
     * stacktraceId. Only the first restriction for each document is applied.
     */
    protected Map<Long, WorkflPfDocAccess> setPfStepDocRestrictions(WorkflPfStep step, Long stacktraceId, Map<String, Object> restParams, Map<String, Long> docIdMap, RequestContext context, Connection con) throws RestException, SQLException, ServiceException {
        Map<Long, WorkflPfDocAccess> retVal = new HashMap<>();
        List<Map<String, Object>> restrictedDocs = MapHelper.getMapList(restParams, "docrestrictions");
        if (CollectionUtils.isNotEmpty(restrictedDocs)) {
            WorkflPfDocAccessDao wflPfDocAccessDao = new WorkflPfDocAccessDao(context, this.getIdentityProvider());
            Set<Long> seenDocIds = new HashSet<>();

            for(Map<String, Object> restrictedDoc : restrictedDocs) {
                Long docId = MapHelper.getLong(restrictedDoc, new String[]{"workfldocumentid", "docid"});
                // A name is only consulted when no ID was posted and a map was passed; with a null
                // map, name-only items fall through to the warning below and are skipped.
                if (docId == null && docIdMap != null) {
                    String docname = MapHelper.getString(restrictedDoc, new String[]{"docname"});
                    if (!StringUtil.isNullOrEmpty(docname)) {
                        docId = docIdMap.get(docname);
                        // An unknown document name fails the whole request with 400. Restrictions
                        // earlier in the list have already been passed to setDocAccess on the
                        // caller's connection by then.
                        if (docId == null) {
                            throw new RestException("Document name '" + docname + "' in doc restriction could not be resolved to document id.", 400);
                        }
                    }
                }

                if (docId == null) {
                    Logger.logWarning("Canot set document restriction as neither a document id nor a document name was provided: " + restrictedDoc);
                } else if (seenDocIds.contains(docId)) {
                    Logger.logWarning("Found another restriction map for document with ID '" + docId + "' in document restriction list: " + restrictedDocs);
                } else {
                    seenDocIds.add(docId);
                    Boolean visibility = getBoolean("visible", restrictedDoc);
                    Boolean signability = getBoolean("signable", restrictedDoc);
                    WorkflPfDocAccess docAccess;
                    try {
                        docAccess = wflPfDocAccessDao.setDocAccess(stacktraceId, step.getId(), docId, visibility, signability, true, con);
                    } catch (SecSignerException e) {
                        throw new ServiceException("Cannot save the access to document " + docId + ": " + e.getMessage(), e);
                    }
                    retVal.put(docId, docAccess);
                }
            }
        }

        return retVal;
    }

    /**
     * Checks that an update of a step's signer data still satisfies the authentication the step
     * requires, before anything is changed. A null or empty update map passes without checks.
     * Failures are RestExceptions with status 400, or 412 for the seal rule.
     */
    protected void validateStepAuthUpdate(WorkflowStep step, Map<String, Object> updateStep, RequestContext context, Connection con) throws RestException, SQLException, SecSignerException {
        if (!CollectionUtils.isEmpty(updateStep)) {
            String stepname = MapHelper.getString(updateStep, new String[]{"name"});
            WorkflowConf config = this.loadWorkflowConf(this.getSessionOrgId(), context, con);
            SignerType signerTypes = new SignerType(MapHelper.getString(updateStep, new String[]{"signer_type"}));
            WflActionOptionDao actionOptionDao = new WflActionOptionDao(context, null);
            // The access and signature approval types are read from the options of the step's
            // stored action, not from the update map, so the contact data in the update is checked
            // against the current settings.
            Long accessType = actionOptionDao.getAccessTypeId(step.getWorkflowActionId(), con);
            Long sigApprovalType = actionOptionDao.getSigApprovalTypeId(step.getWorkflowActionId(), con);
            String emailAddress = getEmailAddress(updateStep);
            String phoneNumber = getPhoneNumber(updateStep);
            // For an external signer the update must carry an email address whenever the
            // organisation's config returns true from getEnableDocProc.
            if (StringUtil.isNullOrEmpty(emailAddress) && signerTypes.isExternal() && config.getEnableDocProc()) {
                throw new RestException("Cannot update step access or sig approval for '" + stepname + "' as email OTP is required for access by workflow config but no email address is provided for external signer.", 400);
            }

            // Without a phone number, each of the three rules below rejects the update. Type 3 is
            // the SMS OTP type named in their messages, for both access and signature approval.
            if (StringUtil.isNullOrEmpty(phoneNumber)) {
                if (accessType != null && accessType.intValue() == 3) {
                    throw new RestException("Cannot update step access for '" + stepname + "' as SMS OTP is required for access but no telephone number is provided.", 400);
                }

                if (sigApprovalType != null && sigApprovalType.intValue() == 3) {
                    throw new RestException("Cannot update sig approval for '" + stepname + "' as SMS OTP is required for signature approval but no telephone number is provided.", 400);
                }

                // External signers also need a phone number when the organisation's config returns
                // true from getAllowPartialLnEid.
                if (signerTypes.isExternal() && config.getAllowPartialLnEid()) {
                    throw new RestException("Cannot update step access or sig approval for '" + stepname + "' as SMS OTP is required for access by workflow config but no telephone number is provided.", 400);
                }
            }

            Long actionType = actionOptionDao.getActionTypeId(step.getWorkflowActionId(), con);
            // For seal actions, when the config's isSigApprovalForSealNotOne is true, the stored
            // signature approval type must equal the "sig_approval_for_seal" setting. Otherwise
            // the call answers 412 and names both types by their codes.
            if (config.isSigApprovalForSealNotOne() && WorkflActionTypeDao.isSealType(actionType.intValue()) && sigApprovalType.intValue() != config.getIntSetting("sig_approval_for_seal")) {
                throw new RestException("Workflow signer must approve seal action with " + WorkflAccessTypeDao.typeToCode(config.getIntSetting("sig_approval_for_seal")) + " but " + WorkflAccessTypeDao.typeToCode(sigApprovalType.intValue()) + " is configured.", 412);
            }
        }
    }

    /**
     * Returns the dialing label of the first of "mobilephonenr", "phonenumber" and
     * "authphonenumber" for which parsePhoneNumber yields a result, or null when none does.
     */
    protected static String getPhoneNumber(Map<String, Object> params) {
        CountryDialingInfo phoneInfo = parsePhoneNumber("mobilephonenr", params);
        if (phoneInfo == null) {
            phoneInfo = parsePhoneNumber("phonenumber", params);
            if (phoneInfo == null) {
                phoneInfo = parsePhoneNumber("authphonenumber", params);
            }
        }

        return phoneInfo == null ? null : phoneInfo.getDialingLabel();
    }

    /**
     * Tries "emailaddress", then "authmail", then "mail", and treats an empty value as missing.
     * The last lookup is returned as it is, so the result can be null or empty.
     */
    protected static String getEmailAddress(Map<String, Object> params) {
        String emailAddress = MapHelper.getString(params, new String[]{"emailaddress"});
        if (StringUtil.isNullOrEmpty(emailAddress)) {
            emailAddress = MapHelper.getString(params, new String[]{"authmail"});
        }

        if (StringUtil.isNullOrEmpty(emailAddress)) {
            emailAddress = MapHelper.getString(params, new String[]{"mail"});
        }

        return emailAddress;
    }

    /**
     * Resolves the access method of a posted step; see resolveAuthMethod.
     */
    protected static Long getStepAccessMethod(Map<String, Object> signer) {
        return resolveAuthMethod(signer, false);
    }

    /**
     * Resolves the signature approval method of a posted step; see resolveAuthMethod.
     */
    protected static Long getSigApprovalMethod(Map<String, Object> signer) {
        return resolveAuthMethod(signer, true);
    }

    /**
     * Returns the authentication type for step access or signature approval from a posted step
     * map. The default is 1 when there is no "auth" block or the matching flag is not set. When
     * the flag is set, the method code is turned into a type through
     * WorkflAccessTypeDao.codeToType. Missing contact data for that type is only logged at trace
     * level, and the type is returned anyway.
     */
    private static Long resolveAuthMethod(Map<String, Object> signer, boolean sigApprovalCheck) {
        Map<String, Object> auth = MapHelper.getValue(signer, new String[]{"auth"});
        // The "signers" list must hold at least one entry; only the first entry's signer type is
        // used, to exempt placeholders from the contact data checks.
        Map<String, Object> nestedSigner = MapHelper.getMapList(signer, "signers").get(0);
        SignerType signerTypes = new SignerType(MapHelper.getString(nestedSigner, new String[]{"signer_type"}));
        Long authMethod = 1L;
        Boolean authStep = false;
        Boolean authApproval = false;
        String methodString = null;
        String mailAddress = null;
        CountryDialingInfo phoneNr = null;
        String firstName = null;
        String lastName = null;
        if (auth != null) {
            if (sigApprovalCheck) {
                // In approval mode a separate "sigapproval" block, when present, supplies both the
                // confirm flag and the method. Without it, "confirm" and "methodconfirm", or
                // failing that "method", are read from the auth block.
                Map<String, Object> sigApproval = MapHelper.getValue(signer, new String[]{"sigapproval"});
                if (sigApproval != null) {
                    authApproval = getBoolean("confirm", sigApproval);
                    methodString = MapHelper.getString(sigApproval, new String[]{"method"});
                } else {
                    authApproval = getBoolean("confirm", auth);
                    methodString = MapHelper.getString(auth, new String[]{"methodconfirm", "method"});
                }

                if (!authApproval && methodString == null) {
                    authMethod = 1L;
                }
            } else {
                // In access mode the flag is "access", and the method comes from "methodaccess",
                // or failing that "method".
                authStep = getBoolean("access", auth);
                methodString = MapHelper.getString(auth, new String[]{"methodaccess", "method"});
            }

            // Contact data always comes from the auth block, even when the approval settings come
            // from a separate "sigapproval" block.
            mailAddress = MapHelper.getString(auth, new String[]{"mail"});
            phoneNr = parsePhoneNumber("phonenumber", auth);
            firstName = MapHelper.getString(auth, new String[]{"userprofilefirstname"});
            lastName = MapHelper.getString(auth, new String[]{"userprofilelastname"});
        }

        String operationName = sigApprovalCheck ? "sig approval" : "step access";
        // For example, access true with a method code that maps to type 3, no parsable
        // "phonenumber" and a non-placeholder signer logs the missing phone number and still
        // returns 3.
        if (authStep || authApproval) {
            authMethod = (long) WorkflAccessTypeDao.codeToType(methodString);
            if (authMethod.intValue() == 2 && StringUtil.isNullOrEmpty(mailAddress) && !signerTypes.isPlaceholder()) {
                Logger.logTrace("Workflow " + operationName + " method was set to '" + methodString + "' but no email address given.");
            } else if (authMethod.intValue() == 3 && phoneNr == null && !signerTypes.isPlaceholder()) {
                Logger.logTrace("Workflow " + operationName + " method was set to '" + methodString + "' but no phone number was given.");
            } else if ((authMethod.intValue() == 6 || authMethod.intValue() == 7) && !signerTypes.isPlaceholder()) {
                if (firstName == null) {
                    Logger.logTrace("Workflow " + operationName + " method was set to '" + methodString + "' but no firstname was given.");
                }

                if (lastName == null) {
                    Logger.logTrace("Workflow " + operationName + " method was set to '" + methodString + "' but no lastname was given.");
                }
            }
        }

        return authMethod;
    }

    /**
     * Builds the PDF annotation data for a signature field from its REST map, or returns null for
     * a null or empty map. There are three paths. "predefined" encodes a fixed position as a
     * number. The keyword types store a template or keyword with an alignment and return early.
     * Any other type places by coordinates or form field, optionally letting auto signature pick
     * the place. Width and height come from the request or from the configured annotation type.
     */
    protected PDFAnnotationDataItem createSigAnnotation(Map<String, Object> sigAnnotRest, SigAnnotation sigAnnot, RequestContext context, Connection con, DocumentTemplate workflDoc) throws SecResultException, SecSignerException, SQLException {
        if (CollectionUtils.isEmpty(sigAnnotRest)) {
            return null;
        } else {
            String signaturetype = MapHelper.getString(sigAnnotRest, new String[]{"sigtype"});
            Logger.logTrace("Create signature annotation for type '" + signaturetype + "' on document " + workflDoc);
            PDFAnnotationDataItem pdfAnnot = new PDFAnnotationDataItem();
            boolean isEndorsement = SoapUtils.isExactlyTrue(MapHelper.getBoolean(sigAnnotRest, "endorsement", "isEndorsement"));
            pdfAnnot.setIsEndorsement(isEndorsement);
            boolean isInitials = SoapUtils.isExactlyTrue(MapHelper.getBoolean(sigAnnotRest, "initials", "isInitials"));
            pdfAnnot.setIsInitials(isInitials);
            boolean isVirtual = SoapUtils.isExactlyTrue(MapHelper.getBoolean(sigAnnotRest, "virtual", "isvirtual", "isVirtual"));
            pdfAnnot.setIsVirtualFormField(isVirtual);
            String predefinedvpage = MapHelper.getString(sigAnnotRest, new String[]{"predefinedpage"});
            String predefinedhposition = MapHelper.getString(sigAnnotRest, new String[]{"predefinedhorizontal"});
            String predefinedvposition = MapHelper.getString(sigAnnotRest, new String[]{"predefinedvertical"});
            // -1 marks a size that was not sent; the setters below skip negative values, and auto
            // signature receives the -1 as is.
            int sigWidth = -1;
            String width = MapHelper.getString(sigAnnotRest, new String[]{"width"});
            if (width != null) {
                sigWidth = parseInt(width);
            }

            int sigHeight = -1;
            String height = MapHelper.getString(sigAnnotRest, new String[]{"height"});
            if (height != null) {
                sigHeight = parseInt(height);
            }

            // When the annotation type forbids user changes to its size, the configured size
            // replaces any sent width and height, and a warning records the values used.
            if (sigAnnot != null && !sigAnnot.getUserChangeDim()) {
                FloatSize configuredSize = SigAnnotationDao.getDimensions(sigAnnot);
                sigWidth = (int)configuredSize.width;
                sigHeight = (int)configuredSize.height;
                Logger.logWarning("The width and height cannot be changed for signature annotation for signature annotation type " + sigAnnot.getSigAnnotTypeId() + ". Will use configured value (" + sigWidth + "x" + sigHeight + "px).");
            }

            // The configured size fills in only when both dimensions are missing. With just one of
            // them sent, the other stays -1.
            if (sigWidth < 0 && sigHeight < 0 && sigAnnot != null) {
                FloatSize configuredSize = SigAnnotationDao.getDimensions(sigAnnot);
                sigWidth = (int)configuredSize.width;
                sigHeight = (int)configuredSize.height;
                Logger.logWarning("The width and height for signature annotation for signature annotation type " + sigAnnot.getSigAnnotTypeId() + " was not sent. Will use configured value (" + sigWidth + "x" + sigHeight + "px).");
            }

            // The page defaults to 0. A positive "pageidxoffset" is subtracted and clamped at 0:
            // page 5 with offset 2 gives 3, and page 1 with offset 4 gives 0.
            int posPage = 0;
            Integer page = getInteger("page", sigAnnotRest);
            if (page != null) {
                posPage = page;
            }

            Integer offset = getInteger("pageidxoffset", sigAnnotRest);
            if (offset != null && offset.intValue() > 0) {
                posPage = Math.max(0, posPage - offset.intValue());
            }

            if ("predefined".equals(signaturetype)) {
                // Position code: page base (1, 7, 13 or 19) plus horizontal (0-2) and vertical (0 or 3) offsets
                int pdfSigPosition = 0;
                // Without a page choice the base is 19, and the explicit page posPage is stored as
                // well. For example, "lastpage", "center", "bottom" gives 7+1+3=11, while no page
                // with "right" and "bottom" gives 19+2+3=24.
                if (StringUtil.isNullOrEmpty(predefinedvpage)) {
                    pdfSigPosition += 19;
                    pdfAnnot.setPdfSignaturePositionOnPage(posPage);
                } else {
                    switch (predefinedvpage) {
                        case "firstpage":
                            ++pdfSigPosition;
                            break;
                        case "lastpage":
                            pdfSigPosition += 7;
                            break;
                        case "newpage":
                            pdfSigPosition += 13;
                            break;
                        default:
                            // Any value outside the listed cases fails through unknownPostedValue,
                            // which names the offending parameter.
                            throw unknownPostedValue("predefinedpage");
                    }
                }

                if (!StringUtil.isNullOrEmpty(predefinedhposition)) {
                    switch (predefinedhposition) {
                        case "left":
                            break;
                        case "center":
                            ++pdfSigPosition;
                            break;
                        case "right":
                            pdfSigPosition += 2;
                            break;
                        default:
                            throw unknownPostedValue("predefinedhorizontal");
                    }
                }

                // An empty value or "top" adds nothing, and only "bottom" adds 3; anything else is
                // rejected.
                if (!StringUtil.isNullOrEmpty(predefinedvposition) && !predefinedvposition.equals("top")) {
                    if (predefinedvposition.equals("bottom")) {
                        pdfSigPosition += 3;
                    } else {
                        throw unknownPostedValue("predefinedvertical");
                    }
                }

                pdfAnnot.setPdfSigPosition(pdfSigPosition);
                // A size is set only when it was sent or configured, so -1 never reaches the
                // annotation.
                if (sigWidth > -1) {
                    pdfAnnot.setPdfSigWidth(sigWidth);
                }

                if (sigHeight > -1) {
                    pdfAnnot.setPdfSigHeight(sigHeight);
                }
            } else {
                // A signature is invisible either by type "invisible" or by an "invisible" flag in
                // the map.
                boolean invisible = "invisible".equals(signaturetype) || getBoolean("invisible", sigAnnotRest);
                String formfield = MapHelper.getString(sigAnnotRest, new String[]{"formfieldname"});
                boolean virtualField = MapHelper.isTrue(sigAnnotRest, "virtual");
                String leftParam = MapHelper.getString(sigAnnotRest, new String[]{"left"});
                String topParam = MapHelper.getString(sigAnnotRest, new String[]{"top"});
                CoordinatePair location = CoordinatePair.parse(leftParam, topParam);
                PlacementCandidate autoSignature = null;
                // Placement lookup runs only for visible signatures that are not bound to a real
                // form field; a virtual field counts as unbound.
                if (!invisible && (formfield == null || virtualField)) {
                    // Keyword types store the template ID when given, else the keyword. Alignments
                    // default to center on each axis, and their flags are ORed into one value.
                    // Returning here keeps the endorsement, initials and virtual flags set earlier
                    // on this object.
                    if (signaturetype != null && (signaturetype.equals("predefinedAdvancedKeyword") || signaturetype.equals("predefinedKeyword"))) {
                        Long sigPosTemplateId = MapHelper.getLong(sigAnnotRest, new String[]{"sigPosTemplateId"});
                        String sigPosKeyword = MapHelper.getString(sigAnnotRest, new String[]{"sigPosKeyword"});
                        String sigPosHorizontalAlignment = MapHelper.getString(sigAnnotRest, new String[]{"sigPosHorizontalAlignment"});
                        String sigPosVerticalAlignment = MapHelper.getString(sigAnnotRest, new String[]{"sigPosVerticalAlignment"});
                        HorizontalAlignment hAlignment = HorizontalAlignment.fromKeyword(sigPosHorizontalAlignment);
                        if (hAlignment == null) {
                            hAlignment = HorizontalAlignment.CENTER;
                        }

                        Alignment vAlignment = Alignment.fromString(sigPosVerticalAlignment);
                        if (vAlignment == null) {
                            vAlignment = Alignment.CENTER;
                        }

                        if (sigPosTemplateId != null) {
                            pdfAnnot.setSigPosTemplateId(sigPosTemplateId);
                        } else {
                            pdfAnnot.setSigPosKeyword(sigPosKeyword);
                        }

                        if (sigWidth > -1) {
                            pdfAnnot.setPdfSigWidth(sigWidth);
                        }

                        if (sigHeight > -1) {
                            pdfAnnot.setPdfSigHeight(sigHeight);
                        }

                        pdfAnnot.setSigPosAlignment(hAlignment.getFlag() | vAlignment.getFlag());
                        return pdfAnnot;
                    }

                    Map<String, Object> autoSignatureMap = MapHelper.getValue(sigAnnotRest, new String[]{"autosignature"});
                    if (autoSignatureMap != null) {
                        // Auto signature needs the document itself, with either its bytes loaded
                        // or a stored file name, or the call fails as an internal error.
                        if (workflDoc == null) {
                            throw internalError("No workflow document provided while using auto signature.");
                        }

                        if (workflDoc.getDocumentData() == null && workflDoc.getStoredFileName() == null) {
                            throw internalError("Workflow document bytes not retrieved from database while using auto signature.");
                        }

                        SignatureSizeOptions sigSizeOptions = new SignatureSizeOptions();
                        sigSizeOptions.setWidth(Integer.valueOf(sigWidth));
                        sigSizeOptions.setHeight(Integer.valueOf(sigHeight));
                        autoSignature = AutoSignatureHelper.getAutoSignature(workflDoc, autoSignatureMap, sigSizeOptions, sigAnnot.getOrgId(), context, con);
                        // A found position replaces the requested page and coordinates; a null
                        // result keeps the values from the request.
                        if (autoSignature != null) {
                            posPage = autoSignature.getPage();
                            location = new CoordinatePair(autoSignature.getBounds());
                        }
                    }
                }

                // buildAnnotationItem returns a new object, so the flags set at the start are lost
                // and are reapplied below.
                pdfAnnot = this.buildAnnotationItem(formfield, posPage, location.offsetX, location.offsetY, location.relative, sigWidth, sigHeight, invisible, false, null, virtualField);
                if (autoSignature != null) {
                    // An automatic position also supplies the alignment, and a keyword match
                    // records the keyword it found.
                    pdfAnnot.setSigPosAlignment(autoSignature.getHorizontal().getFlag() | autoSignature.getVertical().getFlag());
                    if (autoSignature instanceof KeywordPosition) {
                        pdfAnnot.setSigPosKeyword(((KeywordPosition)autoSignature).getKeyword());
                    }
                }

                pdfAnnot.setIsEndorsement(isEndorsement);
                pdfAnnot.setIsInitials(isInitials);
                pdfAnnot.setIsVirtualFormField(isVirtual);
            }

            return pdfAnnot;
        }
    }

    /**
     * Fills a placeholder slot on a template or portfolio step with the signer described by the
     * text fields: text3 is the signer type and text2 the name, and the rest map to the contact
     * and mail keys below. It rejects missing type or name, a placeholder as signer, and an
     * external signer for a finalizing action, which answers 491. The step must have a signer with
     * type ID 4, and that slot's pattern may demand an external signer. The signer is then saved
     * through the portfolio resource and, for portfolio steps, registered in the role the config
     * names.
     */
    protected WorkflStepSigner createPlaceholderSigner(WorkflowStep step, Long stacktraceId, TextFields ph, RequestContext context, Connection con) throws SQLException, SecSignerException, SecResultException {
        if (StringUtil.isNullOrEmpty(ph.getText3())) {
            throw new RestException("Signer type is null or empty. Cannot use for placeholder.", 400);
        } else if (StringUtil.isNullOrEmpty(ph.getText2())) {
            throw new RestException("Signer name or signer group name is null or empty. Cannot use for placeholder.", 400);
        } else {
            SignerType signerTypes = new SignerType(ph.getText3());
            if (signerTypes.isPlaceholder()) {
                throw new RestException("Cannot use a placeholder as signer for a placeholder.", 400);
            } else {
                if (signerTypes.isExternal()) {
                    int actionType = (new WflActionOptionDao(context, null)).getActionTypeId(step.getWorkflowActionId(), con).intValue();
                    if (!WorkflActionTypeDao.isNonFinalizingType(actionType)) {
                        throw new RestException("The signing action '" + WorkflActionTypeDao.getActionTypeName(actionType) + "' cannot be done by an external signer.", 491);
                    }
                }

                WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(context, null);
                List<? extends WorkflStepSigner> signers = null;
                WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(context, null);
                // Portfolio steps read their signers for this portfolio run through stacktraceId,
                // while template steps read them by step.
                if (!(step instanceof WorkflPfStep)) {
                    signers = stepSignerDao.findByStep(step, con);
                } else {
                    signers = workflowPfStepSignerDao.findByStepAndPortfolio(step.getId(), stacktraceId, con);
                }

                if (signers.isEmpty()) {
                    throw new RestException("Cannot set placeholder as the workflow step with ID '" + step.getId() + "' has no signer.", 400);
                } else {
                    WorkflStepSigner phStepSigner = null;

                    // The first signer whose type ID is 4 is taken as the slot to fill; later ones
                    // are ignored.
                    for(WorkflStepSigner signer : signers) {
                        if (signer.getWorkflSignerTypeId().intValue() == 4) {
                            phStepSigner = signer;
                            break;
                        }
                    }

                    if (phStepSigner == null) {
                        throw new RestException("Cannot set placeholder as the workflow step with ID '" + step.getId() + "' has no placeholder definied to be set by given signer '" + ph.getText2() + "'.", 400);
                    } else {
                        if (phStepSigner.getWrkflSgnrPatternId() != null) {
                            SignerPatternDao signerPatternDao = new SignerPatternDao(context, this.getIdentityProvider());
                            WrkflSgnrPattern phPattern = signerPatternDao.getById(phStepSigner.getWrkflSgnrPatternId(), con);
                            if (Boolean.TRUE.equals(phPattern.getPlaceHolderExtern()) && !signerTypes.isExternal()) {
                                throw new RestException("Cannot set placeholder '" + ph.getText2() + "' as the placeholder must be of type external signer to be set. Is of type '" + signerTypes.getTypeName() + "'.", 400);
                            }
                        }

                        // The map uses the same keys as a posted signer, so saveStepSigner treats
                        // it like request input, with "isplaceholder" marking its origin.
                        Map<String, Object> signer = new HashMap<>();
                        signer.put("signer_type", ph.getText3());
                        signer.put("name", ph.getText2());
                        signer.put("firstname", ph.getText4());
                        signer.put("lastname", ph.getText5());
                        signer.put("title", ph.getText6());
                        signer.put("company", ph.getText7());
                        signer.put("emailaddress", ph.getText8());
                        signer.put("mobilephonenr", ph.getText9());
                        signer.put("mailsender", ph.getText11());
                        signer.put("mailsubject", ph.getText10());
                        signer.put("mailtext", ph.getText12());
                        signer.put("isplaceholder", Boolean.TRUE);
                        // Placeholders are set by the portfolio resources, which save step signers.
                        WorkflowPortfolioBase portfolioResource = (WorkflowPortfolioBase) this;
                        // The cast throws ClassCastException if the concrete resource does not
                        // extend WorkflowPortfolioBase.
                        WorkflStepSigner newPhSigner = portfolioResource.saveStepSigner(step, stacktraceId, signer, phStepSigner, context, con);
                        // Role registration applies only to portfolio step signers. The manager
                        // role goes through saveSigner and the observer role through
                        // saveSignerForPortfolio; when neither role is set, nothing is registered.
                        if (newPhSigner instanceof WflPfStepSigner) {
                            WorkflowConf workflConf = this.loadWorkflowConf(this.getSessionOrgId(), context, con);
                            if (workflConf.isSignerRoleWorkflowManager()) {
                                portfolioResource.saveSigner((WflPfStepSigner)newPhSigner, stacktraceId, context, con);
                            } else if (workflConf.isSignerRoleWorkflowObserver()) {
                                portfolioResource.saveSignerForPortfolio((WflPfStepSigner)newPhSigner, stacktraceId, context, con);
                            }
                        }

                        return newPhSigner;
                    }
                }
            }
        }
    }

    /**
     * Returns the first value found of the parameter names as Boolean, or null when none of them
     * is given; a missing flag keeps its default with the caller.
     */
    protected Boolean getBoolParam(String... names) {
        return MapHelper.getBooleanOrNull(getParams(), names);
    }

    /**
     * Writes the uploads to temporary files and waits for the external virus scan, when configured.
     *
     * @param documentContents
     *            List of Document contents.
     * @param rc
     *            Current request context.
     * @param connection
     *            Connection to the database.
     */
    protected void writeAndScanUploads(final List<DocumentContent> documentContents, final RequestContext rc, final Connection connection) throws SecResultException, SecSignerException {
        final WorkflowConf workflowConf;
        try {
            // A failure to read the config ends the upload with status 500 before any file is
            // written.
            workflowConf = loadWorkflowConf(getSessionOrgId(), rc, connection);
        } catch (final SQLException e) {
            Logger.error(e);
            throw new SecResultException("Error while fetching workflow config. " +
                "Reason: " + e.getLocalizedMessage(), 500);
        }
        // The delay is the portfolio lock duration, or WorkflowConfService.defaultDelayCount when
        // that is null, and Thread.sleep reads it as milliseconds.
        final Long virusScanTimeDelay = Long.valueOf(workflowConf.getPortfolioLockDuration() == null ? WorkflowConfService.defaultDelayCount : workflowConf.getPortfolioLockDuration()); // time delay in milliseconds
        // The cast fails if the current request holder is not a TempUploadHandler; a null holder
        // passes and disables the scan below.
        final TempUploadHandler tempUploadHandler = (TempUploadHandler) ThreadRequestHolder.getCurrent();
        // The scan runs only with a positive delay and an upload handler; otherwise the method
        // returns without writing any file.
        if (virusScanTimeDelay > 0 && null != tempUploadHandler) {
            List<File> tempFiles = new ArrayList<>();
            try {
                for (final DocumentContent content : documentContents) {
                    // Each document content gets its own temporary file from the handler, so every
                    // upload can be checked on its own after the wait.
                    final File tempFile = tempUploadHandler.createTempFile();
                    FileUtils.writeFile(tempFile, content.getContent());
                    tempFiles.add(tempFile);
                }
            } catch (final IOException e) {
                Logger.error(e);
                throw new SecResultException("Error while writing to temporary file. " +
                            "Reason: " + e.getLocalizedMessage(), 500);
            }
            try {
                // The request thread blocks for the whole delay, giving an external scanner time
                // to delete files it rejects.
                Thread.sleep(virusScanTimeDelay);
            } catch (InterruptedException e) {
                final String errorMessage = "The thread to process the uploaded documents '" + documentContents + "' has been interrupted while waiting for the virus scan.";
                Logger.error(errorMessage + e.getMessage());
                throw new SecResultException(errorMessage, 500);
            }

            for (File file : tempFiles) {
                // A file gone after the wait is taken as removed by the external process. The
                // first missing file ends the upload with status 500 and names that file.
                if (!file.exists()) {
                    Logger.error("Error while processing the uploaded document '"
                            + file.getName() + "'. An external process has removed the temporary file "
                            + file.getAbsolutePath() + ", possible because it was deemed malicious.");
                        throw new SecResultException("Error while processing file " + file.getName()
                            + " please try uploading a different file", 500);
                }
            }
        }
    }
}
