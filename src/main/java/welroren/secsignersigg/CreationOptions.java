/*
 * Holds the options for creating a new credential and turns them into a nested map for the client,
 * with the creation payload placed under a "publicKey" key, the same shape CredentialOptions.parse
 * reads back. Required entries (relying party, challenge, user, algorithm list) are always
 * written, and each optional entry is left out when its field is null. toString gives a readable
 * form for logging, and requiresUserVerification reads the selection criteria.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class CreationOptions extends CredentialOptions {
  private final RelyingPartyEntity relyingParty;
  private final String challenge;
  private final UserEntity userEntity;
  private final java.util.List<CredentialParameter> pubKeyCredParams;
  private final Long timeout;
  private final AttestationConveyancePreference attestation;
  private final AuthenticatorSelectionCriteria authenticatorSelection;
  private final java.util.List<CredentialDescriptor> excludeCredentials;
  
  public CreationOptions(RelyingPartyEntity relyingParty, String challenge, UserEntity userEntity, java.util.List<CredentialParameter> pubKeyCredParams, Long timeout, AttestationConveyancePreference attestation, AuthenticatorSelectionCriteria authenticatorSelection, java.util.List<CredentialDescriptor> excludeCredentials) {
    this.relyingParty = relyingParty;
    this.challenge = challenge;
    this.userEntity = userEntity;
    this.pubKeyCredParams = pubKeyCredParams;
    this.timeout = timeout;
    this.attestation = attestation;
    this.authenticatorSelection = authenticatorSelection;
    this.excludeCredentials = excludeCredentials;
  }
  
  
  /**
   * relyingParty, userEntity and pubKeyCredParams are dereferenced without checks here, so they
   * must be non-null before this is called; the challenge string is copied as is.
   */
  public Map<String, Object> toRequestMap() {
    
    Map<String, Object> publicKeyCredentialCreationOptions = new HashMap<String, Object>();
    publicKeyCredentialCreationOptions.put("rp", relyingParty.toMap());
    publicKeyCredentialCreationOptions.put("challenge", challenge);
    publicKeyCredentialCreationOptions.put("user", userEntity.toMap());
    java.util.List<Map<String, Object>> credentialParameters = new java.util.LinkedList<Map<String, Object>>();
    for(CredentialParameter cp : pubKeyCredParams)
      credentialParameters.add(cp.toMap());
    publicKeyCredentialCreationOptions.put("pubKeyCredParams", credentialParameters);

    // Optional entries are left out entirely instead of being stored as null, so the receiver sees
    // the key as absent rather than present with no value.
    if(timeout != null) {
      publicKeyCredentialCreationOptions.put("timeout", timeout);
    }
    if(attestation != null) {
      publicKeyCredentialCreationOptions.put("attestation", attestation.getValue());
    }
    if(authenticatorSelection != null) {
      publicKeyCredentialCreationOptions.put("authenticatorSelection", authenticatorSelection.toMap());
    }
    // A null list drops the key, while an empty list still writes an empty array; each descriptor
    // goes through CredentialDescriptor.toMap, which Base64-encodes its id.
    if(excludeCredentials != null) {
      java.util.List<Map<String, Object>> excludeCredentialDescriptors = new java.util.LinkedList<Map<String, Object>>(); 
      for(CredentialDescriptor c : excludeCredentials)
        excludeCredentialDescriptors.add(c.toMap());
      publicKeyCredentialCreationOptions.put("excludeCredentials", excludeCredentialDescriptors);
    }
    
    // Wrapping the creation payload under "publicKey" keeps the output in the form that
    // CredentialOptions.parse expects, so a map written out as JSON can be parsed back into an
    // equivalent object.
    Map<String, Object> credentialCreationOptions = new HashMap<String, Object>();
    credentialCreationOptions.put("publicKey", publicKeyCredentialCreationOptions);
    return credentialCreationOptions;
  }
  
  /**
   * Null lists print as "[]" instead of failing; parameters are joined by spaces and descriptors
   * by "; ", and the attestation is shown by its string value.
   */
  public String toString() {
    String credentialParametersString = "[";
    if(pubKeyCredParams != null) {
      for(CredentialParameter cp : pubKeyCredParams) {
        credentialParametersString += cp.toString() + " ";
      }
    }
    credentialParametersString += "]";
      
    String excludeCredentialsString = "[";
    if(excludeCredentials != null) {
      for(CredentialDescriptor ec : excludeCredentials) {
        excludeCredentialsString += ec + "; ";
      }
    }
    excludeCredentialsString += "]";
    
    String output = "PublicKeyCredentialCreationOptions[rp=" + relyingParty + ", userEntity=" + userEntity + ", challenge=" + challenge + ", timeout=" + timeout + ", AttestationConveyancePreference=" + (attestation != null ? attestation.getValue() : null) + ", AuthenticatorSelectionCriteria=" + authenticatorSelection;
    output += ", pubKeyCredParams=" + credentialParametersString + " ,excludeCredentials=" + excludeCredentialsString + "]";
    return output;
  }
  
  @Override
  public boolean requiresUserVerification() {
    // True only when selection criteria exist and their userVerification is REQUIRED; a null
    // criteria object, a null requirement or any other level gives false.
    return authenticatorSelection != null && authenticatorSelection.getUserVerification() != null
        && authenticatorSelection.getUserVerification() == UserVerificationRequirement.REQUIRED;
  }
}
