/*
 * A signer client that hands all card and key work to one SmartCardManager created in its
 * constructor. Sign units are set up either with a fixed default search, from a property URL, or
 * from a software key; after that, certificates, the card, PIN handling and authentication
 * signatures are read through the same manager. TLS shutdown resets the sign units first and then
 * clears the inherited session cache.
 */
package welroren.secsignersigg;

import java.io.IOException;

import welroren.cryptolib.SoftKey;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.windows.WinTools;

/**
 * Signer component.
 * 
 * Features:
 * - TLS and HTTP proxy client.
 */
public class Signer extends SecPkiClient implements SignatureService {


  /**
   * Created once in the constructor; every card or key call below goes through it.
   */
  protected SmartCardManager signingCore;


  /**
   * Create client.
   * 
   * @param options options. Can be NULL.
   * @param installPath full directory for loading relative resources. May be NULL.
   * @param guiFactory factory to use.
   * @throws SecSignerException 
   */
  public Signer(final SecPkiApiOptions options, final String installPath, final DialogFactory guiFactory)
      throws SecSignerException {

    // No web code base and no resource JAR name are passed up; signingCore is still null while the
    // superclass constructor runs.
    super(options, installPath, null, null, guiFactory);

    this.signingCore = new SmartCardManager(this);
  }


  @Override
  public void closeTls() {
    // The sign units are reset before the TLS cache goes away; afterwards getSessionCache finds no
    // cache and builds a fresh one, which is then cleared and unbound.
    this.signingCore.resetSignUnits();

    super.closeTls();

    final TlsClientSessionCache tclient = getSessionCache();
    if(null != tclient) {
      tclient.clearSessions();
      tclient.setHandler(null);
    }
  }

  @Override
  public boolean isReady() {
    return(this.signingCore.hasReadySignUnit());
  }


  /**
   * A null unit array closes nothing and is logged as "null"; a failing close stops the loop and
   * throws SignerException.
   */
  public void closeSignUnits() throws SignerException {
    final SignUnit[] signUnits = this.signingCore.getSignUnits();
    Logger.logInfo("Closing " + ((null == signUnits) ? "null" : ("" + signUnits.length)) + " sign units.");
    if(null != signUnits) {
      for(SignUnit signUnit : signUnits) {
        signUnit.close();
      }
    }
  }


  @Override
  public void initialize()
      throws SecSignerException, IOException {
    // In the argument order used by signFile: no search state, PC/SC not skipped, no property URL,
    // no PC/SC search, wide and enter search on, internal reader not skipped, no add, and null
    // notifier, callbacks, CA loader and TLS holder.
    this.signingCore.initSignUnits(null, false, null, false, true, true, false, false, null, null, null, null);
  }


  /**
   * Initialize the sign units.
   * 
   * @throws SecSignerException 
   * @throws IOException 
   */
  public void signFile(String optPropUrl, boolean skipInternalCamReader, final CardReaderCallbacks cardReaderCallbacks, final CaLoader caLoader)
      throws SecSignerException, IOException {
    boolean skipPcsc = false;
    boolean doSearchForPcsc = false;

    boolean wideSearch = true;
    boolean enterSearch = true;

    final CardSearchState searchState = null;

    final TlsSessionCacheHolder ptc = null;
    final boolean addPC = false;

    final SigningNotifier signingNotifier = null;

    // A null URL leads to initSignUnits; a given URL leads to searchSignUnits, which takes the URL
    // third and one extra null argument.
    if (null == optPropUrl) {
      this.signingCore.initSignUnits(searchState, skipPcsc, null, doSearchForPcsc, wideSearch, enterSearch, skipInternalCamReader, addPC, signingNotifier, cardReaderCallbacks, caLoader, ptc);
    } else {
      this.signingCore.searchSignUnits(searchState, skipPcsc, optPropUrl, doSearchForPcsc, wideSearch, enterSearch, skipInternalCamReader, addPC, null, signingNotifier, cardReaderCallbacks, caLoader, ptc);
    }
  }


  public void signWithKey(final SoftKey key, final String authcode, final CardReaderCallbacks cardReaderCallbacks, final CaLoader caLoader) throws SignerException {
    this.signingCore.initFromSoftKey(key, authcode, cardReaderCallbacks, caLoader);
  }


  /**
   * Get list of card readers.
   * @return list.
   */
  public String[] getCertificates()
      throws SecSignerException, IOException {
    return(this.signingCore.listReaders());
  }


  public String[] getCertificateChain()
      throws SecSignerException, IOException {
    return(this.signingCore.listCardTypes());
  }

  @Override
  public AbstractCard getCard()
  throws SecSignerException {
    return(this.signingCore.getFirstUnitCard());
  }


  public boolean hasTransportPin() {
    return(this.signingCore.hasTransportPin());
  }


  @Override
  public byte[] signWithAuthenticationKey(final byte[] signInput, final byte[] authTokenPart, final HashAlgorithm dig, final boolean isSha256, final boolean testMode) throws SecSignerException {
    return(this.signingCore.signWithAuthKey(signInput, testMode));
  }


  @Override
  public X509Cert getCertificate()
  throws SignerException {
    return(this.signingCore.getSigningCert());
  }


  @Override
  public X509Cert[] listSignatures()
  throws SignerException {
    // A one-element array holding only the authentication certificate, which SignerAdapter hands
    // to TLS as the client certificate list.
    return(new X509Cert[] {
      this.signingCore.getAuthCert()
    });
  }


  public X509Cert getSignUnit()
  throws SignerException {
    return(this.signingCore.getDecryptCert());
  }


  public void setTransportPin(final String oldPw, final String newPw)
      throws SecSignerException, CardStatusException {
    this.signingCore.setTransportPin(oldPw, newPw);
  }


  public void resetSigning()
  throws SecSignerException, CardStatusException {
    this.signingCore.unlockTransportPin();
  }


  public void addUnitChangeListener(final SignUnitChangeListener listener) {
    this.signingCore.addRemovalListener(listener);
  }


  @Override
  public WinTools getWinTools() {
    return(super.getWinTools());
  }


  @Override
  public boolean hasEcKey()
      throws SignerException {
    // True when the authentication certificate has an EC public key; SignerAdapter uses this to
    // choose between ECDSA and RSA output.
    return(null != this.signingCore.getAuthCert().getEcPublicKey());
  }
}
