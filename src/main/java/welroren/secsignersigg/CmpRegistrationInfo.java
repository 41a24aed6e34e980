/*
 * Maps a sequence of GeneralNames to convenience fields, and builds such a sequence from DNS
 * names, IP addresses, an email and a principal name. Parsing keeps every GeneralName in order and
 * copies out the single-valued fields, where a later name overwrites an earlier one; DNS names and
 * IP addresses accumulate into arrays. The building constructor sets only the scalar fields and
 * the value sequence and leaves the generalNames list empty. toIndentedString prints from that
 * list, so for a built instance it prints just the braces.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CmpRegistrationInfo extends CertificateExtension
{
    private String surname;
    private String givenName;
    private String title;
    private String email;
    private String msPrincipalName;
    private String[] dnsNames;
    private byte[][] ipAddressBytes;
    private List<GeneralName> generalNames;

    public CmpRegistrationInfo(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
    {
        this.generalNames = new ArrayList<GeneralName>();
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // Linked lists collect the repeatable names and become arrays after the loop. With no
        // matching names the arrays are empty, not null.
        LinkedList<String> dnsNameList = new LinkedList<String>();
        LinkedList<byte[]> ipAddrList = new LinkedList<byte[]>();
        Sequence sequence = (Sequence)value;
        for (int i=0; i < sequence.size(); ++i)
        {
            // Every element must be a tagged object. Each one is parsed once and then asked for
            // every kind of name, and a null answer from any getter is skipped.
            GeneralName generalName = new GeneralName((DERTaggedObject)sequence.getElement(i));
            generalNames.add(generalName);
            // Single-valued fields keep the last non-null value seen, so with two email names the
            // second one wins.
            String nameStr = generalName.getSurname();
            if (null != nameStr)
                this.surname = nameStr;
            nameStr = generalName.getGivenName();
            if (null != nameStr)
                this.givenName = nameStr;
            nameStr = generalName.getTitle();
            if (null != nameStr)
                this.title = nameStr;
            nameStr = generalName.getEmail();
            if (null != nameStr)
                this.email = nameStr;
            nameStr = generalName.getMsPrincipalName();
            if (null != nameStr)
                this.msPrincipalName = nameStr;
            nameStr = generalName.getDns();
            if (null != nameStr)
                dnsNameList.add(nameStr);
            byte[] ipAddr =  generalName.getIpAddressBytes();
            if (null != ipAddr)
                ipAddrList.add(ipAddr);
        }
        this.dnsNames = dnsNameList.toArray(new String[0]);
        this.ipAddressBytes = ipAddrList.toArray(new byte[0][]);
    }
    
    public CmpRegistrationInfo(String[] dnsNames, byte[][] ipAddressBytes, String email, String msPrincipalName)
    {
        this.generalNames = new ArrayList<GeneralName>();
        this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.ISSUER_ALT_NAME);
        this.critical = false;
        // The arrays are stored as given. Either may be null, and then no names of that kind are
        // added.
        this.dnsNames = dnsNames;
        this.ipAddressBytes = ipAddressBytes;
        this.email = email;
        this.msPrincipalName = msPrincipalName;
        Sequence values = new Sequence(true);
        this.value = values;
        // Names are added grouped by kind: DNS, then IP, email and principal name, whatever order
        // the caller uses. DNS names and the email use universal tag 22 (IA5String) under context
        // tags 2 and 1, and IP bytes use an octet string under tag 7.
        if (null != dnsNames)
            for (String dnsName : dnsNames)
                values.addElement(new DERTaggedObject(new AsnTaggedString(dnsName.getBytes(StandardCharsets.UTF_8), (byte)22), 2, true));
        if (null != ipAddressBytes)
            for (byte[] ipAddr : ipAddressBytes)
                values.addElement(new DERTaggedObject(new OctetString(ipAddr), 7, true));
        if (null != email)
            values.addElement(new DERTaggedObject(new AsnTaggedString(email.getBytes(StandardCharsets.UTF_8), (byte)22), 1, true));
        if (null != msPrincipalName)
        {
            // The principal name becomes an otherName. This is a sequence of the type OID and the
            // name as a TeletexString under context tag 0, placed itself under context tag 0.
            Sequence principalName = new Sequence(true);
            principalName.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_3));
            principalName.addElement(new DERTaggedObject(new TeletexString(msPrincipalName), 0, false));
            values.addElement(new DERTaggedObject(principalName, 0, true)); // otherName
        }
    }

    public String getSurname()
    {
        return this.surname;
    }
    
    public String getGivenName()
    {
        return this.givenName;
    }
    
    public String getEmail()
    {
        return this.email;
    }
    
    public String getMsPrincipalName()
    {
        return this.msPrincipalName;
    }
    
    public String[] getDnsNames()
    {
        return this.dnsNames;
    }
    
    public byte[][] getIpAddressBytes()
    {
        return this.ipAddressBytes;
    }
    
    public List<GeneralName> getGeneralNames()
    {
        return this.generalNames;
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        StringBuilder sb = new StringBuilder();
        String indent = initialIndent + "    ";
        if (indentFirstLine)
            sb.append(initialIndent);
        sb.append("{\n");
        for (GeneralName generalName : this.generalNames)
            sb.append(generalName.toIndentedString(indent, true) + '\n');
        sb.append(initialIndent + "}");
        return sb.toString();
    }
}
