package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

//certificate extension
/** QcStatements certificate extension.
 * 
 */
public class QcStatements extends CertificateExtension
{
  /**
   * Each entry is {statement OID, parsed extension or null when the statement has no value}, in
   * input order.
   */
  private List<Object[]> entries = new ArrayList<>();
  private MonetaryValueExtension qcRetention;
  private QcTypeStatement qcType;
  private boolean hasQcTypes;
  

  /** constructor for creating new extension.
   * 
   */
  public QcStatements(boolean electronicSignatures, boolean electronicSeals, boolean websiteAuthentication)
    throws ParseException
  {
    this.oid = new ObjectIdentifier(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3);
    this.critical = false;
    
    Sequence s = new Sequence(true);

    Sequence s1 = new Sequence(true);
    s.addElement(s1);
    s1.addElement(new ObjectIdentifier(ObjectIdentifier.OID_0_4_0_1862_1_1));
    
    Sequence s2 = new Sequence(true);
    s.addElement(s2);
    s2.addElement(new ObjectIdentifier(ObjectIdentifier.OID_0_4_0_1862_1_6));
    Sequence s3 = new Sequence(true);
    if (electronicSignatures)
    {
      s3.addElement(new ObjectIdentifier(ObjectIdentifier.OID_0_4_0_1862_1_6_1));
    }
    if (electronicSeals)
    {
      s3.addElement(new ObjectIdentifier(ObjectIdentifier.OID_0_4_0_1862_1_6_2));
    }
    if (websiteAuthentication)
    {
      s3.addElement(new ObjectIdentifier(ObjectIdentifier.OID_0_4_0_1862_1_6_3));
    }
    s2.addElement(s3);
    value = s;
  } // constructor


  /** constructor for existing extension.
   * 
   * @param oid Object identifier
   * @param critical true if the extension is marked as critical
   * @param value the value of the extension.
   * @throws ParseException if a statement cannot be parsed
   */
  public QcStatements(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    Sequence s = (Sequence)value;
    for (int i = 0; i < s.size(); ++i)
    {
      Asn1Object[] ads = new Asn1Object[2];
      entries.add(ads);
      Sequence s2 = (Sequence)s.getElement(i);
      ObjectIdentifier oid2 = (ObjectIdentifier)s2.getElement(0);
      // Set when any statement matches one of these OIDs; the flag is OR-ed and never cleared.
      hasQcTypes |= oid2.matchesDer(ObjectIdentifier.OID_0_4_0_1862_1_1) ||
        oid2.matchesDer(ObjectIdentifier.OID_QC_SYNTAX_V1) ||
        oid2.matchesDer(ObjectIdentifier.OID_QC_SYNTAX_V2);
      ads[0] = oid2;
      if (s2.size() > 1)
      {
        Asn1Object value2 = s2.getElement(1);
        try
        {
          // Each statement value is parsed as its own extension with the outer critical flag; a
          // failure rethrows as ParseException.
          CertificateExtension ext = CertificateExtension.createExtension(value2, oid2, critical, false);
          ads[1] = ext;
          if (ext instanceof MonetaryValueExtension)
          {
            // With repeated statements of these kinds, the last one wins.
            qcRetention = (MonetaryValueExtension)ext;
          }
          if (ext instanceof QcTypeStatement)
          {
            qcType = (QcTypeStatement)ext;
          }
        }
        catch (Exception e)
        {
          throw new ParseException("qcs " + e, 0);
        }
      }
    }
  } // constructor


  /** get the OID.
   * 
   */
  @Override
  public ObjectIdentifier getOid()
  {
    return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3);
  } // getOid


  public MonetaryValueExtension getQcRetention()
  {
    return qcRetention;
  } // getQcRetention


  public QcTypeStatement getQcType()
  {
    return qcType;
  } // getQcType


  /** indicates whether QC type extensions are present.
   * 
   */
  public boolean hasQcTypes()
  {
    return hasQcTypes;
  } // hasQcTypes


  /** indicates whether a statement with the given OID is present.
   * 
   * @param statementOid the DER content octets of the statement OID
   */
  public boolean hasStatement(byte[] statementOid)
  {
    for (Object[] entry : entries)
    {
      if (((ObjectIdentifier)entry[0]).matchesDer(statementOid))
        return true;
    }
    return false;
  } // hasStatement


  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   * @param doIndent if true, indent the first line
   */
  @Override
  public String toIndentedString(String indent, boolean doIndent)
    throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    String indent2 = indent + "    ";
    String indent3 = indent2 + "    ";
    if (doIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    for (Object[] os : entries)
    {
      sb.append(indent2);
      ObjectIdentifier oid = (ObjectIdentifier)os[0];
      sb.append(oid.toString());
      Asn1Object value = (Asn1Object)os[1];
      if (value != null)
      {
        sb.append(" = ");
        // Nested values print at indent3 with no indent before their first line.
        sb.append(value.toIndentedString(indent3, false));
      }
      sb.append("\n");
    }
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
  
}
