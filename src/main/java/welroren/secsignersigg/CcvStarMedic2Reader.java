/*
 * Reader for one CT-API port that always reports itself available; its name, such as "CT-API Port3
 * CCV Card Star Medic 2" for port 3, carries that port number.
 */
package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/** Reader name: "CCV Card Star Medic 2".
 */
public final class CcvStarMedic2Reader extends CtApiChannelReader implements SecureChannel {

  CcvStarMedic2Reader( CardTransmitter transmitter, CtApi ctApi, int ctNumber ) throws SecSignerException {
    super( transmitter, ctApi, ctNumber );
  }

  @Override
  public boolean isAvailable() { return true; }

  /** Returns the reader name. */
  @Override
  public String getReaderName() {
    return "CT-API Port" + getCtNumber() + " " + "CCV Card Star Medic 2";
  }
}
