/*
 * Carries the reply to a folder rename: the inherited result code, followed by the folder ID and
 * its new name. parse reads these two after the base fields, and writeFields appends them in the
 * same order. Unless the setters are called before writing, the folder ID stays 0 and the name
 * stays null.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class RenameFolderResponseMsg extends PortalDesktopResultCodeMsg
{
  public RenameFolderResponseMsg(int resultCode)
  {
    // Message ID 2018 and version 1 go to the result-code base class.
    super(2018, 1, resultCode);
  }

  private long folderId;
  private String newName;

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
    }
    this.folderId = ((AsnInteger)tmp).toBigInteger().longValue();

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
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    sequence.addElement(new TeletexString(this.newName));
  }

  public void setFolderId(long folderId)
  {
    this.folderId = folderId;
  }

  public void setNewName(String newName)
  {
    this.newName = newName;
  }

}
