/*
 * Reads and writes filled-in form instances and turns them into flat maps, value lists and PDF
 * field layouts. buildInstanceMapWithComponents is the central read path: it joins an instance's
 * stored values with the form's components, fields and non-field components into one entry per
 * component under "formfieldvalues". getFormValues uses that list directly, while buildFormData
 * hands it with a form definition map to mapToFormData, which yields a FieldGroup that
 * toPdfDocument lays out on a single PDF page. Writing goes through saveFormInstance, which
 * creates a new instance of the same form and fills it via fillFormInstance from the old values
 * plus submitted ones. Store errors other than service and SQL errors are wrapped into
 * ServiceException by asService.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.DataType;
import welroren.forms.bo.Component;
import welroren.forms.bo.ComponentType;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Each query uses the connection passed in by the caller; the DAOs created inside share this
 * service's context and session.
 */
public class FormInstanceService extends BaseDao<FormInstance> {
    public FormInstanceService(RequestContext pFormContext, DaoConfig pFormConfig) {
        super(pFormContext, pFormConfig);
    }

    @Override
    protected FormInstance createBo() {
        return new FormInstance();
    }

    /**
     * The step example k carries pStepId and is handed to f as the condition value for
     * formInstanceId, so the query by example on f is constrained by that step example instead of
     * by a single id.
     */
    @NotNull
    public List<FormInstance> findInstancesByWorkflowStep(Long pStepId, Connection conn) throws SQLException,
            AttributeNotFoundException, ConfigException, DatabaseException {
        FormWorkflPfStep fs = new FormWorkflPfStep();

        fs.setFormInstanceId(1L);

        FormWorkflPfStep k = new FormWorkflPfStep();

        k.remove(fs);
        k.setWorkflPfStepId(pStepId);
        k.setName("FormWorkflPfStep");

        FormInstance f = new FormInstance();

        f.addCondition("formInstanceId", Types.VARCHAR, k);

        return findByExample(f, conn);
    }

    public Map<String, Object> buildInstanceMap(FormInstance pForm, Connection conn) throws SQLException,
            ServiceException {
        return buildInstanceMapWithComponents(pForm, null, conn);
    }

    /**
     * formPdfRenderer may be null, in which case a fresh FormComponentDao is used; passing one
     * lets buildFormData reuse its caller's DAO.
     */
    public Map<String, Object> buildInstanceMapWithComponents(FormInstance pForm, FormComponentDao formPdfRenderer,
                                                              Connection conn) throws SQLException, ServiceException {
        Map<String, Object> res = instanceToMap(pForm);

        FormFieldValueDao ffvDao = new FormFieldValueDao(context, session);
        FormFieldValue fv = new FormFieldValue();

        fv.setFormInstanceId(pForm.getId());

        // All stored values of the instance, across all sequences, are loaded in this one query
        // and matched to components further down.
        List<FormFieldValue> formFieldValues = ffvDao.findByExample(fv, conn);

        if (formPdfRenderer == null) {
            formPdfRenderer = new FormComponentDao(context, session);
        }

        List<FormComponent> fcArray = formPdfRenderer.findByFormId(pForm.getFormId(), conn);
        // Only components that reference a field contribute ids here; the IN condition below then
        // loads all those fields in a single query.
        List<Long> fIdList = fcArray.stream().map(FormComponent::getFieldId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        FieldDao fds = new FieldDao(context, session);
        Field f = new Field();
        Field fs = new Field();

        fs.setId(1L);
        fs.setName("");
        f.remove(fs);
        try {
            f.addCondition("fieldId", Types.VARCHAR, fIdList);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set QBE pattern IN for form field: " + e.getMessage(), e);
        }

        List<Field> fields = fds.findByExample(f, conn);
        List<Long> cIdList = fcArray.stream().map(FormComponent::getComponentId).filter(Objects::nonNull).collect(Collectors.toList());
        ComponentDao cs = new ComponentDao(context, session);
        Component c = new Component();
        Component cs2 = new Component();
        List<Component> compArray = Collections.emptyList();

        // The component query runs only when some form component references a component; otherwise
        // compArray stays empty and the loop over it does nothing.
        if (CollectionUtils.isNotEmpty(cIdList)) {
            cs2.setId(1L);
            cs2.setName("");
            c.remove(cs2);

        try {
            c.addCondition("componentId", Types.VARCHAR, cIdList);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set QBE pattern IN for component: " + e.getMessage(), e);
        }

        compArray = cs.findByExample(c, conn);
        }

        // num2 maps field id and num maps component id to the form component's key, and y holds
        // one result entry per form component key; the loops below fill y's entries through these
        // maps.
        Map<Long, FormComponent.PrimaryKey> num2 = new HashMap<>();
        Map<Long, FormComponent.PrimaryKey> num = new HashMap<>();
        Map<FormComponent.PrimaryKey, Map<String, Object>> y = new HashMap<>();

        for (FormComponent component : fcArray) {
            // A field id wins when a component carries both ids, so such a component is treated as
            // a field; one with neither aborts the whole build.
            if (component.getFieldId() != null) {
                // When two form components reference the same field id, the later one replaces the
                // earlier in num2.
                num2.put(component.getFieldId(), component.getPrimaryKey());
            } else if (component.getComponentId() != null) {
                num.put(component.getComponentId(), component.getPrimaryKey());
            } else {
                throw new IllegalStateException("Form component has neither fieldId nor componentId");
            }

            Map<String, Object> v = new HashMap<>();

            y.put(component.getPrimaryKey(), v);
        }

        // Each loaded field writes its name into the entry of the form component that references
        // it, with fieldValue preset to null so a field without a stored value still has the key.
        for (Field fld : fields) {
            FormComponent.PrimaryKey fPk = num2.get(fld.getId());
            Map<String, Object> v = y.get(fPk);

            v.put("sequence", fPk.getSequence());
            v.put("fieldName", fld.getName());
            v.put("fieldValue", null);
        }

        for (Component component : compArray) {
            FormComponent.PrimaryKey cPk = num.get(component.getId());
            Map<String, Object> v = y.get(cPk);

            v.put("sequence", cPk.getSequence());
            v.put("componentName", component.getName());
        }

        for (FormFieldValue fieldValue : formFieldValues) {
            // The lookup only finds an entry when the form component's primary key equals
            // PrimaryKey.of(formId, sequence) of the value; for example, a value with form id 5
            // and sequence 3 fills the entry keyed by (5, 3).
            FormComponent.PrimaryKey vPk = FormComponent.PrimaryKey.of(fieldValue.getFormId(), fieldValue.getSequence());
            Map<String, Object> vMap = y.get(vPk);

            vMap.put("fieldValue", null);

            // A LOB, when present, takes the place of the plain value and is read as UTF-8 text.
            if (fieldValue.getValueLob() == null) {
                vMap.put("fieldValue", fieldValue.getValue());
            } else if (fieldValue.getValueLob() != null) {
                vMap.put("fieldValue", new String(fieldValue.getValueLob(), StandardCharsets.UTF_8));
            }
        }

        // Entries come out in HashMap order, not by sequence; callers that need order must use
        // each entry's sequence key.
        res.put("formfieldvalues", new ArrayList<>(y.values()));

        return res;
    }

    /**
     * Holds only the instance's id and form id; buildInstanceMapWithComponents adds the
     * formfieldvalues list on top.
     */
    public static Map<String, Object> instanceToMap(FormInstance pForm) {
        Map<String, Object> res = new HashMap<>();

        res.put("id", pForm.getId());
        res.put("formid", pForm.getFormId());

        return res;
    }

    /**
     * A null id yields null without touching the database.
     */
    public FormInstance getFormInstance(Long pFormInstanceId, Connection conn) throws ServiceException, SQLException {
        if (pFormInstanceId == null) {
            return null;
        }

        return getById(pFormInstanceId, conn);
    }

    /** Renders the given form data as PDF content.
     * @param data form data
     */
    public static PdfDocument toPdfDocument(FieldGroup data) throws ParseException, PdfException,
            IOException {
        // All elements are placed on one page in the order getFields returns them; elements that
        // are neither FormField3 nor TlsDefaults are skipped without a warning.
        PdfDocumentBuilder content = new PdfDocumentBuilder();
        PdfPage page = content.addPage();

        for (FieldMetadata element : data.getFields()) {
            if (element instanceof FormField3) {
                addFieldComponent(page, (FormField3) element);
            } else if (element instanceof TlsDefaults) {
                addNonFieldComponent(page, (TlsDefaults) element);
            }
        }

        return content.build();
    }

    /**
     * Only BinaryPayload components become images, reusing the component's position and size
     * unchanged; any other non-field type is logged and left off the page.
     */
    private static void addNonFieldComponent(PdfPage page, TlsDefaults component) throws IOException {
        if (component instanceof BinaryPayload) {
            ImageElement imgElement = new ImageElement();

            imgElement.setX(component.getPositionX());
            imgElement.setY(component.getPositionY());
            imgElement.setWidth(component.getWidth());
            imgElement.setHeight(component.getHeight());
            imgElement.setImageData(((BinaryPayload) component).getData());
            page.addElement(imgElement);
        } else {
            Logger.logWarning("Non-field form component type is unknown!");
        }
    }

    /**
     * Each field becomes two page elements: a 9-point gray label placed 9 units off the field's y
     * position (a field at y 100 gets its label at y 91), and a fillable text field of the field's
     * own size.
     */
    private static void addFieldComponent(PdfPage page, FormField3 formField) {
        String fieldName = formField.getName();
        String fieldLabel = formField.getLabel().getFirstKey();
        String fieldValue = formField.getValue();

        TextContent text = new TextContent();

        text.setPositionX(formField.getPositionX()).setPositionY(formField.getPositionY() - 9);
        text.setText(fieldLabel + ": ").setFontSize(9).setColor(Color.gray);
        page.addElement(text);

        TextField textField = new TextField();

        textField.setX(formField.getPositionX()).setY(formField.getPositionY()).setWidth(formField.getWidth()).setHeight(formField.getHeight());
        // The title joins name and sequence, so city and 3 give city_3, the same widget name
        // getFormValues produces when useSequenceInWidgetName is true; the stored value is passed
        // as the mapping name.
        textField.setTitle(fieldName + "_" + formField.getSequence().toString()).setAlternateName("Display Name").setMappingName(fieldValue);

        RectangleShape shape = new RectangleShape();

        shape.setFillColor(Color.decode("#F0F0F0")).setStrokeColor(Color.red);
        textField.setBorderStyle(shape).setFont(PdfFontFactory.StandardFontType.Helvetica).setTextColor(Color.black);
        page.addElement(textField);
    }

    /**
     * Widget names include the sequence, matching the text field titles written by
     * addFieldComponent.
     */
    public FormFieldDataItem[] getSequencedFormValues(Long formInstanceId, Connection conn) throws SQLException,
            ServiceException {
        return getFormValues(formInstanceId, true, conn);
    }

    public FormFieldDataItem[] getFormValues(Long formInstanceId, boolean useSequenceInWidgetName, Connection conn)
            throws SQLException, ServiceException {
        // A null id is rejected with a ServiceException instead of being looked up.
        if (formInstanceId == null) {
            throw new ServiceException("Cannot get form values. formInstanceId is null.");
        }

        List<FormFieldDataItem> items = new ArrayList<>();
        // This runs the full component, field and value queries of buildInstanceMapWithComponents.
        Map<String, Object> stringObjectMap = buildInstanceMap(getById(formInstanceId, conn), conn);

        for (Map<String, Object> field : MapHelper.getMapList(stringObjectMap, "formfieldvalues")) {
            Integer sequence = MapHelper.getInteger(field, "sequence");
            String fieldName = MapHelper.getValue(field, "fieldName");
            String fieldValueStr = MapHelper.getValue(field, "fieldValue");
            // With useSequenceInWidgetName, an entry with fieldName city and sequence 3 becomes
            // city_3; without it, just city.
            String widName = fieldName + (useSequenceInWidgetName ? "_" + sequence : "");

            items.add(new FormFieldDataItem(widName, fieldValueStr));
        }

        return items.toArray(new FormFieldDataItem[0]);
    }

    /**
     * Unlike getFormValues, this does not go through buildInstanceMap: it loads the form's
     * components, fetches their fields in one lookup, then queries stored values once per
     * component, returning typed values named after the component.
     */
    public FormFieldDataItem[] getFilledValues(FormInstance instance, Connection conn) throws SQLException,
            ServiceException {
        FormDao fDao = new FormDao(context, session);
        FormComponentDao fcDao = new FormComponentDao(context, session);
        FieldDao fds = new FieldDao(context, session);
        FormFieldValueDao ffvDao = new FormFieldValueDao(context, session);
        List<FormFieldDataItem> items = new ArrayList<>();
        Form form = fDao.getById(instance.getFormId(), conn);
        FormComponent c = new FormComponent();

        c.setFormId(form.getId());

        List<FormComponent> formComponents = fcDao.findByExample(c, conn);

        // A form with no components yields an empty array before any field or value query.
        if (formComponents.isEmpty()) {
            return new FormFieldDataItem[0];
        }

        // The set removes duplicate field ids, so each field is fetched once.
        Set<Long> fIds = formComponents.stream().map(FormComponent::getFieldId).collect(Collectors.toSet());
        Map<Long, Field> fid2field = asService(() -> fds.findByIds(fIds, conn));

        for (FormComponent formComp : formComponents) {
            FormFieldValue ffv = new FormFieldValue();

            ffv.setFormId(form.getId());
            ffv.setFormInstanceId(instance.getId());
            ffv.setSequence(formComp.getSequence());

            // One query per component, matched on form, instance and sequence.
            List<FormFieldValue> vals = ffvDao.findByExample(ffv, conn);

            if (vals.isEmpty()) {
                continue;
            }

            // Only the first matching value is used; a value that is empty and has no LOB produces
            // no item.
            FormFieldValue ffv0 = vals.get(0);

            if (StringUtil.isNullOrEmpty(ffv0.getValue()) && ffv0.getValueLob() == null) {
                continue;
            }

            Field fld = fid2field.get(formComp.getFieldId());

            // String and multi-line string fields yield text, with a LOB taking precedence over
            // the plain value; fields of data types other than these and boolean are left out.
            if (SoapUtils.equalsNullSafe(fld.getDatatypeId(), DataTypeBl.STRING_TYPE) || SoapUtils.equalsNullSafe(fld.getDatatypeId(), DataTypeBl.MULTILINE_STRING_TYPE)) {
                String val = ffv0.getValue();

                if (ffv0.getValueLob() != null) {
                    val = new String(ffv0.getValueLob(), StandardCharsets.UTF_8);
                }

                items.add(new FormFieldDataItem(formComp.getName(), val));
            } else if (SoapUtils.equalsNullSafe(fld.getDatatypeId(), DataTypeBl.BOOLEAN_TYPE)) {
                // Boolean.valueOf turns true in any letter case into true, and everything else,
                // such as yes or 1, into false.
                items.add(new FormFieldDataItem(formComp.getName(), Boolean.valueOf(ffv0.getValue())));
            }
        }

        return items.toArray(new FormFieldDataItem[0]);
    }

    /** Builds form PDF data from FormDefinition and FormInstance data.
     * @param instance form instance business object
     * @param conn database connection
     */
    @Deprecated
    public FieldGroup buildFormData(FormInstance instance, ValueResolver vr, String langIso,
                                         FormComponentDao fcDao, FieldDao fds, Connection conn)
            throws SQLException, ServiceException {
        // The form definition map comes from FormDao and the instance map from
        // buildInstanceMapWithComponents with the same fcDao; mapToFormData then joins them by
        // sequence.
        FormDao formDao = new FormDao(context, session);
        Map<String, Object> fData = asService(() -> formDao.buildFormDefinition(instance.getFormId(), vr, fcDao, fds, conn));

        // The id is copied only when the instance has one, so an unsaved instance yields a
        // FieldGroup without an id.
        if (instance.getId() != null) {
            fData.put("id", instance.getId());
        }

        Map<String, Object> iData = buildInstanceMapWithComponents(instance, fcDao, conn);

        return mapToFormData(fData, iData, langIso);
    }

    /**
     * form is a definition map with formcomponents and optional id, pagewidth and pageheight;
     * fData is an instance map whose formfieldvalues supply each field's value by sequence, or
     * null, in which case every field gets a null value.
     */
    public static FieldGroup mapToFormData(Map<String, Object> form, Map<String, Object> fData, String langCode)
            throws ServiceException {
        FieldGroup data = new FieldGroup();

        if (form.get("id") != null) {
            data.setId(MapHelper.getLong(form, "id"));
        }

        Map<Long, String> sequence2value = new HashMap<>();

        if (fData != null) {
            for (Map<String, Object> v : MapHelper.getMapList(fData, "formfieldvalues")) {
                // With two entries of the same sequence, the later one wins; for example, an entry
                // with sequence 3 and value Berlin lets the field at sequence 3 show Berlin.
                sequence2value.put(MapHelper.getLong(v, "sequence"), MapHelper.getValue(v, "fieldValue"));
            }
        }

        if (form.get("pagewidth") != null) {
            data.setPageNumber(MapHelper.getInteger(form, "pagewidth"));
        }

        if (form.get("pageheight") != null) {
            data.setPageCount(MapHelper.getInteger(form, "pageheight"));
        }

        List<Map<String, Object>> formComponents = MapHelper.getMapList(form, "formcomponents");
        FieldMetadata element = null;

        // Position, size and the required flag are read the same way for every kind of component
        // and applied after the type-specific part.
        for (Map<String, Object> component : formComponents) {
            Long sequence = null;
            Integer positionX = MapHelper.getInteger(component, "posx");
            Integer positionY = MapHelper.getInteger(component, "posy");
            Integer width = MapHelper.getInteger(component, "width");
            Integer height = MapHelper.getInteger(component, "height");
            Boolean isRequired = MapHelper.getBoolean(component, "required");

            if (component.get("field") != null) {
                element = new FormField3();

                Map<String, Object> field = MapHelper.getValue(component, "field");

                // the field's own sequence number takes precedence over that of the component
                if (field.containsKey("sequence")) {
                    sequence = MapHelper.getLong(field, "sequence");
                } else {
                    sequence = MapHelper.getLong(component, "sequence");
                }

                String name = MapHelper.getValue(field, "name");
                Map<String, String> label = new HashMap<>();

                // A title together with a language code gives a one-entry label keyed by that
                // code, such as de mapped to City; without a language code the label map is copied
                // key by key, and with neither the label stays unset.
                if (field.containsKey("title") && langCode != null) {
                    label.put(langCode, MapHelper.getValue(field, "title"));
                } else if (field.containsKey("label")) {
                    Map<String, Object> map = MapHelper.getValue(field, "label");

                    for (String key : map.keySet()) {
                        label.put(key, MapHelper.getValue(map, key));
                    }
                }

                // Fields whose sequence has no entry in sequence2value get a null value.
                String value = sequence2value.get(sequence);

                element.setName(name);

                if (!label.isEmpty()) {
                    ((FormField3) element).setLabel(new StringMapTo(label));
                }

                ((FormField3) element).setValue(value);

                // The datatype string is parsed into a DataType; a ServiceException passes through
                // unchanged, and any other SecSignerException is wrapped in one.
                if (field.containsKey("datatype")) {
                    DataType dataType = new DataType();

                    try {
                        dataType.setTypeIdFromString((String) field.get("datatype"));
                    } catch (ServiceException e) {
                        throw e;
                    } catch (SecSignerException e) {
                        throw new ServiceException(e.getMessage(), e);
                    }
                    ((FormField3) element).setDataType(dataType);
                }
            } else if (component.get("component") != null) {
                Map<String, Object> fComponent = MapHelper.getValue(component, "component");

                if (fComponent.containsKey("sequence")) {
                    sequence = MapHelper.getLong(fComponent, "sequence");
                } else {
                    sequence = MapHelper.getLong(component, "sequence");
                }

                Long type = MapHelper.getLong(fComponent, "type");

                // The imagedata of an image component is split at the first comma and the rest is
                // Base64-decoded, so for xyz,ABCD only ABCD is decoded; a string without a comma
                // is decoded whole, because indexOf returns -1.
                if (ComponentType.TYPE_IMAGE.equals(type)) {
                    element = new BinaryPayload();

                    String imageData = MapHelper.getValue(fComponent, "imagedata");
                    byte[] bytes = Base64Codec.decode(imageData.substring(imageData.indexOf(',') + 1));

                    ((BinaryPayload) element).setData(bytes);
                } else {
                    Logger.logWarning("Non-field form component needs to be rendered!");
                }
            } else {
                Logger.logWarning("Unknown type for form component: " + component);
            }

            element.setSequence(SoapUtils.asInteger(sequence));
            element.setPositionX(positionX);
            element.setPositionY(positionY);
            element.setWidth(width);
            element.setHeight(height);
            element.setRequired(isRequired);
            data.addField(element);
        }

        return data;
    }

    /**
     * Errors the signature already declares are rethrown as they are; SecSignerException and
     * BoException from the base save are wrapped in ServiceException.
     */
    @Override
    public void save(BusinessObject bo, Connection conn) throws DatabaseException, ServiceException, SQLException,
            LengthLimitException {
        try {
            super.save(bo, conn);
        } catch (DatabaseException | ServiceException | LengthLimitException e) {
            throw e;
        } catch (SecSignerException | BoException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * A null form id is refused before anything is written; otherwise the new instance is saved
     * immediately, so every successful call adds a stored instance.
     */
    public FormInstance createFormInstance(Long formId, Connection conn) throws ServiceException, SQLException,
            LengthLimitException {
        if (formId == null) {
            throw new ServiceException("Cannot insert new form instance. FormId is null.");
        }

        FormInstance formInstance = new FormInstance();

        formInstance.setFormId(formId);
        saveBoFlagged(formInstance, conn, formInstance.isSingleKey());

        return formInstance;
    }

    /**
     * The stored instance is not changed: a new instance of the same form is created and filled
     * from the old instance's values plus the submitted ones, and the new instance is returned.
     */
    public FormInstance saveFormInstance(Long formInstanceId, Map<String, Object> values, Connection conn)
            throws SQLException, DatabaseException, ServiceException {
        final FormInstance instance = getById(formInstanceId, conn);
        final Long formId = instance.getFormId();
        final FormInstance cloned = asService(() -> createFormInstance(formId, conn));

        return fillFormInstance(formInstanceId, values, cloned, conn);
    }

    /**
     * values is keyed by the source instance id as text, each key holding a list of sequence and
     * fieldValue maps; for formInstanceId 42, key 42 with entry sequence 3 and fieldValue Berlin
     * gives sequenceToValue 3 to Berlin. Values are written to cloned, while the source's values
     * are only read.
     */
    public FormInstance fillFormInstance(final Long formInstanceId, Map<String, Object> values, FormInstance cloned,
                                         Connection conn) throws SQLException, DatabaseException, ServiceException {
        // seqToCompId maps each field sequence of cloned's form to that field's data type id,
        // which decides below whether a value goes into the LOB or the plain value.
        final Map<Integer, Long> seqToCompId = getSequenceToComponentIds(cloned, conn);
        Map<Long, String> sequenceToValue = Collections.emptyMap();

        // A null values map, or no entry for this instance, leaves sequenceToValue empty, so only
        // the stored values are copied.
        if (values != null) {
            List<Map<String, Object>> formInstanceValues = MapHelper.getMapList(values, formInstanceId.toString());

            if (formInstanceValues != null) {
                sequenceToValue = new HashMap<>();
                for (Map<String, Object> v : formInstanceValues) {
                    sequenceToValue.put(MapHelper.getLong(v, "sequence"), MapHelper.getValue(v, "fieldValue"));
                }
            }
        }

        FormFieldValueDao ffvDao = new FormFieldValueDao(context, session);
        FormFieldValue fv = new FormFieldValue();

        fv.setFormInstanceId(formInstanceId);

        List<FormFieldValue> origFFV = ffvDao.findByExample(fv, conn);

        // Nothing is saved when the source has no stored values and nothing was submitted.
        if (!origFFV.isEmpty() || !sequenceToValue.isEmpty()) {
            List<FormFieldValue> newFFV = new ArrayList<>();
            // unstored starts as all submitted sequences and loses each one that already has a
            // stored value, so what remains are new values; for example, stored 1 and 2 with
            // submitted 2 and 5 copies 1 unchanged, copies 2 with the submitted text and adds 5.
            Map<Long, String> unstored = new HashMap<>(sequenceToValue);

            for (FormFieldValue e : origFFV) {
                FormFieldValue e2 = new FormFieldValue();

                copyValues(e, e2);
                e2.setFormInstanceId(cloned.getId2());

                // The Integer sequence is widened to Long so it matches the Long keys of
                // sequenceToValue; an Integer key would never equal a Long key.
                Long seq2 = (long) e.getSequence().intValue();

                unstored.remove(seq2);

                if (sequenceToValue.containsKey(seq2)) {
                    String value = sequenceToValue.get(seq2);

                    Long cid2 = seqToCompId.get(e.getSequence());

                    // Multi-line string fields keep the submitted text as UTF-8 bytes in the LOB;
                    // all others keep it as the plain value.
                    if (cid2.equals((long) DataTypeBl.MULTILINE_STRING_TYPE.intValue())) {
                        e2.setValueLob(value.getBytes(StandardCharsets.UTF_8));
                    } else {
                        e2.setValue(value);
                    }
                }

                newFFV.add(e2);
            }

            // Submitted values for sequences without a stored value are added as new values.
            for (Map.Entry<Long, String> entry : unstored.entrySet()) {
                FormFieldValue e2 = new FormFieldValue();

                e2.setFormId(cloned.getFormId());
                e2.setFormInstanceId(cloned.getId2());
                e2.setSequence(SoapUtils.asInteger(entry.getKey()));

                // A submitted sequence that is not a field of the form has no data type entry and
                // is dropped.
                Long cid2 = seqToCompId.get(SoapUtils.asInteger(entry.getKey()));

                if (cid2 == null) {
                    continue;
                }

                if (cid2.equals((long) DataTypeBl.MULTILINE_STRING_TYPE.intValue())) {
                    e2.setValueLob(entry.getValue().getBytes(StandardCharsets.UTF_8));
                } else {
                    e2.setValue(entry.getValue());
                }

                newFFV.add(e2);
            }

            // All copied and new values are written in one saveAll call, with store errors wrapped
            // by asService.
            asService(() -> {
                ffvDao.saveAll(newFFV, conn);
                return null;
            });
        }

        return cloned;
    }

    /**
     * The values are the data type ids of the fields, read from the FormField3 elements of
     * buildFormData called with no value resolver, language or DAOs; non-field components are left
     * out, and a repeated sequence keeps the last field's type.
     */
    public Map<Integer, Long> getSequenceToComponentIds(FormInstance instance, Connection conn) throws SQLException,
            ServiceException {
        Map<Integer, Long> seqToCompId = new HashMap<>();
        FieldGroup doc = buildFormData(instance, null, null, null, null, conn);

        for (FieldMetadata f : doc.getFields()) {
            if (f instanceof FormField3) {
                seqToCompId.put(f.getSequence(), ((FormField3) f).getDataType().getId());
            }
        }

        return seqToCompId;
    }

    /** A store call whose errors are passed on as by {@link #asService(StoreCall)}. */
    private interface StoreCall<R> {
        R call() throws SecSignerException, BoException, SQLException;
    }

    /** Runs a store call; a service or database error is passed on as it is, any other error of the store as ServiceException. */
    private static <R> R asService(StoreCall<R> call) throws ServiceException, SQLException {
        try {
            return call.call();
        } catch (ServiceException e) {
            throw e;
        } catch (SecSignerException | BoException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
