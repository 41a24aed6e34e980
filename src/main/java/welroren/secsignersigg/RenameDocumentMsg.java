/*
 * Carries a request to rename a document: after the base request fields come the document ID as an
 * integer and the new name as a string element. parse checks each element's type and reads the two
 * in that order. writeFields appends them in the same order, and the getters return the parsed
 * values.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class RenameDocumentMsg extends PortalRequestMessage
{

  public RenameDocumentMsg(int type, int version)
  {
    super(type, version);
  }

  private long docId;
  private String newName;

  @Override
  public String getMessageName()
  {
    return "RenameDocumentMsg";
  }

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'docId' is not of type ASNInteger", 0);
    }
    // longValue keeps only the low 64 bits of the decoded integer.
    this.docId = ((AsnInteger)tmp).toBigInteger().longValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof TeletexString))
    {
      throw new ParseException("Parameter 'newName' is not of type ASNUTF8String", 0);
    }
    this.newName = tmp.toString();

    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.docId)));
    sequence.addElement(new TeletexString(this.newName));
  }

  public long getDocId()
  {
    return this.docId;
  }

  public String getNewName()
  {
    return this.newName;
  }

}
