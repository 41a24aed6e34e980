/*
 * Carries the reply to a document rename: the inherited result code, then the document ID and its
 * new name. parse reads the two fields after the base fields, and writeFields writes them in the
 * same order. The setters fill both fields before writing.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class RenameDocumentResponseMsg extends PortalDesktopResultCodeMsg
{
  public RenameDocumentResponseMsg(int resultCode)
  {
    // Message ID 2022 and version 1 go to the base class, which stores the result code.
    super(2022, 1, resultCode);
  }

  private long docId;
  private String newName;

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'docId' is not of type ASNInteger", 0);
    }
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

  public void setDocId(long docId)
  {
    this.docId = docId;
  }

  public void setNewName(String newName)
  {
    this.newName = newName;
  }

}
