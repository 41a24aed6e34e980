/*
 * Result-code response with type code 59 that carries twelve profile strings and an optional
 * certificate. parse requires each string to be a TeletexString and reads them in a fixed order:
 * user ID, service name, service address, client version, client language, client platform, device
 * ID, device model, OS version, app version, locale, time zone. writeFields writes them in the
 * same order and replaces null with an empty string. The certificate travels as an optional
 * element tagged 112. writeOptionalFields adds it only when it is set, and applyTagged reads it
 * back once parseAll reaches the optional elements.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PortalProfileResponse extends ResultCodeResponse
{
	private String clientVersion;
	
	private String serviceName;
	
	private String serviceAddress;
	
	private String clientLanguage;
	
	private String userId;

	private String clientPlatform;
	
	private String deviceId;
	
	private String deviceModel;
	
	private String osVersion;
	
	private String appVersion;
	
	private String locale;
	
	private String timeZone;
	
	private byte[] certificate;

	public PortalProfileResponse(int version)
	{
		super(version);
		setTypeCode(59);
	}
	
	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// ---- Get the user ID.
		Asn1Object object = requestSequence.getElement(pos++);
		// Every string check here throws the same message text, so a failure does not name the
		// field; its position in the fixed order identifies it.
		if (object instanceof TeletexString)
			userId = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the service name.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			serviceName = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);	
		
		// ---- Get the service address.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			serviceAddress = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);	
		
		// ---- Get the client version.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			clientVersion = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the client language.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			clientLanguage = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the client platform.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			clientPlatform = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the device ID.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			deviceId = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the device model.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			deviceModel = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);	
		
		// ---- Get the OS version.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			osVersion = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);	
		
		// ---- Get the app version.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			appVersion = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the locale.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			locale = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// ---- Get the time zone.
		object = requestSequence.getElement(pos++);
		if (object instanceof TeletexString)
			timeZone = object.toString();
		else
			throw new ParseException("Parameter is not of type ASNUTF8String", 0);
		
		// Returns the index after the time zone; any later elements go to applyTagged through
		// parseOptional.
		return pos;
	}

	@Override
	public void applyTagged(DERTaggedObject taggedObject) throws ParseException
	{
		// Tag 112 is below 10000 and so not critical; it is handled here before the base check is
		// reached.
		if (taggedObject.getTagNumber() == 112)
		{
			try
			{
				// asImplicit(4) reads the content under ASN.1 universal tag 4, OCTET STRING.
				certificate = ((OctetString)taggedObject.asImplicit(4))
					.getValue();
			}
			catch (Exception e)
			{
				// A decoding failure is only logged: certificate keeps its previous value and
				// parsing continues with the next optional element.
				Logger.logException(e);
			}
		}
		else
		{
			// Any other tag goes to AsnMessage, which rejects tags of 10000 and above and ignores
			// the rest.
			super.applyTagged(taggedObject);
		}
	}
	
	@Override
	public void writeFields(Sequence requestSequence) throws ParseException
	{
		super.writeFields(requestSequence);
		
		// Null strings become empty strings, so a round trip turns an unset field into an empty
		// one rather than null.
		requestSequence.addElement(new TeletexString(
				(null == userId) ? "" : userId));
		requestSequence.addElement(new TeletexString(
				(null == serviceName) ? "" : serviceName));
		requestSequence.addElement(new TeletexString(
				(null == serviceAddress) ? "" : serviceAddress));
		requestSequence.addElement(new TeletexString(
				(null == clientVersion) ? "" : clientVersion));
		requestSequence.addElement(new TeletexString(
				(null == clientLanguage) ? "" : clientLanguage));
		requestSequence.addElement(new TeletexString(
				(null == clientPlatform) ? "" : clientPlatform));
		requestSequence.addElement(new TeletexString(
				(null == deviceId) ? "" : deviceId));
		requestSequence.addElement(new TeletexString(
				(null == deviceModel) ? "" : deviceModel));
		requestSequence.addElement(new TeletexString(
				(null == osVersion) ? "" : osVersion));
		requestSequence.addElement(new TeletexString(
				(null == appVersion) ? "" : appVersion));
		requestSequence.addElement(new TeletexString(
				(null == locale) ? "" : locale));
		requestSequence.addElement(new TeletexString(
				(null == timeZone) ? "" : timeZone));
	}
	
	@Override
	public void writeOptionalFields(Sequence sequence)
	{
		super.writeOptionalFields(sequence);
		// The optional element appears only when a certificate is set; with none, the body ends
		// after the twelve strings.
		if (null != certificate)
		{
			sequence.addElement(new DERTaggedObject(
					new OctetString(certificate), 112, true));
		}
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	@Override
	public void setEmailAddress(String emailAddress) {
		this.clientLanguage = emailAddress;
	}

	public void setClientPlatform(String clientPlatform) {
		this.clientPlatform = clientPlatform;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * The array is stored by reference, without a copy.
	 */
	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
}
