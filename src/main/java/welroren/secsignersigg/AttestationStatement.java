/*
 * Holds the fields of a WebAuthn attestation statement as filled in by AttestationObject.parse,
 * with byte fields wrapped in ByteKey. Fields the statement did not contain stay null, and alg
 * stays 0. toString builds a bracketed summary that always prints alg, prints each byte field as
 * Base64, and omits any null field as well as an empty x5c list.
 */
package welroren.secsignersigg;

import java.util.List;

public class AttestationStatement
{
    /**
     * Algorithm identifier read as a CBOR integer; 0 when the statement had no alg entry.
     */
    private long alg;
    private ByteKey sig;
    /**
     * Certificates in the order they appeared in the x5c array.
     */
    private List<ByteKey> x5c;
    private ByteKey certInfo;
    private ByteKey pubArea;

    private String ver;
    private ByteKey response;

    public long getAlg() {
        return alg;
    }


    public void setAlg(final long alg) {
        this.alg = alg;
    }


    public ByteKey getSig() {
        return sig;
    }


    public void setSig(final ByteKey sig) {
        this.sig = sig;
    }


    public List<ByteKey> getX5c() {
        return x5c;
    }


    public void setX5c(final List<ByteKey> x5c) {
        this.x5c = x5c;
    }


    public String getVer() {
        return ver;
    }


    public void setVer(final String ver) {
        this.ver = ver;
    }


    public ByteKey getResponse() {
        return response;
    }


    public void setResponse(final ByteKey response) {
        this.response = response;
    }

    public ByteKey getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(final ByteKey certInfo) {
        this.certInfo = certInfo;
    }

    public ByteKey getPubArea() {
        return pubArea;
    }

    public void setPubArea(final ByteKey pubArea) {
        this.pubArea = pubArea;
    }

    @Override
    public String toString(){
        String str ="[";
        str += "alg: " + this.alg + ", ";
        if(sig != null){
            str += "sig: " + Base64Codec.encode(sig.getBytes()) + ", ";
        }
        // An x5c list that is null or empty produces no x5c section at all.
        if(x5c != null && !x5c.isEmpty()) {
            str += "[x5c: ";
            for (final ByteKey byteKey: x5c) {
                str += "[" + Base64Codec.encode(byteKey.getBytes()) + "], ";
            }
            str += "], ";
        }
        if(ver != null) {
            str += "ver: " + ver + ", ";
        }
        if(response != null) {
            str += "response: " + Base64Codec.encode(response.getBytes()) + ", ";
        }
        if(certInfo != null) {
            str += "certInfo: " + Base64Codec.encode(certInfo.getBytes()) + ", ";
        }
        if(pubArea != null) {
            str += "pubArea: " + Base64Codec.encode(pubArea.getBytes()) + ", ";
        }
        str += "]";

        return str;
    }

}
