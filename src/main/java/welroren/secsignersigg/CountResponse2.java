/*
 * Response with one int count; as a primitive it reads 0 until assigned, and getCount simply
 * returns it.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CountResponse2 extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  private int count;

  public CountResponse2(){
  }

  public CountResponse2(int errCode, String errText){
    super(errCode, errText);
  }
  
  public int getCount(){
    return count;
  }
}
