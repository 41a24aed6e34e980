/*
 * Contract for naming a seal and checking its validity, implemented by DefaultSealInfoProvider.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.SoftSignUnit;

public interface SealInfoProvider {
    String getSealName(SoftSignUnit seal);

    boolean isSealValid(SoftSignUnit seal);
}
