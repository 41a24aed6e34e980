package welroren.secsignersigg;

/**
 * An {@link ByteTransformer} transmitting the command bytes to a smartcard via a {@link CtApiReader}.
 */
public class CardTransmitter implements ByteTransformer
{
  // The CT-API-reader
  private CtApiReader transmitter;

  public void setTransmitter(CtApiReader apiReader) {
    transmitter = apiReader;
  }

  @Override
  public byte[] transform(byte[] data, byte terminalId) throws SecSignerException {
    // A fixed 5000-byte buffer caps the size of the response the reader can return.
    byte[] result = new byte[5000];
    int len = transmitter.transmit(terminalId, (byte)2, data.length, data, result.length, result);
    // Error codes come back as the length value, so they are checked before the length is used.
    CtApiReader.checkError(len);
    // A reported length over the buffer size is rejected, since copying it would go past the end
    // of the array.
    if (len > result.length) throw new SecSignerException("The card returned " + len + " bytes, but the buffer only has " + result.length + " bytes");
    byte[] response = new byte[len];
    System.arraycopy(result, 0, response, 0, len);
    return response;
  }

}
