/*
 * Carries a device name as an optional tagged element (tag 10021) on a result-code response with
 * type code 49. writeOptionalFields adds it only when the name is non-null, and applyTagged reads
 * it back from that tag, passing any other tag to the parent.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Server-Request for a device name.
 */
public class DeviceNameRequest extends ResultCodeResponse
{
    private String deviceName;

    public DeviceNameRequest(int version, String deviceName)
    {
        super(version);
        setTypeCode(49);
        this.deviceName = deviceName;
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException
    {
        switch (tagged.getTagNumber()) {
            case 10021:
                this.deviceName = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            default:
                super.applyTagged(tagged);
        }
    }

    @Override
    public void writeOptionalFields(Sequence seq)
    {
        super.writeOptionalFields(seq);
        if (deviceName != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(deviceName), 10021, true));
        }
    }
}
