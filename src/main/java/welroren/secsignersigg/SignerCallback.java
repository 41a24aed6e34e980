/*
 * Declares a callback that can be reset and given a SignatureKeyInfo result.
 */
package welroren.secsignersigg;

public interface SignerCallback 
{
  public void reset();
  
  public void handleResult(SignatureKeyInfo keyinfo);

}
