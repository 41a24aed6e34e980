package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

/**
 * A class for Eliptic Curve DSA signatures. It signs and verifies signatures
 * and tells until when ECDSA keys of a given size keep their evidence value.
 */
public final class EcdsaVerifier extends SignatureAlgorithm {

    /**
     * Rules ordered by ValidityRule.compareTo, i.e. by validUntil; stays null until
     * loadValidityRules runs, and getExpiryDate then falls back to its built-in table.
     */
    private static TreeSet<ValidityRule> validityRules;

    /**
     * The domain parameters of keys this verifier works with.
     */
    private EcCurve domainParams;

    /**
     * Cpnstructs an ECDSA verifier.
     * @param domainParams The domain parameters of the keys this verifeir will verify signatures of.
     */
    public EcdsaVerifier(EcCurve domainParams) {
        this.domainParams = domainParams;
    }

    /**
     * Verifies a signature over some data.
     * @param encodedSignature A sequence holding the two numbers r and s of the signature.
     * @param digest The digest value (byte[]) that is singed.
     * @param publicKey The public key the signature will be verified with.
     * @return True if the signature is valid with the given signature and the public key.
     */
    public boolean verify(Sequence encodedSignature, byte[] digest, EcParameters publicKey) throws ParseException {
        // Element 0 is r and element 1 is s; any other element type makes the cast throw
        // ClassCastException instead of returning false.
        BigInteger r = ((AsnInteger) encodedSignature.getElement(0)).toBigInteger();
        BigInteger s = ((AsnInteger) encodedSignature.getElement(1)).toBigInteger();
        return verifyRaw(r, s, digest, publicKey);
    }

    /**
     * Verifies a signature over some data.
     * @param r The first number of the signature as a big integer.
     * @param s The second number of the signature as a big integer.
     * @param hash The digest value (byte[]) that is singed.
     * @param publicKey The public key the signature will be verified with.
     * @return True if the signature is valid with the given signature and the public key.
     */
    public boolean verifyRaw(BigInteger r, BigInteger s, byte[] hash, EcParameters publicKey) throws ParseException {
        BigInteger order = domainParams.getOrder();

        // check whether r has the proper range
        if (r.compareTo(order) >= 0) {
            Logger.logError("r>n");
            return false;
        }
        if (r.compareTo(BigInteger.valueOf(1)) < 0) {
            Logger.logError("r<1");
            return false;
        }

        // check whether s has the proper range
        if (s.compareTo(order) >= 0) {
            Logger.logError("s>n");
            return false;
        }
        if (s.compareTo(BigInteger.valueOf(1)) < 0) {
            Logger.logError("s<1");
            return false;
        }

        // reduce hash if too long
        int orderBitLen = order.bitLength();
        byte[] reducedHash;
        // Only the leftmost orderBitLen bits of the hash are used, e.g. a 48-byte hash with a
        // 256-bit order keeps its first 32 bytes.
        if (orderBitLen >= 8 * hash.length) {
            reducedHash = hash;
        } else {
            reducedHash = ArrayUtils.truncate(hash, orderBitLen / 8);
            // When the order is not a whole number of bytes, truncating to bytes would keep too
            // few or too many bits, so this case fails rather than giving a wrong e.
            if (orderBitLen % 8 != 0) {
                throw new ParseException("The case where the bit length of the order of the base " +
                        "point is not an even multiple of 8 and the hash is longer is not implemented yet.", 0);
            }
        }
        // The signum of 1 reads the hash bytes as a non-negative big-endian number even when the
        // top bit is set.
        BigInteger e = new BigInteger(1, reducedHash);

        // calculate w
        if (s.gcd(order).compareTo(BigInteger.valueOf(1)) != 0) {
            Logger.logError("gcd(s,n)!=1");
            return false;
        }
        BigInteger w = s.modInverse(order);

        // calculate u_1
        BigInteger u1 = e.multiply(w).mod(order);

        // calculate u_2
        BigInteger u2 = r.multiply(w).mod(order);

        // calculate P_1 and verify that its x coordinate modulo the order equals r
        return domainParams.getGenerator().multiply(u1).add(publicKey.multiply(u2)).getX().mod(order).equals(r);
    }

    /**
     * Signs some data.
     * Both numbers r and s of the signature are brought to the byte length of the
     * field prime and concatenated.
     * @param privateKey The private key to use for the signature.
     * @param hash The data to sign. This should be the output of a cryptopgraphic
     * hash function.
     * @param sr A source of randomness to use in the signature algorithm.
     * @return The plain signature, r followed by s.
     */
    public byte[] sign(BigInteger privateKey, byte[] hash, Random sr) throws ParseException, IOException {
        // generate raw signature
        RawSignature rawSig = computeSignature(privateKey, hash, sr);

        // adjust length of r and s to the same fixed length
        byte[] buf = new byte[rawSig.getLength() << 1];
        // toFixedLength brings each BigInteger's minimal two's-complement bytes to the field
        // prime's byte length, so r occupies the first half and s the second.
        System.arraycopy(ArrayUtils.fitToLength(rawSig.getR().toByteArray(), rawSig.getLength()), 0, buf, 0, rawSig.getLength());
        System.arraycopy(ArrayUtils.fitToLength(rawSig.getS().toByteArray(), rawSig.getLength()), 0, buf, rawSig.getLength(), rawSig.getLength());

        return buf;
    }

    /**
     * Signs some data.
     * @param privateKey The private key to use for the signature.
     * @param hash The data to sign. This should be the output of a cryptopgraphic
     * hash function.
     * @param sr A source of randomness to use in the signature algorithm.
     * @return A sequence holding the two numbers r and s of the signature.
     */
    public Sequence signAsn1(BigInteger privateKey, byte[] hash, Random sr) throws ParseException {

        // generate raw signature
        RawSignature rawSig = computeSignature(privateKey, hash, sr);
        Sequence s = new Sequence(true);
        s.addElement(new AsnInteger(rawSig.getR()));
        s.addElement(new AsnInteger(rawSig.getS()));
        return s;
    }

    /**
     * Computes an EC-DSA signature. Caution: hashValue, r, and s may not have the same length,
     * if you output for instance the ASN.1 DER encoded signature directly.
     * @param privateKey The private key to use for the signature.
     * @param hash The data to sign. This should be the output of a cryptopgraphic
     * hash function.
     * @param sr A source of randomness to use in the signature algorithm.
     * @return The raw signature.
     */
    private final RawSignature computeSignature(BigInteger privateKey, byte[] hash, Random sr) throws ParseException {
        // declarations
        BigInteger order = domainParams.getOrder();

        // EC-DSA loop
        while (true) {

            // STEP 1
            EcPrivateKey kr = domainParams.generateKeyPair(sr);

            // STEP 2
            BigInteger r = kr.getPublicKey().getX().mod(order);
            // An r or s of 0 is not a valid signature, so the loop retries with a new k rather
            // than returning one.
            if (r.equals(BigInteger.ZERO)) {
                continue;
            }

            // STEP 3
            // reduce hash length if longer than bit length of order
            byte[] subArray;
            int orderBitLen = order.bitLength();
            // Truncates the hash to the order's byte length, the same way verifyRaw does, so both
            // sides compute the same e.
            if (hash.length > orderBitLen / 8) {
                if (orderBitLen % 8 != 0) {
                    throw new ParseException("Order of base point bit len is no multiple of 8", 0);
                }
                subArray = new byte[orderBitLen / 8];
                System.arraycopy(hash, 0, subArray, 0, orderBitLen / 8);
            } else {
                subArray = hash;
            }
            BigInteger hashConverted = new BigInteger(1, subArray);
            // This cannot fire after the truncation above: at most orderBitLen/8 bytes give at
            // most orderBitLen bits.
            if (hashConverted.bitLength() > order.bitLength()) {
                throw new ParseException("The hash (" + hashConverted.bitLength() + " bits) is " +
                        "longer then order of base point (" + order.bitLength() + ").", 0);
            }

            // STEP 4
            BigInteger s = kr.getPrivateValue().modInverse(order).multiply(hashConverted.add(r.multiply(privateKey))).mod(order);
            if (s.equals(BigInteger.ZERO)) {
                continue;
            }

            // STEP 5. The byte length of r and s in the plain signature is the byte length of the field prime.
            int intByteLen = (domainParams.getPrime().bitLength() + 7) / 8;

            return new RawSignature(r, s, intByteLen);
        }
    }

    /**
     * Converts a plain ECDSA signature to a DER encoded ASN.1 sequence.
     * @param sig The plain ECDSA signature to encode into an ASN.1 sequence.
     * @return The DER encoded sequence as byte array.
     */
    public static byte[] plainToDer(byte[] sig) throws ParseException {

        // check whether sig length is even
        int len = sig.length;
        if (len % 2 != 0) {
            throw new ParseException("The alleged ECDSA plain signature has an odd length.", 0);
        }

        // prefix zeroes if first byte >127
        len /= 2;
        // The plain halves are unsigned; a leading zero byte is added when the top bit is set so
        // the DER INTEGER stays positive. Only the first byte of each half is checked.
        byte[] rTemp = new byte[len + ((sig[0] & 0x80) > 0 ? 1 : 0)];
        System.arraycopy(sig, 0, rTemp, rTemp.length - len, len);
        byte[] sTemp = new byte[len + ((sig[len] & 0x80) > 0 ? 1 : 0)];
        System.arraycopy(sig, len, sTemp, sTemp.length - len, len);

        // convert to seq
        Sequence encodedSeq = new Sequence(true);
        encodedSeq.addElement(new AsnInteger(rTemp));
        encodedSeq.addElement(new AsnInteger(sTemp));
        return encodedSeq.getEncoded();
    }

    /**
     * Converts a DER encoded ASN.1 sequence signature to a plain ECDSA signature.
     * @param encodedSigByteArr The DER encoded ASN.1 sequence holding the signature.
     * @return The plain ECDSA signature.
     */
    public static byte[] derToPlain(byte[] encodedSigByteArr) throws ParseException {
        Sequence encodedSignature = (Sequence) DerParser.parseDer(encodedSigByteArr);
        // Leading zeros are stripped, so the shorter of r and s is padded with zero bytes
        // to the length of the longer one.
        byte[] r = ArrayUtils.stripLeadingZeros(((AsnInteger) encodedSignature.getElement(0)).
                toBigInteger().toByteArray());
        byte[] s = ArrayUtils.stripLeadingZeros(((AsnInteger) encodedSignature.getElement(1)).
                toBigInteger().toByteArray());
        int fixedLen = Math.max(r.length, s.length);
        r = padLeft(r, fixedLen);
        s = padLeft(s, fixedLen);
        if (r.length != s.length) {
            throw new ParseException("The coordinates of the X9.62 signature have a different length: " +
                    HexUtil.toHex(encodedSigByteArr), 0);
        }
        byte[] plainSig = new byte[r.length + s.length];
        System.arraycopy(r, 0, plainSig, 0, r.length);
        System.arraycopy(s, 0, plainSig, r.length, s.length);
        return plainSig;
    }

    private static byte[] padLeft(byte[] value, int length) {
        byte[] padded = new byte[length];
        System.arraycopy(value, 0, padded, length - value.length, value.length);
        return padded;
    }

    /**
     * Replaces any earlier rules. Each element needs integer Q and P children and a ValidUntil
     * child in yyyy-MM-dd form; the first bad element throws and leaves the rules loaded so far.
     */
    public static void loadValidityRules(XmlElement[] validRules) throws ParseException {

        // create list
        validityRules = new TreeSet<ValidityRule>();

        // parse catalog
        for (XmlElement validRule : validRules) {
            // parse Q
            XmlElement node = validRule.getChild("Q");
            if (null == node) {
                throw new ParseException("Parameter Q missing in ECDSA parameters in algorithm catalog", 0);
            }
            int qValue;
            try {
                qValue = Integer.parseInt(node.getTextContent());
            }
            catch(Exception e) {
                throw new ParseException("Parameter Q '" + node.getTextContent() + "' in ECDSA parameters " +
                        "in algorithm catalog is no integer.", 0);
            }

            // parse P
            node = validRule.getChild("P");
            if (null == node) {
                throw new ParseException("Parameter P missing in ECDSA parameters in algorithm catalog", 0);
            }
            int pValue;
            try {
                pValue = Integer.parseInt(node.getTextContent());
            }
            catch(Exception e) {
                throw new ParseException("Parameter P '" + node.getTextContent() + "' in ECDSA parameters " +
                        "in algorithm catalog is no integer.", 0);
            }

            // parse ValidUntil
            node = validRule.getChild("ValidUntil");
            if (null == node) {
                throw new ParseException("Parameter ValidUntil missing in ECDSA parameters in algorithm catalog", 0);
            }
            String validUntilStr = node.getTextContent();
            if (null == validUntilStr) {
                throw new ParseException("Parameter ValidUntil is empty in ECDSA parameters in algorithm catalog", 0);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date validUntil = null;
            try {
                validUntil = format.parse(validUntilStr);
            }
            catch(Exception e) {
                throw new ParseException("Parameter ValidUntil '" + validUntilStr + "' does not contain " +
                        "a date in ECDSA parameters in algorithm catalog: " + e.getMessage(), 0);
            }

            // store values
            Logger.logTrace("ECDSA with a minimum bit length of q=" + qValue + " and " +
                            "p=" + pValue + " will loose its evidence value for German qualified " +
                            "signatures at " + validUntil + ".");
            // Because the TreeSet compares only validUntil, a second rule with the same date is
            // dropped.
            validityRules.add(new ValidityRule(qValue, pValue, validUntil));
        }
    }

    @Override
    public String getName() {
        return "ECDSA";
    }

    @Override
    public String getType() {
        return CertificateMessages.getMessage(90000073);
    }

    @Override
    public int getCode() {
        return 6029;
    }

    @Override
    public Date getExpirationDate(int minQBits, int minPBits) {
        if (null != validityRules) {
            // Walks from the latest date down and returns the first rule whose minimum Q and P bit
            // lengths are both met, so the longest-lasting matching rule wins.
            Iterator<ValidityRule> iterator = validityRules.descendingIterator();
            while (iterator.hasNext()) {
                ValidityRule rule = iterator.next();
                if (minQBits >= rule.getMinQBits() && minPBits >= rule.getMinPBits()) {
                    return rule.getValidUntil();
                }
            }
        }
        // Built-in table for when no rules are loaded or none matches; below 160 q-bits, the 1700
        // date means the key has no evidence value.
        if (minQBits >= 250)
            return new GregorianCalendar(2031, 0, 1).getTime();
        if (minQBits >= 224)
            return new GregorianCalendar(2016, 0, 1).getTime();
        if (minQBits >= 180 && minPBits >= 192)
            return new GregorianCalendar(2010, 0, 1).getTime();
        if (minQBits >= 160)
            return new GregorianCalendar(2007, 0, 1).getTime();
        return new GregorianCalendar(1700, 0, 1).getTime();
    }

    /**
     * Objects of the private class stores the raw signature as generated by the sign
     * method, i.e. before embedding it into a DER encoded ASN.1 sequence.
     */
    class RawSignature {
        private BigInteger r;
        private BigInteger s;
        private int length;

        public RawSignature(BigInteger r, BigInteger s, int length) {
            this.r = r;
            this.s = s;
            this.length = length;
        }

        public BigInteger getR() {
            return r;
        }

        public BigInteger getS() {
            return s;
        }

        public int getLength() {
            return length;
        }
    }
}
