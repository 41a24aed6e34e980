/*
 * Adds signature details to SecPKIResponse: a SecSignature object, a file name, a MIME type and
 * two Boolean flags.
 */
package welroren.secsignersigg;

import welroren.bo.SecSignature;
import welroren.secpki.api.SecPKIResponse;

public class SignatureInfoResponse extends SecPKIResponse {

    private static final long serialVersionUID = 20160524001L;



    /**
     * Initialised to Boolean.FALSE rather than null, so both flags start false for objects built
     * by either constructor.
     */
    private Boolean verified = Boolean.FALSE;
    private Boolean locked = Boolean.FALSE;
    /**
     * Null until setSignature is called; the getter returns the same object reference that was
     * stored.
     */
    private SecSignature signature;
    private String fileName;
    private String mimeType;



    public SignatureInfoResponse() {
        super();
    }

    public SignatureInfoResponse(int e, String em) {
        super(e, em);
    }



    public SecSignature getSignature() {
        return this.signature;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setSignature(SecSignature signature) {
        this.signature = signature;
    }
}
