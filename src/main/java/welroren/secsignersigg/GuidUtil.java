/*
 * Converts between a 16-byte GUID and its 36-character hyphenated text of 8-4-4-4-12 hex digits,
 * with each text group mapped to a fixed byte range.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GuidUtil
{
   /**
    * Null input, or any length other than 16, throws ParseException at offset 0. The first three
    * groups are rendered with the flag false and the last two with true, the same flags
    * guidToBytes uses for each group, so the two methods mirror each other.
    */
   public static String bytesToGuid(byte[] guidBytes) throws ParseException
   {
      if (guidBytes == null)
         throw new ParseException("The GUID bytes are null.", 0);

      if (guidBytes.length != 16)
         throw new ParseException("The GUID " + HexUtil.toHex(guidBytes) + " is not 16 bytes long but " + guidBytes.length + ".", 0);

      // format: 4b-2b-2b-2b-6b
      return HexUtil.toHexRange(guidBytes, 0, 4, false) + "-" +
            HexUtil.toHexRange(guidBytes, 4, 2, false) + "-" +
            HexUtil.toHexRange(guidBytes, 6, 2, false) + "-" +
            HexUtil.toHexRange(guidBytes, 8, 2, true) + "-" +
            HexUtil.toHexRange(guidBytes, 10, 6, true);
   }


   public static byte[] guidToBytes(String guidString) throws ParseException
   {
      if (guidString == null)
         throw new ParseException("The GUID string is null.", 0);

      // 36 is 32 hex digits plus four hyphens; anything shorter or longer is rejected before any
      // substring is taken.
      if (guidString.length() != 36)
         throw new ParseException("The GUID string '" + guidString + "' is not 36 characters long but " + guidString.length() + ".", 0);

      // The substring bounds step over the hyphens at index 8, 13, 18 and 23; for
      // 00112233-4455-6677-8899-aabbccddeeff the first group is 00112233.
      byte[] bytes1 = HexUtil.fromHex(guidString.substring(0, 8), false); // 4Byte
      byte[] bytes2 = HexUtil.fromHex(guidString.substring(9, 13), false); // 2Byte
      byte[] bytes3 = HexUtil.fromHex(guidString.substring(14, 18), false); // 2Byte
      byte[] bytes4 = HexUtil.fromHex(guidString.substring(19, 23), true); // 2Byte
      byte[] bytes5 = HexUtil.fromHex(guidString.substring(24, 36), true); // 6Byte

      // The fixed copy lengths of 4, 2, 2, 2 and 6 bytes depend on each hex group decoding to
      // exactly half its character count.
      byte[] bytes = new byte[16];
      System.arraycopy(bytes1, 0, bytes, 0, 4);
      System.arraycopy(bytes2, 0, bytes, 4, 2);
      System.arraycopy(bytes3, 0, bytes, 6, 2);
      System.arraycopy(bytes4, 0, bytes, 8, 2);
      System.arraycopy(bytes5, 0, bytes, 10, 6);

      return bytes;
   }
}
