/*
 * Splits the body of a general authenticate response into its tagged data objects and stores each
 * value in the field chosen by its tag. The caller passes a bit mask of allowed tags. Parsing
 * fails on a bad outer header, an overlong tag, an unknown tag, a tag outside the mask, or
 * leftover bytes. Tags may come in any order, a repeated tag keeps its last value, and a tag that
 * never appears leaves its field null.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * ASN.1 data sent by the card in response to a general authenticate command.
 * 
 */
public class GeneralAuthResponse
{

  private byte[] encryptedNonce;
  private byte[] ephemeralPublicKey;
  private byte[] authenticationToken;
  private byte[] ephemeralPublicKeyData;
  private byte[] signature;
  private byte[] ephemeralPublicKeyX;
  private byte[] mappedNonce;

  /**
   * Extracts the TLV data without caring for the actual tag order.
   * 
   * @param extAuthResponse
   *          the APDU response bytes from the smart card
   * @param expectedTags
   *          bit field of expected tags.
   * @throws ParseException
   *           error parsing the APDU response.
   */
  public GeneralAuthResponse(byte[] extAuthResponse, int expectedTags) throws ParseException
  {
    String logHex = HexUtil.toHex(extAuthResponse);
    if (null == extAuthResponse || extAuthResponse.length < 2)
      throw new ParseException("General authenticate response is empty: " + logHex, 0);
    if (extAuthResponse[0] != 0x7C)
      throw new ParseException("General authenticate response does not start with 7C: " + logHex, 0);
    // Only a one-byte length is read, so the body after the two header bytes must be exactly that
    // long and at most 255 bytes.
    if ((extAuthResponse[1] & 0xFF) != (extAuthResponse.length - 2))
      throw new ParseException("General authenticate response has a wrong length: " + logHex, 0);

    int pos = 2;
    // Each pass reads a one-byte tag and a one-byte length. For example, 7C 04 80 02 AA BB has
    // length 4 = 6 - 2; the pass reads tag 80 with length 2, stores AA BB as the encrypted nonce
    // and ends with pos at 6, which needs 0x01 in expectedTags. A final object with an empty value
    // leaves two bytes, which stops the loop, and is then reported as remaining bytes.
    while (pos < extAuthResponse.length - 2)
    {
      int tagId = 0xFF & extAuthResponse[pos++];
      int tagLen = 0xFF & extAuthResponse[pos++];
      if (pos + tagLen > extAuthResponse.length)
        throw new ParseException(
            "General authenticate response contains a tag " +
                Integer.toHexString(tagId) + " which is too long: " + logHex, 0);

      byte[] payload = new byte[tagLen];
      System.arraycopy(extAuthResponse, pos, payload, 0, tagLen);
      pos += tagLen;

      // Each known tag has its own bit in expectedTags: 80 maps to 0x01, 82 to 0x02, 84 to 0x04,
      // 86 to 0x08, 87 to 0x10, 88 to 0x20 and 81 to 0x40.
      int tagBit = 0;
      switch (tagId)
      {
        case 0x80:
          tagBit = 0x01;
          encryptedNonce = payload;
          break;
        case 0x81:
          tagBit = 0x40;
          mappedNonce = payload;
          break;
        case 0x82:
          tagBit = 0x02;
          ephemeralPublicKey = payload;
          break;
        case 0x84:
          tagBit = 0x04;
          authenticationToken = payload;
          break;
        case 0x86:
          tagBit = 0x08;
          ephemeralPublicKeyData = payload;
          break;
        case 0x87:
          tagBit = 0x10;
          signature = payload;
          break;
        case 0x88:
          tagBit = 0x20;
          ephemeralPublicKeyX = payload;
          break;
        default:
          throw new ParseException(
              "General authenticate response contains unknown tag " +
                  Integer.toHexString(tagId) + ": " + logHex, 0);
      }

      // The mask is checked after the value is stored, but the exception still stops construction.
      if (0 == (expectedTags & tagBit))
        throw new ParseException(
            "General authenticate response contains unexpected tag " + Integer.toHexString(tagId) + ": " + logHex, 0);
    }

    // Rejects the one leftover byte, or two, left when the loop stops early.
    int len = extAuthResponse.length - pos;
    if (len != 0)
      throw new ParseException("General authenticate response has " + len + " remaining bytes: " + logHex, 0);
  }

  public byte[] getEncryptedNonce()
  {
    return encryptedNonce;
  }

  public byte[] getEphemeralPublicKey()
  {
    return ephemeralPublicKey;
  }

  public byte[] getAuthenticationToken()
  {
    return authenticationToken;
  }
  
  public byte[] getEphemeralPublicKeyData()
  {
    return ephemeralPublicKeyData;
  }
  
  public byte[] getSignature()
  {
    return signature;
  }
  
  public byte[] getEphemeralPublicKeyX()
  {
    return ephemeralPublicKeyX;
  }

}
