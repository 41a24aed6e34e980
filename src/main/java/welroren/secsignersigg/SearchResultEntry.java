/*
 * Holds one LDAP search result entry. parseAttributes reads the entry DN and each attribute's name
 * and raw byte values from the decoded sequence into a map keyed by lower-cased name, and records
 * any ';range=' suffix separately. The getters look attributes up through that map.
 * encodeProtocolOp rebuilds the DN and attribute list as content bytes under application tag 4.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchResultEntry extends LdapMessage {

    /**
     * Object representing an Attribute and its values.
     */
    private class Attribute2 {
        private String name;
        private List<byte[]> values = new ArrayList<byte[]>();

        public String getName() {
            return name;
        }

        public void setName(String newName) {
            name = newName;
        }

        public List<byte[]> getValues() {
            return values;
        }

        public void addValue(byte[] value) {
            values.add(value);
        }

        public String toString() {
            return name;
        }
    }

    private String dn;
    private HashMap<String, Attribute2> attributes = new HashMap<String, Attribute2>();
    /**
     * Maps the attribute name before ';range=', in its received case, to the text after it. Unlike
     * the attributes map, lookup here is case-sensitive.
     */
    private HashMap<String, String> ranges = new HashMap<String, String>();

    public SearchResultEntry(int messageId, Sequence sequence) throws LdapException {
        super(messageId);
        parseAttributes(sequence);
    }

    public String getDn() {
        return dn;
    }

    /**
     * Returns a list of String elements for all attributes in this message.
     */
    public LinkedList<String> getAttributeNames() {
        LinkedList<String> names = new LinkedList<String>();
        for (Attribute2 a: attributes.values()) {
            names.add(a.getName());
        }
        return names;
    }

    /**
     * Returns the byte array of the values of the given attribute. To get a
     * String value, simply use new String(value, StandardCharsets.UTF_8).
     * The attribute name is looked up case-insensitively.
     */
    public List<byte[]> getValues(String name) {
        // Lower-casing the argument matches the keys written in parseAttributes. An unknown name
        // yields null, and a null name throws.
        Attribute2 a = attributes.get(name.toLowerCase());
        return (a == null) ? null : a.getValues();
    }

    /**
     * Returns the first value for the given attribute as a UTF-8 string.
     */
    public String getValueAsString(String name) {
        // For an absent attribute, getValues returns null and this call throws
        // NullPointerException. An attribute with no values throws IndexOutOfBoundsException.
        return new String(getValues(name).get(0), StandardCharsets.UTF_8);
    }

    public String getRange(String name) {
        return ranges.get(name);
    }

    public void parseAttributes(Sequence sequence) throws LdapException {
        Attribute2 attr;
        try {
            dn = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
            Sequence attrs = (Sequence)sequence.getElement(1);
            Sequence seqn;
            for (int i = 0; i < attrs.size(); i++) {
                seqn = (Sequence) attrs.getElement(i);
                String name = new String(seqn.getElement(0).getContent(), StandardCharsets.UTF_8);
                attr = new Attribute2();
                attr.setName(name);
                Sequence vals = (Sequence) seqn.getElement(1);
                for (int j = 0; j < vals.size(); j++) {
                    attr.addValue(vals.getElement(j).getContent());
                }
                // Store the attribute name in lower case:
                String lcName = name.toLowerCase();
                // A repeated attribute name, in any case, replaces the earlier entry instead of
                // merging its values.
                attributes.put(lcName, attr);
                int idx = lcName.indexOf(";range=");
                // For 'member;range=0-1499', idx is 6, so realName is 'member' and range is
                // '0-1499', skipping the 7 characters of ';range='. The values stay under the full
                // lower-cased key, so getValues('member') returns null. The check idx > 0 requires
                // a name before the suffix.
                if (idx > 0) {
                    String realName = name.substring(0, idx);
                    String range = name.substring(idx + 7);
                    ranges.put(realName, range);
                }
            }
        }
        catch (IOException ex) {
            throw new LdapException("Fehler beim Einlesen der Anforderung: " + ex);
        }
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() {
        if (dn == null) dn = "";
        OctetString dnElement = new OctetString(dn.getBytes(StandardCharsets.UTF_8));

        Sequence sequenceAttributes = new Sequence(true);
        // HashMap iteration has no fixed order, so attributes may be encoded in a different order
        // than they were parsed.
        for (Attribute2 attr : attributes.values()) {
            OctetString nameElement = new OctetString(attr.getName().getBytes(StandardCharsets.UTF_8));
            Sequence seqAttr = new Sequence(true);
            seqAttr.addElement(nameElement);

            Sequence valuesElement = new Sequence(false);
            for (byte[] val : attr.getValues()) {
                valuesElement.addElement(new OctetString(val));
            }
            seqAttr.addElement(valuesElement);

            sequenceAttributes.addElement(seqAttr);
        }
        // The DN and attribute-sequence encodings are joined into raw content bytes rather than
        // wrapped in another Sequence.
        byte[] value = ArrayUtils.concat(dnElement.getEncoded(), sequenceAttributes.getEncoded());
        return new DERTaggedObject(4, true, false, false, value);
    }

    public String toString() {
        return dn;
    }
}
