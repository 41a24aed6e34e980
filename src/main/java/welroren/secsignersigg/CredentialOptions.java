/*
 * Parses a JSON options text into either creation options or request options, picking the kind by
 * whether the "publicKey" object has both "rp" and "user". Required fields are read with getString
 * or getObject, while optional ones are checked with hasKey first and left null when absent, which
 * is what the subclasses' toRequestMap relies on to omit them. Both subclasses answer
 * requiresUserVerification from their own fields.
 */
package welroren.secsignersigg;

import java.util.List;

public abstract class CredentialOptions {
  public abstract boolean requiresUserVerification();
    
  /**
   * Everything is read from the top-level "publicKey" object, so any sibling keys in the input are
   * ignored.
   */
  public static CredentialOptions parse(String json) throws JsonException, JsonParseException {
    JsonObject o = JsonParser.parse(json).getObject("publicKey");
    // Both "rp" and "user" are needed for the creation branch; an object with only one of them
    // falls through to the request branch.
    if(o.hasKey("rp") && o.hasKey("user")) {
      String relyingPartyId = o.getObject("rp").getString("id");
      String relyingPartyName = o.getObject("rp").getString("name");
      
      String challenge = o.getString("challenge");
      
      String userEntityId = o.getObject("user").getString("id");
      String userEntityName = o.getObject("user").getString("name");
      String userEntityDisplayName = o.getObject("user").getString("displayName");

      java.util.List<CredentialParameter> credentialParameters = new java.util.LinkedList<CredentialParameter>();
      JsonArray credentialParametersArray = o.getArray("pubKeyCredParams");
      for(int i = 0; i < credentialParametersArray.size(); i++) {
        // The raw "alg" value is cast to Long and narrowed to int, so the parser must deliver
        // integers as Long; for example -7 becomes ES256, while a number no constant carries gives
        // a parameter with a null algorithm.
        int algInt = (int) (long) ((Long) credentialParametersArray.getObject(i).getRawValue("alg"));
        credentialParameters.add(new CredentialParameter(CoseAlgorithm.fromValue(algInt)));
      }
      
      // The raw timeout is cast to Long, so a present timeout must parse as an integral number.
      Long timeout = (Long) o.getRawValue("timeout");
      AttestationConveyancePreference attestation = null;
      if(o.hasKey("attestation")) {
        attestation = AttestationConveyancePreference.fromValue(o.getString("attestation"));
      }
      
      AuthenticatorSelectionCriteria authenticatorSelection = null;
      if(o.hasKey("authenticatorSelection")) {
        JsonObject selection = o.getObject("authenticatorSelection");
      
        AuthenticatorAttachment authenticatorAttachment = null;
        if(selection.hasKey("authenticatorAttachment")) {
          authenticatorAttachment = AuthenticatorAttachment.fromValue(selection.getString("authenticatorAttachment"));
        }
        
        // The raw value is cast to Boolean, so requireResidentKey must be a JSON boolean when
        // present.
        Boolean requireResidentKey = (Boolean) selection.getRawValue("requireResidentKey");
        
        UserVerificationRequirement userVerification = null;
        if(selection.hasKey("userVerification")) {
          userVerification = UserVerificationRequirement.fromValue(selection.getString("userVerification"));
        }
        
        String residentKey = null;
        if(selection.hasKey("residentKey")) {
          residentKey = selection.getString("residentKey");
        }
        
        authenticatorSelection = new AuthenticatorSelectionCriteria(authenticatorAttachment, requireResidentKey, residentKey, userVerification);
      }
      
      // The list stays null when the key is absent, so CreationOptions.toRequestMap omits it; a
      // present but empty array gives an empty list.
      java.util.List<CredentialDescriptor> excludeCredentials = null;
      if(o.hasKey("excludeCredentials")) {
        excludeCredentials = new java.util.LinkedList<CredentialDescriptor>();
        JsonArray excludeCredentialsArray = o.getArray("excludeCredentials");
        for(int i = 0; i < excludeCredentialsArray.size(); i++) {
          String id = excludeCredentialsArray.getObject(i).getString("id");
          List<String> transports = null;
          if(excludeCredentialsArray.getObject(i).hasKey("transports")) {
            transports = excludeCredentialsArray.getObject(i).getArray("transports").toStringList();
          }
          // The Base64 id is decoded into raw bytes here, and CredentialDescriptor.toMap encodes
          // them again on output.
          CredentialDescriptor credentialDescriptor = new CredentialDescriptor(new ByteKey(Base64Codec.decode(id)), transports);
          excludeCredentials.add(credentialDescriptor);
        }
      }
      CredentialOptions cco = new CreationOptions(
          new RelyingPartyEntity(relyingPartyId, relyingPartyName),
          challenge, new UserEntity(userEntityId, userEntityName, userEntityDisplayName),
          credentialParameters, timeout, attestation, authenticatorSelection, 
          excludeCredentials
        );
      return cco;
    } else {
      // Request branch: rpId and challenge are read directly, with timeout, userVerification and
      // allowCredentials handled like their creation counterparts.
      String rpId = o.getString("rpId");
      String challenge = o.getString("challenge");
      
      Long timeout = (Long) o.getRawValue("timeout");
      UserVerificationRequirement userVerification = null;
      if(o.hasKey("userVerification")) {
        userVerification = UserVerificationRequirement.fromValue(o.getString("userVerification"));
      }
      
      java.util.List<CredentialDescriptor> allowCredentials = null;
      if(o.hasKey("allowCredentials")) {
        allowCredentials = new java.util.LinkedList<CredentialDescriptor>();
        JsonArray allowCredentialsArray = o.getArray("allowCredentials");
        for(int i = 0; i < allowCredentialsArray.size(); i++) {
          String id = allowCredentialsArray.getObject(i).getString("id");
          List<String> transports = null;
          if(allowCredentialsArray.getObject(i).hasKey("transports")) {
            transports = allowCredentialsArray.getObject(i).getArray("transports").toStringList();
          }
          CredentialDescriptor credentialDescriptor = new CredentialDescriptor(new ByteKey(Base64Codec.decode(id)), transports);
          allowCredentials.add(credentialDescriptor);
        }
      }
      
      // A missing userVerification stays null, which makes RequestOptions.requiresUserVerification
      // return false.
      return new RequestOptions(challenge, timeout, rpId, allowCredentials, userVerification);
    }
  }
}
