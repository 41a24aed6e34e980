/*
 * Records one failed login of a PIN account: the account's ID, the time of the attempt and the
 * wrong PIN, with three names returned by defAttributes.
 */
package welroren.pintan.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * A failed login of a PIN account: when it happened and the wrong PIN as HMAC.
 */
public class PinError extends BusinessObject {

    private static final long serialVersionUID = 100103L;

    /**
     * The last name is spelled PIN in capitals, as are the accessors getPIN and setPIN, while the
     * field itself is pin.
     */
    private static final String[] attributeNames = {
        "PinId", "DateUsed", "PIN"
    };

    private Long pinId;
    private Date dateUsed;
    private String pin;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getPinId() {
        return pinId;
    }

    public void setPinId(Long pinId) {
        this.pinId = pinId;
    }

    public Date getDateUsed() {
        return dateUsed;
    }

    public void setDateUsed(Date dateUsed) {
        this.dateUsed = dateUsed;
    }

    public String getPIN() {
        return pin;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }
}
