/*
 * Carries the contents of a draft to store: recipient names, subject, text note, attachment
 * document ids, a message id and a draft id. parse reads these six fields after the
 * PortalRequestMessage fields and writeFields appends them in the same order; on the wire the
 * message id and draft id come last, after the document ids. The text note is kept as UTF-8 bytes
 * and sent as a TeletexString.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Message used for storing a update draft.
 */
public class StoreUpdateDraftMsg extends PortalRequestMessage
{
  /**
   * Read and written as the last element.
   */
  private long draftId;

  /**
   * Read and written just before draftId.
   */
  private long messageId;

  private List<String> recipients = new LinkedList<>();

  private List<Long> docIds = new LinkedList<>();

  private String subject;

  private byte[] textNote;

  /**
   * Contructor for StoreUpdateDraftMsg.
   * @param typeCode message type code
   * @param version message version
   */
  public StoreUpdateDraftMsg(int typeCode, int version)
  {
    super(typeCode, version);
  }

  @Override
  public String getMessageName()
  {
    return "StoreUpdateDraftMsg";
  }

  @Override
  public int parse(Sequence seq) throws ParseException
  {
    // Base fields come first; index then points at the recipient sequence.
    int index = super.parse(seq);
    Asn1Object param;

    param = seq.getElement(index++);
    if (param instanceof Sequence)
    {
      Sequence rcvSeq = (Sequence) param;
      // Clearing makes a reparse replace the recipients rather than add to them; an empty sequence
      // leaves the list empty.
      this.recipients.clear();
      for (int i = 0; i < rcvSeq.size(); i++)
      {
        final Asn1Object rcvSeqParam = rcvSeq.getElement(i);
        if (rcvSeqParam instanceof TeletexString)
        {
          this.recipients.add(rcvSeqParam.toString());
        }
        else
        {
          throw new ParseException("Parameter 'rcvSeqParam' is not of type ASNUTF8String", 0);
        }
      }
    }
    else
    {
      throw new ParseException("Parameter 'rcvSeq' is not of type ASNSequenceOrSet", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof TeletexString)
    {
      this.subject = param.toString();
    }
    else
    {
      throw new ParseException("Parameter 'subject' is not of type ASNUTF8String", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof TeletexString)
    {
      // Stored as UTF-8 bytes; writeFields decodes them with UTF-8 again, so the text round-trips
      // unchanged.
      this.textNote = ((TeletexString)param).toString().getBytes(StandardCharsets.UTF_8);
    }
    else
    {
      throw new ParseException("Parameter 'textNote' is not of type ASNUTF8String", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof Sequence)
    {
      Sequence docIdsSeq = (Sequence)param;
      this.docIds.clear();
      for (int i = 0; i < docIdsSeq.size(); i++)
      {
        final Asn1Object docSeqParam = docIdsSeq.getElement(i);
        if (docSeqParam instanceof AsnInteger)
        {
          // BigInteger.longValue keeps only the low 64 bits of larger values.
          this.docIds.add(((AsnInteger)docSeqParam).toBigInteger().longValue());
        }
        else
        {
          throw new ParseException("Parameter 'docSeqParam' is not of type ASNInteger", 0);
        }
      }
    }
    else
    {
      throw new ParseException("Parameter 'docIdsSeq' is not of type ASNSequenceOrSet", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof AsnInteger)
    {
      // The message id has no special value here. Unlike SendMessageRequestMsg, 0 and -1 are kept as
      // they are.
      this.messageId = ((AsnInteger)param).toBigInteger().longValue();
    }
    else
    {
      throw new ParseException("Parameter 'messageId' is not of type ASNInteger", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof AsnInteger)
    {
      this.draftId = ((AsnInteger)param).toBigInteger().longValue();
    }
    else
    {
      throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
    }

    // If super.parse returned n, elements n to n+5 were read and n+6 is returned.
    return index;
  }

  @Override
  public void writeFields(Sequence seq) throws ParseException
  {
    super.writeFields(seq);

    // The recipient and document id sequences are written even when empty, so parse still finds
    // all six elements in place.
    Sequence rcvSeq = new Sequence(true);
    seq.addElement(rcvSeq);
    for (String recipient : this.recipients)
    {
      rcvSeq.addElement(new TeletexString(recipient));
    }

    seq.addElement(new TeletexString(this.subject));

    seq.addElement(new TeletexString(new String(this.textNote, StandardCharsets.UTF_8)));

    final Sequence docIdsSeq = new Sequence(true);
    seq.addElement(docIdsSeq);
    for (Long docId : this.docIds)
    {
      docIdsSeq.addElement(new AsnInteger(BigInteger.valueOf(docId)));
    }

    // messageId precedes draftId here, matching the read order in parse.
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.messageId)));

    seq.addElement(new AsnInteger(BigInteger.valueOf(this.draftId)));
  }

  public long getDraftId()
  {
    return this.draftId;
  }

  public long getMessageId()
  {
    return this.messageId;
  }

  /**
   * The list getters return the live lists, so changes by the caller show up in a later
   * writeFields.
   */
  public List<String> getRecipients()
  {
    return this.recipients;
  }

  public List<Long> getDocIds()
  {
    return this.docIds;
  }

  public String getSubject()
  {
    return this.subject;
  }

  /**
   * Returns the stored array itself; it holds the UTF-8 bytes of the received text.
   */
  public byte[] getTextNote()
  {
    return this.textNote;
  }
}
