/*
 * Wraps one serial number, null until set, as a serializable transfer object.
 */
package welroren.secsignersigg;

public class SerialNumberTo extends TransferObject {

    private static final long serialVersionUID = 20241011001L;

    private Long serialNumber;

    public Long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final Long serialNumber) {
        this.serialNumber = serialNumber;
    }

}
