/*
 * Parses a ProfessionInfo SEQUENCE by position and keeps the original sequence. getContent,
 * encodeTo and the two length getters all delegate to it rather than re-encoding the parsed
 * fields. An index s walks through an optional tagged naming authority, the required profession
 * items sequence, an optional OID sequence, an optional registration number and an optional OCTET
 * STRING. toIndentedString prints the raw item and OID sequences, not the extracted arrays.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/** ProfessionInfo structure.
 * 
 */
public class ProfessionInfo extends Asn1Object implements AsnMarker
{
  private NamingAuthorityExtension namingAuthority;
  private Sequence professionItemSeq;
  private Sequence professionOidSeq;
  private Asn1Object registrationNumber;
  private OctetString addProfessionInfo;

  private String[] professionItems;
  private ObjectIdentifier[] professionOids;
  
  private Sequence sequence;  // for encoding


  public ProfessionInfo(Sequence seq)
    throws ParseException
  {
    sequence = seq;
    
    int s = 0;
    Asn1Object ao = seq.getElement(s);
    // Only a tagged first element is read as the naming authority; otherwise the items sequence
    // sits at index 0.
    if (ao instanceof DERTaggedObject)
    {
      namingAuthority = new NamingAuthorityExtension((Sequence)((DERTaggedObject)ao).asExplicit());
      ++s;
    }
    professionItemSeq = (Sequence)seq.getElement(s);
    List<String> l = new ArrayList<>();
    for (int i = 0; i < professionItemSeq.size(); ++i)
    {
      // Each item is stored as its toString, so professionItems holds text while professionItemSeq
      // keeps the ASN.1 elements.
      l.add(professionItemSeq.getElement(i).toString());
    }
    professionItems = l.toArray(new String[0]);
    ++s;
    
    if (seq.size() > s)
    {
      ao = seq.getElement(s);
      // When the next element is not a SEQUENCE, s stays put and that element becomes the
      // registration number, leaving professionOids and professionOidSeq null.
      if (ao instanceof Sequence)
      {
        professionOidSeq = (Sequence)ao;
        ++s;
        List<ObjectIdentifier> oidList = new ArrayList<>();
        for (int i = 0; i < professionOidSeq.size(); ++i)
        {
          ao = professionOidSeq.getElement(i);
          if (!(ao instanceof ObjectIdentifier))
          {
            throw new ParseException("Profession OID " + ao + " is no OID.", 0);
          }
          oidList.add((ObjectIdentifier)ao);
        } // for i (all OIDs)
        professionOids = oidList.toArray(new ObjectIdentifier[0]);
      }
    
      if (seq.size() > s)
      {
        // The registration number keeps whatever ASN.1 type it has and is printed through
        // toString.
        registrationNumber = seq.getElement(s);
        ++s;
        if (seq.size() > s)
        {
          // The OCTET STRING is the last element read; any elements after it are not examined.
          addProfessionInfo = (OctetString)seq.getElement(s);
        }
      }
    }
  } // constructor


  /** get the profession items.
   * 
   */
  public String[] getProfessionItems()
  {
    return professionItems;
  } // getProfessionItems


  /** get the profession OIDs.
   * 
   */
  public ObjectIdentifier[] getProfessionOids()
  {
    return professionOids;
  } // getProfessionOids


  /** Get the content.
   */
  @Override
  public byte[] getContent()
  {
    return sequence.getContent();
  } // getContent



  /** Encode to the stream.
   */
  @Override
  public void encodeTo(OutputStream os)
    throws IOException
  {
    sequence.encodeTo(os);
  } // encodeTo



  /** Get the length of the content.
   */
  @Override
  public long getContentLength()
  {
    return sequence.getContentLength();
  } // getContentLength


  
  /** Get the encoded length.
   */
  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  } // getEncodedLength



  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean withIndent)
    throws java.text.ParseException
  {
    final String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (withIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    if (null != namingAuthority)
    {
      sb.append(indent2 + "namingAuthority = \n");
      sb.append(namingAuthority.toIndentedString(indent2, true) + "\n");
    }
    sb.append(indent2 + "professionItems = \n");
    sb.append(professionItemSeq.toIndentedString(indent2, true) + "\n");
    if (null != professionOidSeq)
    {
      sb.append(indent2 + "professionOids = \n");
      sb.append(professionOidSeq.toIndentedString(indent2, true) + "\n");
    }
    if (null != registrationNumber)
    {
      sb.append(indent2 + "registrationNumber = " + registrationNumber + "\n");
    }
    if (null != addProfessionInfo)
    {
      sb.append(indent2 + "addProfessionInfo = " + addProfessionInfo + "\n");
    }
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
}
