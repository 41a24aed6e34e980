package welroren.secsignersigg;

/**
 * detects on the schema of data-bytes the image-format of
 * raw-image data.
 */
public class ImageFormatDetector
{
  /**
   * detects the image-format on the given data which may contain
   * the raw image-data. returns 0 for tiff, 1 for jpeg, 2 for gif,
   * 3 for png, 4 for bmp, 5 for psd and 6 for jbig2,
   * elsewhere -1 is returned.
   */
  public static int detectFormat(final byte[] data)
  {
    // Checks run in a fixed order and the first matching prefix wins, so a longer signature must
    // be tested before a shorter one it begins with.
    if (ArrayUtils.startsWith(data, ImageConstants.TIFF_BE_HEADER) || ArrayUtils.startsWith(data, ImageConstants.TIFF_LE_HEADER))
      return 0;

    if (ArrayUtils.startsWith(data, ImageConstants.JPEG_SOI))
      return 1;

    if (ArrayUtils.startsWith(data, ImageConstants.PNG_SIGNATURE))
      return 3;

    if (ArrayUtils.startsWith(data, ImageConstants.GIF_HEADER_89) || ArrayUtils.startsWith(data, ImageConstants.GIF_HEADER_87))
      return 2;

    if (ArrayUtils.startsWith(data, ImageConstants.BMP_MAGIC))
      return 4;

    // Jbig2 is tested before psd; the return codes do not follow the order of the checks.
    if (ArrayUtils.startsWith(data, ImageConstants.JBIG2_MAGIC))
      return 6;

    if (ArrayUtils.startsWith(data, ImageConstants.PSD_MAGIC))
      return 5;

    // Returned also for null or too short input, depending on ArrayUtils.startsWith.
    return -1;
  }

  /**
   * returns the mime-type of the given data if can be
   * detected - or elsewhere "application/octet-stream".
   */
  public static String getMimeType(final byte[] data)
  {
    if (ArrayUtils.startsWith(data, ImageConstants.TIFF_BE_HEADER) || ArrayUtils.startsWith(data, ImageConstants.TIFF_LE_HEADER))
      return "image/tiff";

    if (ArrayUtils.startsWith(data, ImageConstants.JPEG_SOI))
      return "image/jpeg";

    if (ArrayUtils.startsWith(data, ImageConstants.PNG_SIGNATURE))
      return "image/png";

    if (ArrayUtils.startsWith(data, ImageConstants.GIF_HEADER_89) || ArrayUtils.startsWith(data, ImageConstants.GIF_HEADER_87))
      return "image/gif";

    if (ArrayUtils.startsWith(data, ImageConstants.BMP_MAGIC))
      return "image/bmp";

    // Ico and svg are only recognised here; detectFormat returns -1 for them, so they get a mime
    // type but cannot be decoded.
    if (ArrayUtils.startsWith(data, ImageConstants.ICO_HEADER))
      return "image/x-icon";

    // The svg check comes last because it looks at content rather than a fixed prefix.
    if (StringUtil.isSvg(data, null))
      return "image/svg+xml";

    // generic mime-type for unknown content
    return "application/octet-stream";
  }
}
