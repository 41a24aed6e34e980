/*
 * Persists values entered into form fields, passing each write to BaseDao and adding a lookup by
 * form instance and sequence.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormFieldValue;

/**
 * FormFieldValueDao class for FormFieldValue database records.
 */
public class FormFieldValueDao extends BaseDao<FormFieldValue> {

    public FormFieldValueDao(RequestContext ctx, DaoConfig st) {
        super(ctx, st);
    }

    @Override
    protected FormFieldValue createBo() {
        return new FormFieldValue();
    }

    @Override
    public void save(BusinessObject bo, Connection con)
            throws SecSignerException, SQLException, BoException, LengthLimitException {
        super.save(bo, con);
    }

    /**
     * Passes the caller's firstInsert flag through unchanged.
     */
    @Override
    public void save(BusinessObject bo, Connection con, boolean firstInsert)
            throws SecSignerException, SQLException, LengthLimitException {
        super.save(bo, con, firstInsert);
    }

    /**
     * Bulk saves go through insertBatchChecked with fixed arguments, among them 500, not through
     * one save call per object.
     */
    @Override
    public void saveAll(List<? extends BusinessObject> businessObjects, Connection con)
            throws SecSignerException, SQLException, BoException, LengthLimitException {
        super.insertBatchChecked(businessObjects, false, 500, con, false);
    }

    /**
     * Inserts go through saveBoFlagged, passing whether the object reports a single key.
     */
    @Override
    public void insert(BusinessObject bo, Connection con) throws SecSignerException, SQLException, LengthLimitException {
        super.saveBoFlagged(bo, con, bo.isSingleKey());
    }

    /**
     * Returns the field with the corresponding formInstanceId and sequencenumber
     * @param formInstanceId
     * @param sequenceNumber
     * @param con
     * @return
     * @throws SQLException
     */
    public FormFieldValue findByFieldAndSequence(Long formInstanceId, Integer sequenceNumber, Connection con)
            throws SQLException {
        FormFieldValue field = new FormFieldValue();
        field.setFormInstanceId(formInstanceId);
        field.setSequence(sequenceNumber);
        // The query-by-example matches on both form instance id and sequence. No match returns
        // null, and with several matches the first row in result order is returned.
        List<FormFieldValue> fields = this.findByExample(field, con);
        if (fields.isEmpty()) {
            return null;
        } else {
            return fields.get(0);
        }
    }
}
