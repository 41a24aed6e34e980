/*
 * Extends the SecSignID record with shadow metadata: who created the shadow and when, the action
 * type, the id of the record it mirrors, and an optional migration to a new SecSignID name.
 * validate runs every SecSignID check before the shadow checks, and defAttributes puts the six
 * shadow names ahead of the inherited ones. The key is secSignIdId, and isSingleKey reports false.
 * A shadow can also hold the linked SecSignID object in memory, which is not among the attribute
 * names.
 */
package welroren.mobile.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.LengthLimitException;

/**
 * Shadow record of a SecSignID, holding the shadow metadata and a link to the original record.
 */

public class SecSignIDShadow extends SecSignID {    
    
    private static final long serialVersionUID = 20190114001L;

    //Attributes related to shadowing:
    private static final String [] shadowAttributeNames =
          new String [] {"shadowCreatedBy", "shadowDateCreated", "shadowActionType",
                         "secSignIdId", "migration", "newSecSignId"};
    
    /**
     * Built on the first defAttributes call and then shared by every instance; the same array is
     * returned each time, so changing its contents changes it for all callers.
     */
    private static String [] mergedAttributeNames;
    
    private Long secSignIdId;
    private Integer shadowActionType;
    private Long shadowCreatedBy;
    private Date shadowDateCreated;    
    private Boolean migration;
    private String newSecSignId;
    //Link to the actual record.
    private SecSignID secSignIdRecord;

    @Override
    public boolean isSingleKey () {
        return false;
    }
    
    @Override
    public String getIdName () {
        return "secSignIdId";
    }    
    
    /**
     * Because super.validate runs first, a shadow of an invalid record fails on the inherited
     * field before any shadow field is examined.
     */
    @Override
    public void validate () throws LengthLimitException {
        super.validate ();
        if (getSecSignIdId () == null)
            throw new LengthLimitException (this, "secSignIdId", BoErrorType.REQUIRED);
        if (getShadowActionType () == null)
            throw new LengthLimitException (this, "shadowActionType", BoErrorType.REQUIRED);
        if (getShadowCreatedBy () == null)
            throw new LengthLimitException (this, "shadowCreatedBy", BoErrorType.REQUIRED);
        if (getShadowDateCreated () == null)
            throw new LengthLimitException (this, "shadowDateCreated", BoErrorType.REQUIRED);
    }
    
    @Override
    public String [] defAttributes () {
        if (mergedAttributeNames == null) {            
            // Example: the 6 shadow names followed by the 30 inherited names give 36 entries, with
            // shadowCreatedBy at index 0 and UserName at index 6.
            mergedAttributeNames = Stream.concat (Arrays.stream (SecSignIDShadow.shadowAttributeNames),
                                                  Arrays.stream (super.defAttributes ())).toArray (String[]::new);
        }
        return mergedAttributeNames;
    }

    public Long getSecSignIdId () {
        return secSignIdId;
    }

    public void setSecSignIdId (Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }

    public Integer getShadowActionType () {
        return shadowActionType;
    }

    public void setShadowActionType (Integer shadowActionType) {
        this.shadowActionType = shadowActionType;
    }

    public Long getShadowCreatedBy () {
        return shadowCreatedBy;
    }

    public void setShadowCreatedBy (Long shadowCreatedBy) {
        this.shadowCreatedBy = shadowCreatedBy;
    }

    public Date getShadowDateCreated () {
        return shadowDateCreated;
    }

    public void setShadowDateCreated (Date shadowDateCreated) {
        this.shadowDateCreated = shadowDateCreated;
    }

    public SecSignID getSecSignIdRecord () {
        return secSignIdRecord;
    }

    public void setSecSignIdRecord (SecSignID secSignIdRecord) {
        this.secSignIdRecord = secSignIdRecord;
    }

    /** Whether the shadow is a migration of the SecSign ID to the name {@link #getNewSecSignId()}. */
    public boolean isMigration () {
        // Both null and false give false, so an unset flag does not count as a migration.
        return Boolean.TRUE.equals (migration);
    }

    public Boolean getMigration () {
        return migration;
    }

    public void setMigration (Boolean migration) {
        this.migration = migration;
    }

    public String getNewSecSignId () {
        return newSecSignId;
    }

    public void setNewSecSignId (String newSecSignId) {
        this.newSecSignId = newSecSignId;
    }

    /**
     * Hides the SecSignID field of the same name; the overriding accessors below read and write
     * this copy, so on a shadow the inherited field is not used through them.
     */
    private String resetRestoreCode;

    public String getResetRestoreCode() {
        return resetRestoreCode;
    }

    public void setResetRestoreCode(String resetRestoreCode) {
        this.resetRestoreCode = resetRestoreCode;
    }
}
