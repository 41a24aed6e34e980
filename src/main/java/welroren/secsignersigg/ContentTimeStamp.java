/*
 * Wraps a content-timestamp CMS attribute whose value set must hold exactly one element, decoded
 * as an ArchiveTimestamp and printed together with the attribute type.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class ContentTimeStamp extends CmsAttribute
{
  private ArchiveTimestamp contentTimeStamp;

  /**
   * The base class gets the fixed attribute identifier and the whole set. An empty or multi-valued
   * set is logged and rejected with ParseException, and an IOException while decoding the token is
   * rethrown as ParseException.
   */
  public ContentTimeStamp(Sequence contentTimeStampSet) throws ParseException
  {
    super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_20), contentTimeStampSet);

    //check that the contentTimeStampSet contains only one TimeStampToken
    if (contentTimeStampSet.size() == 1)
    {
      try
      {
        contentTimeStamp = new ArchiveTimestamp((Sequence) contentTimeStampSet.getElement(0));
      }
      catch (IOException e)
      {
        Logger.logException(e);
        throw new ParseException("IOExceptioin in ContentTimeStamp attribute: " + e.getMessage(), 0);
      }
    }
    else
    {
      Logger.logError("contentTimeStampSet = " + contentTimeStampSet);
      throw new ParseException("ContentTimeStamp attribute shall have only one value.", 0);
    }
  }

  public ArchiveTimestamp getContentTimeStamp()
  {
    return contentTimeStamp;
  }

  /**
   * Prints the attribute type, then the token, each indented four spaces deeper than linePrefix.
   */
  @Override
  public String toIndentedString(String linePrefix, boolean isInSequence) throws ParseException
  {
    String linePrefixSub = linePrefix + "    ";
    StringBuilder sb = new StringBuilder();
    if (isInSequence)
      sb.append(linePrefix);
    sb.append("{\n");
    sb.append(getAttributeType().toIndentedString(linePrefixSub, true) + '\n');
    sb.append(contentTimeStamp.toIndentedString(linePrefixSub, true) + "\n");
    sb.append(linePrefix + "}");
    return sb.toString();
  }
}
