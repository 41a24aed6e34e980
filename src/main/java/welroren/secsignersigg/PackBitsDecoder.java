/*
 * Expands PackBits data: a header n from 0 to 127 copies the next n + 1 bytes, and one from -1 to
 * -127 repeats the next byte 1 - n times. Decoding stops once output is full or fewer than two
 * input bytes remain.
 */
package welroren.secsignersigg;

//// This class is used to uncompress PackBits data.

public class PackBitsDecoder extends TiffDecoder {

    public void decode(byte[] input, byte[] output) {

  int pos_in = 0;
  int pos_out = 0;

  int num;
  int i, j;
  byte bar;

  while(pos_out < output.length && pos_in < input.length - 1) {
      num = input[pos_in++];

      // forward byte
      if((num >= 0) && (num <= 127)) {
    for(i = 0; i < num + 1 && pos_out < output.length && pos_in < input.length; i++) output[pos_out++] = input[pos_in++];
      }
      // duplicate byte
      else if ((num <= -1 ) && (num >= -127)) {
    bar = input[pos_in++];
    for(j = 0; j < -num + 1 && pos_out < output.length; j++) output[pos_out++] = bar;
      }
      else pos_in++;
     }
    }
}
