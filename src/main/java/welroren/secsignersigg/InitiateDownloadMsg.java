/*
 * Message asking for a document to be delivered in parts: a document ID, a part count and a part
 * size follow the PortalRequestMessage base fields. parse reads the three integers in that order,
 * and writeFields appends them in the same order. Callers then read the decoded values through the
 * getters.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class InitiateDownloadMsg extends PortalRequestMessage
{
  // Private members
  private long docId;
  private int noOfParts;
  private int sizeOfParts;


  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public InitiateDownloadMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "InitiateDownloadMsg";
  }

  /**
   * Get docId
   * 
   * @return Current docId 
   */
  public long getDocId()
  {
    return this.docId;
  }

  /**
   * Get NoOfParts
   * 
   * @return Current NoOfParts
   */
  public int getNoOfParts()
  {
    return this.noOfParts;
  }

  /**
   * Get SizeOfParts
   * 
   * @return Current SizeOfParts
   */
  public int getSizeOfParts()
  {
    return this.sizeOfParts;
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // The document ID is narrowed with longValue, which keeps the low 64 bits of larger values.
      this.docId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'docId' is not of type ASNInteger", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // The part count uses intValue, which keeps only the low 32 bits. A value such as 2^32 + 5
      // would come back as 5.
      this.noOfParts = ((AsnInteger)object).toBigInteger().intValue();
    }
    else
      throw new ParseException( "Parameter 'noOfParts' is not of type ASNInteger", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // The part size is narrowed to an int in the same way as the part count.
      this.sizeOfParts = ((AsnInteger)object).toBigInteger().intValue();
    }
    else
      throw new ParseException( "Parameter 'sizeOfParts' is not of type ASNInteger", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.docId)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.noOfParts)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.sizeOfParts)));
  }
}
