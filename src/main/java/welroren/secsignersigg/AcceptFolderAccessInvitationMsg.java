package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An accept folder access invitation message. This structure holds the values received with that message.
 */
public class AcceptFolderAccessInvitationMsg extends PortalRequestMessage {
  /**
   * This field holds the identification number of the id group.
   */
  private long secSignIdGroupId2;
  
  /**
   * This field holds the identification number of the folder.
   */
  private long folderId2;
          
  /**
   * The constructor initialises this instance with the provided parameter values.
   * @pre None.
   * @post This instance is initialised with the provided parameter values.
   * @param messageType The type of the message.
   * @param version The version number with which this instance was created.
   */
  public AcceptFolderAccessInvitationMsg(final int messageType, final int version) {
    super(messageType, version);
  }
  
  /**
   * This function gets the name under which the message is stored.
   * @pre None.
   * @post None.
   * @return The name of the message.
   */
  public String getMessageName() {
    return "AcceptFolderAccessInvitationMsg";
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
    // The superclass reads its fields first and returns the position of the first field of this
    // message.
    int index = super.parse(sequence);
    // Wire order is the folder id first, then the group id. writeFields must write the two in the
    // same order.
    Asn1Object element = sequence.getElement(index++);
    if (!(element instanceof AsnInteger)) {
      throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
    }
    // Converts to long with BigInteger.longValue, which keeps only the low 64 bits. A value of
    // 2^64 + 5 therefore parses as 5.
    folderId2 = ((AsnInteger) element).toBigInteger().longValue();
    element = sequence.getElement(index++);
    if (!(element instanceof AsnInteger)) {
      throw new ParseException("Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
    }
    secSignIdGroupId2 = ((AsnInteger) element).toBigInteger().longValue();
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
    // The two ids are written in the same order that parse reads them.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(folderId2)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(secSignIdGroupId2)));
  }

  
  /**
   * This function gets the identification number of the id group.
   *
   * @pre None.
   * @post None.
   *
   * @return The identification number of the id group.
   */
  public long getSecSignIdGroupId() {
    return secSignIdGroupId2;
  }

  /**
   * This function gets the identification number of the folder.
   *
   * @pre None.
   * @post None.
   *
   * @return The identification number of the folder.
   */
  public long getFolderId() {
    return folderId2;
  }
}
