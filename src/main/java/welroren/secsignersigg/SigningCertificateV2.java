/*
 * Models the signing-certificate attribute in both its older form and its V2 form, keeping
 * per-certificate hashes, hash algorithm OIDs and optional issuer names and serials in
 * index-aligned arrays. The building constructor hashes each certificate with SHA-256 and emits
 * entries holding only that hash, leaving the other arrays null. The parsing constructor fills all
 * four arrays and supplies a default algorithm when an entry omits one. CmsSignerInfo reads the
 * hashes and algorithm OIDs for either form.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SigningCertificateV2 extends CmsAttribute {

	private List<GeneralName>[] certificateIssuers;
	private BigInteger[] serialNumbers;
	private byte[][] certificateHashes;
	private ObjectIdentifier[] hashAlgorithms;


	/**
	 * Creates a SigningCertificateV2 object with the given certificates, without issuer information.
	 * @param cert  certificate whose hash is included in the signing certificate
	 */
	public SigningCertificateV2(CertificateBase[] cert) {
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_47));

		// Null and empty certificate arrays are both rejected with NullPointerException.
		Objects.requireNonNull(cert,"cert is null in SigningCertificateV2");
		if (cert.length < 1) {
			throw new NullPointerException("0 certs in SigningCertificateV2");
		}
		Sequence rootSeq = getAttributeValues();
		Sequence signingCertificateV2 = new Sequence(true);
		rootSeq.addElement(signingCertificateV2);
		Sequence certs = new Sequence(true);
		signingCertificateV2.addElement(certs);
		certificateHashes = new byte[cert.length][];
		for (int i = 0; i < cert.length; ++i) {
			Sequence essCertIdV2 = new Sequence(true);
			certs.addElement(essCertIdV2);
			// The entry carries no algorithm identifier, so this class's parsing constructor would
			// assume its V2 default algorithm for these hashes.
			Sha256Digest hash = new Sha256Digest();
			hash.update(cert[i].getEncoded());
			certificateHashes[i] = hash.doFinal();
			essCertIdV2.addElement(new OctetString(certificateHashes[i]));
		}
	}


	/**
	 * Creates a SigningCertificateV2 for parsing.
	 * @param seq  sequence from decoding
	 * @param isLatest  whether the attribute is a SigningCertificateV2 rather than a SigningCertificate
	 * @throws ParseException
	 */
	protected SigningCertificateV2 (Sequence seq, boolean isLatest) throws ParseException {
		super(ObjectIdentifier.fromDer(isLatest?ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_47:ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_12), seq);
		// Exactly one attribute value is accepted; only the first element of that value, the
		// certificate ID sequence, is read.
		if (seq.size() != 1) {
			throw new ParseException("SigningCert size "+seq.size(),0);
		}
		Sequence signingCertificate = (Sequence)seq.getElement(0);
		Sequence certs = (Sequence)signingCertificate.getElement(0);
		int size=certs.size();
		// Arrays are sized by certificate count; serialNumbers[i] stays null and
		// certificateIssuers[i] stays empty when entry i has no issuer-serial.
		certificateIssuers = new ArrayList[size];
		certificateHashes = new byte[size][];
		hashAlgorithms = new ObjectIdentifier[size];
		serialNumbers = new BigInteger[size];
		for (int i=0; i<certs.size(); ++i) {
			Sequence cert1 = (Sequence)certs.getElement(i);
			certificateIssuers[i] = new ArrayList<>();
			int j=0;
			Asn1Object firstElement = cert1.getElement(j);
			// the hash algorithm is optional; without it the default one is used
			if (firstElement instanceof Sequence) {
				AlgorithmIdentifier hashAlgorithmOid = new AlgorithmIdentifier((Sequence)firstElement);
				hashAlgorithms[i]=hashAlgorithmOid.getAlgorithm();
				++j;
			} else {
				// The default depends on the form: the SHA-256 OID for V2, and the SHA-1 OID for
				// the older form, whose entries never start with an algorithm.
				hashAlgorithms[i]= ObjectIdentifier.fromDer(isLatest?ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1:ObjectIdentifier.OID_1_3_14_3_2_26);
			}
			try {
				// An IOException while reading the hash octets is rethrown as a ParseException.
				certificateHashes[i] = ((OctetString)cert1.getElement(j)).getValue();
			} catch (IOException e) {
				throw new ParseException("SigningCert hash "+e.getMessage(),0);
			}
			++j;
			if (cert1.size() > j) {
				Sequence issuerSerial = (Sequence)cert1.getElement(j);
				// The issuer-serial holds the general names first and the serial INTEGER second.
				Sequence issuerNames = (Sequence)issuerSerial.getElement(0);
				for (int k=0; k<issuerNames.size(); ++k) {
					certificateIssuers[i].add(new GeneralName((DERTaggedObject) issuerNames.getElement(k)));
				}
				serialNumbers[i] = ((AsnInteger)issuerSerial.getElement(1)).toBigInteger();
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
	public ObjectIdentifier[] getHashAlgorithms() {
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
			// These null checks cover instances from the building constructor, where serialNumbers
			// is never allocated, and entries without an issuer-serial.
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
