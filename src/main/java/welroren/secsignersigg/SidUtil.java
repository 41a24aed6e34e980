package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Converts between binary security identifiers and their "S-1-..." text form.
 */
public class SidUtil
{
   public static String bytesToSid(byte[] sidBytes) throws ParseException
   {
      if (null == sidBytes)
         throw new ParseException("The SID bytes are null.", 0);

      // Rev[1B] SubAuth-Count[1B] Authority[6B] SubAuthority[4B each]
      if (sidBytes.length < 12)
         throw new ParseException("The SID " + HexUtil.toHex(sidBytes) + " is to short: " + sidBytes.length + ".", 0);

      StringBuilder sb = new StringBuilder();

      // A[0] = the revision level, which must be 1.
      int offset = 0;
      // Only revision 1 is accepted, so the text always starts with "S-1-".
      int revision = sidBytes[offset++] & 0xff;
      if (1 != revision)
         throw new ParseException("SID revision " + revision + " not supported.", 0);

      sb.append("S-1-");

      // A[1] = a one-byte unsigned integer giving the number of SubAuthority values for this SID.
      int subAuthorityCount = sidBytes[offset++] & 0xff;

      // A[2-7] = the identifier authority, big endian
      byte[] authorityBytes = new byte[6];
      System.arraycopy(sidBytes, offset, authorityBytes, 0, 6);
      offset += 6;
      // The 6-byte authority is read unsigned and big endian; for example bytes 00 00 00 00 00 05
      // give 5.
      sb.append(new BigInteger(1, authorityBytes));

      // A[8+] = the SubAuthority values, 4 bytes each, little endian
      for (int i = 0; i < subAuthorityCount; ++i)
      {
         if (sidBytes.length < offset + 4)
            throw new ParseException("The SID " + HexUtil.toHex(sidBytes) + " is to short: " + sidBytes.length + ".", 0);

         byte[] currentBytes = new byte[4];
         System.arraycopy(sidBytes, offset, currentBytes, 0, currentBytes.length);
         offset += currentBytes.length;

         sb.append("-");
         // Sub-authorities are little endian: bytes 15 00 00 00 give 21.
         sb.append(new BigInteger(1, ArrayUtils.reverseBytes(currentBytes)));
      }

      // Trailing bytes beyond the declared sub-authority count are rejected.
      if (sidBytes.length != offset)
         throw new ParseException("The SID " + HexUtil.toHex(sidBytes) + " has a wrong length: " + sidBytes.length + ".", 0);

      return sb.toString();
   }


   public static byte[] sidToBytes(String sidString) throws ParseException
   {
      if (null == sidString)
         throw new ParseException("The SID string is null.", 0);

      String[] blocks = sidString.split("-");

      if (blocks.length < 3)
         throw new ParseException("The SID string '" + sidString + "' contains to few blocks: " + blocks.length + ".", 0);

      if (! "S".equals(blocks[0]) || ! "1".equals(blocks[1]))
         throw new ParseException("The SID string '" + sidString + "' does not start with S-1.", 0);

      // 8 header bytes plus 4 per sub-authority; "S-1-5-21" has one sub-authority, so 12 bytes.
      byte[] sidBytes = new byte[8 + ((blocks.length - 3) << 2)];

      // Byte 0: Rev, always 1, Byte 1: Subauthority count as value
      sidBytes[0] = 1;
      sidBytes[1] = (byte) (blocks.length - 3);

      // Bytes 2-7: Big Endian Bigint
      byte[] authorityBytes = new BigInteger(blocks[2]).toByteArray();
      // Right-aligns the authority in bytes 2 to 7; an authority needing more than 6 bytes does
      // not fit.
      System.arraycopy(authorityBytes, 0, sidBytes, 8 - authorityBytes.length, authorityBytes.length);

      // Bytes 8-...: SubAuthority values, 4 bytes each, little endian
      for (int i = 0; i < (blocks.length - 3); ++i)
      {
         byte[] currentBytes = new BigInteger(blocks[3 + i]).toByteArray();
         // drop the sign byte BigInteger adds to values with the highest bit set
         if (currentBytes.length > 4 && currentBytes[0] == 0)
            currentBytes = Arrays.copyOfRange(currentBytes, 1, currentBytes.length);
         currentBytes = ArrayUtils.reverseBytes(currentBytes);

         // A value shorter than 4 bytes leaves the remaining high bytes zero after the reversal.
         System.arraycopy(currentBytes, 0, sidBytes, 8 + i * 4, currentBytes.length);
      }

      return sidBytes;
   }
}
