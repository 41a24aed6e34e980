/*
 * Carries the result of copying or moving items into a folder. After the inherited result code
 * come the IDs of the items acted on, a document flag, the target folder ID, a copy flag and the
 * IDs of the new items. parse rebuilds both ID lists as fresh LinkedLists from nested ASN.1
 * sequences. writeFields emits the five fields in the same order, with each list as its own nested
 * sequence. Both lists must be set, through the setters or by parse, before writeFields runs.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class CopyItemsMsg extends PortalDesktopResultCodeMsg
{
  public CopyItemsMsg(int resultCode)
  {
    // Message ID 2028 and version 1 go to the result-code base class.
    super(2028, 1, resultCode);
  }

  private List<Long> itemIds;
  private boolean isDocument;
  private long targetFolderId;
  private boolean copy;
  private List<Long> newItemIds;

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof Sequence))
    {
      throw new ParseException("Parameter 'itemIds' is not of type ASNSequenceOrSet", 0);
    }
    Sequence itemIdSeq = (Sequence)tmp;
    // A new list replaces any earlier one, so parsing twice does not merge IDs, and an empty
    // nested sequence yields an empty list.
    this.itemIds = new LinkedList<>();
    for (int j = 0; j < itemIdSeq.size(); j++)
    {
      tmp = itemIdSeq.getElement(j);
      if (!(tmp instanceof AsnInteger))
      {
        throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
      }
      // Each nested element must be an integer and is kept in wire order; for example, a nested
      // sequence of 5 and 9 becomes the list [5, 9].
      this.itemIds.add(((AsnInteger)tmp).toBigInteger().longValue());
    }

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnBoolean))
    {
      throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);
    }
    this.isDocument = ((AsnBoolean)tmp).getValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'targetFolderId' is not of type ASNInteger", 0);
    }
    this.targetFolderId = ((AsnInteger)tmp).toBigInteger().longValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnBoolean))
    {
      throw new ParseException("Parameter 'copy' is not of type ASNBoolean", 0);
    }
    this.copy = ((AsnBoolean)tmp).getValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof Sequence))
    {
      throw new ParseException("Parameter 'newItemIds' is not of type ASNSequenceOrSet", 0);
    }
    Sequence newItemIdSeq = (Sequence)tmp;
    // newItemIds is rebuilt the same way as itemIds, as a new list, so it never holds entries left
    // over from an earlier parse.
    this.newItemIds = new LinkedList<>();
    for (int j = 0; j < newItemIdSeq.size(); j++)
    {
      tmp = newItemIdSeq.getElement(j);
      if (!(tmp instanceof AsnInteger))
      {
        throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
      }
      this.newItemIds.add(((AsnInteger)tmp).toBigInteger().longValue());
    }

    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    // The for-each loops throw NullPointerException if itemIds or newItemIds was never set.
    Sequence itemIdSeq = new Sequence(true);
    for (Long itemId : this.itemIds)
    {
      itemIdSeq.addElement(new AsnInteger(BigInteger.valueOf(itemId)));
    }
    sequence.addElement(itemIdSeq);
    sequence.addElement(AsnBoolean.valueOf(this.isDocument));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.targetFolderId)));
    sequence.addElement(AsnBoolean.valueOf(this.copy));
    // newItemIds is written last, after the copy flag, which is where parse expects it.
    Sequence newItemSeqSeq = new Sequence(true);
    for (Long newItemId : this.newItemIds)
    {
      newItemSeqSeq.addElement(new AsnInteger(BigInteger.valueOf(newItemId)));
    }
    sequence.addElement(newItemSeqSeq);
  }

  public void setItemIds(List<Long> itemIds)
  {
    this.itemIds = itemIds;
  }

  public void setDocument(boolean isDocument)
  {
    this.isDocument = isDocument;
  }

  public void setTargetFolderId(long targetFolderId)
  {
    this.targetFolderId = targetFolderId;
  }

  public void setCopy(boolean copy)
  {
    this.copy = copy;
  }

  public void setNewItemIds(List<Long> newItemIds)
  {
    this.newItemIds = newItemIds;
  }

}
