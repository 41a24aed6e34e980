/*
 * Overrides getResourceJarName to delegate to the ServerConfig overload, passing true.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class ResourceJarLocator extends ServerConfig {

  /**
   * @return resource JAR name.
   */
  @Override
  public String getResourceJarName() throws IOException {
    return getResourceJarName(true);
  }

}
