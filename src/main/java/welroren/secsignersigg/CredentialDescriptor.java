/*
 * Describes one existing credential by its raw id bytes and an optional transport list, and
 * renders it as a map with the fixed type "public-key", the id Base64-encoded, and transports only
 * when set.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class CredentialDescriptor {
  private ByteKey credentialId;
  private java.util.List<String> transports;
  
  public CredentialDescriptor(ByteKey credentialId, java.util.List<String> transports) {
    this.credentialId = credentialId;
    this.transports = transports;
  }
  
  public static String getType() {
    return "public-key";
  }
  
  public Map<String, Object> toMap() {
    Map<String, Object> descriptor = new HashMap<String, Object>();
    descriptor.put("type", getType());
    descriptor.put("id", Base64Codec.encode(credentialId.getBytes()));
    // A null transport list leaves the key out; an empty list writes an empty array.
    if(transports != null) {
      descriptor.put("transports", transports);
    }
    return descriptor;
  }
  
  public String toString() {
    String output = "";
    
    if(transports != null) {
      String transportsOutput = "transports: ";
      for(String transport : transports) transportsOutput += transport + " ";
      output += transportsOutput + ", ";
    }
    output += "id: " + Base64Codec.encode(credentialId.getBytes());
    return output;
  }
}
