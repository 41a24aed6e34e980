package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A simple request message. This structure has no fields of its own.
 */
public class SimpleRequestMsg extends PortalDesktopResultCodeMsg {
          
  /**
   * The constructor initialises this instance with the provided parameter values.
   * @pre None.
   * @post This instance is initialised with the provided parameter values.
   * @param version The version number with which this instance was created.
   */
  public SimpleRequestMsg(final int version) {
    // Fixes the message type to 2007 and passes 1 to the superclass, so only the version varies.
    super(2007, 
          1, 
          version);
  }
                         
  /**
   * This method parses all fields from the provided ASN1 sequence into this instance.
   * @pre None.
   * @post The parsed fields are written into this instance. The index is set to represent the
   *       index after the last element of this sub sequence
   * @param sequence The source sequence.
   * @return The index after the last element of this sub sequence.
   * @throws ParseException A ParseException is thrown when the provided ASN1 sequence does
   *                        not match the format of this instance.
   */
  public int parse(final Sequence sequence) throws ParseException {
    // Has no fields of its own. The superclass index is returned unchanged, so a containing parser
    // continues at the same position.
    int index = super.parse(sequence);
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
  public void writeFields(final Sequence sequence) throws ParseException {
    super.writeFields(sequence);
  }

}
