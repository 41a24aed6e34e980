/*
 * Associates one SecSignature with one OcspResp, holding each both as an id and as an object
 * reference. The base AccessAssociation sees the signature as source and the OCSP response as
 * target. The id pair is the composite key named by getIdName.
 */
package welroren.secpki.bo;

import welroren.bo.AccessAssociation;
import welroren.bo.OcspResp;
import welroren.bo.SecSignature;
import welroren.secsignersigg.BusinessObject;

/**
 * SecSigOcspResp is an Association between a SecSignature and an OcspResp
 * object.
 *
 */

 public class SecSigOcspResp extends AccessAssociation {

    private static final long serialVersionUID = 100007L;

    private Long secSignatureId;
    private Long ocspRespId;
    private SecSignature secSignature;
    private OcspResp ocspResp;

    private static final String[] attributeNames = {
    	"SecSignatureId", "OcspRespId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getIdName() { return "secSignatureId,ocspRespId"; }

    @Override
    public BusinessObject getSource() {
        return getSecSignature();
    }

    @Override
    public BusinessObject getTarget() {
        // Returns the object field rather than a lookup by ocspRespId, so it is null after only
        // setOcspRespId has been called.
        return getOcspResp();
    }

    public void setSecSignatureId(Long id) {
        this.secSignatureId = id;
    }

    public void setOcspRespId(Long id) {
        this.ocspRespId = id;
    }

    public SecSignature getSecSignature() {
        return secSignature;
    }

    public OcspResp getOcspResp() {
        return ocspResp;
    }

 public Long getSecSignatureId() {
  return secSignatureId;
 }

 public Long getOcspRespId() {
  return ocspRespId;
 }
}
