/*
 * ClientInfo message with three required strings: secSignId, a service name and a service address.
 * They are read in that order after the ClientInfo fields and written back in the same order. Type
 * code and version come from the caller, and the getters expose the values once parse has run.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ServiceEndpoint extends ClientInfo
{
	private String secSignId;
	private String serviceName;
	private String serviceAddress;
	
	public ServiceEndpoint(int typeCode, int version)
	{
		super(typeCode, version);
	}
	
	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// Each field must be a TeletexString; a wrong type stops parsing with a ParseException
		// that names the field.
		Asn1Object object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			secSignId = object.toString();
		else
			throw new ParseException("Parameter 'secSignID' is not of type ASNUTF8String", 0);
		
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			serviceName = object.toString();
		else
			throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
		
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			serviceAddress = object.toString();
		else
			throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
		
		return pos;
	}
	
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);
		
		// Values are written as stored, without null replacement; with no setters, they hold
		// values only after parse.
		requestSequence.addElement(new TeletexString(secSignId));
		requestSequence.addElement(new TeletexString(serviceName));
		requestSequence.addElement(new TeletexString(serviceAddress));
	}

	/**
	 * @return Returns the secSignId.
	 */
	public String getSecSignId() {
		return secSignId;
	}

	/**
	 * @return Returns the serviceName.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return Returns the serviceAddress.
	 */
	public String getServiceAddress() {
		return serviceAddress;
	}
}
