/*
 * Response carrying two independent lists, one of SigDocOverHash and one of SigDocOverSig. Each
 * list is null until set and is stored by reference, so changes the caller makes afterwards show
 * through the getters.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;

public class SigDocOverResponse extends SecPKIResponse {
  private static final long serialVersionUID = 20200616001l;
  
  /**
   * The code keeps no relation between the sizes or order of these two lists.
   */
  private List<SigDocOverHash> sigDocOverHashes;
  private List<SigDocOverSig> sigDocOverSigs;
  
  public SigDocOverResponse() {
  }
  
  public SigDocOverResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public List<SigDocOverHash> getSigDocOverHashes() {
    return sigDocOverHashes;
  }
  
  public List<SigDocOverSig> getSigDocOverSigs() {
    return this.sigDocOverSigs;
  }

  public void setSigDocOverHashes(List<SigDocOverHash> sigDocOverHashes) {
    this.sigDocOverHashes = sigDocOverHashes;
  }

  public void setSigDocOverSigs(List<SigDocOverSig> sigDocOverSigs) {
    this.sigDocOverSigs = sigDocOverSigs;
  }
  
}
