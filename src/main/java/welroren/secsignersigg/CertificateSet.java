package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The CertificateSet of a CMS SignedData (RFC 5652): a SET OF certificates, where attribute
 * certificates are tagged [1] (version 1) or [2] (version 2).
 */
public class CertificateSet extends Sequence {

	/** The parsed certificates, in the order of the elements. */
	private final List<CertificateBase> certificates = new ArrayList<>();

	/**
	 * Construct an empty set.
	 */
	public CertificateSet() {
		super(false);
	}

	/**
	 * Parse the certificates of a set.
	 * @param set the elements of the CertificateSet
	 * @throws ParseException if an element is no certificate
	 */
	public CertificateSet(Sequence set) throws ParseException {
		super(false);
		for (Asn1Object element : set) {
			if (element instanceof DERTaggedObject) {
				// attribute certificates keep their tag, so that they are encoded as they were read
				DERTaggedObject tagged = (DERTaggedObject) element;
				// The tagged content is read as a SEQUENCE (universal tag 16) and handed to
				// AltCertificateParser.
				certificates.add(new AltCertificateParser((Sequence) tagged.asImplicit(16)));
				addElement(tagged);
			} else {
				// Every untagged element must be a SEQUENCE; any other type fails this cast with
				// ClassCastException, not ParseException.
				X509Cert certificate = new X509Cert((Sequence) element);
				certificates.add(certificate);
				addElement(certificate);
			}
		}
	}

	/**
	 * Add a certificate; attribute certificates are added as version 2 attribute certificates [2].
	 * @param certificate the certificate
	 */
	public void addCertificate(CertificateBase certificate) {
		certificates.add(certificate);
		// Anything but an X509Cert is wrapped as tag [2], even if it was read with tag [1].
		addElement(certificate instanceof X509Cert ? certificate : new DERTaggedObject(certificate, 2, true));
	}

	/**
	 * @param index the index, 0-based
	 * @return the certificate
	 */
	public CertificateBase getCertificate(int index) {
		// Indices follow insertion order, which is also the order of the encoded elements.
		return certificates.get(index);
	}
}
