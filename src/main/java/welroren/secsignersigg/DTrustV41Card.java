/*
 * Specializes the D-Trust V4 card for V4.1/V4.4 cards, on which RSA-PSS padding is rejected by
 * both computeSignature and manageSecurityEnvironment. Before an internal authentication it
 * restores a security environment on the card. It then builds a short- or extended-length command,
 * sends it through encrypt, and checks the status word at the end of the reply. Signing first
 * checks the hash length and passes the resulting algorithm id to sendCommandData. PIN attempts
 * are reported as unlimited, and the card is never reported as locked.
 */
package welroren.secsignersigg;

public class DTrustV41Card extends DTrustCardV4 implements SecureReader {

  protected DTrustV41Card(SmartCardConnection conn) throws CardStatusException, SecSignerException {
    super(conn);
  }

  @Override
  public String getProductName() {
    return "D-Trust card V4.1/V4.4 Multi";
  }

  @Override
  public int getMaxPinAttempts() {
    return Integer.MAX_VALUE;
  }

  @Override
  public boolean isLocked() {
    return false;
  }

  @Override
  protected void manageSecurityEnvironment(int tag, int length, boolean pss, Pkcs15Token.FilePath fp, int id) throws CardStatusException, SecSignerException {
    // PSS is not supported
    if(pss) {
      throw new SecSignerException("Cannot use RSA-PSS " + "padding on a D-Trust V4.1 or 4.4 card with an ECC key.");
    }
    // ISO 7816 MANAGE SECURITY ENVIRONMENT with P1 F3 (restore); P2 is filled in below with the
    // environment number.
    byte[] restoreCmd = new byte[]{0, 34, -13, 0};
    int recordId;
    // Tag 182 selects environment 33; any other tag, including the 184 passed by sendInternalAuth,
    // selects 57.
    if(tag == 182)
      recordId = 33;
    else
      recordId = 57;
    restoreCmd[3] = (byte)recordId;
    byte[] returned = encrypt(restoreCmd);
    // Anything but the 90 00 status word in the last two bytes means the restore failed, and both
    // status bytes are reported.
    if(returned[returned.length - 2] != -112 || returned[returned.length - 1] != 0) {
      throw new CardStatusException(returned[returned.length - 2], returned[returned.length - 1], "Cannot restore the security environment " + recordId);
    }

  }

  @Override
  protected byte[] signWithKey(byte[] hash, byte[] timestamp, boolean pss, Pkcs15Token.FilePath fp, int id, boolean shorten) throws CardStatusException, SecSignerException {
    final int hashAlgId = verifyHashLength(hash, timestamp);
    return sendCommandData(hash, hashAlgId, pss, fp, id, shorten);
  }

  @Override
  protected byte[] sendInternalAuth(byte[] hash, Pkcs15Token.FilePath fp, int id) throws CardStatusException, SecSignerException {
    manageSecurityEnvironment(184, -1, false, fp, id);
    byte offset;
    int length;
    // The short form is used when Lc = hash.length + 1 fits in one byte: 4 header bytes, 1 Lc
    // byte, 1 tag byte, the hash, and one Le byte if needed. The extended form uses a 3-byte Lc
    // and a 2-byte Le. A 32-byte hash gives Lc 33 and 38 bytes, or 39 with Le.
    if(needsLeTrailer()) {
      length = ((hash.length + 1 < 256)?7:10) +  hash.length;
    } else {
      length = ((hash.length + 1 < 256)?6:8) +  hash.length;
    }
    byte[] data = new byte[length];
    data[0] = 0;
    data[1] = 42;
    data[2] = -128;
    data[3] = -90;
    if(hash.length + 1 < 256) {
      data[4] = (byte)(hash.length + 1);
      offset = 5;
    } else {
      data[4] = 0;
      data[5] = (byte)((hash.length + 1) >> 8);
      data[6] = (byte)((hash.length + 1) & 255);
      offset = 7;
    }
    data[offset] = -100;
    System.arraycopy(hash, 0, data, offset + 1, hash.length);
    data[offset + 1] = 64;
    if(needsLeTrailer()) {
      data[offset + 1 + hash.length] = 0;
      if(hash.length + 1 >= 256) {
        data[offset + 2 + hash.length] = 0;
      }
    }
    data = encrypt(data);
    // 90 00 means the data came back inline, so only the trailing status word is stripped.
    if(data[data.length - 2] == -112 && data[data.length - 1] == 0) {
      byte[] returned = new byte[data.length - 2];
      System.arraycopy(data, 0, returned, 0, data.length - 2);
      return returned;
    }
    // 61 xx means xx further bytes are pending; xx is passed as an unsigned count to readRecord.
    if(data[data.length - 2] == 97) {
      return readRecord(data[data.length - 1] & 255);
    }
    throw new CardStatusException(data[data.length - 2], data[data.length - 1], getMessage(13000024));
  }

  @Override
  public byte[] computeSignature(byte[] data, byte[] content, HashAlgorithm digest, boolean pss, boolean isDigest, SecretDialog question) throws CardStatusException, SecSignerException {
    // PSS with ECC is not supported on the V 4.1 / 4.4 card
    if(pss) {
      throw new SecSignerException("Cannot use RSA-PSS " + "padding to sign on a D-Trust V4.1 or 4.4 card with an ECC key.");
    }
    return super.computeSignature(data, content, digest, pss, isDigest, question);
  }
}
