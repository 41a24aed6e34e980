package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * How the password of a certificate profile is sent to the certificate holder.
 */
public class CrtPrPwdSendMode extends BusinessObject {

    private static final long serialVersionUID = 20231114114L;

    /**
     * Description is the only attribute, and this class declares no field or accessor for it.
     */
    private static final String[] attributeNames = { "Description" };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
