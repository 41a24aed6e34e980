/*
 * Reads and writes the components placed on a form and caches each form's component list per DAO
 * instance. findByFormId fills the cache. save, update and setRequired each drop the affected
 * form's entry before writing, so the next read queries the database again.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormComponent;

public class FormComponentDao extends BaseDao<FormComponent> {
    /**
     * Cached lists are keyed by form id and returned as the same list object to every caller, so
     * changes to a returned list show up in later cache hits.
     */
    private HashMap<Long, List<FormComponent>> componentCache = new HashMap<>();
    public FormComponentDao(RequestContext ctx, DaoConfig st) {
        super(ctx, st);
    }

    @Override
    protected FormComponent createBo() {
        return new FormComponent();
    }

    @Override
    public void save(BusinessObject bo, Connection con) throws SecSignerException, SQLException, LengthLimitException {
        Long formId = ((FormComponent)bo).getFormId();
        // Invalidation comes before the write, so even a failed save leaves the form to be
        // reloaded on the next read.
        componentCache.remove(formId);
        super.save(bo, con, false);
    }


    @Override
    public long update(BusinessObject bo, BusinessObject bbo, Connection con) throws SecSignerException, SQLException, BoException, LengthLimitException {
        // The form id to invalidate is read from the second argument, not the first.
        Long formId = ((FormComponent)bbo).getFormId();
        componentCache.remove(formId);
        return super.update(bo, bbo, con);
    }

    @NotNull
    public List<FormComponent> findByFormId(Long id, Connection con) throws SQLException {
        // Empty results are cached too, so a form with no components is queried only once per
        // instance.
        if (componentCache.containsKey(id)) {
            return componentCache.get(id);
        }
        FormComponent fcFt = new FormComponent();
        fcFt.setFormId(id);
        List<FormComponent> components = findByExample(fcFt, con);
        componentCache.put(id, components);
        return components;
    }

    public void setRequired(boolean required, Long formId, List<Integer> sequences, Connection con) throws BoException, SecSignerException, SQLException, AttributeNotFoundException, DisallowedAttributeException, LengthLimitException {
        FormComponent fcTmp = new FormComponent();
        fcTmp.setIsRequired(required);
        FormComponent fcFt = new FormComponent();
        fcFt.setFormId(formId);
        // The update template carries only the required flag, while the filter selects this form's
        // rows whose sequence matches the list through condition code 12.
        fcFt.addCondition("sequence", 12, sequences);
        componentCache.remove(formId);
        this.updateBo(fcTmp, fcFt, con);
    }

}
