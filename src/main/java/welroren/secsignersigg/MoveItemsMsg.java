/*
 * Carries a request to move or copy items between folders: the item IDs, a document flag, the
 * source and target folder IDs and a copy flag. parse reads these five fields in that order after
 * the base request fields, and writeFields appends them in the same order. The getters expose the
 * values that parse read. The class extends the request base directly, so it has no result code,
 * and the message type and version come from the caller.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class MoveItemsMsg extends PortalRequestMessage
{
  public MoveItemsMsg(int type, int version)
  {
    // The type and version are forwarded unchanged, so the caller decides which message ID this
    // instance carries.
    super(type, version);
  }

  private List<Long> itemIds;
  private boolean isDocument;
  private long srcFolderId;
  private long targetFolderId;
  private boolean copy;

  @Override
  public String getMessageName()
  {
    return "MoveItemMsg";
  }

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
    // itemIds is replaced by a new list on each parse, and an empty nested sequence gives an empty
    // list rather than null.
    itemIds = new LinkedList<>();
    for (int j = 0; j < itemIdSeq.size(); j++)
    {
      tmp = itemIdSeq.getElement(j);
      if (!(tmp instanceof AsnInteger))
      {
        throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
      }
      itemIds.add(((AsnInteger)tmp).toBigInteger().longValue());
    }

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnBoolean))
    {
      throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);
    }
    isDocument = ((AsnBoolean)tmp).getValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'srcFolderId' is not of type ASNInteger", 0);
    }
    srcFolderId = ((AsnInteger)tmp).toBigInteger().longValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'targetFolderId' is not of type ASNInteger", 0);
    }
    targetFolderId = ((AsnInteger)tmp).toBigInteger().longValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnBoolean))
    {
      throw new ParseException("Parameter 'copy' is not of type ASNBoolean", 0);
    }
    copy = ((AsnBoolean)tmp).getValue();

    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    Sequence itemIdSeq = new Sequence(true);
    // itemIds is null until parse has run, because the class has no setter for it, so writeFields
    // on a fresh instance throws NullPointerException.
    for (Long itemId : itemIds)
    {
      itemIdSeq.addElement(new AsnInteger(BigInteger.valueOf(itemId)));
    }
    sequence.addElement(itemIdSeq);
    sequence.addElement(AsnBoolean.valueOf(isDocument));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(srcFolderId)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(targetFolderId)));
    sequence.addElement(AsnBoolean.valueOf(copy));
  }

  public List<Long> getItemIds()
  {
    // Returns the list held by this message itself, so changes made to it appear in a later
    // writeFields.
    return itemIds;
  }

  public boolean isDocument()
  {
    return isDocument;
  }

  public long getSrcFolderId()
  {
    return srcFolderId;
  }

  public long getTargetFolderId()
  {
    return targetFolderId;
  }

  public boolean isCopy()
  {
    return copy;
  }

}
