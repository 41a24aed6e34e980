/*
 * Wraps one signature algorithm; toMap writes the fixed type "public-key" and the algorithm's
 * number under "alg", and toString prints both, for example "alg: ES256(-7)".
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class CredentialParameter {
  private CoseAlgorithm algorithm;
  
  public CredentialParameter(CoseAlgorithm algorithm) {
    this.algorithm = algorithm;
  }
  
  public static String getType() {
    return "public-key";
  }
  
  public Map<String, Object> toMap() {
    Map<String, Object> credentialParameter = new HashMap<String, Object>();
    credentialParameter.put("type", getType());
    credentialParameter.put("alg", algorithm.getValue());
    return credentialParameter;
  }
  
  public String toString() {
    String output = "";
    output += "alg: " + algorithm.toString() + "(" + algorithm.getValue() + ")";
    return output;
  }
}
