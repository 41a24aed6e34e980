/*
 * Builds a device-list reply for sending. There is no parse override here. After the
 * ResultCodeResponse fields it writes one nested sequence with one sub-sequence per MobileDevice.
 * Each entry holds a fixed entry version, name, index, type id, creating IP, auth-token update
 * time, the current time and a fixed placeholder string.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

public class DeviceListMessage extends ResultCodeResponse
{
	private MobileDevice [] devices;
	/**
	 * 0x01_0000 is 65536, written as the first element of every entry.
	 */
	private int entryVersion = 0x01_0000;

	public DeviceListMessage(int resultCode, MobileDevice [] devices)
	{
		super(resultCode);
		setTypeCode(45);
		this.devices = devices;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);
		Sequence list = new Sequence(true);
		// A null device array still writes an empty list, so the list element is always present.
		if (null != this.devices)
		{
			for (MobileDevice d : this.devices)
			{
				Sequence elementSequence = new Sequence(true);
				list.addElement(elementSequence);
				elementSequence.addElement(new AsnInteger(BigInteger.valueOf(this.entryVersion)));
				elementSequence.addElement(new TeletexString(d.getDeviceName()));
				elementSequence.addElement(new AsnInteger(BigInteger.valueOf(d.getDeviceIndex())));
				elementSequence.addElement(new AsnInteger(BigInteger.valueOf(d.getMobileDeviceTypeId())));
				elementSequence.addElement(new TeletexString(d.getCreatedFromIp()));
				elementSequence.addElement(new AsnTime(d.getAuthTokenUpdateDate(), false));
				// Stamped with the time of writing, not with a value stored on the device.
				elementSequence.addElement(new AsnTime(new Date(), false));
				elementSequence.addElement(new TeletexString("RFU: Last used service"));
			}
		}
		seq.addElement(list);
	}
}
