/*
 * Holds a distinguished name as an ordered list of RDN sequences, each a group of (OID, value)
 * attribute sequences. Parsing from a Sequence fills that list, an escaped readable string, one
 * field per known attribute, and a map from OID bytes to the text of every value. Setters edit the
 * RDN list in place or append a new RDN, then extend the map. Encoding, lengths, ordering and
 * matching are rebuilt from the RDN list on each call, while the readable string comes only from
 * parsing and the display methods read the fields.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DistinguishedName extends Asn1Object implements Comparable<DistinguishedName>, AsnMarker {
    /**
     * Set only by parseRdns. It stays null for names made with the no-argument constructor, and no
     * setter refreshes it.
     */
    private String rdnString;
    /**
     * RDNs in encoded order; this list is the source for encoding, formatting and matching.
     */
    private List<Sequence> rdns;
    /**
     * Keyed by OID content bytes. Each list grows in indexing order and is never cleared, so a
     * setter adds its value after the parsed ones instead of replacing them.
     */
    private TreeMap<ByteKey, Collection<String>> attributeMap = new TreeMap<>();
    
    /**
     * Every CN value in the order parseRdns meets them, which runs from the last RDN back to the
     * first; setCommonName replaces the list with a single entry.
     */
    private List<Asn1Object> commonNames = new ArrayList<>();
    /**
     * Each single-value field keeps the value parseRdns saw last. Because it walks the RDNs from
     * last to first, a repeated attribute ends up holding the value from its earliest RDN, and
     * within one RDN the later attribute wins.
     */
    private Asn1Object country;
    private Asn1Object locality;
    private Asn1Object state;
    private Asn1Object street;
    private Asn1Object organization;
    
    /**
     * Filled in parse order like commonNames, so index 0, which the getter returns, comes from the
     * last RDN that carries an OU.
     */
    private List<Asn1Object> organizationalUnits = new ArrayList<>();
    private Asn1Object emailAddress;
    private Asn1Object userId;
    private Asn1Object title;
    private Asn1Object serialNumber;
    private Asn1Object pseudonym;
    private Asn1Object initials;
    private Asn1Object challengePassword;
    private Asn1Object unstructuredName;
    
    public DistinguishedName(Sequence seq) {
        parseRdns(seq);
    }
    
    public DistinguishedName() {
        rdns = new ArrayList<>();
    }
        
    /**
     * Walks the RDNs from last to first, so the readable string lists them in reverse, while
     * rdns.add(0, ...) keeps the list itself in encoded order. Example: RDNs [C=X][O=Y][CN=Z] give
     * rdnString CN=Z,O=Y,C=X. An element that is not a Sequence, or a first attribute element that
     * is not an ObjectIdentifier, throws ClassCastException.
     */
    private final void parseRdns(Sequence seq) {
        commonNames = new ArrayList<>();
        rdns = new ArrayList<>(seq.size());
        StringBuilder t = new StringBuilder();
        for(int i = seq.size() - 1; i >= 0; i--) {
            Sequence rdn = (Sequence)seq.getElement(i);
            rdns.add(0, rdn);
            for(int k = 0; k < rdn.size(); k++) {
                // Attributes of one multi-valued RDN are joined with '+'.
                if(k > 0) {
                    t.append('+');
                }
                Sequence attribute = (Sequence)rdn.getElement(k);
                ObjectIdentifier oid = (ObjectIdentifier)attribute.getElement( 0);
                Asn1Object value = attribute.getElement( 1);
                // Every attribute is indexed, including those with no field.
                indexAttribute(oid.getContent(), value);
                // The dotted OID is the label unless a branch below assigns a short one;
                // attributes such as ATTR_USER_ID or ATTR_TITLE are stored in fields but keep the
                // dotted label.
                String title = oid.toDotString();
                if(oid.matchesDer(ObjectIdentifier.ATTR_CN)) {
                    commonNames.add(value);
                    title = "CN";
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_C)) {
                    country = value;
                    title = "C";
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_L)) {
                    locality = value;
                    title = "L";
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_ST)) {
                    state = value;
                    title = "ST";
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_STREET)) {
                    street = value;
                    title = "STREET";
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_ORGANIZATION)) {
                    organization = value;
                    title = "O";
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_ORG_UNIT)) {
                    organizationalUnits.add(value);
                    title = "OU";
                } else if(oid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_1)) {
                    emailAddress = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_USER_ID)) {
                    userId = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_SERIAL_NUMBER)) {
                    serialNumber = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_TITLE)) {
                    this.title = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_PSEUDONYM)) {
                    pseudonym = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_INITIALS)) {
                    initials = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_UNSTRUCTURED_NAME)) {
                    unstructuredName = value;
                } else if(oid.matchesDer(ObjectIdentifier.ATTR_CHALLENGE_PASSWORD)) {
                    challengePassword = value;
                }
                t.append(title);
                t.append('=');
                t.append(escapeValue(value.toString()));
            }
            // A comma follows every RDN except the one at index 0, which is written last.
            if(i != 0) {
                t.append(',');
            } 
        }
        rdnString = t.toString();
    }
    
    /**
     * Escapes the first group of characters as a backslash plus the character, and the second
     * group as a backslash plus two lowercase hex digits. Examples: a,b becomes a\,b and x=y
     * becomes x\3dy.
     */
    private static String escapeValue(String s) {
        StringBuilder b = new StringBuilder();
        int len = s.length();
        for(int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            // && binds tighter than ||, so '#' is escaped only at the start and a space only at
            // the start or end.
            if(ch == ',' || ch == '+' || ch == '"' || ch == '\\' || ch == '<' ||
                    ch == '>' || ch == ';' || ch == '#' && i == 0 || ch == ' ' &&
                    (i == 0 || i == len - 1)) {
                b.append('\\');
                b.append(ch);
            } else if(ch == '\n' || ch == '&' || ch == '(' || ch == ')' || 
                    ch == '~' || ch == '*' || ch == '=' || ch == '/') {
                b.append('\\');
                String t = Integer.toHexString(ch);
                // A newline's hex form is the single digit a, so it is padded to 0a.
                if(t.length() < 2) {
                    t = "0" + t;
                }
                b.append(t);
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }
    
    /**
     * Builds a one-attribute RDN: a Sequence(false) holding a Sequence(true) of the OID followed
     * by the value.
     */
    private static Sequence newRdn(byte[] oidDer, Asn1Object value) {
        Sequence rdn = new Sequence(false);
        Sequence attribute = new Sequence(true);
        rdn.addElement(attribute);
        attribute.addElement(ObjectIdentifier.fromDer(oidDer));
        attribute.addElement(value);
        return rdn;
    }
    
    /**
     * Every attribute with the given OID across all RDNs, in encoded order; the list is empty if
     * there is none.
     */
    private static List<Sequence> findAll(List<Sequence> rdns, byte[] oidDer) {
        List<Sequence> all = new ArrayList<>();
        for(Sequence rdn: rdns) {
            for(int i = 0; i < rdn.size(); i++) {
                Sequence attribute = (Sequence)rdn.getElement(i);
                ObjectIdentifier oid = (ObjectIdentifier)attribute.getElement( 0);
                if(oid.matchesDer(oidDer)) {
                    all.add(attribute);
                }
            }
        }
        return all;
    }
    
    /**
     * The first attribute with the given OID in encoded order, or null.
     */
    private static Sequence findFirst(List<Sequence> rdns, byte[] oidDer) {
        for(Sequence rdn: rdns) {
            for(int i = 0; i < rdn.size(); i++) {
                Sequence attribute = (Sequence)rdn.getElement(i);
                ObjectIdentifier oid = (ObjectIdentifier)attribute.getElement( 0);
                if(oid.matchesDer(oidDer)) {
                    return attribute;
                }
            }
        }
        return null;
    }
    
    /**
     * Replaces element 1 (the value) of the first attribute with this OID, or appends a new
     * single-attribute RDN at the end. Later attributes with the same OID are left as they are.
     * The map entry is always extended, and rdnString stays unchanged.
     */
    private final void addAttribute(byte[] oidDer, Asn1Object value) {
        Sequence sequence = findFirst(rdns, oidDer);
        if(sequence != null) {
            sequence.setElement(value, 1);
        } else {
            Sequence rdn = newRdn(oidDer, value);
            rdns.add(rdn);
        }
        indexAttribute(oidDer, value);
    }
    
    /**
     * Wraps the current RDNs in a new Sequence on every call, so encodings follow setter changes.
     */
    private Sequence buildSequence() {
        Sequence seq = new Sequence(true);
        for(Sequence rdn: rdns) {
            seq.addElement(rdn);
        }
        return seq;
    }
    
    /**
     * Returns null with no CN and the sole value with one. Otherwise it joins all values with
     * commas in commonNames order, so CNs A and B give A,B.
     */
    public String getCommonName() {
        int sz = commonNames.size();
        if(sz < 1) {
            return null;
        } else if(sz == 1) {
            return commonNames.get(0).toString();
        } else {
            StringBuilder buf = new StringBuilder();
            for(Asn1Object x: commonNames) {
                if(buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(x.toString());
            }
            return buf.toString();
        }
    }
    
    /**
     * Replaces the reported CN list with one TeletexString and writes it into rdns through
     * addAttribute.
     */
    public void setCommonName(String name) {
        commonNames = new ArrayList<>();
        Asn1Object att = new TeletexString(name);
        commonNames.add(att);
        addAttribute(ObjectIdentifier.ATTR_CN, att);
    }
    
    /**
     * Given name, surname and postal code have no fields; they read the last indexed value from
     * attributeMap, so after a setter they return the new value.
     */
    public String getGivenName() {
        return getAttributeValue(ObjectIdentifier.ATTR_GIVEN_NAME);
    }
    
    public void setGivenName(String name) {
        addAttribute(ObjectIdentifier.ATTR_GIVEN_NAME, new TeletexString(name));
    }
    
    public String getSurname() {
        return getAttributeValue(ObjectIdentifier.ATTR_SURNAME);
    }
    
    public void setSurname(String name) {
        addAttribute(ObjectIdentifier.ATTR_SURNAME, new TeletexString(name));
    }
    
    public String getPostalCode() {
        return getAttributeValue(ObjectIdentifier.ATTR_POSTAL_CODE);
    }
    
    public void setPostalCode(String name) {
        addAttribute(ObjectIdentifier.ATTR_POSTAL_CODE, new TeletexString(name));
    }
    
    /**
     * The last value indexed for an attribute, like the fields that keep the last one parsed, or
     * null if the name has no such attribute.
     */
    private String getAttributeValue(byte[] oidDer) {
        Collection<String> values = attributeMap.get(new ByteKey(oidDer));
        String last = null;
        if (null != values) {
            for (String value : values) {
                last = value;
            }
        }
        return last;
    }
    
    public String getCountry() {
        return null != country? country.toString(): null;
    }
    
    /**
     * Like the other single-value setters, this updates both the field read by the display methods
     * and the RDN list used for encoding.
     */
    public void setCountry(String name) {
        country = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_C, country);
    }
    
    public String getLocality() {
        return null != locality? locality.toString(): null;
    }
    
    public void setLocality(String name) {
        locality = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_L, locality);
    }
    
    public String getState() {
        return null != state? state.toString(): null;
    }
    
    public void setState(String name) {
        state = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_ST, state);
    }
    
    public String getStreet() {
        return null != street? street.toString(): null;
    }
    
    public void setStreet(String name) {
        street = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_STREET, street);
    }
    
    public String getOrganization() {
        return null != organization? organization.toString(): null;
    }
    
    public void setOrganization(String name) {
        organization = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_ORGANIZATION, organization);
    }
    
    public String getOrganizationalUnit() {
        return organizationalUnits.isEmpty()? null: organizationalUnits.get(0).toString();
    }
    
    /**
     * Inserts the new unit at index 0, so the getter returns it and only that unit is written to
     * rdns. An empty list first gets a "" entry that is never encoded. Example: starting empty,
     * setting X gives [X, ""], and then setting Y gives [Y, X, ""].
     */
    public void setOrganizationalUnit(String name) {
        if (organizationalUnits.isEmpty()) {
            organizationalUnits.add(new TeletexString(""));
        }
        organizationalUnits.add(0, new TeletexString(name));
        addAttribute(ObjectIdentifier.ATTR_ORG_UNIT, organizationalUnits.get(0));
    }
    
    public String getEmailAddress() {
        return null != emailAddress? emailAddress.toString(): null;
    }
    
    public void setEmailAddress(String name) {
        emailAddress = new TeletexString(name);
        addAttribute(ObjectIdentifier.OID_1_2_840_113549_1_9_1, emailAddress);
    }
    
    public String getUserId() {
        return null != userId? userId.toString(): null;
    }
    
    public void setUserId(String name) {
        userId = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_USER_ID, userId);
    }
    
    public String getSerialNumber() {
        return null != serialNumber? serialNumber.toString(): null;
    }
    
    public void setSerialNumber(String name) {
        serialNumber = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_SERIAL_NUMBER, serialNumber);
    }
    
    public String getTitle() {
        return null != title? title.toString(): null;
    }
    
    public void setTitle(String name) {
        title = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_TITLE, title);
    }
    
    public String getPseudonym() {
        return null != pseudonym? pseudonym.toString(): null;
    }
    
    public void setPseudonym(String name) {
        pseudonym = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_PSEUDONYM, pseudonym);
    }

    public String getInitials() {
        return null != initials? initials.toString(): null;
    }
    
    public void setInitials(String name) {
        initials = new TeletexString(name);
        addAttribute(ObjectIdentifier.ATTR_INITIALS, initials);
    }
    
    public String getUnstructuredName() {
        return null != unstructuredName? unstructuredName.toString(): null;
    }
    
    public String getChallengePassword() {
        return null != challengePassword? challengePassword.toString(): null;
    }

    /**
     * Returns the live map, so changes made by a caller show up in later getters.
     */
    public NavigableMap<ByteKey, Collection<String>> getAttributeMap() {
        return attributeMap;
    }
    
    public String getRdnString() {
        return rdnString;
    }
    
    /**
     * Starts with the initials. It then adds the title and serial number when both exist,
     * otherwise the CN with a leading copy of the initials cut off and trimmed by
     * StringUtil.trimSpaces. Returns null if none of these is present. Example: title Dr and
     * serial 42 without initials give "Dr 42".
     */
    public String toShortString() {
        int matched = 0;
        StringBuilder builder = new StringBuilder();
        String limit = null;
        if(initials != null) {
            limit = initials.toString();
            builder.append(initials);
            matched++;
        }
        if(title != null && serialNumber != null) {
            if(matched > 0) {
                builder.append(" ");
            }
            builder.append(title);
            matched++;
            builder.append(" ");
            builder.append(serialNumber);
            matched++;
        } else {
            if(matched > 0) {
                builder.append(" ");
            }
            {
                String commonName = getCommonName();
                if(null != commonName) {
                    // Avoids repeating the initials when the CN already starts with them.
                    if(null != limit && commonName.startsWith(limit)) {
                        commonName = StringUtil.trimSpaces(commonName.substring(limit.length()));
                    }
                    builder.append(commonName);
                    matched++;
                }
            }
        }
        return matched < 1? null: builder.toString();
    }
    
    /**
     * Joins the initials and the CN (with the initials prefix removed as in toShortString) with a
     * space. If asked, it then adds the organization and first OU with ", ", and the OU only when
     * an organization exists and the texts differ. Country is used only when nothing else matched,
     * and the result is "" rather than null. Example: CN A, O Org and OU Unit give "A, Org, Unit".
     */
    public String toLongString(boolean withOrganization) {
        int matched = 0;
        StringBuilder builder = new StringBuilder();
        String limit = null;
        if(initials != null) {
            limit = initials.toString();
            builder.append(initials);
            matched++;
        }
        {
            String commonName = getCommonName();
            if(commonName != null) {
                if(matched > 0) {
                    builder.append(" ");
                }
                if(null != limit && commonName.startsWith(limit)) {
                    commonName = StringUtil.trimSpaces(commonName.substring(limit.length()));
                }
                builder.append(commonName);
                matched++;
            }
        }
        if(withOrganization) {
            if(organization != null) {
                if(matched > 0) {
                    builder.append(", ");
                }
                builder.append(organization);
                matched++;
            }
            if(!organizationalUnits.isEmpty()) {
                Object unit = organizationalUnits.get(0);
                if(null != unit && null != organization && !unit.toString().equals(organization.toString())) {
                    if(matched > 0) {
                        builder.append(", ");
                    }
                    builder.append(unit);
                    matched++;
                }
            }
        }
        if(matched < 1 && country != null) {
            builder.append(country);
        }
        return builder.toString();
    }
    
    public String toDisplayString() {
        return toLongString(true);
    }
    
    @Override
    public String toIndentedString(String indent, boolean newline) throws ParseException {
        return formatWith(indent, newline, "{", "}", "\n", true, true);
    }
    
    /**
     * Writes one "type = value" entry per attribute in encoded order, with each type indented four
     * spaces deeper. The after flag puts eol right after open. newlineAfterEach puts eol after
     * every entry; otherwise eol goes only between entries of the same RDN. Values of the
     * OID_1_3_6_1_5_5_7_9_1 attribute go through AsnTime.toDateText and must be AsnTime.
     */
    public String formatWith(String indent, boolean newline, String open, String close, String eol, boolean after, 
        boolean newlineAfterEach) throws ParseException{    
        buildSequence();   
        String indent2 = indent + "    ";
        StringBuilder b = new StringBuilder();
        if(newline) {
            b.append(indent);
        }
        if(open != null) {
            b.append(open);
        }
        if(after) {
            b.append(eol);
        }
        for(Sequence rdn: rdns) {
            for(int i = 0; i < rdn.size(); i++) {
                Sequence attribute = (Sequence)rdn.getElement(i);
                ObjectIdentifier type = (ObjectIdentifier)attribute.getElement( 0);
                Asn1Object value = attribute.getElement( 1);
                String text;
                if(type.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_9_1)) {
                    text = ((AsnTime)value).toDateText(indent2, false);
                } else {
                    text = value.toIndentedString(indent2, false);
                }
                b.append(type.toIndentedString(indent2, true));
                b.append(" = ");
                b.append(text);
                if(newlineAfterEach) {
                    b.append(eol);
                } else if(i < rdn.size() - 1) {
                    b.append(eol);
                }
            }
        }
        b.append(indent);
        if(close != null) {
            b.append(close);
        }
        return b.toString();
    }
    
    /**
     * Content and both lengths come from a freshly built sequence, so they reflect any setter
     * calls.
     */
    @Override
    public byte[] getContent() {
        return buildSequence().getContent();
    }

    @Override
    public void encodeTo(OutputStream o) throws IOException {
        buildSequence().encodeTo(o);
    }

    @Override
    public long getContentLength() {
        return buildSequence().getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return buildSequence().getEncodedLength();
    }

    /**
     * Orders names by comparing their encoded bytes with ArrayUtils.compare.
     */
    @Override
    public int compareTo(DistinguishedName other) {
        return ArrayUtils.compare(getEncoded(), other.getEncoded(), false);
    }

    /**
     * Primitive values count as equal when their toString texts match, whatever their ASN.1 types.
     */
    @Override
    public boolean equals(Object other) {
        return matches(other, true);
    }

    /**
     * Ignores RDN order and grouping. Each attribute here must find an attribute in other with the
     * same OID and a matching value, and both names must hold the same total number of attributes.
     * Values are compared by toString when compareAsText is set and both are primitive, otherwise
     * by equals. Example: CN=x,O=y matches O=y,CN=x. Any exception yields false.
     */
    public boolean matches(Object other, boolean compareAsText) {
        if(!(other instanceof DistinguishedName)) {
            return false;
        }
        try {
            int numberB = 0;
            {
                List<Sequence> list = ((DistinguishedName)other).rdns;
                for(Sequence x: list) {
                    numberB += x.size();
                }
            }
            int numberA = 0;
            for(Sequence rdn: rdns) {
                for(int j = 0; j < rdn.size(); j++) {
                    numberA++;
                    Sequence attribute = (Sequence)rdn.getElement(j);
                    List<Sequence> list = ((DistinguishedName)other).rdns;
                    List<Sequence> matches = findAll(list, ((ObjectIdentifier)attribute.getElement( 0)).getContent());
                    if(matches.isEmpty()) {
                        return false;
                    }
                    boolean foundMatch = false;
                    for(Sequence match: matches) {
                        Asn1Object a = attribute.getElement( 1);
                        Asn1Object b = match.getElement( 1);
                        if(compareAsText && a.isPrimitive() && b.isPrimitive()) {
                            if(a.toString().equals(b.toString())) {
                                foundMatch = true;
                                break;
                            }
                        } else {
                            if(attribute.getElement( 1).equals(match.getElement( 1))) {
                                foundMatch = true;
                                break;
                            }
                        }
                    }
                    if(!foundMatch) {
                        return false;
                    }
                }
            }
            return numberA == numberB;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Hashes only the UTF-8 text of the CN, or failing that the organization, or else the country.
     * It packs the first four digest bytes big-endian, so bytes 12 34 56 78 give 0x12345678; the &
     * 0xff masks stop sign extension.
     */
    @Override
    public int hashCode() {
        DigestCalculator d = new DigestCalculator();   
        if(getCommonName() != null) {
            d.update(getCommonName().getBytes(StandardCharsets.UTF_8));
        } else if(getOrganization() != null) {
            d.update(getOrganization().getBytes(StandardCharsets.UTF_8));
        } else if(getCountry() != null) {
            d.update(getCountry().getBytes(StandardCharsets.UTF_8));
        }
        byte[] digest = d.doFinal();
        return (((digest[0] & 0xff) << 24)
                | ((digest[1] & 0xff) << 16)
                | ((digest[2] & 0xff) << 8)
                | (digest[3] & 0xff));
    }
    
    /**
     * Appends the value's text under the OID bytes wrapped in a ByteKey, creating the list on
     * first use.
     */
    private final void indexAttribute(byte[] oid, Asn1Object value) {
        ByteKey key = new ByteKey(oid);
        attributeMap.computeIfAbsent(key, (k) -> {return new ArrayList<>();}).add(value.toString());
    }
}
