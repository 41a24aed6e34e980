/*
 * Both methods draw 64 bytes from RequestContext's shared random source and return them
 * Base64-encoded, producing strings the same way.
 */
package welroren.secsignersigg;

import java.util.Random;

public class RandomStrings
{
  public static String generateRandomString()
  {
    java.util.Random rand = RequestContext.getRandom();
    byte[] data = new byte[64];
    rand.nextBytes(data);
    return Base64Codec.encode(data);
  }
  
  public static String generateRandomSecret()
  {
    java.util.Random rand = RequestContext.getRandom();
    byte[] data = new byte[64];
    rand.nextBytes(data);
    return Base64Codec.encode(data);
  }
}
