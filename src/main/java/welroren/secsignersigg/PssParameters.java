/*
 * Parses and re-encodes the RSASSA-PSS parameter sequence. The parsing constructor walks the
 * context-tagged elements and fills in defaults for absent ones. It accepts only MGF1 over the
 * same hash and a trailer of 1, and can also check the hash against a caller's OID. The other
 * constructor takes the hash and salt length directly. Every encoding method rebuilds a fresh
 * sequence through toSequence, which leaves out fields equal to their defaults, so the object
 * keeps only the hash OID, the salt length and two flags recording whether the parsed input
 * carried explicit NULL parameters.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class PssParameters extends Asn1Object implements AsnMarker {

	/**
	 * Stays 20 when the parsed parameters omit tag 2, and toSequence omits it again while it is
	 * still 20.
	 */
	private int saltLength = 20;
	private ObjectIdentifier hashAlgorithm;

	/**
	 * Set when the parsed hash AlgorithmIdentifier had parameters, so re-encoding writes an
	 * explicit NULL there instead of leaving them out.
	 */
	private boolean hashParamsPresent;
	/**
	 * True only when the parsed MGF1 parameters held a second element, a NULL after the hash OID;
	 * re-encoding then writes that NULL back.
	 */
	private boolean maskParamsNull;

	public PssParameters(ObjectIdentifier hashAlgorithm, int saltLength) {
		this.hashAlgorithm = hashAlgorithm;
		this.saltLength = saltLength;
	}

	/**
	 * A null rsaSsaPssHashAlgo skips the cross-check against the caller's hash OID.
	 */
	public PssParameters(Sequence seq, ObjectIdentifier rsaSsaPssHashAlgo) throws ParseException {
		// These are the defaults; each tagged element present overwrites its own value, and absent
		// ones keep them.
		hashAlgorithm = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_26);
		ObjectIdentifier maskAlgorithmId = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_8);
		ObjectIdentifier maskHashAlgorithmId = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_26);
		int trailerField = 1;
		for (int i = 0; i < seq.size(); i++) {
			// Every element is cast to a tagged object, so an untagged element fails with
			// ClassCastException rather than ParseException.
			DERTaggedObject tObj = (DERTaggedObject) seq.getElement(i);
			int tagNo = tObj.getTagNumber();
			Asn1Object obj = tObj.asExplicit();
			switch (tagNo) {
				case 0: { // hashAlgorithm [0] HashAlgorithmIdentifier DEFAULT sha1Identifier
					AlgorithmIdentifier hashAid = new AlgorithmIdentifier((Sequence) obj);
					hashAlgorithm = hashAid.getAlgorithm();
					hashParamsPresent = hashAid.getParameters() != null;
					break;
				}
				case 1: { // [1] MaskGenAlgorithm DEFAULT mgf1SHA1Identifier,
					AlgorithmIdentifier maskAlgorithm = new AlgorithmIdentifier((Sequence) obj);
					maskAlgorithmId = maskAlgorithm.getAlgorithm();
					Sequence mgSeq = (Sequence) maskAlgorithm.getParameters();
					// One element means only the hash OID; two allow a trailing NULL, which is
					// recorded so it survives re-encoding.
					if (mgSeq.size() == 1) {
					} else if (mgSeq.size() == 2) {
						if (!(mgSeq.getElement(1) instanceof AsnNull)) {
							throw new ParseException("The 2nd. PSS mask generation function's parameter needs to be null. " + mgSeq, 0);
						}
						maskParamsNull = true;
					} else {
						throw new ParseException("The PSS mask generation function needs to have exactly 1 or 2 parameters, not " + mgSeq.size(),
								0);
					}
					// The first MGF1 parameter is the hash MGF1 uses; after the loop it must equal
					// the PSS hash.
					maskHashAlgorithmId = (ObjectIdentifier) mgSeq.getElement(0);
					break;
				}
				case 2: { // saltLength [2] INTEGER DEFAULT 20
					saltLength = ((AsnInteger) obj).toBigInteger().intValue();
					break;
				}
				case 3: { // trailerField [3] INTEGER DEFAULT 1
					trailerField = ((AsnInteger) obj).toBigInteger().intValue();
					break;
				}
				default:
					throw new ParseException("RSASSA-PSS-params contain unknown tag " + tagNo, 0);
			}
		}
		// The checks run after all tags are read so that defaults take part. For example, an empty
		// sequence yields the default hash with MGF1 over that same default and passes.
		if ((null != rsaSsaPssHashAlgo) && !hashAlgorithm.equals(rsaSsaPssHashAlgo)) {
			throw new ParseException(
					"The SignerInfo's hash algorithm " + rsaSsaPssHashAlgo + " does not match the PSS hash algorithm " + hashAlgorithm + ".", 0);
		}
		if (!maskAlgorithmId.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_8)) {
			throw new ParseException("The PSS mask generation function " + maskAlgorithmId + " is not supported. Only MGF1 is supported.", 0);
		}
		if (!maskHashAlgorithmId.equals(hashAlgorithm)) {
			throw new ParseException(
					"The PSS MGF1 hash algorithm " + maskHashAlgorithmId + " does not match the PSS hash algorithm " + hashAlgorithm + ".", 0);
		}
		if (trailerField != 1) {
			throw new ParseException("The PSS trailer is not 1 but " + trailerField, 0);
		}
	}

	public ObjectIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	public int getSaltLength() {
		return saltLength;
	}

	private final Sequence toSequence() {
		Sequence seq = new Sequence(true);
		// Default fields are omitted, so an instance with the default hash and salt 20 encodes as
		// an empty sequence.
		if (!hashAlgorithm.matchesDer(ObjectIdentifier.OID_1_3_14_3_2_26)) {
			AlgorithmIdentifier hashAid = new AlgorithmIdentifier(hashAlgorithm, hashParamsPresent ? AsnNull.INSTANCE : null);
			seq.addElement(new DERTaggedObject(hashAid, 0, false)); // hashAlgorithm [0] HashAlgorithmIdentifier
		}
		// MGF1 is written only for a non-default hash and always over that same hash, which the
		// parser accepts. No trailer field is written; the parser only accepts its default of 1.
		if (!hashAlgorithm.matchesDer(ObjectIdentifier.OID_1_3_14_3_2_26)) {
			Sequence pssHashAlgParams = new Sequence(true);
			pssHashAlgParams.addElement(hashAlgorithm);
			if (maskParamsNull) {
				pssHashAlgParams.addElement(AsnNull.INSTANCE);
			}
			AlgorithmIdentifier mgf1Aid = new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_8), pssHashAlgParams);
			seq.addElement(new DERTaggedObject(mgf1Aid, 1, false)); // MaskGenAlgorithm
		}
		if (saltLength != 20) {
			seq.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(saltLength)), 2, false)); // saltLength
		}
		return seq;
	}

	@Override
	public byte[] getContent() {
		// Each call rebuilds the sequence, so every length and encoding reflects the current
		// fields, at the cost of repeated work.
		return this.toSequence().getContent();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		this.toSequence().encodeTo(out);
	}

	@Override
	public long getContentLength() {
		return this.toSequence().getContentLength();
	}

	@Override
	public long getEncodedLength() {
		return this.toSequence().getEncodedLength();
	}

	@Override
	public String toIndentedString(String indent, boolean withEmptyLine) throws ParseException {
		return this.toSequence().toIndentedString(indent, withEmptyLine);
	}
}
