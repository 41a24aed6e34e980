package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An instance of this class represents a cancel authentication session message. 
 * The message holds the identification number of the authentication session to be cancelled.
 */
public class CancelAuthSessionMsg extends PortalRequestMessage {
  /**
   * This attribute holds the identification number of the authentication session to be cancelled.
   */
  private long authSessionId;
          
  /**
   * The constructor initialises this instance with the provided parameter values.
   * @pre None.
   * @post This instance is initialised with the provided parameter values.
   * @param messageType The type of the message.
   * @param version The version number with which this instance was created.
   */
  public CancelAuthSessionMsg(final int messageType, final int version) {
    super(messageType, version);
  }
  
  /**
   * This function gets the name under which the message is stored.
   * @pre None.
   * @post None.
   * @return The name of the message.
   */
  public String getMessageName() {
    return "CancelAuthSessionMsg";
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
    // This message adds exactly one integer element after the superclass fields.
    Asn1Object element = sequence.getElement(index++);
    if (!(element instanceof AsnInteger)) {
      throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
    }
    // An integer wider than 64 bits keeps only its low 64 bits.
    authSessionId = ((AsnInteger) element).toBigInteger().longValue();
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
    // Written at the same position at which parse reads it.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(authSessionId)));
  }
  
  
  /**
   * The function gets the identification number of the authentication session.
   *
   * @pre None.
   * @post None.
   *
   * @return The identification number of the authentication session.
   */
  public long getAuthSessionId() {
    return authSessionId;
  }
  
}
