/*
 * Holds an ATS hash index attribute, either parsed from a DER attribute value set or built from a
 * hash algorithm and three lists of hash values. Both constructors leave hashIndexSequence holding
 * one SEQUENCE: an AlgorithmIdentifier, then three SEQUENCEs of OCTET STRINGs for certificate,
 * CRL/OCSP and unsigned attribute hashes, in that order. The parsing constructor picks the
 * attribute OID from its v2 flag, while the building one always uses the version 2 OID. The
 * getters return the stored arrays themselves.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * An ASN.1 type defining an ATS hash index attribute.
 */
public class AtsHashIndexAttribute
  extends CmsAttribute {

  /**
   * The hash algorithm.
   */
  private HashAlgorithm hashAlgorithm;

  /**
   * The value hashes.
   */
  private byte[][] certificateHashes;
  private byte[][] crlHashes;
  private byte[][] unsignedAttrHashes;

  /**
   * The inner ATSHashIndex SEQUENCE, which is the only element of the attribute value set;
   * getEncodedHashIndex encodes just this part.
   */
  private Sequence hashIndexSequence;

    /**
     * True when the attribute type is the version 2 OID; the building constructor always sets it.
     */
    private boolean v2;// ObjectIdentifier ATS_HASH_INDEX_V2

  /**
   * Parses an ATS hash index attribute.
   *
   * @param attrVals an content
   * @param v2 ATS_HASH_INDEX version 2
   * @throws ParseException if the first element is an unexpected type.
   * @throws DetailedParseException if the hash algorithm cannot be resolved.
   */
  public AtsHashIndexAttribute(final Sequence attrVals, final boolean v2)
    throws ParseException, DetailedParseException {

    // The v2 flag chooses between the two hash index OIDs before any content is checked.
    super(ObjectIdentifier.fromDer(v2 ? ObjectIdentifier.OID_0_4_0_19122_1_4 : ObjectIdentifier.ATS_HASH_INDEX), // atsHashIndexSet
      attrVals);

    this.v2 = v2;

    // A value set with zero or several elements is rejected; only a single ATSHashIndex value is
    // parsed.
    if (attrVals.size() != 1) {
      Logger.logError("atsHashIndexSet = " + attrVals);
      throw new ParseException("ATSHashIndexV3 attribute shall have only one value.", 0);
    }

    // Positions are fixed: 0 is the algorithm, and 1, 2 and 3 are the certificate, CRL and
    // unsigned attribute hash lists. A different type at any position fails the cast.
    final Sequence atsHashIndex = (Sequence) attrVals.getElement(0);
    this.hashIndexSequence = atsHashIndex;
    this.hashAlgorithm = DigestFactory.forOid(
      (new AlgorithmIdentifier((Sequence) atsHashIndex.getElement(0))).getAlgorithm());
    this.certificateHashes = parseHashList((Sequence) atsHashIndex.getElement(1));
    this.crlHashes = parseHashList((Sequence) atsHashIndex.getElement(2));
    this.unsignedAttrHashes = parseHashList((Sequence) atsHashIndex.getElement(3));
  }

  /**
   * Creates a hash index.
   *
   * @param hashAlgorithm hash algorithm
   * @param certificateHashes certificate hashes
   * @param crlHashes CRL hashes
   * @param unsignedAttrHashes unsigned attribute hashes
   */
  public AtsHashIndexAttribute(final HashAlgorithm hashAlgorithm,
    final byte[][] certificateHashes,
    final byte[][] crlHashes,
    final byte[][] unsignedAttrHashes) {

    super(ObjectIdentifier.fromDer(
        ObjectIdentifier.
          OID_0_4_0_19122_1_4));

    if (null == certificateHashes) {
      throw new NullPointerException("certificatesHashIndex are null in AtsHashIndex");
    }
    if (null == crlHashes) {
      throw new NullPointerException("crlsHashIndex are null in AtsHashIndex");
    }
    if (null == unsignedAttrHashes) {
      throw new NullPointerException("unsignedAttrValuesHashIndex are null in AtsHashIndex");
    }

    this.hashAlgorithm = hashAlgorithm;
    this.certificateHashes = certificateHashes;
    this.crlHashes = crlHashes;
    this.unsignedAttrHashes = unsignedAttrHashes;

    // Objects built here always carry the version 2 OID, so isVersion2 returns true for them.
    this.v2 = true;

    // ATSHashIndex
    final Sequence attrVal = getAttributeValues();

    this.hashIndexSequence = new Sequence(true); // prevent optimizing
    attrVal.addElement(hashIndexSequence);

    this.hashIndexSequence.addElement(
      new AlgorithmIdentifier(
        hashAlgorithm.getOid(),
        AsnNull.INSTANCE));

    // Readers take the lists by position, so the certificate, CRL and unsigned attribute order
    // must stay as written.
    this.hashIndexSequence.addElement(hashesToSequence(certificateHashes));
    this.hashIndexSequence.addElement(hashesToSequence(crlHashes));
    this.hashIndexSequence.addElement(hashesToSequence(unsignedAttrHashes));

  }

  /**
   * Turns a SEQUENCE of OCTET STRINGs into their raw values, one row per element in order. An
   * empty SEQUENCE yields a zero-length array, and a read failure becomes a ParseException that
   * names the list.
   */
  private static byte[][] parseHashList(final Sequence hashList) throws ParseException {
    final byte[][] hashArray = new byte[hashList.size()][];
    for (int h = 0; h < hashList.size(); ++h) {
      try {
        final OctetString hash =
          (OctetString) hashList.getElement(
            h);
        hashArray[h] = hash.getValue();
      } catch (IOException e) {
        throw new ParseException("Cannot read hash list in ATSHashIndexV3 from sequence " + hashList + ": " + e.getMessage(), 0);
      }
    }
    return hashArray;
  }

  /**
   * Wraps each hash as an OCTET STRING in input order. For example, two 32-byte hashes give a
   * SEQUENCE of two 32-byte OCTET STRINGs, and an empty array gives an empty SEQUENCE.
   */
  private static Sequence hashesToSequence(final byte[][] hashes) {
    final Sequence hashIndexEntries = new Sequence(true); // prevent optimizing
    for (final byte[] hash : hashes) {
      hashIndexEntries.addElement(
        new OctetString(hash));
    }
    return hashIndexEntries;
  }

  /**
   * @return value
   */
  public HashAlgorithm getHashAlgorithm() {
    return this.hashAlgorithm;
  }

  /**
   * @return value
   */
  public byte[][] getCertificateHashes() {
    return this.certificateHashes;
  }

  /**
   * @return value
   */
  public byte[][] getCrlHashes() {
    return this.crlHashes;
  }

  /**
   * @return value
   */
  public byte[][] getUnsignedAttrHashes() {
    return this.unsignedAttrHashes;
  }

  /**
   * Encodes only the inner ATSHashIndex SEQUENCE, not the attribute type or the value set around
   * it.
   */
  public byte[] getEncodedHashIndex() {
    return hashIndexSequence.getEncoded();
  }

  final boolean isVersion2() {
    return this.v2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(final String indent, final boolean indentRest) {

    final String indent2 = indent + "    ";
    final String indent3 = indent + "        ";

    final StringBuilder sb = new StringBuilder();

    if (indentRest) {
      sb.append(indent);
    }

    sb.append("{\n");

    sb.append(
      this.getAttributeType().toIndentedString(indent2, true) + '\n');

    // Each hash list prints as a braced block with one hex line per hash, indented one level
    // deeper than its heading.
    sb.append(indent2 + "hash algorithm=" + this.hashAlgorithm.getDigestName() + "\n");
    sb.append(indent2 + "certificate hashes\n");
    sb.append(indent2 + "{\n");
    for (final byte[] hash : certificateHashes) {
      sb.append(indent3 + HexUtil.toHex(hash) + "\n");
    }
    sb.append(indent2 + "}\n");
    sb.append(indent2 + "CRL and OCSP hashes\n");
    sb.append(indent2 + "{\n");
    for (final byte[] hash : crlHashes) {
      sb.append(indent3 + HexUtil.toHex(hash) + "\n");
    }
    sb.append(indent2 + "}\n");
    sb.append(indent2 + "unsigned attribute hashes\n");
    sb.append(indent2 + "{\n");
    for (final byte[] hash : unsignedAttrHashes) {
      sb.append(indent3 + HexUtil.toHex(hash) + "\n");
    }
    sb.append(indent2 + "}\n");

    sb.append(indent + "}");

    return sb.toString();
  }

}
