/*
 * Adds an array of boxed Integer counts to SecPKIResponse through one getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class IntegerArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    /**
     * Elements are boxed, so any may be null and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer[] counts;



    public IntegerArrayResponse() {
        super();
    }

    public IntegerArrayResponse(int e, String em) {
        super(e, em);
    }



    public Integer[] getCounts() {
        return this.counts;
    }

    public void setCounts(Integer[] counts) {
        this.counts = counts;
    }
}
