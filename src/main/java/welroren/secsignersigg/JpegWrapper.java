package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

//// Wraps JPEG data from a TIFF into a complete JPEG stream and decodes it.

public class JpegWrapper extends TiffDecoder implements ImageDecoder3
{
 /**
         * Decodes JPEG data together with the given header data.
         * The parameters numberOfSamples and rowsPerStrip are not used.
         */
 public Raster decodeRaster(
 byte[] input,
 int width,
 int height,
 int components,
 int numberOfSamples,
 int rowsPerStrip,
 byte [] segOffsets,
 boolean lsbToMsb)
 {
   // segOffsets is used as the JPEG header data; on any failure the error is logged and null is
   // returned.
   try {
  return assembleJpeg(input, segOffsets, width, height, components, lsbToMsb);
  } catch (Exception e) {
  Logger.logException(e);
  return null;
  }
 }

 /**
  * These are written into the first component of a built frame header; the other components always
  * get 0x11. Defaults 2 and 2 give 4:2:0 subsampling.
  */
 private int hSampling = 2;
 private int vSampling = 2;
 private int restartInterval = 0;

 /**
 * This method can be called for setting the according  values
 * before calling decodeRaster.
 * @param hSampling horizontal sampling factor (default is 2)
 * @param vSampling vertical sampling factor (default is 2)
 */
 public void setSampling(int hSampling, int vSampling) {
   this.hSampling = hSampling;
   this.vSampling = vSampling;
 }

 /**
  * Sets the restart interval. If it is 0, no restart interval
  * segment is written into the JPEG.
  * @param restartInterval a JPEG restart interval
  */
 public void setRestartInterval(int restartInterval) {
   this.restartInterval = restartInterval;
 }

 /**
  * Builds a JPEG header from the given quantisation and Huffman tables
  * and decodes the input with it.
  */
  public Raster decodeWithTables(
  byte[] input,
  int width,
  int height,
  int numberOfSamples,
  byte[][] QT,
  byte[][] DCT,
  byte[][] ACT,
  boolean reverseBitOrder)

  {
   // initial buffer size, the stream grows if needed
   ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream(300000);
   int i, j, k;
   char betrag;
   try {
      jpegOutputStream.write(0xFF);
      jpegOutputStream.write(0xD8); // write SOI
      // APP0 segment with JFIF identifier
      jpegOutputStream.write(0xFF);
      jpegOutputStream.write(0xE0); // write APP0
      // Length 8 covers the two length bytes, the five identifier bytes and one more byte.
      byte adobeMarkerSegment[] = {0x00, 0x08, 0x4A, 0x46, 0x49, 0x46, 0x00, 0x01};
      jpegOutputStream.write(adobeMarkerSegment);

      // write quantisation tables
      for (i = 0; i < QT.length; i++) {
      jpegOutputStream.write(0xFF);
      jpegOutputStream.write(0xDB); // write 'Define quantisation table'
      // The length counts 2 length bytes, the table id byte and the table; a 64-byte table gives
      // 67.
      betrag = (char)(3 + QT[i].length);
      jpegOutputStream.write((betrag >>> 8) & 0xFF);
      jpegOutputStream.write(betrag & 0xFF);
      jpegOutputStream.write(i);
      jpegOutputStream.write(QT[i]);
      }
      // write Huffman tables
      for (i = 0; i < 2; i++) {
      byte[][] t;
         if (i==0)
            t = DCT;
         else
            t = ACT;
         // write the DC or AC tables to jpegOutputStream
      for (j = 0; j < t.length; j+=2) {
       jpegOutputStream.write(0xFF);
       jpegOutputStream.write(0xC4); // write 'Define Huffman table'
       k = 0;
       for (int c = 0; c < 16; c ++)
       k += ((int)t[j][c]) & 0xFF;
       betrag = (char)(3 + t[j].length + k);
       jpegOutputStream.write((betrag >>> 8) & 0xFF);
       jpegOutputStream.write(betrag & 0xFF);
       // Class in the high nibble and id j/2 in the low one: DC tables become 0x00 and 0x01, AC
       // tables 0x10 and 0x11.
       jpegOutputStream.write((j >> 1) | (i << 4));
       jpegOutputStream.write(t[j]);
       jpegOutputStream.write(t[j + 1]);
      }
   }

   // write reset interval
   if (this.restartInterval != 0) {
   jpegOutputStream.write(0xFF);
   jpegOutputStream.write(0xDD); // write restart interval
   int l = 4;
   jpegOutputStream.write((byte)((l>>>8)&0xFF));
   jpegOutputStream.write((byte)(l&0xFF));
   jpegOutputStream.write((byte)((this.restartInterval >>> 8) & 0xFF));
   jpegOutputStream.write((byte)(this.restartInterval & 0xFF));
   }

   // write Frame header
   jpegOutputStream.write(frameHeader(width, height, numberOfSamples));

   return assembleJpeg(input, jpegOutputStream.toByteArray(), width, height, numberOfSamples, reverseBitOrder);
   }
   catch(Exception e) {
   Logger.logException(e);
   return null;
   }
  }

 /**
  * Appends the input to the header data and decodes the result.
  * If the header data contain a frame header, its height and width are
  * overwritten. A scan header is written if neither the header data
  * nor the input start a scan.
  * @param additionalHeaderData JPEG header data
  * @param input raw input data
  * @param width image width
  */
 private final Raster assembleJpeg(
  byte[] input,
  byte[] additionalHeaderData,
  int width,
  int height,
  int colorSpaceID,
  boolean reverseBitOrder)
                           throws IOException{
  // write Scan header
  byte[] scanHeader = new byte[8 + 2 * colorSpaceID];
  int what = 0;
  scanHeader[what++] = (byte)0xFF;
  scanHeader[what++] = (byte)0xDA;
  short shortSDS = (short)(6 + 2 * colorSpaceID);
  scanHeader[what++] = (byte)((shortSDS >>> 8) & 0xFF);
  scanHeader[what++] = (byte)(shortSDS & 0xFF);
  scanHeader[what++] = (byte)colorSpaceID;

  if (colorSpaceID == 1) {
  scanHeader[what++] = 1;
  scanHeader[what++] = (byte)0;
  }
  else
  for (byte scs = 0; scs < 3; scs++) {
  scanHeader[what++] = (byte)(scs + 1);
  scanHeader[what++] = (byte)((scs << 4) | scs);
  }
  scanHeader[what++] = (byte)0;
  scanHeader[what++] = (byte)63;
  scanHeader[what] = (byte)0;

  //first find SOS
  int offSOS = -1;
  // Only the first SOS and the first baseline SOF0 marker are looked for.
  for (int fs = 0; fs < additionalHeaderData.length; fs++)
  if (((int)additionalHeaderData[fs] & 0xFF) == 0xFF && (((int)additionalHeaderData[fs + 1]) & 0xFF) == 0xDA) {
             offSOS = fs;
             break;
     }

  //second find SOF
  int offSOF = -1;
  for (int fs = 0; fs < additionalHeaderData.length; fs++)
  if (((int)additionalHeaderData[fs] & 0xFF) == 0xFF && (((int)additionalHeaderData[fs + 1]) & 0xFF) == 0xC0) {
   offSOF = fs;
   break;
   }

  if (offSOF == -1) {// header with appended frame header
   // The extra 10 + 3n bytes are exactly the size of frameHeader(); 3 components give 19 bytes.
   byte[] jpegHeader = new byte[additionalHeaderData.length + 10 + 3 * colorSpaceID];
   byte[] frameHeader = frameHeader(width, height, colorSpaceID);
   System.arraycopy(additionalHeaderData, 0, jpegHeader, 0, additionalHeaderData.length);
   System.arraycopy(frameHeader, 0, jpegHeader, additionalHeaderData.length, frameHeader.length);
   additionalHeaderData = jpegHeader;
  }
  else { // reset header lines:
   // In SOF0, height sits at marker offset +5..+6 and width at +7..+8. The caller's array is
   // changed in place.
   short shortHeight = (short)height;
   additionalHeaderData[offSOF + 5] = (byte)((shortHeight >>> 8) & 0xFF);
   additionalHeaderData[offSOF + 6] = (byte)(shortHeight & 0xFF);
   short shortWidth = (short)width;
   additionalHeaderData[offSOF + 7] = (byte)((shortWidth >>> 8) & 0xFF);
   additionalHeaderData[offSOF + 8] = (byte)(shortWidth & 0xFF);
  }

  ByteArrayOutputStream byteMemory = new ByteArrayOutputStream(additionalHeaderData.length + scanHeader.length + input.length + 2);
  byteMemory.write(additionalHeaderData);
  // Input starting with FF DA brings its own scan header.
  if (offSOS < 0 && (input[0] != (byte)0xFF || input[1] != (byte)0xDA)) {
   // write the scan header if neither header nor input contain one
                byteMemory.write(scanHeader);
  }
  byteMemory.write(input);
  // EOI is always appended.
  byteMemory.write(0xFF);
  byteMemory.write(0xD9); // write EOI
  return readImage(byteMemory.toByteArray(), null, reverseBitOrder);
 }

 /**
  * Reads the image with ImageIO; if that yields no raster,
  * JpegDecoder.readRaster is used instead.
  * @param jpegBytes jpeg input file
  * @param additionalHeaderData header data passed on to JpegDecoder
  * @return image raster
  */
 public static Raster readImage(byte[] jpegBytes, byte[] additionalHeaderData, boolean reverseBitOrder)
 {
   // Any I/O error from ImageIO leaves raster null, and JpegDecoder is used instead.
   Raster raster = null;
   try {
    BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(jpegBytes));
    raster = bufferedImage.getData();
    bufferedImage.flush();
   }
   catch(IIOException err) {
    Logger.logError(err.getMessage());
   }
   catch(IOException e) {
    Logger.logException(e);
   }

   if (raster == null)
   return JpegDecoder.readRaster(jpegBytes, additionalHeaderData, reverseBitOrder);
   else
    return raster;
  }


 // create frame header using colorSpace component number, width, height, sub sampling
 private final byte[] frameHeader(int width, int height, int colorSpaceID) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(20);
    out.write(0xFF);
    out.write(0xC0); // write sof0
    // Length 8 + 3n; 3 components give 17. Width and height are cut to 16 bits.
    short shortSDS = (short)(8 + 3 * colorSpaceID);
    out.write((byte)((shortSDS >>> 8) & 0xFF));
    out.write((byte)(shortSDS & 0xFF));
    out.write(8); // precision
    short shortHeight = (short)height;
    out.write((byte)((shortHeight >>> 8) & 0xFF));
    out.write((byte)(shortHeight & 0xFF));
    short shortWidth = (short)width;
    out.write((byte)((shortWidth >>> 8) & 0xFF));
    out.write((byte)(shortWidth & 0xFF));
    out.write((byte)colorSpaceID);
    if (colorSpaceID == 1) {
    out.write(1);
    out.write(17);
    out.write(0);
    }
    else
      for (byte i = 0; i < 3; i++) {
         out.write((byte)(i + 1));
         if (i != 0)
            out.write(17);
         else
            out.write((byte)((this.hSampling & 0x0F) << 4 | this.vSampling & 0x0F));
         out.write(i);
      }
   return out.toByteArray();
  }
}
