/*
 * Holds the options for requesting an assertion and turns them into a nested map under
 * "publicKey", the shape CredentialOptions.parse reads back. Only the challenge is always written;
 * rpId, userVerification, timeout and allowCredentials are left out when null.
 * requiresUserVerification is true only for the REQUIRED level.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class RequestOptions extends CredentialOptions {
  private final String challenge;
  private final Long timeout;
  private final String rpId;
  private final java.util.List<CredentialDescriptor> allowCredentials;
  private UserVerificationRequirement userVerification;
  
  public RequestOptions(String challenge, Long timeout, String rpId, java.util.List<CredentialDescriptor> allowCredentials, UserVerificationRequirement userVerification) {
    this.challenge = challenge;
    this.timeout = timeout;
    this.rpId = rpId;
    this.allowCredentials = allowCredentials;
    this.userVerification = userVerification;
  }
  
  public Map<String, Object> toRequestMap() {
    Map<String, Object> publicKeyCredentialRequestOptions = new HashMap<String, Object>();
    // The challenge is stored even when null, because HashMap accepts null values.
    publicKeyCredentialRequestOptions.put("challenge", challenge);
    if(rpId != null) {
      publicKeyCredentialRequestOptions.put("rpId", rpId);
    }
    if(userVerification != null) {
      publicKeyCredentialRequestOptions.put("userVerification", userVerification.getValue());
    }
    if(timeout != null) {
      publicKeyCredentialRequestOptions.put("timeout", timeout);
    }
    // A null list omits the key, while an empty list writes an empty array of descriptor maps.
    if(allowCredentials != null) {
      java.util.List<Map<String, Object>> allowCredentialsArray = new java.util.LinkedList<Map<String, Object>>();
      for(CredentialDescriptor c : allowCredentials) {
        allowCredentialsArray.add(c.toMap());
      }
      publicKeyCredentialRequestOptions.put("allowCredentials", allowCredentialsArray);
    }
    
    Map<String, Object> credentialCreationOptions = new HashMap<String, Object>();
    credentialCreationOptions.put("publicKey",  publicKeyCredentialRequestOptions);
    return credentialCreationOptions;
  }

  public String toString() {
    String allowCredentialsString = "[";
    if(allowCredentials != null) {
      for(CredentialDescriptor ac : allowCredentials)
        allowCredentialsString += ac + "; ";
    }
    allowCredentialsString += "]";
      
    String output = "PublicKeyCredentialRequestOptions[rpId=" + rpId + ", challenge=" + challenge + ", timeout=" + timeout + ", userVerification="  + (userVerification != null ? userVerification.getValue() : null) + " ,allowCredentials=" + allowCredentialsString + "]";
    return output;
  }
  
  @Override
  public boolean requiresUserVerification() {
    // With the constant on the left, a null userVerification just compares unequal and gives
    // false.
    return UserVerificationRequirement.REQUIRED == userVerification;
  }
}
