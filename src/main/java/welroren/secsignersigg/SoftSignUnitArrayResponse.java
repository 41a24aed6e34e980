/*
 * Adds an array of SoftSignUnit objects to the SecPKIResponse base through one getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;

public class SoftSignUnitArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    /**
     * Null until setUnits is called; the caller's array is stored itself, so later changes to it
     * appear in getUnits.
     */
    private SoftSignUnit[] units;



    public SoftSignUnitArrayResponse() {
        super();
    }

    public SoftSignUnitArrayResponse(int e, String em) {
        super(e, em);
    }



    public SoftSignUnit[] getUnits() {
        return this.units;
    }

    public void setUnits(SoftSignUnit[] units) {
        this.units = units;
    }
}
