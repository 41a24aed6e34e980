/*
 * Connects a SecPKI client to a SecSigner that is built lazily from secsigner.properties in the
 * signer directory, and handles signing, verification and certificate requests through it. Every
 * signer access goes through getSecSigner, which creates the signer once and caches it. closeTls
 * closes the signer and clears it, so the next access rebuilds it from the file. initialize sets
 * the random-collection flag, initialises the sign units and then seeds the TLS context with
 * random bytes from the signer. SecSignerExceptions are rethrown as ServiceExceptions, keeping
 * their status wherever the code reads one.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.secpki.api.SecPkiApiOptions;
import welroren.smartcard.SmartCardRemovalListener;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

public class ServiceRegistry extends SecPkiClient implements SignatureService, SmartCardRemovalListener
{
  /**
   * Null until getSecSigner first succeeds, and null again after closeTls.
   */
  private SecSigner secSigner;
  private String signerDir;
  private JFrame parentFrame;

  /**
   * The signer directory holds the secsigner.properties from which the SecSigner is created.
   */
  public ServiceRegistry (SecPkiApiOptions options, String installPath, String resourceJar, DialogFactory guiFactory,
    JFrame parentFrame, String signerDir) throws SecSignerException
  {
    super (options, installPath, null, resourceJar, guiFactory);
    this.parentFrame = parentFrame;
    this.signerDir = signerDir;
  }

  /**
   * Reads the resource JAR from the file named by getResourceJarName.
   */
  protected @Override void loadResourceJar () throws ServiceException
  {
    byte[] resourceJar;
    try
    {
      resourceJar = readJarBytes();
      setResourceJar (new ResourceJar (resourceJar));
    }
    catch (Exception e)
    {
      // A failure while reading or parsing the JAR is logged and rethrown with the JAR name in the
      // message.
      Logger.logException (e);
      throw new ServiceException ("Cannot load " + getResourceJarName() + " as JAR resource: " + e.getMessage());
    }
  }

  private final byte[] readJarBytes () throws IOException
  {
    String jarFileName = getResourceJarName();
    Logger.logInfo ("Using " + jarFileName + " as resource JAR.");
    return new FileUtils().readFile (jarFileName, null);
  }

  @Override public final boolean isReady ()
  {
    try
    {
      // If the signer cannot be created or queried, the registry reports not ready instead of
      // raising an error.
      return getSecSigner().isAnySignUnitAvailable();
    }
    catch (SecSignerException e)
    {
      Logger.logError ("sign unit avail: " + e.getMessage());
      return false;
    }
  }

  /**
   * Synchronized so that two threads arriving together cannot both see null and build two signers.
   */
  public synchronized SecSigner getSecSigner () throws SecSignerException
  {
    if (null == secSigner)
    {
      // the signer is created lazily from secsigner.properties in the signer directory
      Properties secsFile = new Properties();
      // For example, signerDir "/opt/signer" gives "/opt/signer/secsigner.properties" on a system
      // that uses "/" as the separator.
      String configFile = signerDir + File.separator + "secsigner.properties";
      try
      {
        secsFile.load (new FileInputStream (configFile));
      }
      catch (Exception e)
      {
        // secSigner stays null after a failed load, so the next call reads the file again.
        throw new SecSignerException ("Could not read " + "secsigner.properties" + ": " + e.getMessage());
      }
      secSigner = new SecSigner (parentFrame, secsFile, signerDir);
    }
    return secSigner;
  }

  @Override
  public AbstractCard getCard () throws ServiceException
  {
    // Always throws; callers must go through the signer methods instead.
    throw new ServiceException ("Direct access to card not allowed");
  }

  public void addRemovalListener (SmartCardRemovalListener scardRemovalListener) throws ServiceException
  {
    try
    {
      getSecSigner ().addSmartCardRemovalListener (scardRemovalListener);
    }
    catch (SecSignerException e)
    {
      Logger.logException (e);
      throw new ServiceException (e.getMessage ());
    }
  }

  @Override
  public void smartCardRemoved ()
  {
    // A removed card resets TLS through the superclass.
    resetTls ();
  }

  @Override public void closeTls ()
  {
    if (null != secSigner)
    {
      // The signer is closed and forgotten before the superclass closes TLS, so the next
      // getSecSigner call builds a new one.
      secSigner.close ();
      secSigner = null;
    }
    super.closeTls ();
  }

  @Override public void initialize () throws ServiceException
  {
    // The no-argument form always enables random collection.
    initialize (true);
  }

  public void initialize (boolean collectRandom) throws ServiceException
  {
    try
    {
      getSecSigner().setCollectRandom (collectRandom);
      // This call returns the same cached instance as the previous line.
      SecSigner signer = this.getSecSigner();
      signer.initSignUnits (true);
    }
    catch (SecSignerException e)
    {
      throw new ServiceException (e.getStatus(), e.getMessage());
    }
    // Reached only if the sign units initialised without an exception.
    initRandom ();
  }

  public byte[] signData (byte[] data, InputStream dataStream, String fileName, Integer type, boolean isCms) throws ServiceException
  {
    // The signer receives a one-element batch, and the result is read back from that same record.
    SignatureRecord[] secSigs = new SignatureRecord[1];
    SignatureRecord secSig = new SignatureRecord();
    secSigs[0] = secSig;
    secSig.setDocument (data);
    secSig.setDocumentStream (dataStream);
    secSig.setDocumentFileName (fileName);
    secSig.setDocumentType (type);
    // isCms selects signature format type 5; otherwise 0 is used.
    secSig.setSignatureFormatType (isCms ? 5 : 0);
    try
    {
      byte[] pdfForm          = null;
      byte[] pdfAppearance    = null;
      byte[][] pdfOpt         = null;
      byte[][] evi            = null;
      boolean ignoreExpiredTl = true;
      // Expired trust lists are ignored, and the evidence and PDF options are passed as null.
      getSecSigner().sign (secSigs, evi, pdfForm, pdfAppearance, pdfOpt, ignoreExpiredTl);
    }
    catch (SecSignerException e)
    {
      throw new ServiceException (e.getStatus(), e.getMessage());
    }

    return secSig.getSignature();
  }

  @Override public byte[] signWithAuthenticationKey (byte[] data, byte[] hash, HashAlgorithm messageDigest, boolean useRSA, boolean isCms) throws ServiceException
  {
    try
    {
      // Only the hash is signed; data, messageDigest, useRSA and isCms are not used.
      return getSecSigner().signWithAuthKey (hash);
    }
    catch (SecSignerException e)
    {
      throw new ServiceException (e.getStatus(), e.getMessage());
    }
  }

  @Override public boolean hasEcKey () throws ServiceException
  {
    // listSignatures returns exactly one certificate or throws, so index 0 is always present.
    X509Cert[] certs = listSignatures();
    return null != certs[0].getEcPublicKey();
  }

  public int verifySignature (byte[] hash, byte[] signature, byte[] timestampRequest, byte[] ocspSigners, String docNameFilter) throws ServiceException
  {
    SignatureRecord secSig = new SignatureRecord();
    secSig.setDocument (hash);
    secSig.setSignature (signature);
    secSig.setTimestamp (timestampRequest);
    secSig.setOCSPResponseFirstSigner (ocspSigners);
    secSig.setDocumentFileNameExtension (docNameFilter);
    SignatureRecord secSigs[] = new SignatureRecord[]{ secSig };

    try
    {
      boolean ignoreRevExp = false;
      boolean verifyDetached = false;
      boolean alsoUseLatestOcsp = true;
      byte[][] evi = null;

      // The status from verify is returned unchanged; revocation and expiry are not ignored, and
      // the latest OCSP data is also used.
      SecSignerVerifyResult verifyResult = getSecSigner().verify (secSigs, evi, ignoreRevExp, verifyDetached, false, alsoUseLatestOcsp);
      return verifyResult.getStatus();
    }
    catch (SecSignerException e)
    {
      throw new ServiceException (e.getStatus(), e.getMessage());
    }
  }

  /**
   * Builds the certificate set in this order: signing certificate as type 1, authentication
   * certificate as 2, decryption certificate as 4 when it differs from the authentication
   * certificate, then each attribute certificate as 3.
   */
  public UserId buildUserId () throws ServiceException
  {
    UserId uid = new UserId();
    uid.setUserIdTypeId (1L);
    // This call is outside the try, so a card that is not ready fails with its own message rather
    // than with status 202.
    uid.addUserCertificate (buildSignatureCertificate (null));

    try
    {
      uid.addUserCertificate (buildAuthCertificate (null));

      X509Cert sigCert = getDecryptCert();
      if (null != sigCert)
      {
        X509Cert[] authCerts = listSignatures();
        X509Cert authCert = (null == authCerts) ? null : authCerts[0];
        // Compares the encoded forms by content, so equal contents in two arrays count as the
        // same certificate.
        if (!Arrays.equals (authCert.getEncoded(), sigCert.getEncoded()))
        {
          // A decryption certificate identical to the authentication certificate is not added a
          // second time.
          UserCertificate decryptCert = buildDecryptCertificate (null);
          if (null != decryptCert) uid.addUserCertificate (decryptCert);
        }
      }
    }
    catch (ServiceException se)
    {
      throw new ServiceException (202, se.getMessage ());
    }

    int attrCertCount = 0;
    try
    {
      // A count of zero adds no attribute certificates.
      attrCertCount = getSecSigner().getAttributeCertCount();
    }
    catch (SecSignerException sse)
    {
      throw new ServiceException (202, sse.getMessage());
    }

    for (int certIndex = 0; certIndex < attrCertCount; ++certIndex)
    {
      // Indexes run from 0 to count minus 1, and each one is fetched through getAttributeCert.
      UserCertificate attrCert = toUserCertificate (3, getAttributeCert (certIndex));
      uid.addUserCertificate (attrCert);
    }

    return uid;
  }

  private final UserCertificate buildAuthCertificate (SignerStatusCallback cb) throws ServiceException
  {
    UserCertificate authCert;
    // A callback gets step 0 with a label before the read and step 1 "OK" after it; a null
    // callback skips both.
    if (null != cb) cb.showProgress (0, "Authentifizierung");
    X509Cert[] authCerts = listSignatures();
    authCert = toUserCertificate (2, (null == authCerts) ? null : authCerts[0]);
    if (null != cb) cb.showProgress (1, "OK");
    return authCert;
  }

  private final UserCertificate buildDecryptCertificate (SignerStatusCallback cb) throws ServiceException
  {
    UserCertificate dcryCert;
    if (null != cb) cb.showProgress (0, "Entschlüsselung/Decrypt");
    dcryCert = toUserCertificate (4, getDecryptCert());
    if (null != cb) cb.showProgress (1, "OK");
    return dcryCert;
  }

  private final UserCertificate buildSignatureCertificate (SignerStatusCallback cb) throws ServiceException
  {
    UserCertificate signatureCert;
    if (null != cb) cb.showProgress (0, "Signatur");
    // When the card is not ready, step 1 is never reported and the method throws.
    if (this.isReady())
    {
      signatureCert = toUserCertificate (1, getCertificate());
      if (null != cb) cb.showProgress (1, "OK");
    }
    else throw new ServiceException ("SmartCard nicht verfügbar");
    return signatureCert;
  }

  /**
   * A null certificate returns null without error. The decryption path in buildUserId checks for
   * that null.
   */
  public static UserCertificate toUserCertificate (int certTypeId, CertificateBase cert) throws ServiceException
  {
    UserCertificate certUC = null;
    if (null != cert)
    {
      try
      {
        certUC = new UserCertificate();
        certUC.setCertificateTypeId (Long.valueOf (certTypeId));
        certUC.setCertificate (cert.getEncoded());
        // Called last, once the type id and the encoded certificate are set on the record.
        PemUtils.computeCertificateId (certUC);
      }
      catch (Exception e)
      {
        Logger.logException (e);
        throw new ServiceException ("buildUC: " + e);
      }
    }

    return certUC;
  }

  @Override public X509Cert getCertificate () throws ServiceException
  {
    SecSigner sAdp;
    try
    {
      sAdp = getSecSigner();
      return new X509Cert (sAdp.getSigningCert());
    }
    catch (Exception e)
    {
      // Any failure, including a failure to create the signer, becomes a ServiceException with a
      // short prefix.
      throw new ServiceException ("siCert: " + e);
    }
  }

  @Override public X509Cert[] listSignatures () throws ServiceException
  {
    SecSigner sAdp;
    try
    {
      sAdp = getSecSigner();
      // A new one-element array is parsed from the signer on each call; nothing is cached.
      X509Cert[] certs = new X509Cert[1];
      certs[0] = new X509Cert (sAdp.getAuthCert());
      return certs;
    }
    catch (Exception e)
    {
      throw new ServiceException ("auCert: " + e);
    }
  }

  public X509Cert getDecryptCert () throws ServiceException
  {
    SecSigner sAdp;
    try
    {
      sAdp = getSecSigner();
      return new X509Cert (sAdp.getDecryptCert());
    }
    catch (Exception e)
    {
      throw new ServiceException ("decrCert: " + e);
    }
  }

  public AltCertificateParser getAttributeCert (int i) throws ServiceException
  {
    SecSigner sAdp;
    try
    {
      sAdp = getSecSigner();
      return new AltCertificateParser (sAdp.getAttributeCert (i));
    }
    catch (Exception e)
    {
      throw new ServiceException ("attrCert: " + e);
    }
  }

  private final void initRandom () throws ServiceException
  {
    // Fills 300 bytes from the signer's random source to seed the TLS context.
    final int ivLen = 300;
    byte[] ivBuffer = new byte[ivLen];
    try
    {
      getSecSigner().nextRandomBytes (ivBuffer);
      super.setTlsContext (new SecureRandomSource (new SignerKey (ivBuffer)));
    }
    catch (SecSignerException e)
    {
      throw new ServiceException (e.getStatus(), e.getMessage());
    }
    // The session cache handler is installed only after the TLS context has been set.
    getSessionCache().setHandler (new SignerAdapter (this));
  }

}
