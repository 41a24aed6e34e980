/*
 * Turns stored forms into nested definition maps and creates forms, with their fields, components
 * and placements, from such maps. Reading goes from buildFormDefinition to formToMap for the
 * header, then to FormComponentDao for the placements, then to FieldDao.toMap or
 * ComponentDao.toMap for what each placement holds. Writing goes from fromMap to createForm, which
 * saves the form and its title translation. It then saves each nested field or component and
 * writes its new id back into the input map. Finally saveFormComponents stores the placements with
 * the form's id and a sequence number.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.DataType;
import welroren.forms.bo.Component;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;

public class FormDao extends BaseDao<Form> {

    public FormDao(RequestContext ctx, DaoConfig st) { super(ctx, st); }

    @Override
    protected Form createBo() {
        return new Form();
    }

    /**
     * Passes null DAOs, so buildFormDefinition creates fresh ones whose caches start empty.
     */
    public Map<String, Object> toMap(Long id, ValueResolver valueResolver, Long orgId, Connection con) throws SQLException, SecSignerException {
        return buildFormDefinition(id, valueResolver, null, null, con);
    }

    /**
     * Callers that build several definitions can pass their own FormComponentDao and FieldDao to
     * share those per-instance caches across calls; null arguments get new instances.
     */
    public Map<String, Object> buildFormDefinition(Long id, ValueResolver valueResolver, FormComponentDao fcDao, FieldDao fieldDao, Connection con) throws SQLException, SecSignerException {
        Form form = this.getById(id, con);

        Map<String, Object> ret = formToMap(form, valueResolver, con);

        if (fcDao == null) {
            fcDao = new FormComponentDao(context, session);
        }
        List<FormComponent> components = fcDao.findByFormId(id, con);
        // A form without any placements is an error here, not an empty definition.
        if (components.isEmpty()) {
            throw new SecSignerException("Error while returning form definition: no form components defined!");
        }
        HashMap<Long, Map<String, Object>> fieldsIdMap = new HashMap<>();
        List<Map<String,Object>> formComponents = new ArrayList<>();
        // The list is put into the result before it is filled; because the map holds the same list
        // object, the components added below appear in the output.
        ret.put("formcomponents", formComponents);

        Map<Long, Field> fieldMap = new HashMap<>();
        Map<Long, Component> componentMap = new HashMap<>();
        if (fieldDao == null) {
            fieldDao = new FieldDao(context, session);
        }
        ComponentDao componentDao = new ComponentDao(context, session);
        for (FormComponent fc : components) {
            Map<String, Object> fcMap = componentToMap(fc);
            // Each placement must reference either a field or a standalone component. The field id
            // wins when both are set, and having neither raises IllegalStateException. For
            // example, fieldId 5 with componentId 9 gives a field entry only.
            if (fc.getFieldId() != null) {
                Field field = fieldDao.findById(fc.getFieldId(), con);
                // fieldMap is keyed by field id, so a field placed several times is collected once
                // for the data type pass below.
                fieldMap.put(field.getId(), field);
                fcMap.put("field", fieldDao.toMap(field, valueResolver, con));
            } else if (fc.getComponentId() != null) {
                Component c = componentDao.getById(fc.getComponentId(), con);
                componentMap.put(c.getId(), c);
                fcMap.put("component", ComponentDao.toMap(c));
            } else {
                throw new IllegalStateException("Form component has neither fieldId nor componentId");
            }
            formComponents.add(fcMap);
        }
        Map<Long, DataType> dataTypes = new HashMap<>();
        DataTypeBl dataTypeBl = new DataTypeBl(context, session);
        // Loads the data type of each distinct field by the field's data type id.
        for (Field field : fieldMap.values()) {
            DataType dt = dataTypeBl.getById(field.getDatatypeId(), con);
            dataTypes.put(dt.getId(), dt);
            Map<String, Object> fieldValues = fieldsIdMap.computeIfAbsent(field.getId(), k -> new HashMap<>());
            fieldValues.put("fieldid", field.getId());
            fieldValues.put("datatype", dt.getDescription());
        }
        return ret;
    }

    /**
     * Produces the form header in a fixed key order. The title follows the same
     * resolver-or-translation-map rule as field labels. Grid and page sizes appear only when set,
     * so an absent key means unset, not zero.
     */
    public Map<String, Object> formToMap(Form bo, ValueResolver valueResolver, Connection con) throws SecSignerException {
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("id", bo.getId());
        ret.put("formid", bo.getId());
        ret.put("orgid", bo.getOrgId());
        ret.put("name", bo.getName());
        ret.put("showsuggestion", bo.getShowSuggestion());
        if (bo.getTrlTitleId() != null) {
            if (valueResolver == null) {
                TranslationDao dao = new TranslationDao(context, session);
                Long titleId = bo.getTrlTitleId();
                try {
                    ret.put("title", dao.findTranslationMap(titleId, con));
                } catch (SecSignerException | SQLException e) {
                    Logger.logException(e);
                    throw new SecSignerException("Error while translating text id " + titleId + " Reason: " + e.getLocalizedMessage(), e);
                }
            } else {
                ret.put("title", valueResolver.resolve(bo.getTrlTitleId(), context, con));
            }
        }
        if (bo.getRowCount() != null) {
            ret.put("rowcount", bo.getRowCount());
        }
        if (bo.getColumnCount() != null) {
            ret.put("columncount", bo.getColumnCount());
        }
        if (bo.getPageWidth() != null) {
            ret.put("pagewidth", bo.getPageWidth());
        }
        if (bo.getPageHeight() != null) {
            ret.put("pageheight", bo.getPageHeight());
        }
        return ret;
    }

    /**
     * Static, so it needs no DAO state. Every placement column is put unconditionally, including
     * nulls, so each key is always present.
     */
    public static Map<String, Object> componentToMap(FormComponent component) {
        Map<String, Object> ret = new LinkedHashMap<>();

        ret.put("formid", component.getFormId());
        ret.put("sequence", component.getSequence());
        ret.put("fieldid", component.getFieldId());
        ret.put("componentid", component.getComponentId());
        ret.put("name", component.getName());

        // default stuff
        ret.put("page", component.getPage());
        ret.put("posx", component.getPosX());
        ret.put("posy", component.getPosY());
        ret.put("width", component.getWidth());
        ret.put("height", component.getHeight());

        // grid stuff
        ret.put("rowindex", component.getRowIndex());
        ret.put("colindex", component.getColIndex());
        ret.put("rowspan", component.getRowSpan());
        ret.put("colspan", component.getColSpan());

        ret.put("hidden", component.getHidden());
        // The LOB default value takes precedence and is decoded as UTF-8; the plain default value
        // is used only without it. For example, LOB bytes for abc plus a plain value x give
        // defaultvalue abc.
        if (component.getDefaultValueLob() != null) {
            ret.put("defaultvalue", new String(component.getDefaultValueLob(), StandardCharsets.UTF_8));
        } else {
            ret.put("defaultvalue", component.getDefaultValue());
        }
        ret.put("fontfamilyid", component.getFontFamilyId());
        ret.put("fontsize", component.getFontSize());
        ret.put("fontcolor", component.getFontColor());
        ret.put("backgroundcolor", component.getBackgroundColor());
        ret.put("fontstyleid", component.getFontStyleId());
        ret.put("required", component.getIsRequired());
        return ret;
    }

    /**
     * createForm runs first and saves the form, so its id exists before the placements refer to
     * it. Each formcomponents entry must hold either a field map or a component map. The created
     * object is saved, and its new id is written back into that entry as fieldid or componentid,
     * which saveFormComponents then reads.
     */
    public Form fromMap(Map<String, Object> map, Long orgId, Connection con) throws SecResultException, SecSignerException, SQLException, BoException, LengthLimitException {
        Form f = createForm(map, orgId, con);
        List<Map<String, Object>> formComponents = MapHelper.getMapList(map, "formcomponents");
        if (CollectionUtils.isEmpty(formComponents)) {
            throw new SecSignerException("Error while creating a form with form components, array formcomponents wasn't filled");
        }
        FieldDao fieldDao = new FieldDao(context, session);
        ComponentDao componentDao = new ComponentDao(context, session);
        for (Map<String, Object> fc : formComponents) {
            Map<String, Object> fieldMap = (Map<String, Object>) fc.get("field");
            // The casts require the field value to be a Map and the component value to be a
            // HashMap; other types fail with ClassCastException.
            HashMap<String, Object> componentMap = (HashMap<String, Object>) fc.get("component");
            if (fieldMap != null) {
                // Nested fields and components get the organisation id returned by
                // getSessionOrgId.
                Field field = fieldDao.fromMap(fieldMap, this.getSessionOrgId(), con);
                fieldDao.save(field, con);
                fc.put("fieldid", field.getId());
            } else if (componentMap != null) {
                Component component = ComponentDao.createComponent(componentMap, this.getSessionOrgId());
                componentDao.save(component, con);
                fc.put("componentid", component.getId());
            } else {
                throw new IllegalStateException("Unsupported form component type, only field and component are supported!");
            }
        }
        saveFormComponents(formComponents, f, con);
        return f;
    }


    /**
     * Saves a new form immediately and returns it. A missing title map gets German and English
     * defaults, and a missing or empty name becomes Untitled form.
     */
    public Form createForm(Map<String, Object> map, Long orgId, Connection con)
            throws SecSignerException, BoException, SQLException, LengthLimitException {
        Form form =  new Form();
        Long titleTrlId = null;
        try {
            Map<String, String> titles = MapHelper.getStringMap(map, "title");
            if (titles == null) {
                titles = new HashMap<>();
                titles.put("de", "Unbenanntes Formular");
                titles.put("en", "Unnamed form");
            }
            titleTrlId = this.saveTranslation(titles, con);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while creating form. Reason: " + e.getLocalizedMessage(), e);
        }
        String name = MapHelper.getString(map, "name");
        if (StringUtil.isNullOrEmpty(name)) {
            name = "Untitled form";
        }
        form.setShowSuggestion(MapHelper.getBoolean(map, "showsuggestion"));

        Long rowCount = MapHelper.getLong(map, "rowcount");
        if (rowCount != null) {
            form.setRowCount(rowCount);
        }
        Long columnCount = MapHelper.getLong(map, "columncount");
        if (columnCount != null) {
            form.setColumnCount(columnCount);
        }
        // Page sizes pass both a camelCase and a lowercase key to MapHelper, while row and column
        // counts use the lowercase key only.
        Long pageWidth = MapHelper.getLong(map, "pageWidth", "pagewidth");
        if (pageWidth != null) {
            form.setPageWidth(pageWidth);
        }
        Long pageHeight = MapHelper.getLong(map, "pageHeight", "pageheight");
        if (pageHeight != null) {
            form.setPageHeight(pageHeight);
        }
        form.setOrgId(orgId);
        form.setTrlTitleId(titleTrlId);
        form.setName(name);
        save(form, con);
        return form;
    }

    /**
     * Creates the title translation and returns its new id.
     */
    private final Long saveTranslation(Map<String, String> translationMap, Connection con) throws SecSignerException, SQLException {
        return new TranslationDao(context, session).createText(translationMap, con).getId();
    }

    /**
     * Fills each map into a new FormComponent bound to the given form, which must already have an
     * id; a null or empty list saves nothing.
     */
    public void saveFormComponents(List<Map<String, Object>> formComponents, Form form, Connection con) throws SecSignerException {
        FormComponentDao fcDao = new FormComponentDao(context, session);
        if (CollectionUtils.isNotEmpty(formComponents)) {
            int seqId = 1;
            for (Map<String, Object> component : formComponents) {
                try {
                    // The input uses required while the component property is isRequired, so the
                    // value is copied under isrequired before filling.
                    component.put("isrequired", component.get("required"));
                    FormComponent fc = BaseDao.fillBoFromMap(component, new FormComponent());
                    fc.setFormId(form.getId());
                    // The sequence comes from the filled object, else from a long or integer
                    // sequence entry, else from the running counter. The counter starts at 1 and
                    // grows after every saved component whatever its source, so maps with no
                    // sequence, sequence 7 and no sequence get 1, 7 and 3.
                    if (fc.getSequence() == null) {
                        if (MapHelper.isLong(component, "sequence")) {
                            fc.setSequence(MapHelper.getLong(component, "sequence").intValue());
                        }
                        if (MapHelper.isInteger(component, "sequence")) {
                            fc.setSequence(MapHelper.getInteger(component, "sequence"));
                        }
                        component.get("sequence");
                    }
                    if (fc.getSequence() == null) {
                        fc.setSequence(seqId);
                    }
                    fcDao.save(fc, con);
                    seqId++;
                } catch (BoException | SQLException e) {
                    // The loop stops at the first BoException or SQLException, and the message
                    // includes the failing component map.
                    throw new SecSignerException("Error while creating form component " + component + " Reason: " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Delegates to BaseDao.save with this class's declared exception list.
     */
    @Override
    public void save(BusinessObject bo, Connection con) throws BoException, SecSignerException, SQLException, LengthLimitException {
        super.save(bo, con);
    }
}
