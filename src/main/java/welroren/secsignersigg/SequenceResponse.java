/*
 * Response carrying one primitive long sequence value. It reads 0 until setSequence is called, and
 * getSequence returns it unchanged.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SequenceResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100006l;
  private long sequence; 

  public SequenceResponse(){
  }
  
  public SequenceResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public long getSequence() {
    return sequence;
  }

  public void setSequence(long sequence) {
    this.sequence = sequence;
  }
}
