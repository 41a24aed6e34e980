/*
 * Builds and reads the result message for creating a pass for an authentication session. It has
 * fixed fields followed by optional tagged ones. The fixed part, after the ResultCodeResponse
 * fields, is the session id, four icon byte arrays, service name, service address and an
 * enumerated trust value. writeFields and parse handle these in that same order.
 * writeOptionalFields emits tagged extras: trusted, auth token, transaction id, transaction meta
 * info and notification flag. applyTagged reads each one back by tag number and passes unknown
 * tags to the superclass. Setters fill the fields before writing; the session id comes only from
 * the constructor or from parse.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class PassCreationMessage extends ResultCodeResponse
{
	/**
	 * Taken from the AuthSession at construction and overwritten by parse.
	 */
	private long sessionId;

	private byte [] passIconPngData;

	private byte [] otherIcon1PngData;
	private byte [] otherIcon2PngData;
	private byte [] otherIcon3PngData;

	private String serviceName;
	private String serviceAddress;

	/**
	 * Server trust category.
	 */
	private int serverTrust = 0;

	/**
	 * Whether the service is trusted.
	 */
	private boolean trusted;

	private byte [] authToken;

	private String transactionId;

	/**
	 * Ordered key/value pairs; writing keeps only entries of exactly two strings.
	 */
	private List<String[]> transactionMetaInfo;

	/**
	 * Notifications shall be sent out to the user.
	 */
	private boolean notificationsEnabled;

	public PassCreationMessage(int resultCode, AuthSession s)
	{
		super(resultCode);
		setTypeCode(29);
		// s is used right away, so it must be non-null; only its id is kept.
		this.sessionId = s.getId();
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		// Every fixed field is required and must have the expected type. The first mismatch throws
		// and leaves the fields read so far already assigned.
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof AsnInteger)
		{
			BigInteger bi = ((AsnInteger) obj).toBigInteger();
			this.sessionId = bi.longValue();

			// One try covers all four icon reads, so a decode failure in any of them gets the same
			// generic message.
			try
			{
				obj = seq.getElement(pos++);
				if (obj instanceof OctetString)
				{
					this.passIconPngData = ((OctetString) obj).getValue();
				}
				else
				{
					throw new ParseException("Parameter 'passIconPngData' is not of type ASNOctetString", 0);
				}
				obj = seq.getElement(pos++);
				if (obj instanceof OctetString)
				{
					this.otherIcon1PngData = ((OctetString) obj).getValue();
				}
				else
				{
					throw new ParseException("Parameter 'otherIcon1PngData' is not of type ASNOctetString", 0);
				}
				obj = seq.getElement(pos++);
				if (obj instanceof OctetString)
				{
					this.otherIcon2PngData = ((OctetString) obj).getValue();
				}
				else
				{
					throw new ParseException("Parameter 'otherIcon2PngData' is not of type ASNOctetString", 0);
				}
				obj = seq.getElement(pos++);
				if (obj instanceof OctetString)
				{
					this.otherIcon3PngData = ((OctetString) obj).getValue();
				}
				else
				{
					throw new ParseException("Parameter 'otherIcon3PngData' is not of type ASNOctetString", 0);
				}
			}
			catch (IOException e)
			{
				throw new ParseException("Could not decode 'PNG image data': " + e.getMessage(), 0);
			}
			obj = seq.getElement(pos++);
			if (obj instanceof TeletexString)
			{
				this.serviceName = obj.toString();
				obj = seq.getElement(pos++);
				if (obj instanceof TeletexString)
				{
					this.serviceAddress = obj.toString();
					obj = seq.getElement(pos++);
					if (obj instanceof AsnEnumerated)
					{
						this.serverTrust = ((AsnInteger) obj).toBigInteger().intValue();
					}
					else
					{
						throw new ParseException("Parameter 'serverTrust' is not of type ASNEnumerated", 0);
					}
				}
				else
				{
					throw new ParseException("Parameter 'serviceAddress' is not of type ASNUTF8String", 0);
				}
			}
			else
			{
				throw new ParseException("Parameter 'serviceName' is not of type ASNUTF8String", 0);
			}
		}
		else
		{
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.sessionId)));

		seq.addElement(new OctetString(this.passIconPngData));
		seq.addElement(new OctetString(this.otherIcon1PngData));
		seq.addElement(new OctetString(this.otherIcon2PngData));
		seq.addElement(new OctetString(this.otherIcon3PngData));
		seq.addElement(new TeletexString(this.serviceName));
		seq.addElement(new TeletexString(this.serviceAddress));
		// Trust is the last fixed field; everything after it is written by writeOptionalFields.
		seq.addElement(new AsnEnumerated(BigInteger.valueOf(this.serverTrust)));
	}

	/**
	 * The tag number selects the field. The number given to asImplicit matches the ASN.1 universal
	 * tag of the type cast to: 1 BOOLEAN, 4 OCTET STRING, 12 UTF8String, 16 SEQUENCE.
	 */
	@Override
	public void applyTagged(DERTaggedObject tObj) throws ParseException
	{
		switch (tObj.getTagNumber())
		{
			case 105:
				{
					AsnBoolean b = (AsnBoolean) tObj.asImplicit(1);
					this.trusted = b.getValue();
				}
				break;
				
			case 109:
				{
					OctetString oct = (OctetString) tObj.asImplicit(4);
					try
					{
						this.authToken = oct.getValue();
					}
					catch (IOException e)
					{
						throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
					}
				}
				break;
	
			case 113:
				this.transactionId = ((TeletexString) tObj.asImplicit(12)).toString();
				break;
				
			case 114:
				{
					Sequence metaInfoList = (Sequence) tObj.asImplicit(16);
					// A fresh list replaces any earlier value, so a repeated tag 114 keeps only
					// its last occurrence.
					this.transactionMetaInfo = new LinkedList<>();
					
					for (int i = 0; i < metaInfoList.size(); i++)
					{
						Sequence meta = (Sequence) metaInfoList.getElement(i);
						// Pairs of any other size are logged and skipped, not rejected, so one bad
						// entry does not fail the whole parse.
						if (meta.size() == 2)
						{
							this.transactionMetaInfo.add(new String[]{meta.getElement(0).toString(), meta.getElement(1).toString()});
						}
						else
						{
							Logger.logWarning("transactionMetaInfo element " + i + " has a size of " + meta.size() + " but should have a size of 2: " + meta);
						}
					}
				}
				break;
				
			case 123:
				{
					AsnBoolean b = (AsnBoolean) tObj.asImplicit(1);
					this.notificationsEnabled = b.getValue();
				}
				break;
			// Tags not handled here go to the superclass.
			default:
				super.applyTagged(tObj);
				break;
		}		
	}

	/**
	 * Tag 105 is always written, even when false. Tags 109, 113 and 114 are written only for
	 * non-null values, and 123 only when true. A reader that never sees 123 therefore keeps
	 * notificationsEnabled at false.
	 */
	@Override
	public void writeOptionalFields(Sequence seq)
	{
		super.writeOptionalFields(seq);

		seq.addElement(new DERTaggedObject(AsnBoolean.valueOf(this.trusted), 105, true));
		if (this.authToken != null)
		{
			seq.addElement(new DERTaggedObject(new OctetString(this.authToken), 109, true));
		}
		if (this.transactionId != null)
		{
			seq.addElement(new DERTaggedObject(new TeletexString(this.transactionId), 113, true));
		}
		// Null or wrong-length entries are logged and dropped, yet tag 114 is still written. For
		// example [["a","b"], null, ["c"]] gives one pair {a,b}, two warnings, and a one-element
		// sequence under tag 114.
		if (this.transactionMetaInfo != null)
		{
			Sequence metaSeq = new Sequence(true);
			
			for (int i = 0; i < this.transactionMetaInfo.size(); i++)
			{
				String[] keyValuePair = this.transactionMetaInfo.get(i);
				
				if (keyValuePair != null)
				{
					if (keyValuePair.length == 2)
					{
						Sequence pairSeq = new Sequence(true);
						// String.valueOf turns a null key or value into the text "null" rather
						// than failing.
						pairSeq.addElement(new TeletexString(String.valueOf(keyValuePair[0])));
						pairSeq.addElement(new TeletexString(String.valueOf(keyValuePair[1])));
						
						metaSeq.addElement(pairSeq);
					}
					else
					{
						Logger.logWarning("transactionMetaInfo element " + i + " has a size of " + keyValuePair.length + " but should have a size of 2: " + keyValuePair);
					}
				}
				else
				{
					Logger.logWarning("transactionMetaInfo element " + i + " is null.");
				}
			}
			
			seq.addElement(new DERTaggedObject(metaSeq, 114, true));
		}
		if (this.notificationsEnabled)
		{
			seq.addElement(new DERTaggedObject(AsnBoolean.valueOf(this.notificationsEnabled), 123, true));
		}
	}

	public void setPassIconPngData(byte [] passIconPngData)
	{
		this.passIconPngData = passIconPngData;
	}

	public void setOtherIcon1PngData(byte [] otherIcon1PngData)
	{
		this.otherIcon1PngData = otherIcon1PngData;
	}

	public void setOtherIcon2PngData(byte [] otherIcon2PngData)
	{
		this.otherIcon2PngData = otherIcon2PngData;
	}

	public void setOtherIcon3PngData(byte [] otherIcon3PngData)
	{
		this.otherIcon3PngData = otherIcon3PngData;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public void setServiceAddress(String serviceAddress)
	{
		this.serviceAddress = serviceAddress;
	}

	public void setTrusted(boolean trusted)
	{
		this.trusted = trusted;
	}

	/**
	 * Leaving this null omits tag 109 from the output.
	 */
	public void setAuthToken(byte [] authToken)
	{
		this.authToken = authToken;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	public void setTransactionMetaInfo(List<String[]> transactionMetaInfo)
	{
		this.transactionMetaInfo = transactionMetaInfo;
	}

	/**
	 * Only true is sent; false is expressed by leaving tag 123 out.
	 */
	public void setNotificationsEnabled(boolean notificationsEnabled)
	{
		this.notificationsEnabled = notificationsEnabled;
	}
}
