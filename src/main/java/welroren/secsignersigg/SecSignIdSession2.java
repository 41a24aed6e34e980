/*
 * Holds a user record for a session and converts it to and from an ASN sequence. The parsing
 * constructor reads five mandatory elements in fixed order: version, number, name, issuer and the
 * record's version field. It then reads tagged optional elements. toAsn writes the same order and
 * emits optional elements only for non-null fields, using the tags the parser maps back to the
 * same setters.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Objects;

/**
 * This class stores data for a session of a SecSignID at a service (user's
 * data).
 */
public class SecSignIdSession2 extends UserRecord {
    /**
     * Version of the ASN sequence of the session data.
     */
    private int version6 = 2 << 15;

    /**
     * Basic constructor, copies all basic data from the given userRecord object.
     */
    public SecSignIdSession2(UserRecord userRecord) {
        // Copies the eight shared fields. version6 keeps its default 2 << 15, that is 65536, which
        // is also the highest version the parser accepts.
        setNumber(userRecord.getNumber());
        setName(userRecord.getName());
        setIssuer(userRecord.getIssuer());
        setVersion(userRecord.getVersion());
        setSubject(userRecord.getSubject());
        setEmail(userRecord.getEmail());
        setPhone(userRecord.getPhone());
        setStatus(userRecord.getStatus());
    }

    /**
     * Constructor which converts from an ASN sequence to a
     * SecSignIDSession2.
     * 
     * @param serSignIdServiceSession2 The ASN sequence containing the session data.
     * @throws ParseException 
     */
    public SecSignIdSession2(Sequence serSignIdServiceSession2) throws ParseException {
        int n = 0;
        // Only emptiness is checked up front. Each later mandatory element is read by position
        // without a size check.
        if (serSignIdServiceSession2.size() < 1) {
            throw new ParseException("SecSignIDSession has no elements.", 0);
        }
        Asn1Object asnSequenceVersionNumber = serSignIdServiceSession2.getElement(n++);
        if (asnSequenceVersionNumber instanceof AsnInteger) {
            version6 = ((AsnInteger) asnSequenceVersionNumber).toBigInteger().intValue();
            // Versions up to 65536 parse, so 65537 is rejected. A smaller value is kept in
            // version6, so toAsn writes it back unchanged.
            if (version6 > 2 << 15) {
                // Version check; take care when increasing!
                throw new ParseException("The version of this user info ASN sequence is too new (" + version6 + ")!", 0);
            }

        } else {
            throw new ParseException("The first parameter 'asnSequenceVersionNumber' of SecSignIDSession is not of type ASNInteger", 0);
        }

        Asn1Object username = serSignIdServiceSession2.getElement(n++);
        if (username instanceof AsnInteger) {
            // BigInteger.longValue keeps only the low 64 bits, so a wider encoded number is
            // truncated rather than rejected.
            setNumber(((AsnInteger) username).toBigInteger().longValue());
        } else {
            throw new ParseException("The parameter 'serviceID' of SecSignIDSession is not of type ASNInteger", 0);
        }

        Asn1Object sessionID = serSignIdServiceSession2.getElement(n++);
        if (sessionID instanceof TeletexString) {
            setName(sessionID.toString());
        } else {
            throw new ParseException("The parameter 'sessionID' of SecSignIDSession is not of type ASNUTF8String", 0);
        }

        Asn1Object secSignID = serSignIdServiceSession2.getElement(n++);
        if (secSignID instanceof TeletexString) {
            setIssuer(secSignID.toString());
        } else {
            throw new ParseException("The parameter 'secSignID' of SecSignIDSession is not of type ASNUTF8String", 0);
        }

        Asn1Object lastUseTime = serSignIdServiceSession2.getElement(n++);
        if (lastUseTime instanceof AsnInteger) {
            setVersion(((AsnInteger) lastUseTime).toBigInteger().longValue());
        } else {
            throw new ParseException(
                "The parameter 'lastUseTime' of SecSignIDSession is not of type ASNInteger", 0);
        }

        // Here start the optional parts.
        for (int i = n; i < serSignIdServiceSession2.size(); i++) {
            // Optional elements may come in any order, and each tag number picks the setter. A
            // repeated tag overwrites the earlier value.
            Asn1Object optParam = serSignIdServiceSession2.getElement(i);
            if (optParam instanceof DERTaggedObject) {
                DERTaggedObject optTaggedParam = ((DERTaggedObject)optParam);
                switch (optTaggedParam.getTagNumber()) {
                case 1:
                    setSubject(optTaggedParam.asImplicit(20).toString());
                    break;
                case 2:
                    setEmail(optTaggedParam.asImplicit(20).toString());
                    break;
                case 4:
                    setPhone(optTaggedParam.asImplicit(20).toString());
                    break;
                case 3:
                    // Tag 3 holds the status as an integer narrowed with intValue; the other known
                    // tags hold strings.
                    setStatus(((AsnInteger) optTaggedParam
                        .asImplicit(2)).toBigInteger()
                        .intValue());
                    break;
                default:
                    // Unknown tags and untagged elements are logged and skipped instead of failing
                    // the parse, so extra elements do not stop loading.
                    Logger.logError("Object with unknown tag (" 
                        + optTaggedParam.getTagNumber() + ") found in PersonalUserData.");
                }
            } else {
                Logger.logError("Parameter is not of type ASNTaggedObject in PersonalUserData.");
            }
        }
    }

    /**
     * @return Session data as ASN sequence.
     */
    public Sequence toAsn() {
        String clientName = getName();
        // Name and issuer are mandatory elements. requireNonNull throws NullPointerException with
        // these messages before any encoding starts.
        Objects.requireNonNull(clientName, "Cannot encode null ID of SecSign ID session.");
        String serverName = getIssuer();
        Objects.requireNonNull(serverName, "Cannot encode null SecSign ID of session.");
        
        Sequence userSession = new Sequence(true);

        userSession.addElement(new AsnInteger(BigInteger.valueOf(version6)));
        userSession.addElement(new AsnInteger(BigInteger.valueOf(getNumber())));
        userSession.addElement(new TeletexString(clientName));
        userSession.addElement(new TeletexString(serverName));
        userSession.addElement(new AsnInteger(BigInteger.valueOf(getVersion())));
        // Optional fields are written in tag order 1, 2, 4, 3. The parser does not depend on this
        // order.
        if (getSubject() != null) {
            userSession.addElement(new DERTaggedObject(new TeletexString(getSubject()), 1, true));
        }
        if (getEmail() != null) {
            userSession.addElement(new DERTaggedObject(new TeletexString(getEmail()), 2, true));
        }
        if (getPhone() != null) {
            userSession.addElement(new DERTaggedObject(new TeletexString(getPhone()), 4, true));
        }
        if (getStatus() != null) {
            userSession.addElement(new DERTaggedObject(
                    new AsnInteger(BigInteger.valueOf(getStatus())), 3, true));
        }
        return userSession;
    }

}
