/*
 * Pairs minimum bit lengths for q and p with the date until which keys meeting both stay valid,
 * and orders rules by that date.
 */
package welroren.secsignersigg;

import java.util.Date;

class ValidityRule implements Comparable<ValidityRule> {
    private int minQBits;
    private int minPBits;
    private Date validUntil;

    public ValidityRule(int minQBits, int minPBits, Date validUntil) {
        this.minQBits = minQBits;
        this.minPBits = minPBits;
        this.validUntil = validUntil;
    }

    @Override
    public int compareTo(ValidityRule o) {
        // Compares by date alone, so bit lengths never affect ordering; rules with equal dates
        // compare as equal.
        return this.validUntil.compareTo(o.validUntil);
    }

    public int getMinQBits() {
        return minQBits;
    }

    public int getMinPBits() {
        return minPBits;
    }

    public Date getValidUntil() {
        return validUntil;
    }
}
