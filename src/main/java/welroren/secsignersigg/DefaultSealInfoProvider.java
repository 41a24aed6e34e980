/*
 * Default SealInfoProvider that names a seal by its holder or certificate subject and judges
 * validity from its expiry and activation dates.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import welroren.secpki.bo.SoftSignUnit;

@ServiceComponent
public class DefaultSealInfoProvider implements SealInfoProvider {
    @Override
    public String getSealName(SoftSignUnit seal) {
        if (seal == null) {
            return null;
        }
        if (seal.getHolder() != null && !seal.getHolder().isEmpty()) {
            return seal.getHolder();
        }
        // Without a non-empty holder the name is the certificate subject; a parse failure is
        // logged and yields null.
        try {
            return new X509Cert(seal.getCert()).getSubject().toDisplayString();
        } catch (IOException | ParseException e) {
            Logger.logError("Could not parse certificate for seal with ID " + seal.getId());
            return null;
        }
    }

    @Override
    public boolean isSealValid(SoftSignUnit seal) {
        if (seal == null) {
            return false;
        }
        // Missing dates are not checked, so a seal with neither date counts as valid; expiry at
        // exactly the current instant is still valid because before() is strict, while notAfter
        // yesterday or activation tomorrow gives false.
        boolean valid = true;
        if (seal.getCertValidNotAfter() != null) {
            valid = !seal.getCertValidNotAfter().before(new Date());
            if (seal.getActivationDate() != null) {
                valid = valid && !seal.getActivationDate().after(new Date());
            }
        } else if (seal.getActivationDate() != null) {
            valid = !seal.getActivationDate().after(new Date());
        }
        return valid;
    }
}
