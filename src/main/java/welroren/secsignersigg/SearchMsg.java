/*
 * Carries a search request whose only field is a list of keywords, sent as one nested ASN.1
 * sequence of strings after the base request fields. parse refills the list in wire order, and
 * writeFields writes it back the same way.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SearchMsg extends PortalRequestMessage
{

  public SearchMsg(int type, int version)
  {
    super(type, version);
  }

  /**
   * Starts as an empty list, so writeFields on a fresh instance writes an empty nested sequence
   * instead of failing.
   */
  private List<String> keyWords = new LinkedList<>();

  @Override
  public String getMessageName()
  {
    return "SearchMsg";
  }

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof Sequence))
    {
      throw new ParseException("Parameter 'keyWordsSeq' is not of type ASNSequenceOrSet", 0);
    }
    Sequence keyWordsSeq = (Sequence)tmp;
    // The list is cleared rather than replaced, so a list obtained earlier from getKeyWords sees
    // the new keywords, and an empty nested sequence leaves it empty.
    this.keyWords.clear();
    for (int j = 0; j < keyWordsSeq.size(); j++)
    {
      tmp = keyWordsSeq.getElement(j);
      if (!(tmp instanceof TeletexString))
      {
        throw new ParseException("Parameter 'keyWordsSeqParam' is not of type ASNUTF8String", 0);
      }
      this.keyWords.add(tmp.toString());
    }

    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    Sequence keyWordSeq = new Sequence(true);
    for (String keyWord : this.keyWords)
    {
      keyWordSeq.addElement(new TeletexString(keyWord));
    }
    sequence.addElement(keyWordSeq);
  }

  public List<String> getKeyWords()
  {
    return this.keyWords;
  }
}
