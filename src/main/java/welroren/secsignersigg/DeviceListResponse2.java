/*
 * Encodes a list of mobile devices as a result-code response with type code 51. writeFields
 * appends, after the parent's fields, one outer sequence holding one inner sequence per device. A
 * null array still yields an empty outer sequence rather than no element.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

/**
 * Response-Class. Implements an response including the information about all mobile devices.
 */
public class DeviceListResponse2 extends ResultCodeResponse
{
    private MobileDevice[] devices;
    /**
     * Written as the first element of every device entry, and it is the same constant for all
     * entries.
     */
    private int version4 = 0x10000;

    public DeviceListResponse2(int version, MobileDevice[] devices)
    {
        super(version);
        setTypeCode(51);
        this.devices = devices;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        Sequence q = new Sequence(true);

        if (null != devices) {
            for (MobileDevice device : devices) {
                Sequence deviceSeq = new Sequence(true);
                q.addElement(deviceSeq);

                deviceSeq.addElement(new AsnInteger(BigInteger.valueOf(version4)));

                deviceSeq.addElement(new TeletexString(device.getDeviceName()));

                deviceSeq.addElement(new AsnInteger(BigInteger.valueOf(device.getDeviceIndex())));
                deviceSeq.addElement(new AsnInteger(BigInteger.valueOf(device.getMobileDeviceTypeId())));
                deviceSeq.addElement(new TeletexString(device.getCreatedFromIp()));

                deviceSeq.addElement(new AsnTime(device.getDateCreated(), false));
                // The time of writing fills this slot, not a stored value, and the next slot is a
                // fixed text.
                deviceSeq.addElement(new AsnTime(new Date(), false));
                deviceSeq.addElement(new TeletexString("RFU: Last used service"));
            }
        }

        seq.addElement(q);
    }
}
