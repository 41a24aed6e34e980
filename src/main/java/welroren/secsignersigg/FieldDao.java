/*
 * Maps form field records to and from plain key/value maps and loads them by id, on top of the
 * generic BaseDao persistence. toMap turns a Field into output and replaces each translation id
 * with either a full translation map from TranslationDao or a value from a caller-supplied
 * ValueResolver. fromMap goes the other way: it turns a data type description back into an id and
 * stores the label and help texts as new translations before it builds an unsaved Field. findById
 * keeps loaded fields in a per-instance map, so repeated lookups on the same DAO query the
 * database once per id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.DataType;
import welroren.forms.bo.Field;

public class FieldDao extends BaseDao<Field> {
    /**
     * Per-instance cache for findById, keyed by field id. The shown code adds entries but never
     * removes them, so a field stays as first loaded for the life of this DAO.
     */
    private HashMap<Long, Field> fieldCache = new HashMap<>();
    public FieldDao(RequestContext ctx, DaoConfig st) { super(ctx, st); }

    @Override
    protected Field createBo() {
        return new Field();
    }

    /**
     * Builds an insertion-ordered map, so output keys keep the order written here, and the id is
     * emitted twice, as id and fieldid. Translatable texts are resolved only when their id is set,
     * and valueResolver decides how: null loads every stored translation through a new
     * TranslationDao on the same connection, and non-null hands the id to the resolver with this
     * DAO's context.
     */
    public Map<String, Object> toMap(Field bo, ValueResolver valueResolver, Connection con) throws SecSignerException {
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("id", bo.getId());
        ret.put("fieldid", bo.getId());
        ret.put("orgid", bo.getOrgId());
        ret.put("name", bo.getName());
        ret.put("validationpattern", bo.getValidationPattern());
        ret.put("databinding", bo.getName4());
        // A datatype entry appears only when the field has a data type id; DataType converts that
        // id to its description, which is what fromMap later looks up again.
        if (bo.getDatatypeId() != null) {
            DataType dt = new DataType();
            dt.setDescriptionFromId(bo.getDatatypeId());
            ret.put("datatype", dt.getDescription());
        }
        ret.put("showsuggestion", bo.getShowSuggestion());
        if (bo.getTrlLabelId() != null) {
            // Without a resolver the label is the full translation map. Any lookup failure is
            // logged and rethrown as SecSignerException naming the text id.
            if (valueResolver == null) {
                TranslationDao dao = new TranslationDao(context, session);
                Long labelId = bo.getTrlLabelId();
                try {
                    ret.put("label", dao.findTranslationMap(labelId, con));
                } catch (SecSignerException | SQLException e) {
                    Logger.logException(e);
                    throw new SecSignerException("Error while translating text id " + labelId + " Reason: " + e.getLocalizedMessage(), e);
                }
            } else {
                // With a resolver the same resolved value is written under both title and label,
                // so callers can read either key; title is absent on the null-resolver path.
                ret.put("title", valueResolver.resolve(bo.getTrlLabelId(), context, con));
                ret.put("label", valueResolver.resolve(bo.getTrlLabelId(), context, con));
            }
        }

        // Help text follows the same two paths as the label but is stored only under helptext.
        if (bo.getTrlHelpTextId() != null) {
            if (valueResolver == null) {
                TranslationDao dao = new TranslationDao(context, session);
                Long helpId = bo.getTrlHelpTextId();
                try {
                    ret.put("helptext", dao.findTranslationMap(helpId, con));
                } catch (SecSignerException | SQLException e) {
                    Logger.logException(e);
                    throw new SecSignerException("Error while translating text id " + helpId + " Reason: " + e.getLocalizedMessage(), e);
                }
            } else {
                ret.put("helptext", valueResolver.resolve(bo.getTrlHelpTextId(), context, con));
            }
        }

        return ret;
    }

    /**
     * Converts an input map into a new Field that is not yet saved; the caller must save it, as
     * FormDao.fromMap does. Label and help texts are saved as new translation records here, so
     * each successful call inserts two translation texts even if the field itself is never stored
     * afterwards.
     */
    public Field fromMap(Map<String, Object> map, Long orgId, Connection con) throws SecResultException, SecSignerException {
        Long datatypeId = null;
        try {
            String datatypeName = MapHelper.getString(map, "datatype");
            // The data type is found by description through a query-by-example, and the first
            // match supplies the id. An unknown or empty description leaves the field without a
            // data type instead of failing, so a description with no matching row gives datatypeId
            // null.
            if (StringUtil.isNotEmpty(datatypeName)) {
                DataTypeBl dtBl = new DataTypeBl(context, session);
                DataType dt = new DataType();
                dt.setDescription(datatypeName);
                List<DataType> datatypes = dtBl.findByExample(dt, con);
                if (!datatypes.isEmpty()) {
                    datatypeId = datatypes.get(0).getId();
                }
            }
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecResultException("Cannot parse datatype value: " + e.getMessage(), e);
        }
        String name = MapHelper.getString(map, "name");
        // The name is the only required input; a missing or empty name rejects the map before any
        // translation is written.
        if (StringUtil.isNullOrEmpty(name)) {
            throw new SecResultException("No name for field given");
        }
        Boolean showSuggestion = MapHelper.getBoolean(map, "showsuggestion");
        Long labelTrlId = null;
        try {
            Map<String, String> labels = MapHelper.getStringMap(map, "label");
            // When no label map is given, a German and an English default label are stored, so the
            // field always gets a label translation id.
            if (labels == null) {
                labels = new HashMap<>();
                labels.put("de", "Unbenanntes Formularfeld");
                labels.put("en", "Unnamed form field");
            }
            labelTrlId = this.saveTranslation(labels, con);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while creating field. Reason: " + e.getLocalizedMessage(), e);
        }
        Long helpTrlId = null;
        try {
            Map<String, String> helptexts = MapHelper.getStringMap(map, "helptext");
            // Missing help texts become empty German and English entries, so a help text id is
            // always created as well.
            if (helptexts == null) {
                helptexts = new HashMap<>();
                helptexts.put("de", "");
                helptexts.put("en", "");
            }
            helpTrlId = this.saveTranslation(helptexts, con);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while creating field. Reason: " + e.getLocalizedMessage(), e);
        }

        String validationPattern = MapHelper.getString(map, "validationpattern");
        String databinding = MapHelper.getString(map, "databinding");

        Field f = new Field();
        f.setOrgId(orgId);
        f.setName(name);
        f.setDatatypeId(datatypeId);
        f.setShowSuggestion(showSuggestion);
        f.setTrlLabelId(labelTrlId);
        f.setTrlHelpTextId(helpTrlId);
        f.setValidationPattern(validationPattern);
        f.setName5(databinding);

        return f;
    }

    /**
     * Each call creates a fresh TranslationDao and returns the id of the newly created text.
     */
    private final Long saveTranslation(Map<String, String> translationMap, Connection con) throws SecSignerException, SQLException {
        return new TranslationDao(context, session).createText(translationMap, con).getId();
    }

    public Map<Long, Field> findByIds(Set<Long> fieldIds, Connection con)
            throws SecSignerException, SQLException {
        // An empty id set returns a new empty map without touching the database.
        if (CollectionUtils.isEmpty(fieldIds)) {
            return new HashMap<>();
        }
        Field field = new Field();
        try {
            // Adds a condition with code 12 over the whole id set to the example Field; the error
            // text below calls this an IN pattern. A BoException here surfaces as
            // SecSignerException.
            field.addCondition("fieldId", 12, fieldIds);
        } catch (BoException e) {
            throw new SecSignerException("Cannot set QBEpattern IN for fieldId: " + e.getMessage(), e);
        }
        List<Field> fields = findByExample(field, con);
        // No matches also yield a new empty map; otherwise BaseDao.toIdMap turns the list into the
        // returned Map<Long, Field>.
        if (fields.isEmpty()) {
            return new HashMap<>();
        } else {
            return BaseDao.toIdMap(fields);
        }
    }

    /**
     * Serves from fieldCache when the id was loaded before on this instance. Otherwise it loads
     * via getById and stores whatever that returned, so a later call with the same id skips the
     * query.
     */
    public Field findById(Long fieldId, Connection con) throws SQLException, SecSignerException {
        if (fieldCache.containsKey(fieldId)) {
            return fieldCache.get(fieldId);
        }
        Field field = this.getById(fieldId, con);
        fieldCache.put(fieldId, field);
        return field;
    }

}
