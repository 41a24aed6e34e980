package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;

import welroren.common.GeneralOptions;

/**
 * Context of application that uses this component.
 */
public interface ClientContext {

  /** Properties configuration of application or NULL if properties not required. */
  public GeneralOptions getOptions();
  
  /**
   * Base directory for user config files. 
   * @return directory. Never NULL.
   */
  public String         getConfigDir();
  
  /**
   * Write storage file.
   * @param  b bytes to write.
   * @param  path full filename of the file.
   * @throws IOException 
   */
  public void           writeFile(byte[] b, String path) throws IOException;

  /**
   * Temporary directory to store files. 
   * 
   * @return directory.
   */
  public File getTempDir();


  /**
   * Look up the file extension registered for a MIME content type in the Windows registry.
   * 
   * @return extension, or NULL if it cannot be determined.
   */
  public String getRegisteredExtension(String contentType);
}
