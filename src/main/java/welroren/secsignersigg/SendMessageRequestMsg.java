/*
 * Carries a message to send: recipient names, subject, text note, attachment document ids, the id
 * of the message replied to, a draft id and a count of file uploads that follow. parse reads these
 * seven fields after the PortalRequestMessage fields in that fixed order, and writeFields appends
 * them in the same order, so both must change together. The text note is held as UTF-8 bytes but
 * travels as a TeletexString, and a missing reply id is stored as null but sent as 0.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Message for sending a message with recipients, subject, text note and attachments.
 */
public class SendMessageRequestMsg extends PortalRequestMessage
{
  /**
   * Message recipients (list of user names).
   */
  private List<String> recipients = new LinkedList<>();

  /**
   * Message subject.
   */
  private String subject;

  /**
   * Message text note.
   */
  private byte textNote[];

  /**
   * Document identifiers of added attachments.
   */
  private List<Long> docIds = new LinkedList<>();
  
  /**
   * Identifier of related message.
   */
  private Long inReplyToMsgId;

  /**
   * ID of draft in case this message was saved in draft box before.
   */
  private long draftId;

  /**
   * Number of "following" file uploads associated to the message.
   */
  private int noOfFollowingFileUploads;

  /**
   * Contructor for SendMessageRequestMsg.
   * 
   * @param typeCode SecSigner message type code.
   * @param version Version.
   */
  public SendMessageRequestMsg(int typeCode, int version)
  {
    super(typeCode, version);
  }

  @Override
  public String getMessageName()
  {
    return "SendMessageMsg";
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
      // Clearing before filling makes a second parse replace the recipients instead of appending
      // to them.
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
      // The string is converted to UTF-8 bytes; writeFields decodes them with the same charset, so
      // the text survives a parse followed by a write.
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
          // Each id goes through BigInteger.longValue, which keeps only the low 64 bits of larger
          // values.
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
      this.inReplyToMsgId = ((AsnInteger)param).toBigInteger().longValue();
      // Both 0 and -1 mean no related message and become null; for example a received -1 becomes
      // null and writeFields then sends 0.
      if (this.inReplyToMsgId == 0 || this.inReplyToMsgId == -1)
      {
        this.inReplyToMsgId = null;
      }
    }
    else
    {
      throw new ParseException("Parameter 'inReplyToMsgId' is not of type ASNInteger", 0);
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

    param = seq.getElement(index++);
    if (param instanceof AsnInteger)
    {
      // intValue keeps only the low 32 bits, so counts above Integer.MAX_VALUE wrap.
      this.noOfFollowingFileUploads = ((AsnInteger)param).toBigInteger().intValue();
    }
    else
    {
      throw new ParseException("Parameter 'noOfFollowingFileUploads' is not of type ASNInteger", 0);
    }

    // If super.parse returned n, elements n to n+6 were read and n+7 is returned.
    return index;
  }

  @Override
  public void writeFields(Sequence seq) throws ParseException
  {
    super.writeFields(seq);

    // The recipient sequence is written even when empty, keeping the field positions that parse
    // expects.
    Sequence rcvSeq = new Sequence(true);
    seq.addElement(rcvSeq);
    for (String recipient : this.recipients)
    {
        rcvSeq.addElement(new TeletexString(recipient));
    }

    seq.addElement(new TeletexString(this.subject));
    
    seq.addElement(new TeletexString(new String(this.textNote, StandardCharsets.UTF_8)));

    final  Sequence docIdsSeq = new Sequence(true);
    seq.addElement(docIdsSeq);
    for (Long docId : this.docIds)
    {
        docIdsSeq.addElement(new AsnInteger(BigInteger.valueOf(docId)));
    }

    // no related message is written as 0
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.inReplyToMsgId == null ? 0L : this.inReplyToMsgId)));
    // draftId is sent as read; it has no null mapping, unlike inReplyToMsgId.
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.draftId)));
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.noOfFollowingFileUploads)));
  }

  /**
   * Returns the live list, so changes by the caller affect what writeFields sends.
   */
  public List<String> getRecipients()
  {
    return this.recipients;
  }
  
  public String getSubject()
  {
    return this.subject;
  }

  /**
   * Returns the stored array itself.
   */
  public byte[] getTextNote()
  {
    return this.textNote;
  }

  public List<Long> getDocIds()
  {
    return this.docIds;
  }

  /**
   * Null means no related message; see the 0 and -1 handling in parse.
   */
  public Long getInReplyToMsgId()
  {
    return this.inReplyToMsgId;
  }

  public long getDraftId()
  {
    return this.draftId;
  }

  public int getNoOfFollowingFileUploads()
  {
    return this.noOfFollowingFileUploads;
  }
}
