/*
 * Associates one SecSignature with one SigExtData record, holding each both as an id and as an
 * object reference. getSource and getTarget give the base AccessAssociation the signature and the
 * extension data. The id pair forms the composite key named by getIdName and listed in
 * attributeNames.
 */
package welroren.secpki.bo;

import welroren.bo.AccessAssociation;
import welroren.bo.SecSignature;
import welroren.bo.SigExtData;
import welroren.secsignersigg.BusinessObject;

/**
 * SecSigExtData is an Association between a welroren.bo.SecSignature and a SigExtData
 * object.
 *
 */


 public class SecSigExtData extends AccessAssociation {

    private static final long serialVersionUID = 100005L;

    private Long secSignatureId;
    private Long sigExtDataId;
    private SecSignature secSignature;
    private SigExtData sigExtData;

    private static final String[] attributeNames = {
    	"SecSignatureId", "SigExtDataId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getIdName() { return "secSignatureId,sigExtDataId"; }

    @Override
    public BusinessObject getSource() {
        // Returns the object field rather than a lookup by id, so it stays null after only
        // setSecSignatureId has been called.
        return getSecSignature();
    }

    @Override
    public BusinessObject getTarget() {
        return getSigExtData();
    }

    public void setSecSignatureId(Long sigId) {
        this.secSignatureId = sigId;
    }

    public void setSigExtDataId(Long extId) {
        this.sigExtDataId = extId;
    }

    public SecSignature getSecSignature() {
        return secSignature;
    }

    public SigExtData getSigExtData() {
        return sigExtData;
    }

 public Long getSecSignatureId() {
  return secSignatureId;
 }

 public Long getSigExtDataId() {
  return sigExtDataId;
 }
}
