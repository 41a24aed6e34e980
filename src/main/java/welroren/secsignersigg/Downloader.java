/*
 * Declares how to fetch the raw bytes found at a URL string.
 */
package welroren.secsignersigg;

import java.io.IOException;

public interface Downloader
{
  byte[] download (String urlAsString) throws IOException;

}
