/*
 * Decodes a credential sent back by the client into typed fields. The registration constructor
 * takes an attestation object, and the authentication constructor takes authenticator data, a
 * signature and an optional user handle; each constructor fills only its own fields and leaves the
 * other constructor's fields null. Both decode the Base64 credential id and run
 * parseClientDataJson, which requires type, challenge and origin and checks any token binding.
 */
package welroren.secsignersigg;

public class PublicKeyCredential {
  private AttestationObject attestationObject;
  private String type;
  private ByteKey challenge;
  private String origin;
  private boolean crossOrigin;
  private ByteKey credentialId;
  private String clientDataJson;
  private AuthenticatorData authenticatorData;
  private String userHandle;
  private ByteKey signature;
  
  /**
   * Registration form: authenticatorData, signature and userHandle stay null.
   */
  public PublicKeyCredential(String credentialId, String clientDataJson, String attestationObject) {
    this.credentialId = new ByteKey(Base64Codec.decode(credentialId));
    parseClientDataJson(clientDataJson);
    this.attestationObject = AttestationObject.parse(Base64Codec.decode(attestationObject));
  }
  
  /**
   * Authentication form: attestationObject stays null.
   */
  public PublicKeyCredential(String credentialId, String clientDataJson, String authenticatorData, String signature, String userHandle) {
    this.credentialId = new ByteKey(Base64Codec.decode(credentialId));
    parseClientDataJson(clientDataJson);
    this.signature = new ByteKey(Base64Codec.decode(signature));
    if(userHandle != null) {
      // Decoding and re-encoding puts the handle into Base64Codec's own output form; a null handle
      // stays null.
      this.userHandle = Base64Codec.encode(Base64Codec.decode(userHandle));
    }
    this.authenticatorData = AuthenticatorData.parse(Base64Codec.decode(authenticatorData));
  }
  
  /**
   * Any failure, whether one of the checks below or an error from the JSON parser, is wrapped in
   * one IllegalArgumentException that keeps the original as its cause.
   */
  public void parseClientDataJson(String clientDataJson) {
    try {
      this.clientDataJson = clientDataJson;
      JsonObject o = JsonParser.parse(clientDataJson);
      
      if(o.getRawValue("type") != null) {
        this.type = o.getString("type");
      } else {
        throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed because it's missing the type parameter");
      }
      if(o.getRawValue("challenge") != null) { 
        this.challenge = new ByteKey(Base64Codec.decode(o.getString("challenge")));
      } else {
        throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed because it's missing the challenge parameter");
      }
      if(o.getRawValue("origin") != null) {
        this.origin = o.getString("origin");
      } else {
        throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed because it's missing the origin parameter");
      }
      // The value is read as a string and passed to Boolean.valueOf, so only "true" in any letter
      // case sets the flag; an absent key leaves it false.
      if(o.hasKey("crossOrigin")) {
        this.crossOrigin = Boolean.valueOf(o.getString("crossOrigin"));
      }
      // Status is matched ignoring case: "supported" is accepted as is, "present" also needs an
      // "id" key, and any other value is rejected.
      if(o.hasKey("tokenBinding")) {
        JsonObject tbo = o.getObject("tokenBinding");
        String status = tbo.getString("status");
        if(status.equalsIgnoreCase("supported")) {
          // nothing more to check
        } else if (status.equalsIgnoreCase("present")) {
          if(!tbo.hasKey("id")) {
            throw new IllegalArgumentException("tokenBindung.status is 'present' but id is not set");
          }
        } else {
          throw new IllegalArgumentException("tokenBindung.status has unknown value '" + status + "'");
        }
      }
    } catch(Exception e) {
      throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed.", e);
    }
  }

  public String getType() {
    return type;
  }

  public ByteKey getChallenge() {
    return challenge;
  }

  public String getOrigin() {
    return origin;
  }

  public AttestationObject getAttestationObject() {
    return attestationObject;
  }

  public ByteKey getCredentialId() {
    return credentialId;
  }

  public String getClientDataJson() {
    return clientDataJson;
  }

  public AuthenticatorData getAuthenticatorData() {
    return authenticatorData;  
  }

  public String getUserHandle() {
    return userHandle;
  }

  public ByteKey getSignature() {
    return signature;
  }
  
  @Override
  public String toString() {
    // Only credentialId is dereferenced here; the other fields may be null and print as "null".
    String output = "PublicKeyCredential[credentialId=" + Base64Codec.encode(credentialId.getBytes());
    output += ", clientDataJSON=" + clientDataJson;
    output += ", attestationObject=" + attestationObject;
    output += ", authenticatorData=" + authenticatorData;
    output += ", userHandle=" + userHandle;
    output += ", signature=" + signature + "]";
    return output;
  }
}
