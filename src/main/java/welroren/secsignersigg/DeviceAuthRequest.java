package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request of a mobile device to authenticate a session: the session number and the device's user ID, index and auth token, plus the OS version of the
 * device, optional under tag 50002 as in {@link KeyRegistrationRequest}.
 */
public class DeviceAuthRequest extends SessionDeviceAuthRequest
{
    private String osVersion;

    public DeviceAuthRequest(int tag, int version)
    {
        super(tag, version);
    }

    @Override
    public void applyTagged(DERTaggedObject object) throws ParseException
    {
        if (object.getTagNumber() == 50002) {
            TeletexString ts = (TeletexString) object.asImplicit(12);
            // A missing value is logged but not thrown, so the request is processed without an OS
            // version.
            if (ts != null) {
                osVersion = ts.toString();
            } else
                Logger.logError("Parameter 'osVersion' is null.");
        } else {
            // Every other tag is handled by the superclass.
            super.applyTagged(object);
        }
    }

    @Override
    public void writeOptionalFields(Sequence sequence)
    {
        super.writeOptionalFields(sequence);
        if (osVersion != null) {
            // The tag is written only when an OS version is set, so a request without one is
            // encoded without it.
            sequence.addElement(new DERTaggedObject(new TeletexString(osVersion), 50002, true));
        }
    }

    /** Returns the OS version of the device, or {@code null} if it sent none. */
    public String getOsVersion()
    {
        return osVersion;
    }
}
