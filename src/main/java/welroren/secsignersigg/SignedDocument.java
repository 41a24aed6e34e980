package welroren.secsignersigg;

import welroren.secpki.bo.DocumentSig;

/** Container class of the data of a signed document.
 * 
 */
public class SignedDocument implements Comparable<SignedDocument>
{
	private DocumentSig signedDocument = new DocumentSig();

	private byte[] timestamp;
	private byte[] timestampResponse;
	private boolean viewed;
	private int pages;
	private int samples;
	private String sortKey;
	private boolean descending;

	/**
	 * @param string description of the document
	 * @param bs document
	 */
	public SignedDocument(String string, byte[] bs)
	{
		signedDocument.setDescription(string);
		signedDocument.setDocument(bs);
	}

	/**
	 * @param bs signature
	 */
	public void setSignature(byte[] bs)
	{
		signedDocument.setSignature(bs);
	}

	/**
	 * @return signature
	 */
	public byte[] getSignature()
	{
		return signedDocument.getSignature();
	}

	/**
	 * @param response timestamp response
	 */
	public void setTimestampResponse(byte[] response)
	{
		this.timestampResponse = response;
	}

	/**
	 * @return timestamp response
	 */
	public byte[] getTimestampResponse()
	{
		return timestampResponse;
	}

	/**
	 * @return document
	 */
	public byte[] getDocument()
	{
		return signedDocument.getDocument();
	}

	/**
	 * @param hash archive hash of the document
	 */
	public void setDocumentArchiveHash(byte[] hash)
	{
		signedDocument.setDocumentArchiveHash(hash);
	}

	/**
	 * @return archive hash of the document
	 */
	public byte[] getDocumentArchiveHash()
	{
		return signedDocument.getDocumentArchiveHash();
	}

	/**
	 * @return number of pages
	 */
	public int getPages()
	{
		return pages;
	}

	/**
	 * @param i number of pages
	 */
	public void setPages(int i)
	{
		pages = i;
	}

	/**
	 * @param timestamp The timestamp to set.
	 */
	public void setTimestamp(byte[] timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * @return Returns the timestamp.
	 */
	public byte[] getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @param ocspResponse The OCSP response to set.
	 */
	public void setOcspResponse(byte[] ocspResponse)
	{
		// A null response clears the stored responses instead of storing an array with a null
		// element.
		byte[][] ocspResponses = null;
		if (null != ocspResponse)
		{
			ocspResponses = new byte[1][];
			ocspResponses[0] = ocspResponse;
		}
		signedDocument.setOcspResponses(ocspResponses);
	}

	/**
	 * 
	 * @return Returns the first OCSP responses if present; null otherwise.
	 */
	public byte[] getOcspResponse()
	{
		// Only the first stored response is returned; an empty array would throw here.
		byte[][] ocspResponses = signedDocument.getOcspResponses();
		if (null != ocspResponses)
			return ocspResponses[0];
		else
			return null;
	}

	/**
	 * @return description
	 */
	public String getDescription()
	{
		return signedDocument.getDescription();
	}

	/**
	 * Marks the document as viewed.
	 */
	public void markViewed()
	{
		setViewed(true);
	}

	/**
	 * @param b true if the content of the document was displayed
	 */
	public void setViewed(boolean b)
	{
		viewed = b;
	}

	/**
	 * @return true if the user saw the content of the document
	 */
	public boolean isViewed()
	{
		return viewed;
	}

	/**
	 * @param i sample size
	 */
	public void setSamples(int i)
	{
		this.samples = i;
	}

	/**
	 * @return sample size
	 */
	public int getSamples()
	{
		return samples;
	}

	/**
	 * @return signed document
	 */
	public DocumentSig getSignedDocument()
	{
		return signedDocument;
	}

	/**
	 * @param bs Optional extension data; null or empty data clears it.
	 */
	public void setExtensionData(byte[] bs)
	{
		// Null and zero-length data both clear the extension data.
		byte[][] extData = null;
		if (null != bs && bs.length > 0)
		{
			extData = new byte[1][];
			extData[0] = bs;
		}
		signedDocument.setExtData(extData);
	}

	/** Sets the sort key of the instance.
	 * 
	 * @param sortKey Sort key.
	 * @param descending Flag whether the <code>sortKey</code> is to be sorted
	 *            ascending or descending.
	 */
	public void setSortKey(String sortKey, boolean descending)
	{
		this.sortKey = sortKey;
		this.descending = descending;
	}

	/**
	 * The descending flag of this instance decides the order, so mixed flags in one list give an
	 * inconsistent sort. A null key with a null description throws a NullPointerException.
	 */
	public int compareTo(SignedDocument other)
	{
		// A null argument sorts before this instance.
		if (other == null)
			return 1;
		String k1 = sortKey;
		String k2 = other.sortKey;
		if (k1 == null)
			k1 = getSignedDocument().getDescription();
		if (k2 == null)
			k2 = other.getSignedDocument().getDescription();
		int result = k1.compareTo(k2);
		return descending ? -result : result;
	}
}
