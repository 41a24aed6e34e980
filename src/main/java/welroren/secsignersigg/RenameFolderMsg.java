/*
 * Carries a request to rename a folder: after the base request fields come the folder ID as an
 * integer and the new name as a string element. parse rejects any other element type with a
 * ParseException. writeFields writes the same two fields in the same order, and the getters return
 * the values that were read.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class RenameFolderMsg extends PortalRequestMessage
{

  public RenameFolderMsg(int type, int version)
  {
    super(type, version);
  }

  private long folderId;
  private String newName;

  @Override
  public String getMessageName()
  {
    return "RenameFolderMsg";
  }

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

    // Returns the index just past newName, two elements beyond where the base fields ended.
    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    sequence.addElement(new TeletexString(this.newName));
  }

  public long getFolderId()
  {
    return this.folderId;
  }

  public String getNewName()
  {
    return this.newName;
  }

}
