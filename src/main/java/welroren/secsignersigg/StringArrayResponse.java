/*
 * Adds an array of strings, named codes, to SecPKIResponse through one accessor pair.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StringArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    /**
     * Null until setCodes runs; the array reference passes in and out without copying.
     */
    private String[] codes;



    public StringArrayResponse() {
        super();
    }

    public StringArrayResponse(int e, String em) {
        super(e, em);
    }



    public String[] getCodes() {
        return this.codes;
    }

    public void setCodes(String[] codes) {
        this.codes = codes;
    }
}
