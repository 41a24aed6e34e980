package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * SigningCertificate(V2) attribute: per certificate a hash, its hash algorithm and optional issuer
 * names and serial number.
 */
public class SigningCertificateV2 extends CmsAttribute {

	private List<GeneralName>[] certificateIssuers;
	private BigInteger[] serialNumbers;
	private byte[][] certificateHashes;
	private Asn1ObjectIdentifier[] hashAlgorithms;


	/**
	 * Creates a SigningCertificateV2 object with the given certificates, without issuer information.
	 * @param cert  certificate whose hash is included in the signing certificate
	 */
	public SigningCertificateV2(CertificateInfo[] cert) {
		super(Asn1ObjectIdentifier.ofOid(Asn1ObjectIdentifier.OID_SIGNING_CERTIFICATE_V2));

		Objects.requireNonNull(cert,"cert is null in SigningCertificateV2");
		// An empty array is rejected with NullPointerException, just as a null one is.
		if (cert.length < 1) {
			throw new NullPointerException("0 certs in SigningCertificateV2");
		}
		Asn1Sequence rootSeq = getAttributeValues();
		Asn1Sequence signingCertificateV2 = new Asn1Sequence(true);
		rootSeq.addElement(signingCertificateV2);
		Asn1Sequence certs = new Asn1Sequence(true);
		signingCertificateV2.addElement(certs);
		// Only the hashes are filled; the hash algorithm, issuer and serial arrays stay null for
		// built instances, which is why toIndentedString checks serialNumbers for null.
		certificateHashes = new byte[cert.length][];
		for (int i = 0; i < cert.length; ++i) {
			Asn1Sequence essCertIdV2 = new Asn1Sequence(true);
			certs.addElement(essCertIdV2);
			// A fresh hasher for each certificate, so no hash carries state over from the previous
			// one.
			HashAlgorithmFactory hash = new HashAlgorithmFactory();
			hash.update(cert[i].getEncoded());
			certificateHashes[i] = hash.doFinal();
			essCertIdV2.addElement(new Asn1OctetString(certificateHashes[i]));
		}
	}


	/**
	 * Creates a SigningCertificateV2 for parsing.
	 * @param seq  sequence from decoding
	 * @param isLatest  whether the attribute is a SigningCertificateV2 rather than a SigningCertificate
	 * @throws ParseException
	 */
	protected SigningCertificateV2 (Asn1Sequence seq, boolean isLatest) throws ParseException {
		super(Asn1ObjectIdentifier.ofOid(isLatest?Asn1ObjectIdentifier.OID_SIGNING_CERTIFICATE_V2:Asn1ObjectIdentifier.OID_SIGNING_CERTIFICATE), seq);
		// Exactly one attribute value is allowed; policies after the certificate list are not
		// read.
		if (seq.size() != 1) {
			throw new ParseException("SigningCert size "+seq.size(),0);
		}
		Asn1Sequence signingCertificate = (Asn1Sequence)seq.getElement(0);
		Asn1Sequence certs = (Asn1Sequence)signingCertificate.getElement(0);
		int size=certs.size();
		certificateIssuers = new ArrayList[size];
		certificateHashes = new byte[size][];
		hashAlgorithms = new Asn1ObjectIdentifier[size];
		serialNumbers = new BigInteger[size];
		for (int i=0; i<certs.size(); ++i) {
			Asn1Sequence cert1 = (Asn1Sequence)certs.getElement(i);
			certificateIssuers[i] = new ArrayList<>();
			int j=0;
			AsnObject firstElement = cert1.getElement(j);
			// the hash algorithm is optional; without it the default one is used
			if (firstElement instanceof Asn1Sequence) {
				AlgorithmIdentifier hashAlgorithmOid = new AlgorithmIdentifier((Asn1Sequence)firstElement);
				hashAlgorithms[i]=hashAlgorithmOid.getAlgorithm();
				++j;
			} else {
				hashAlgorithms[i]= Asn1ObjectIdentifier.ofOid(isLatest?Asn1ObjectIdentifier.OID_SIGNING_CERTIFICATE_V2_DEFAULT_HASH:Asn1ObjectIdentifier.OID_SIGNING_CERTIFICATE_DEFAULT_HASH);
			}
			try {
				certificateHashes[i] = ((Asn1OctetString)cert1.getElement(j)).getValue();
			} catch (IOException e) {
				throw new ParseException("SigningCert hash "+e.getMessage(),0);
			}
			++j;
			// The issuer and serial are optional; when absent serialNumbers[i] stays null and the
			// issuer list stays empty.
			if (cert1.size() > j) {
				Asn1Sequence issuerSerial = (Asn1Sequence)cert1.getElement(j);
				Asn1Sequence issuerNames = (Asn1Sequence)issuerSerial.getElement(0);
				for (int k=0; k<issuerNames.size(); ++k) {
					certificateIssuers[i].add(new GeneralName((Asn1Element) issuerNames.getElement(k)));
				}
				serialNumbers[i] = ((Asn1Integer)issuerSerial.getElement(1)).toBigInteger();
			}
		}
	}


	/**
	 * Returns the certificate hashes.
	 * @return array of certificate hashes
	 */
	public byte[][] getCertificateHashes() {
		return certificateHashes;
	}


	/**
	 * Returns the certificate hash algorithms.
	 * @return array of certificate hash algorithm OIDs
	 */
	public Asn1ObjectIdentifier[] getHashAlgorithms() {
		return hashAlgorithms;
	}


	@Override
	public String toIndentedString(String indent, boolean isPrimitiveOctetString) throws ParseException {
		String ind1 = indent+"    ";
		String ind2 = indent+"        ";
		String ind3 = indent+"            ";
		StringBuilder str = new StringBuilder();
		if (isPrimitiveOctetString) {
			str.append(indent);
		}
		str.append("{\n");
		str.append(getAttributeType().toIndentedString(ind1,true)+'\n');
		for (int i = 0; i < certificateHashes.length; ++i) {
			str.append(ind1 + "{\n");
			str.append(ind2 + "certHash = "+HexUtil.toHex(certificateHashes[i])+'\n');
			if (null != serialNumbers && null != serialNumbers[i]) {
				str.append(ind2 + "issuer =" +'\n');
				str.append(ind2 + "{\n");
				for (int j=0; j<certificateIssuers[i].size(); ++j) {
					str.append(certificateIssuers[i].get(j).toIndentedString(ind3,true)+"\n");
				}
				str.append(ind2 + "}\n");
				str.append(ind2 + "serial number = "+serialNumbers[i].toString()+'\n');
			}
			str.append(ind1 + "}\n");
		}
		str.append(indent+"}");
		return str.toString();
	}
}
