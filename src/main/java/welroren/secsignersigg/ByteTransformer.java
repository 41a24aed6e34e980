package welroren.secsignersigg;

/**
 * Takes some bytes and returns the transformed bytes
 */
public interface ByteTransformer {
    byte[] transform(byte[] data, byte type) throws SecSignerException;
}
