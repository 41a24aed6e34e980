package welroren.secsignersigg;

//// Decoder that delegates the decompression to an LzwDecoder.

public class DecoderWrapper extends TiffDecoder {

 /**
  * All work goes to this LzwDecoder, built once from the constructor arguments.
  */
 private LzwDecoder myWobbie;

 public DecoderWrapper(int width, int height, int prediction, int samples) {
  myWobbie = new LzwDecoder(width, height, prediction, samples);
 }

    public void decode(byte[] input, byte[] output) {
  myWobbie.decompress(input, output);
 }
}
