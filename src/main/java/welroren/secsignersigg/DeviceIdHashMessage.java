/*
 * Carries a device id hash as a byte array after the inherited ClientInfo fields. writeFields
 * appends it as an OctetString. parse requires exactly that element next, rewraps any decode
 * IOException as a ParseException at offset 0, and returns the following index.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class DeviceIdHashMessage extends ClientInfo
{
	private byte [] deviceIdHash;

	public DeviceIdHashMessage()
	{
		// The no-argument form fixes type code 39 and version 1.
		this(39, 1);
	}

	public DeviceIdHashMessage(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof OctetString)
		{
			try
			{
				this.deviceIdHash = ((OctetString) obj).getValue();
			}
			catch (IOException e)
			{
				throw new ParseException("Could not decode the parameter 'deviceIdHash': " + e.getMessage(), 0);
			}
		}
		else
		{
			throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		//super method writes the message header info
		super.writeFields(seq);
		seq.addElement(new OctetString(deviceIdHash));
	}
	
	/**
	 * @return the deviceIdHash
	 */
	public byte [] getDeviceIdHash()
	{
		// Returns the stored array itself, so callers can alter the message's hash through it.
		return deviceIdHash;
	}
}
