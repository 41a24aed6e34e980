/*
 * Accepts or rejects a signed Trusted Services List XML in its constructor. It verifies the first
 * signature, then trusts the signer only if the SHA-256 of its certificate matches one configured
 * certificate, or trusts any signer when none are configured. An untrusted signer ends in a
 * TrustServiceException naming a pivot list URI, or else in a ParseException. A trusted list must
 * then carry TSLVersionIdentifier 4 or 5 and the expected TSLType.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class TrustListBase
{

	private boolean isVersion5;
	
	public TrustListBase ( String pivotUrl,
						   XmlElement trustedList,
						   X509Cert[] trustedSignerCerts, String tslType )
		throws ParseException, TrustServiceException
	{
 		
		PdfSignatureData pdfSig = new PdfSignatureData(trustedList);
		Logger.logTrace("The Trusted Services List has " + pdfSig.getSignatureCount() + " signatures.");
		
		/* Verify the signature against a CaCertStore without any CAs.
		 */
		int idxSignature = 0;
		boolean isTsaTimeValid = false;
		// The CA store gets an empty certificate table; trust in the signer is settled afterwards
		// by comparing certificate hashes.
		CaCertStore trustStore = new CaCertStore( new Hashtable<CertificateId,X509Cert[]>(), null, null );
		try
		{
			// Only signature 0 is checked; a false result and any exception both end in a
			// ParseException with offset 0.
			isTsaTimeValid = pdfSig.verifySignature( 
                    idxSignature, 
                    null, 
                    new CertificateChainValidator(trustStore), 
                    false,
                    false, new ArrayList<CertEntry>() );
		}
		catch (Exception e)
		{
			String error = "Could not verify the signature of the Trusted Services List: " + e.getMessage();
			Logger.logError(error);
			Logger.logException(e);
			throw new ParseException(error, 0);
		}
		if (!isTsaTimeValid)
		{
			throw new ParseException("The signature of the Trusted Services List is not valid.", 0);
		}
		
		/*
		 * After having checked the signature we make sure that we trust the signing certificate itself.
		 */
		X509Cert signerCert = pdfSig.getCertificate(idxSignature);
		Logger.logInfo("The Trusted Services List has a valid signature of "+signerCert.getSubjectShortName()+
				", SN=" + signerCert.getSerialNumber().toString(10) +
				", valid not before " + signerCert.getNotBefore() +
				", valid not after " + signerCert.getNotAfter() );
		Sha256Digest sha256Digest = new Sha256Digest();
		sha256Digest.update( signerCert.getEncoded() );
		// Whole encoded certificates are hashed, so a match needs the exact same certificate
		// bytes, not just the same key or subject.
		byte[] signerCertSha256Hash = sha256Digest.doFinal();
		
		boolean trustSigner = false;
		// A null array accepts any validly signed list, while an empty array matches nothing and
		// leaves the signer untrusted.
		if ( trustedSignerCerts != null )
		{
			for ( X509Cert certConf : trustedSignerCerts )
			{
				sha256Digest = new Sha256Digest();
				sha256Digest.update( certConf.getEncoded() );
				byte[] sha256HashConf = sha256Digest.doFinal();
				if ( Arrays.equals( sha256HashConf,  signerCertSha256Hash) )
				{
					trustSigner = true;
					break;
				}
			}
		}
		else
		{
			Logger.logWarning("No trusted signing certificates for this eIDAS Trusted List specified. Will accept the Trusted List if it has a valid signature of anybody.");
			trustSigner = true;
		}
		
		/*
		 * Find out if we have a trusted signer. If it is a TrustedList signed by somebody else,
		 * read the pivot location (URL) from the XML file itself and tell the caller to load it.
		 */
		XmlElement schemeInfo = trustedList.getChild( "SchemeInformation" );
		if ( !trustSigner )
		{
			XmlElement schemeInfoUris = schemeInfo.getChild( "SchemeInformationURI" );
			if ( null != schemeInfoUris )
			{
				XmlElement[] uris = schemeInfoUris.getChildrenNamed( "URI" );
				if ( null != uris )
				{
					// The loop stops at the first URI not ending in .xml, skips URIs equal to
					// pivotUrl and throws for the first other .xml URI; with EuTrustList's empty
					// pivotUrl, the first .xml URI is always thrown.
					for ( XmlElement uriElement : uris )
					{
						String uri = uriElement.getText();
						Logger.logInfo( "Looking for a Trusted List Pivot URI. Checking " + uri );
						if ( !uri.endsWith( ".xml" ) )
						{
							break;
						}
						else if ( !uri.equals(pivotUrl) )
						{
							throw new TrustServiceException(uri);
						}
					}
				}
			}
			// Reached when no URI qualified, including when SchemeInformationURI or its URI
			// children are absent.
			throw new ParseException("The Trusted Services List has not been signed by an authorized certificate but by "+signerCert.getSubjectShortName(), 0 );
		}
		/*
		 * Check the TSLVersionIdentifier.
		 */
		XmlElement tslVersion = schemeInfo.getChild( "TSLVersionIdentifier" );
		String strVersion = tslVersion.getText();
		// Only the exact texts 4 and 5 are accepted, without trimming.
		this.isVersion5 = "5".equals( strVersion );
		if  ( !( "4".equals( strVersion ) || this.isVersion5 ) )
		{
			throw new ParseException("TSLVersionIdentifier \"" +  tslVersion.getText() + "\" not supported. Only versions 4 and 5 are supported.", 0 );
		}
		
		/*
		 * Log the sequence number of the Trusted List.
		 */
		XmlElement tslSequenceNumber = schemeInfo.getChild( "TSLSequenceNumber" );
		Logger.logTrace("Reading EU TSL with sequence number " + tslSequenceNumber.getText() + ".");
		
		/*
		 * Make sure the Trusted List has the expected type.
		 */
		XmlElement tslType2 = schemeInfo.getChild( "TSLType" );
		String strTslType = tslType2.getText().trim();
		// The trimmed TSLType text must equal tslType exactly, including case.
		if ( !tslType.equals( strTslType ) )
		{
			throw new ParseException("TSLType \"" +  strTslType + "\" not supported. Only " + tslType + " is supported.", 0);			
		}
	}
}
