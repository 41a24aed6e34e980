package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A folder invitation message. This message holds the folder and id group identification numbers.
 */
public class FolderInvitationMsg extends PortalDesktopResultCodeMsg {
  
  /**
   * This attribute holds the identification number of the id group.
   */
  private long secSignIdGroupId;
  
  /**
   * This attribute holds the identification number of the folder.
   */
  private long folderId;
          
  /**
   * This instance is initialised with the provided parameter values.
   * @pre None.
   * @post This instance is initialised with the provided parameter values.
   * @param version The version number with which this instance was created.
   */
  public FolderInvitationMsg(final int version) {
    // Fixes the message type to 2036 and passes 1 to the superclass, so only the version can be
    // chosen by the caller.
    super(2036, 1, version);
  }
  
  /**
   * This method parses all fields from the provided ASN1 sequence into this instance.
   * @pre None.
   * @post The parsed fields is written into this instance. The index is set to represent the
   * index after the last element of this sub sequence
   * @param sequence The source sequence.
   * @return The index after the last element of this sub sequence.
   * @throws ParseException A ParseException is thrown when the provided ASN1 sequence does
   * not match the format of this instance.
   */
  public int parse(Sequence sequence) throws ParseException {
    int index = super.parse(sequence);
    // The folder id comes before the group id. writeFields must use the same order.
    Asn1Object element = sequence.getElement(index++);
    if (!(element instanceof AsnInteger)) {
      throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
    }
    // Values outside the long range wrap, because longValue keeps only the low 64 bits.
    folderId = ((AsnInteger) element).toBigInteger().longValue();
    element = sequence.getElement(index++);
    if (!(element instanceof AsnInteger)) {
      throw new ParseException("Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
    }
    secSignIdGroupId = ((AsnInteger) element).toBigInteger().longValue();
    return index;
  }

  /**
   * This method writes the data fields of this instance into the provided sequence. This
   * is the counterpart of the parse method.
   * @pre None.
   * @post The values are written into the provided sequence.
   * @param sequence The result sequence.
   * @throws ParseException A parsing error occurred.
   */
  public void writeFields(Sequence sequence) throws ParseException {
    super.writeFields(sequence);
    // The order here must match parse: the folder id first, then the group id.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(folderId)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(secSignIdGroupId)));
  }

  /**
   * The function sets the identification number of the id group.
   * @pre None.
   * @post The identification number of the id group is set.
   * @param secSignIdGroupId2 The identification number of the id group.
   */
  public void setSecSignIdGroupId(long secSignIdGroupId2) {
    this.secSignIdGroupId = secSignIdGroupId2;
  }

  /**
   * The function sets the identification number of the folder.
   * @pre None.
   * @post The identification number of the folder is set.
   * @param folderId2 The identification number of the folder.
   */
  public void setFolderId(long folderId2) {
    this.folderId = folderId2;
  }
}
