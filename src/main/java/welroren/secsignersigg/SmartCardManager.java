/*
 * Manages the smart card side of a signer context. It creates a sign unit factory on first use and
 * installs native driver files into the config directory, verifying each one's hash first. It then
 * searches for sign units, either on local readers or through a connector, and keeps them in one
 * shared array. Signing, decryption and certificate queries go to the first unit, so a search
 * (initSignUnits, startSignUnitSearch or initFromSoftKey) must fill that array before those calls
 * work, and resetSignUnits empties it again. Small files in the config directory hold the last
 * used readers, the connector settings and the stored card access numbers. Attribute certificates
 * are kept only if they belong to a current unit's signing certificate, and card events are passed
 * on to the registered listeners.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import welroren.common.GeneralOptions;
import welroren.cryptolib.SoftKey;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * The manager passes itself to the factory as several of these callback roles, so sign units call
 * back here for PIN and message dialogs, progress text, driver checks, card access numbers and
 * card events.
 */
public class SmartCardManager implements SmartCardHost, SmartCardInsertionCertListener, SignUnitChangeListener, SignUnitCallback, ProgressListener, DriverInstaller, SignatureFactory, KeyValueStore, SignerCallback {
   /**
    * Created lazily by the first search, listing or connector call and reused after that;
    * saveConnectorProperties asks it to drop its connector client.
    */
   private SignUnitFactory signUnitFactory;
   /**
    * Null until a search succeeds and again after resetSignUnits. Index 0 is the unit used for
    * auth signing, decryption and certificate queries, while the readiness checks, reset and
    * result callbacks go to every unit.
    */
   private SignUnit[] signUnits;
   /**
    * Raw encoded attribute certificates. The list is created lazily by hasAttributeCert, set back
    * to null when its last entry is removed, and cleared on card removal or reset.
    */
   private List<byte[]> attributeCerts;
   /**
    * Holds at most one listener per concrete class, because addRemovalListener replaces any
    * listener of the same class.
    */
   private List<SmartCardRemovalListener> removalListeners = new ArrayList();
   private List<SmartCardInsertionCertListener> insertionListeners = new ArrayList();
   /**
    * Loaded once from connectorAccess.properties and cached; saveConnectorProperties sets it back
    * to null so the next read reloads the file.
    */
   private ConnectorConfig connectorProperties;
   /**
    * Supplies options, resources, config directory, window, GUI factory and messages. dispose sets
    * it to null, after which any method that reaches it throws a NullPointerException.
    */
   private AbstractSecSigner context;

   public SmartCardManager(AbstractSecSigner context) {
      this.context = context;
   }

   /**
    * Creates the sign unit factory; its SignerExceptions are handed on as TokenExceptions.
    */
   private SignUnitFactory createFactory(GeneralOptions options) throws TokenException {
      try {
         // Passes this manager as the factory's callback, so anything the factory builds can reach
         // the dialogs and listeners here.
         return new SignUnitFactory(options, this.context.getResources(), this);
      } catch (SignerException e) {
         throw toTokenException(e);
      }
   }

   /**
    * The sign units and the factory report SecSignerExceptions; this class hands them on as
    * TokenExceptions with the same status and message.
    */
   private static TokenException toTokenException(SecSignerException e) {
      if (e instanceof TokenException) {
         return (TokenException) e;
      }
      // Only a SignerException can carry the fatal flag; every other subclass becomes non-fatal.
      // Setting the cause keeps the original stack trace for logging.
      TokenException te = new TokenException(e.getStatus(), e instanceof SignerException && ((SignerException) e).isFatal(), e.getMessage());
      te.initCause(e);
      return te;
   }

   // Compares the hash of the stream with the expected hash of the driver file named by infoString.
   public static boolean matchesDriverChecksum(InputStream in, String infoString) throws IOException {
      // Reads the whole stream into the digest; the stream is left at its end and is not closed
      // here.
      Sha256Digest hashAlgorithm = new Sha256Digest();
      hashAlgorithm.update(in);
      byte[] hash = hashAlgorithm.doFinal();
      // The expected value is chosen by file-name suffix, so a full path also matches. Any name
      // not listed leaves it null, and comparing against null returns false, so unknown files
      // never pass.
      byte[] expectedHash = null;
      if (infoString.endsWith("secctapi.dll")) {
         expectedHash = KeyDataBlocks.keyDataA;
      } else if (infoString.endsWith("secctapi64.dll")) {
         expectedHash = KeyDataBlocks.keyDataB;
      } else if (infoString.endsWith("libsecCtApiLux86.so")) {
         expectedHash = KeyDataBlocks.keyDataC;
      } else if (infoString.endsWith("libsecCtApiLux86_64.so")) {
         expectedHash = KeyDataBlocks.keyDataD;
      } else if (infoString.endsWith("libsecCtApiMacOSX.jnilib")) {
         expectedHash = KeyDataBlocks.keyDataL;
      } else if (infoString.endsWith("libsecPcscMacOSX.jnilib")) {
         expectedHash = KeyDataBlocks.keyDataK;
      } else if (infoString.endsWith("secpkcs11.dll")) {
         expectedHash = KeyDataBlocks.keyDataE;
      } else if (infoString.endsWith("secpkcs11_64.dll")) {
         expectedHash = KeyDataBlocks.keyDataF;
      } else if (infoString.endsWith("secpcsclib.dll")) {
         expectedHash = KeyDataBlocks.keyDataG;
      } else if (infoString.endsWith("secpcsclib64.dll")) {
         expectedHash = KeyDataBlocks.keyDataH;
      } else if (infoString.endsWith("libsecpcsc.so")) {
         expectedHash = KeyDataBlocks.keyDataI;
      } else if (infoString.endsWith("libsecpcsc64.so")) {
         expectedHash = KeyDataBlocks.keyDataJ;
      }

      // Both hashes are logged in hex on a mismatch, so a damaged download shows which file and
      // value differed.
      boolean hashOK = Arrays.equals(hash, expectedHash);
      if (!hashOK) {
         Logger.logError("Mismatch " + infoString + " " + HexUtil.toHex(hash) + " to " + HexUtil.toHex(expectedHash));
      }

      return hashOK;
   }

   /**
    * Callers run this before writing each file, so a damaged entry ends the install with an
    * IOException before that file reaches disk.
    */
   public static void verifyDriverChecksum(byte[] bytes, String infoString) throws IOException {
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      if (!matchesDriverChecksum(in, infoString)) {
         throw new IOException("The downloaded smart card driver file \"" + infoString + "\" is damaged.");
      }
   }

   /**
    * The order matters: certificates tied to the old units go first, a running search is cancelled
    * so it cannot refill the array, and then the units are closed. Afterwards initSignUnits runs a
    * new search instead of ignoring the call.
    */
   public void resetSignUnits() {
      this.clearAttributeCerts();
      this.cancelSearch();
      this.releaseSignUnits();
   }

   /**
    * Callable before any search; with no factory yet it only logs.
    */
   public final void cancelSearch() {
      if (null == this.signUnitFactory) {
         Logger.logInfo("No search to cancel, because there is no sign unit factory yet.");
      } else {
         this.signUnitFactory.cancelSearch();
      }

   }

   public void clearAttributeCerts() {
      this.attributeCerts = null;
   }

   /**
    * Shares the monitor with initSignUnits and reset, so units cannot be closed while either runs.
    * The finally block nulls the array even when a close throws, and that exception is only
    * logged.
    */
   private final synchronized void releaseSignUnits() {
      try {
         if (null != this.signUnits) {
            SignUnit[] units = this.signUnits;

            for (SignUnit unit : units) {
               unit.close();
            }
         }
      } catch (Exception e) {
         Logger.logError(e.toString());
      } finally {
         this.signUnits = null;
      }

   }

   /**
    * Returns true at once when the factory accepts the existing driver files. Otherwise it unpacks
    * scdriver.jar from the resources, verifies and writes the files for the current OS into the
    * config directory, checks again and loads the driver. Status 1 marks success and status 2 a
    * failed recheck. Callers turn false into ServiceException 608.
    */
   private final boolean installDrivers(SignUnitFactory factory, InstallProgressListener step) throws IOException {
      // Progress counter. On Linux the reported values are 1 after the JAR, then 2, 3 and 4, and
      // the last file reuses 5 without incrementing. Windows reports 2 through 6 and then 7 at the
      // end, and Mac OS X reports 1, 2 and 3.
      int nStep = 1;
      if (factory.checkDriverFiles()) {
         if (null != step) {
            step.setStatus(1, "OK");
         }

         return true;
      } else {
         Logger.logInfo("Loading smart card driver files");
         boolean driversInstalled = true;
         // Only the exact names "Linux" and "Mac OS X" select their branches; every other OS name
         // gets the Windows DLL set.
         String osName = System.getProperty("os.name");
         System.getProperty("os.arch");
         if (null != step) {
            step.setStatus(0, "scdriver.jar");
         }

         // The whole driver JAR is read into memory before any entry is extracted.
         byte[] scJarBytes = this.context.loadResourceBytes("scdriver.jar");
         if (null != step) {
            step.setProgress(nStep++);
         }

         ResourceJar scJar;
         try {
            scJar = new ResourceJar(scJarBytes);
         } catch (IOException e) {
            // Rethrown with a prefixed message so the caller can tell an unpacking failure from a
            // checksum failure.
            throw new IOException("Cannot unpack driver JAR: " + e.getMessage());
         }

         if ("Linux".equals(osName)) {
            if (null != step) {
               step.setStatus(0, "libsecCtApiLux86.so");
               step.setProgress(nStep++);
            }

            // Each file is read, verified and written in turn. A failed check throws right away,
            // and files written before it stay in the config directory.
            byte[] resourceBytes1 = scJar.getRequiredEntry("libsecCtApiLux86.so");
            verifyDriverChecksum(resourceBytes1, "libsecCtApiLux86.so");
            this.context.writeFile(resourceBytes1, this.context.getConfigDir() + File.separator + "libsecCtApiLux86.so");
            if (null != step) {
               step.setStatus(0, "libsecCtApiLux86_64.so");
               step.setProgress(nStep++);
            }

            byte[] resourceBytes1_64 = scJar.getRequiredEntry("libsecCtApiLux86_64.so");
            verifyDriverChecksum(resourceBytes1_64, "libsecCtApiLux86_64.so");
            this.context.writeFile(resourceBytes1_64, this.context.getConfigDir() + File.separator + "libsecCtApiLux86_64.so");
            if (null != step) {
               step.setStatus(0, "libsecpcsc.so");
               step.setProgress(nStep++);
            }

            byte[] resourceBytes2 = scJar.getRequiredEntry("libsecpcsc.so");
            verifyDriverChecksum(resourceBytes2, "libsecpcsc.so");
            this.context.writeFile(resourceBytes2, this.context.getConfigDir() + File.separator + "libsecpcsc.so");
            if (null != step) {
               step.setStatus(0, "libsecpcsc64.so");
               step.setProgress(nStep);
            }

            byte[] resourceBytes2_64 = scJar.getRequiredEntry("libsecpcsc64.so");
            verifyDriverChecksum(resourceBytes2_64, "libsecpcsc64.so");
            this.context.writeFile(resourceBytes2_64, this.context.getConfigDir() + File.separator + "libsecpcsc64.so");
         } else if ("Mac OS X".equals(osName)) {
            if (null != step) {
               step.setStatus(0, "libsecCtApiMacOSX.jnilib");
               step.setProgress(nStep++);
            }

            byte[] resourceBytes1 = scJar.getRequiredEntry("libsecCtApiMacOSX.jnilib");
            verifyDriverChecksum(resourceBytes1, "libsecCtApiMacOSX.jnilib");
            this.context.writeFile(resourceBytes1, this.context.getConfigDir() + File.separator + "libsecCtApiMacOSX.jnilib");
            if (null != step) {
               step.setStatus(0, "libsecPcscMacOSX.jnilib");
               step.setProgress(nStep);
            }

            byte[] resourceBytes2 = scJar.getRequiredEntry("libsecPcscMacOSX.jnilib");
            verifyDriverChecksum(resourceBytes2, "libsecPcscMacOSX.jnilib");
            this.context.writeFile(resourceBytes2, this.context.getConfigDir() + File.separator + "libsecPcscMacOSX.jnilib");
         } else {
            if (null != step) {
               step.setStatus(0, "secctapi.dll");
            }

            byte[] resourceBytes1 = scJar.getRequiredEntry("secctapi.dll");
            verifyDriverChecksum(resourceBytes1, "secctapi.dll");
            this.context.writeFile(resourceBytes1, this.context.getConfigDir() + File.separator + "secctapi.dll");
            if (null != step) {
               step.setProgress(nStep++);
               step.setStatus(0, "secctapi64.dll");
            }

            byte[] resourceBytes1_64 = scJar.getRequiredEntry("secctapi64.dll");
            verifyDriverChecksum(resourceBytes1_64, "secctapi64.dll");
            this.context.writeFile(resourceBytes1_64, this.context.getConfigDir() + File.separator + "secctapi64.dll");
            if (null != step) {
               step.setProgress(nStep++);
               step.setStatus(0, "secpkcs11.dll");
            }

            byte[] resourceBytes2 = scJar.getRequiredEntry("secpkcs11.dll");
            verifyDriverChecksum(resourceBytes2, "secpkcs11.dll");
            this.context.writeFile(resourceBytes2, this.context.getConfigDir() + File.separator + "secpkcs11.dll");
            if (null != step) {
               step.setProgress(nStep++);
               step.setStatus(0, "secpkcs11_64.dll");
            }

            byte[] resourceBytes2_64 = scJar.getRequiredEntry("secpkcs11_64.dll");
            verifyDriverChecksum(resourceBytes2_64, "secpkcs11_64.dll");
            this.context.writeFile(resourceBytes2_64, this.context.getConfigDir() + File.separator + "secpkcs11_64.dll");
            if (null != step) {
               step.setProgress(nStep++);
               step.setStatus(0, "secpcsclib.dll");
            }

            byte[] resourceBytes3 = scJar.getRequiredEntry("secpcsclib.dll");
            verifyDriverChecksum(resourceBytes3, "secpcsclib.dll");
            this.context.writeFile(resourceBytes3, this.context.getConfigDir() + File.separator + "secpcsclib.dll");
            if (null != step) {
               step.setProgress(nStep++);
               step.setStatus(0, "secpcsclib64.dll");
            }

            byte[] resourceBytes3_64 = scJar.getRequiredEntry("secpcsclib64.dll");
            verifyDriverChecksum(resourceBytes3_64, "secpcsclib64.dll");
            this.context.writeFile(resourceBytes3_64, this.context.getConfigDir() + File.separator + "secpcsclib64.dll");
            if (null != step) {
               step.setProgress(nStep);
            }
         }

         // Rechecks the written files through the factory; a failure is reported with status 2 and
         // returns false, with no load attempt.
         if (!factory.checkDriverFiles()) {
            if (null != step) {
               step.setStatus(2, "nonconforming drivers");
            }

            return false;
         } else {
            try {
               // Any exception from loading is logged and turned into false, which callers treat
               // like a bad checksum.
               factory.loadDriver(true);
            } catch (Exception e) {
               Logger.logError("Card reader drivers incorrect, although checked before: " + e.getMessage());
               return false;
            }

            if (null != step) {
               step.setStatus(1, "Installation OK");
            }

            return driversInstalled;
         }
      }
   }

   /**
    * True as soon as any unit is sign-ready; false when there are no units.
    */
   public boolean hasReadySignUnit() {
      if (null == this.signUnits) {
         return false;
      } else {
         SignUnit[] units = this.signUnits;

         for (SignUnit unit : units) {
            if (unit.isSignReady()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Looks at unit 0 only; an empty or missing array gives false.
    */
   public boolean isAuthUnitReady() {
      if (null == this.signUnits) {
         return false;
      } else {
         return this.signUnits.length < 1?false:this.signUnits[0].isSignReady();
      }
   }

   /**
    * Fixed flags: pcsc false, pkcs11 true, hypercom true, cardman false, and omnikey set from
    * startedByPlugin. A null reader configuration means scReader.conf is used, and a null install
    * listener makes searchSignUnits open its own progress dialog.
    */
   public void startSignUnitSearch(boolean useConnector, boolean startedByPlugin, SigningNotifier progress, CaLoader caLoader, TlsSessionCacheHolder tlsClientfactory) throws ServiceException, IOException {
      this.initSignUnits(null, useConnector, null, false, true, true, false, startedByPlugin, progress, null, caLoader, tlsClientfactory);
   }

   public void searchSignUnits(CardSearchState cardSearchState, boolean useConnector, String readerConf, boolean pcsc, boolean pkcs11, boolean hypercom, boolean cardman, boolean omnikey, String hashCode, SigningNotifier signingNotifier, CardReaderCallbacks installProgressListener, CaLoader caLoader, TlsSessionCacheHolder tlsClientfactory) throws ServiceException, IOException, TokenException {
      Logger.logInfo(this.context.getMessage(12000000));
      GeneralOptions options = this.context.getOptions();
      if (null == this.signUnitFactory) {
         this.signUnitFactory = createFactory(options);
      }

      // Limits on PIN reuse. A signature count of 10000000 or more is rejected with a non-fatal
      // TokenException before any driver work, so 9999999 passes and 10000000 fails. Zero or
      // negative values switch the limit off, and both limits are only logged here before going to
      // the factory.
      int nMin = options.getSecSignerApiClearanceMinutes();
      int nSigCount = options.getSecSignerApiClearanceSigCount();
      if (nSigCount > 0) {
         if (nSigCount >= 10000000) {
            throw new TokenException(false, "If the number of signatures shall be limited, then the limit must not be bigger than 9999999, because SecSigner has to display it at the card reader.");
         }

         String msg = "After " + nSigCount + " signatures (per card reader) the PIN has to be entered again.";
         if (nMin > 0) {
            msg = msg + " But not later than after " + nMin + " minutes.";
         }

         Logger.logInfo(msg);
      } else if (nMin > 0) {
         Logger.logInfo("After " + nMin + " minutes the PIN has to be entered again.");
      }

      ViewableDocument progressDialog = null;
      // When no listener is given, a frame dialog on the context window is created and used as the
      // listener. It is disposed in the finally block below, so the cast to Window assumes the
      // created dialog is one.
      if (null == installProgressListener) {
         progressDialog = this.context.createFrameDialog(this.context.getWindow());
         installProgressListener = progressDialog;
      }

      // installDrivers receives the listener only if it also implements InstallProgressListener;
      // otherwise it runs without progress reports.
      if (!this.installDrivers(this.signUnitFactory, installProgressListener instanceof InstallProgressListener
            ? (InstallProgressListener) installProgressListener : null)) {
         throw new ServiceException(608, "Bad driver checksum.");
      } else {
         try {
            // Exclusive access and showing user names are always off for searches started here.
            boolean exclusive = false;
            boolean showUserNames = false;
            // The connector path takes the connector properties but no options or TLS holder. The
            // local path passes the options, the TLS session holder and a true flag ahead of
            // exclusive.
            if (useConnector) {
               this.signUnits = this.signUnitFactory.getConnectorSignUnits(cardSearchState, readerConf, this.getConnectorProperties(), exclusive, nMin, nSigCount, showUserNames, cardman, pcsc, pkcs11, hypercom, omnikey, this, this, signingNotifier, installProgressListener, this, this, caLoader);
            } else {
               this.signUnits = this.signUnitFactory.getSignUnits(options, cardSearchState, readerConf, true, exclusive, nMin, nSigCount, showUserNames, cardman, pcsc, pkcs11, hypercom, omnikey, this, this, signingNotifier, installProgressListener, this, this, caLoader, tlsClientfactory);
            }
         } catch (SignerException e) {
            // Factory errors become TokenExceptions; the finally block disposes the self-created
            // dialog on both success and failure.
            throw toTokenException(e);
         } finally {
            if (null != progressDialog) {
               ((Window) progressDialog).dispose();
            }

         }

         // Only local searches remember their reader names in scReader.conf; connector readers are
         // never written there.
         if (!useConnector) {
            this.storeReaderConf();
         }

      }
   }

   /**
    * Builds a throwaway factory rather than the stored one and assigns signUnits directly. Unlike
    * initSignUnits it does not check for existing units and installs no drivers.
    */
   public void initFromSoftKey(SoftKey softKey, String pin, CardReaderCallbacks step, CaLoader caLoader) throws TokenException {
      GeneralOptions options = this.context.getOptions();
      try {
         this.signUnits = (createFactory(options)).getSoftKeySignUnits(softKey, pin, step, this, this, caLoader);
      } catch (SignerException e) {
         throw toTokenException(e);
      }
   }

   /**
    * Makes sure the factory exists and the drivers are installed first, failing with status 608
    * like a search does.
    */
   public String[] listReaders() throws ServiceException, IOException, TokenException {
      GeneralOptions options = this.context.getOptions();
      if (null == this.signUnitFactory) {
         this.signUnitFactory = createFactory(options);
      }

      if (!this.installDrivers(this.signUnitFactory, (InstallProgressListener)null)) {
         throw new ServiceException(608, "Bad driver checksum.");
      } else {
         try {
            return this.signUnitFactory.getReaderNames();
         } catch (SecSignerException e) {
            throw toTokenException(e);
         }
      }
   }

   /**
    * Returns the factory's getPcscReaderNames result, after the same factory and driver setup as
    * listReaders.
    */
   public String[] listCardTypes() throws ServiceException, IOException, TokenException {
      GeneralOptions options = this.context.getOptions();
      if (null == this.signUnitFactory) {
         this.signUnitFactory = createFactory(options);
      }

      if (!this.installDrivers(this.signUnitFactory, (InstallProgressListener)null)) {
         throw new ServiceException(608, "Bad driver checksum.");
      } else {
         try {
            return this.signUnitFactory.getPcscReaderNames();
         } catch (SecSignerException e) {
            throw toTokenException(e);
         }
      }
   }

   /**
    * Needs no local drivers. Any failure is logged and wrapped in a ServiceException that keeps
    * only the message.
    */
   public ConnectorSession[] listAvailableCards() throws ServiceException, TokenException {
      GeneralOptions options = this.context.getOptions();
      if (null == this.signUnitFactory) {
         this.signUnitFactory = createFactory(options);
      }

      try {
         return this.signUnitFactory.getConnectorCards(this.getConnectorProperties());
      } catch (Exception e) {
         Logger.logException(e);
         throw new ServiceException("Could not get the list of available smart cards from the connector: " + e.getMessage());
      }
   }

   /**
    * This and the next two methods hand the context's TLS session cache and version bounds on to
    * the factory's callbacks.
    */
   @Override
   public TlsClientSessionCache getSessionCache() {
      return this.context.getSessionCache();
   }

   @Override
   public int getMinVersion() {
      return this.context.getMinVersion();
   }

   @Override
   public int getMaxVersion() {
      return this.context.getMaxVersion();
   }

   /**
    * Synchronized and does nothing while units exist; call resetSignUnits first to search again.
    * readerConf is used only together with the connector. Local searches always start from the
    * reader stored in scReader.conf, which may be null.
    */
   public synchronized void initSignUnits(CardSearchState cardSearchState, boolean useConnector, String readerConf, boolean pcsc, boolean pkcs11, boolean hypercom, boolean cardman, boolean omnikey, SigningNotifier progress, CardReaderCallbacks installProgressListener, CaLoader caLoader, TlsSessionCacheHolder tlsClientfactory) throws ServiceException, IOException {
      if (null != this.signUnits) {
         Logger.logInfo("smartcardinit ignored");
      } else {
         try {
            this.searchSignUnits(cardSearchState, useConnector, useConnector && readerConf != null?readerConf:this.getDefaultReaderConfig(), pcsc, pkcs11, hypercom, cardman, omnikey, (String)null, progress, installProgressListener, caLoader, tlsClientfactory);
         } catch (TokenException e) {
            // The TokenException's status and message are kept, but the fatal flag and the cause
            // are dropped.
            throw new ServiceException(e.getStatus(), e.getMessage());
         }
      }
   }

   public String getDefaultReaderConfig() {
      return readReaderConf(this.context.getConfigDir());
   }

   /**
    * Only the first line is read. The result is null when the file is missing, empty, or cannot be
    * read, and a null value makes the search look for readers without a preset.
    */
   public static String readReaderConf(String confDir) {
      String readerConf = null;

      try {
         String filePath = confDir + File.separator + "scReader.conf";
         RandomAccessFile readerFile = new RandomAccessFile(filePath, "r");
         readerConf = readerFile.readLine();
         readerFile.close();
      } catch (FileNotFoundException e) {
         Logger.logInfo("No card reader configuration found. Start search for card reader: " + e.getMessage());
      } catch (IOException e) {
         Logger.logError("IOError when reading card reader configuration file. Start search for card reader: " + e.getMessage());
      }

      return readerConf;
   }

   /**
    * Overwrites scReader.conf with one CRLF-terminated UTF-8 line for each unit whose reader
    * description is not null. Descriptions containing "pkcs#11" (case-insensitive) are left out
    * unless isRememberPkcs11 is set, so two PKCS#11 units with that option off leave an empty
    * file, and readReaderConf then returns null. Errors are only logged.
    */
   private final void storeReaderConf() {
      if (null != this.signUnits) {
         try {
            (new File(this.context.getConfigDir())).mkdirs();
            FileOutputStream fOut = new FileOutputStream(this.context.getConfigDir() + File.separator + "scReader.conf");
            SignUnit[] units = this.signUnits;

            for (SignUnit unit : units) {
               String readerName = unit.getReaderDescription();
               if (null != readerName) {
                  if (this.context.getOptions().isRememberPkcs11() || !readerName.toLowerCase().contains("PKCS#11".toLowerCase())) {
                     fOut.write((readerName + "\r\n").getBytes(StandardCharsets.UTF_8));
                     Logger.logInfo("Store last used reader \'" + readerName + "\' in \'scReader.conf\'.");
                  } else {
                     Logger.logInfo("Do not store last used PKCS#11 reader in \'scReader.conf\' as configured.");
                  }
               }
            }

            fOut.close();
         } catch (Exception e) {
            Logger.logError("IOError when writing card reader configuration file. " + e.getMessage());
         }

      }
   }

   /**
    * True only when the loaded properties report the connector as active; a missing properties
    * file leaves an empty config.
    */
   public boolean isConnectorConfigured() {
      ConnectorConfig connProps = this.getConnectorProperties();
      return null != connProps && connProps.isConnectorActive();
   }

   /**
    * The first line of connectorAccessPropertiesPath.txt names the directory that holds the
    * connector properties. When that file is missing or cannot be read, the config directory is
    * used.
    */
   private final String getConnectorPropsPath() {
      String customPropsPathFilePath = this.context.getConfigDir() + File.separator + "connectorAccessPropertiesPath.txt";
      String result = this.context.getConfigDir();

      try {
         BufferedReader reader = new BufferedReader(new FileReader(customPropsPathFilePath));
         result = reader.readLine();
         reader.close();
      } catch (FileNotFoundException e) {
         Logger.logInfo("No custom path to the gematik-connector access properties found. Will look for it in secMgrBrowser.getConfigDir(): " + e.getMessage());
      } catch (IOException e) {
         Logger.logException(e);
         Logger.logError("IOError when reading the file containing the path to the gematik-connector access properties. Will look for it in secMgrBrowser.getConfigDir(): " + e.getMessage());
      }

      return result;
   }

   /**
    * A missing or unreadable file leaves an empty ConnectorConfig cached, so later calls do not
    * read the file again until saveConnectorProperties clears the cache.
    */
   public ConnectorConfig getConnectorProperties() {
      if (null == this.connectorProperties) {
         this.connectorProperties = new ConnectorConfig();
         String filePath = this.getConnectorPropsPath() + File.separator + "connectorAccess.properties";

         try {
            FileReader reader = new FileReader(filePath);
            this.connectorProperties.load(reader);
            Logger.logInfo("Gematik-connector access properties read from " + filePath);
            reader.close();
         } catch (FileNotFoundException e) {
            Logger.logInfo("No gematik-connector access properties found. Will use locally attached card readers: " + e.getMessage());
         } catch (IOException e) {
            Logger.logException(e);
            Logger.logError("IOError when reading the gematik-connector access properties. Will use locally attached card readers: " + e.getMessage());
         }
      }

      return this.connectorProperties;
   }

   /**
    * Writes the current, possibly edited, properties back to the same directory they were read
    * from. Then the cache is cleared and the factory's connector client is reset, so the next use
    * reads the file again and reconnects with the new values. A failed write is only logged, and
    * the cache is cleared anyway.
    */
   public void saveConnectorProperties() {
      ConnectorConfig connProps = this.getConnectorProperties();
      String filePath = this.getConnectorPropsPath() + File.separator + "connectorAccess.properties";

      try {
         (new File(this.context.getConfigDir())).mkdirs();
         FileWriter writer = new FileWriter(filePath);
         connProps.store(writer, "Parameters used by WelroRen clients to access a gematik specified connector for smart card access.");
         writer.close();
         Logger.logInfo("Gematik-connector access properties written to " + filePath);
      } catch (Exception e) {
         Logger.logException(e);
         Logger.logError("Could not write the connector access properties to " + filePath + ": " + e.getMessage());
      }

      this.connectorProperties = null;
      if (null != this.signUnitFactory) {
         this.signUnitFactory.resetConnectorClient();
      }

   }

   @Override
   public String getValue(String cardSN) {
      Object fileIn = null;
      Properties prop = new Properties();
      String filePath = this.context.getConfigDir() + File.separator + "cardAccessNumbers.properties";
      String cardAccessNumber = null;

      try {
         fileIn = new FileInputStream(filePath);
         prop.load((InputStream)fileIn);
         cardAccessNumber = prop.getProperty(cardSN);
      } catch (FileNotFoundException e) {
         Logger.logInfo("No file with stored CANs found. Will ask the user for the CAN of their card.");
      } catch (IOException e) {
         Logger.logError("IO error when reading the file with stored CANs. Will ask the user for the CAN of their card. " + e.getMessage());
      } finally {
         if (null != fileIn) {
            try {
               ((FileInputStream)fileIn).close();
            } catch (IOException e) {
               Logger.logWarning("IO error when closing the file with stored CANs: " + e.getMessage());
            }
         }

      }

      // With no stored value, the user is asked through the PIN dialog, and a value they enter is
      // saved for the next time.
      if (null == cardAccessNumber) {
         Logger.logInfo("No stored CAN found for the smartcard SN " + cardSN + ". Will ask the user.");
         String message = CertificateMessages.getMessage(10280113);

         try {
            // Minimum and default length 6, retry on, secure entry off and digits only. The dialog
            // shows unit 0's signing certificate, so with no units getSigningCert throws, the
            // exception is logged, and null is returned.
            PinCallback output = this.createSignature(this.getSigningCert(), Integer.valueOf(6), Integer.valueOf(6), message, true, false, true);
            output.show();
            cardAccessNumber = output.getPin();
         } catch (Exception e) {
            Logger.logError("Could not get the CAN from the PIN dialog: " + e.getMessage());
         }

         if (null != cardAccessNumber) {
            // Storing rewrites the whole file from the loaded entries plus the new one; if no file
            // existed, it is created.
            prop.setProperty(cardSN, cardAccessNumber);
            FileOutputStream fileOut = null;

            try {
               fileOut = new FileOutputStream(filePath);
               prop.store(fileOut, "CANs for smartcards");
            } catch (IOException e) {
               Logger.logError("IO error when writing the file with stored CANs: " + e.getMessage());
            } finally {
               if (null != fileOut) {
                  try {
                     fileOut.close();
                  } catch (IOException e) {
                     Logger.logWarning("IO error when closing the written file with stored CANs: " + e.getMessage());
                  }
               }

            }
         }
      }

      return cardAccessNumber;
   }

   @Override
   public void putValue(String cardSN) {
      Object fileIn = null;
      Properties prop = new Properties();
      String filePath = this.context.getConfigDir() + File.separator + "cardAccessNumbers.properties";

      try {
         fileIn = new FileInputStream(filePath);
         prop.load((InputStream)fileIn);
      } catch (FileNotFoundException e) {
         Logger.logInfo("No file with stored CANs found. So there is nothing to delete from it.");
         return;
      } catch (IOException e) {
         Logger.logError("IO error when reading the file with stored CANs. Cannot delete anything from it then: " + e.getMessage());
         return;
      } finally {
         if (null != fileIn) {
            try {
               ((FileInputStream)fileIn).close();
            } catch (IOException e) {
               Logger.logWarning("IO error when closing the file with stored CANs before deletion of a CAN: " + e.getMessage());
            }
         }

      }

      Logger.logInfo("Will delete the stored CAN for the smartcard SN " + cardSN + ".");
      prop.remove(cardSN);
      FileOutputStream fileOut = null;

      try {
         fileOut = new FileOutputStream(filePath);
         prop.store(fileOut, "CANs for smartcards");
      } catch (IOException e) {
         Logger.logError("IO error when writing the file with stored CANs after deleting a CAN: " + e.getMessage());
      } finally {
         if (null != fileOut) {
            try {
               fileOut.close();
            } catch (IOException e) {
               Logger.logWarning("IO error when closing the written file with stored CANs after deleting a CAN: " + e.getMessage());
            }
         }

      }

   }

   /**
    * Throws a ServiceException both before any search and when index is not below the unit count;
    * for example, index 2 with two units fails.
    */
   public SignUnit getSignUnit(int index) throws ServiceException {
      if (null == this.signUnits) {
         throw new ServiceException("No signature units are available yet.");
      } else if (this.signUnits.length <= index) {
         throw new ServiceException("Only " + this.signUnits.length + " signature units are available. Index " + index + " does not exist.");
      } else {
         return this.signUnits[index];
      }
   }

   /**
    * Returns the live field, not a copy, and null before a search.
    */
   public SignUnit[] getSignUnits() {
      return this.signUnits;
   }

   /**
    * Returns true when there are no units. Otherwise it returns false as soon as one unit reports
    * no card present or throws while being checked.
    */
   public boolean allUnitsHaveSecurePin() {
      if (null != this.signUnits) {
         SignUnit[] units = this.signUnits;

         for (SignUnit unit : units) {
            boolean b = false;

            try {
               b = unit.isCardPresent();
            } catch (Exception e) {
               Logger.logError("allSignUnitsHaveSecurePinEntry failed: " + e.getMessage());
               Logger.logException(e);
               return false;
            }

            if (!b) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Fails with a ServiceException when no unit exists, which hasTransportPin relies on.
    */
   public AbstractCard getFirstUnitCard() throws ServiceException {
      return this.getSignUnit(0).getCard();
   }

   /**
    * False for any card that is not a CardChannel, otherwise the channel's isActive result. When
    * no unit exists, the ServiceException is caught and true is returned.
    */
   public boolean hasTransportPin() {
      try {
         AbstractCard card = this.getFirstUnitCard();
         if (!(card instanceof CardChannel)) {
            return false;
         } else {
            CardChannel ccard = (CardChannel)card;
            return ccard.isActive();
         }
      } catch (ServiceException e) {
         return true;
      }
   }

   /**
    * Returns the first random source from a unit that is not sign-ready. If every unit with a
    * source is sign-ready, the last such source is returned, and null if no unit has one. For
    * units [A ready, B not ready] this gives B's source; for [A ready, B ready] it also gives B's,
    * as the last.
    */
   public Random getRandomSource() {
      Random result = null;
      if (null != this.signUnits) {
         SignUnit[] units = this.signUnits;

         for (SignUnit unit : units) {
            Random checkNext = unit.getRandomSource();
            if (null != checkNext) {
               if (!unit.isSignReady()) {
                  return checkNext;
               }

               result = checkNext;
            }
         }
      }

      return result;
   }

   /**
    * Uses unit 0's auth key. A SignerException is logged and turned into a ServiceException with
    * the same status.
    */
   public byte[] signWithAuthKey(byte[] toBeSigned, boolean showPinDialog) throws ServiceException {
      if (null == this.signUnits) {
         throw new ServiceException("Cannot sign with auth key, because no signature units are available yet.");
      } else if (this.signUnits.length < 1) {
         throw new ServiceException("Cannot sign with auth key, because 0 signature units are available yet.");
      } else {
         try {
            return this.signUnits[0].signAuth(toBeSigned, showPinDialog);
         } catch (SignerException e) {
            Logger.logError("signWithAuthKey failed: " + e.getMessage());
            Logger.logException(e);
            throw new ServiceException(e.getStatus(), e.getMessage());
         }
      }
   }

   /**
    * Same checks and error handling as signWithAuthKey, with decryption done by unit 0.
    */
   public byte[] decryptWithAuthKey(byte[] data, boolean pinExpected) throws ServiceException {
      if (null == this.signUnits) {
         throw new ServiceException("Cannot decrypt, because no signature units are available yet.");
      } else if (this.signUnits.length < 1) {
         throw new ServiceException("Cannot decrypt, because 0 signature units are available yet.");
      } else {
         try {
            return this.signUnits[0].decrypt(data, pinExpected);
         } catch (SignerException e) {
            Logger.logError("decrypt failed: " + e.getMessage());
            Logger.logException(e);
            throw new ServiceException(e.getStatus(), e.getMessage());
         }
      }
   }

   /**
    * Missing units give a fatal TokenException, so callers treat a signing certificate request
    * with no card as unrecoverable.
    */
   public X509Cert getSigningCert() throws TokenException {
      Logger.logInfo(this.context.getMessage(12000008));
      if (null == this.signUnits) {
         throw new TokenException(true, "Cannot get signing cert, because no signature units are available yet.");
      } else if (this.signUnits.length < 1) {
         throw new TokenException(true, "Cannot get signing cert, because 0 signature units are available yet.");
      } else {
         try {
            return this.signUnits[0].getSigningCert();
         } catch (SignerException e) {
            throw toTokenException(e);
         }
      }
   }

   /**
    * The file-name filter from the options selects the certificate. No chosen directory gives
    * null; otherwise the decoded bytes go through addAttributeCert.
    */
   public AltCertificateParser getAttributeCert() throws ServiceException {
      byte[] certBytes = this.readAttributeCertFile(this.context.getOptions().getFilenameFilterAttributeCert());
      return null != certBytes?this.addAttributeCert(certBytes):null;
   }

   /**
    * Creates the list lazily, which addAttributeCert depends on before adding. The certificate's
    * base serial must equal the signing certificate serial of at least one unit, else status 4035;
    * unparsable bytes give status 201. It returns true when a stored certificate already has the
    * same serial.
    */
   private final boolean hasAttributeCert(byte[] newCertBytes) throws ServiceException {
      if (null == this.attributeCerts) {
         this.attributeCerts = new ArrayList(1);
      }

      AltCertificateParser newCert;
      try {
         newCert = new AltCertificateParser(newCertBytes);
      } catch (Exception e) {
         throw new ServiceException(201, "certificate isn\'t an attribute certificate");
      }

      BigInteger baseSerial = newCert.getBaseSerialNumber();
      if (null == this.signUnits) {
         throw new ServiceException("Cannot add attribute cert, because no signature units are available yet.");
      } else {
         boolean mismatch = false;
         SignUnit[] units = this.signUnits;

         BigInteger sn;
         for (SignUnit unit : units) {
            try {
               // Any unit whose signing certificate cannot be read ends the whole check with a
               // ServiceException.
               sn = unit.getSigningCert().getSerialNumber();
            } catch (Exception e) {
               Logger.logException(e);
               throw new ServiceException("Cannot add attribute cert, because no signature cert available yet in sign unit " + unit);
            }

            if (baseSerial.equals(sn)) {
               mismatch = true;
            }
         }

         if (!mismatch) {
            throw new ServiceException(4035, "certificate mismatch");
         } else {
            // The same variable now holds the new attribute certificate's own serial, which is
            // compared with each stored entry.
            sn = newCert.getSerialNumber();
            Iterator iterator = this.attributeCerts.iterator();

            while (iterator.hasNext()) {
               byte[] certBytes = (byte[])iterator.next();

               AltCertificateParser prevCert;
               try {
                  prevCert = new AltCertificateParser(certBytes);
               } catch (Exception e) {
                  Logger.logException(e);
                  throw new ServiceException("Cannot parse attribute cert to be added: " + e);
               }

               if (prevCert.getSerialNumber().equals(sn)) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * An entry with the same serial is not added twice, but the parsed certificate is returned
    * either way. The caller's array is stored as given, not copied.
    */
   public AltCertificateParser addAttributeCert(byte[] newCertBytes) throws ServiceException {
      boolean alreadyInList = this.hasAttributeCert(newCertBytes);

      AltCertificateParser newCert;
      try {
         newCert = new AltCertificateParser(newCertBytes);
      } catch (Exception e) {
         throw new ServiceException(201, "certificate isn\'t an attribute certificate");
      }

      if (!alreadyInList) {
         this.attributeCerts.add(newCertBytes);
      }

      return newCert;
   }

   /**
    * An index at or past the end is ignored. Removing the last entry sets the list back to null,
    * so getAttributeCerts returns null rather than an empty list.
    */
   public void removeAttributeCert(int index) {
      if (null != this.attributeCerts) {
         if (index < this.attributeCerts.size()) {
            this.attributeCerts.remove(index);
            if (this.attributeCerts.isEmpty()) {
               this.attributeCerts = null;
            }
         }

      }
   }

   /**
    * Returns the live list, or null when empty.
    */
   public List<byte[]> getAttributeCerts() {
      return this.attributeCerts;
   }

   public int countAttributeCerts() {
      return null == this.attributeCerts?0:this.attributeCerts.size();
   }

   /**
    * Null when there is no list or the index is at or past its end.
    */
   private final byte[] getAttributeCertBytes(int index) {
      return null != this.attributeCerts && index < this.attributeCerts.size()?this.attributeCerts.get(index):null;
   }

   /**
    * Null for an index past the end; stored bytes that fail to parse give a ServiceException.
    */
   public AltCertificateParser getAttributeCertAt(int index) throws ServiceException {
      byte[] certBytes = this.getAttributeCertBytes(index);
      if (null != certBytes) {
         try {
            return new AltCertificateParser(certBytes);
         } catch (Exception e) {
            Logger.logException(e);
            throw new ServiceException("invalid certificate: " + e);
         }
      } else {
         return null;
      }
   }

   @Override
   public AltCertificateParser[] findCertificateStores(CertificateBase baseCert) throws TokenException {
      BigInteger baseSerial = baseCert.getSerialNumber();
      LinkedList localList = new LinkedList();
      if (null != this.attributeCerts) {
         Iterator listOfAllCerts = this.attributeCerts.iterator();

         while (listOfAllCerts.hasNext()) {
            byte[] certBytes = (byte[])listOfAllCerts.next();

            AltCertificateParser cert;
            try {
               cert = new AltCertificateParser(certBytes);
            } catch (Exception e) {
               Logger.logException(e);
               throw new TokenException(false, "Cannot parse attribute cert: " + e);
            }

            if (cert.getBaseSerialNumber().equals(baseSerial)) {
               localList.add(cert);
            }
         }
      }

      AltCertificateParser[] listOfAllCerts1 = (AltCertificateParser[])localList.toArray(new AltCertificateParser[0]);
      return listOfAllCerts1;
   }

   /**
    * The selection's directory and file name are joined and Base64-decoded, so both carry encoded
    * certificate data rather than a path. A null directory means nothing was chosen, and any
    * failure becomes a ServiceException with only the message.
    */
   private final byte[] readAttributeCertFile(String urnBase) throws ServiceException {
      try {
         FileSelection selection = this.context.getResult(urnBase);
         if (selection.getDirectory() == null) {
            return null;
         } else {
            String prefix = selection.getDirectory();
            String suffix = selection.getFileName();
            String encodedData = null != suffix?prefix + suffix:null;
            return Base64Codec.decode(encodedData);
         }
      } catch (Exception e) {
         Logger.logException(e);
         throw new ServiceException(e.getMessage());
      }
   }

   /**
    * Same pattern as getSigningCert, reading unit 0's auth certificate.
    */
   public X509Cert getAuthCert() throws TokenException {
      Logger.logInfo(this.context.getMessage(12000008));
      if (null == this.signUnits) {
         throw new TokenException(true, "Cannot get auth cert, because no signature units are available yet.");
      } else if (this.signUnits.length < 1) {
         throw new TokenException(true, "Cannot get auth cert, because 0 signature units are available yet.");
      } else {
         try {
            return this.signUnits[0].getAuthCert();
         } catch (SignerException e) {
            throw toTokenException(e);
         }
      }
   }

   /**
    * Same pattern as getSigningCert, reading unit 0's decryption certificate.
    */
   public X509Cert getDecryptCert() throws TokenException {
      Logger.logInfo(this.context.getMessage(12000008));
      if (null == this.signUnits) {
         throw new TokenException(true, "Cannot get decrypt cert, because no signature units are available yet.");
      } else if (this.signUnits.length < 1) {
         throw new TokenException(true, "Cannot get decrypt cert, because 0 signature units are available yet.");
      } else {
         try {
            return this.signUnits[0].getDecryptCert();
         } catch (SignerException e) {
            throw toTokenException(e);
         }
      }
   }

   /**
    * Only CardChannel cards take this; both PINs are sent as UTF-8 bytes. ServiceExceptions pass
    * through unchanged, while other SecSignerExceptions become ServiceExceptions with the same
    * status.
    */
   public void setTransportPin(String oldPin, String newPin) throws ServiceException, CardStatusException {
      AbstractCard card = this.getFirstUnitCard();
      if (card instanceof CardChannel) {
         CardChannel localCardChannel = (CardChannel)card;
         try {
            localCardChannel.beginUpdate(oldPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8));
         } catch (ServiceException e) {
            throw e;
         } catch (SecSignerException e) {
            throw new ServiceException(e.getStatus(), e.getMessage());
         }
      } else {
         throw new ServiceException("This smart card does not have a transport PIN.");
      }
   }

   /**
    * Calls start on the first unit's CardChannel, with the same card-type check and error
    * conversion as setTransportPin.
    */
   public void unlockTransportPin() throws ServiceException, CardStatusException {
      AbstractCard card = this.getFirstUnitCard();
      if (card instanceof CardChannel) {
         CardChannel localCardChannel = (CardChannel)card;
         try {
            localCardChannel.start();
         } catch (ServiceException e) {
            throw e;
         } catch (SecSignerException e) {
            throw new ServiceException(e.getStatus(), e.getMessage());
         }
      } else {
         throw new ServiceException("This smart card does not have a transport PIN.");
      }
   }

   @Override
   public PinCallback createSignature(X509Cert cert, Integer allowedLengthMin, Integer defaultLength, String messageText, boolean retry, boolean secureSign, boolean numericOnly) {
      return this.context.getGuiFactory().createPinDialog(this.context.getWindow(), cert, allowedLengthMin, defaultLength, messageText, retry, secureSign, numericOnly);
   }

   @Override
   public MessageDialog createReference(String title, String body) {
      return this.context.getGuiFactory().createMessageDialog(this.context.getWindow(), title, body);
   }

   /**
    * Logs a status text, as a warning when the checked result was not valid.
    */
   @Override
   public void onProgress(String data, boolean result) {
      if (result) {
         Logger.logInfo(data);
      } else {
         Logger.logWarning(data);
      }
   }

   @Override
   public void smartCardInsertedCert(byte[] cert, byte[] pin, byte[] opensc) throws PropertyVetoException {
      Iterator iterator = this.insertionListeners.iterator();

      while (iterator.hasNext()) {
         SmartCardInsertionCertListener listener = (SmartCardInsertionCertListener)iterator.next();
         listener.smartCardInsertedCert(cert, pin, opensc);
      }

   }

   /**
    * A null card only shows an info dialog. Otherwise the event is forwarded only to removal
    * listeners that also implement SignUnitChangeListener.
    */
   @Override
   public void onSignUnitChanged(SignUnit unit, AbstractCard card, SignerStatusCallback cardEventListener) throws PropertyVetoException {
      if (null == card) {
         // Message 12000009 is shown at once, and no listener hears about this event.
         this.context.getGuiFactory().createMessageDialog(this.context.getWindow(), this.context.getMessage(12000009)).setVisible(true);
      } else {
         Iterator iterator = this.removalListeners.iterator();

         while (iterator.hasNext()) {
            SmartCardRemovalListener listener = (SmartCardRemovalListener)iterator.next();
            if (listener instanceof SignUnitChangeListener) {
               SignUnitChangeListener cardEventSensor = (SignUnitChangeListener)listener;
               cardEventSensor.onSignUnitChanged(unit, card, cardEventListener);
            }
         }
      }

   }

   @Override
   public void smartCardRemoved() {
      this.clearAttributeCerts();
      Iterator iterator = this.removalListeners.iterator();

      while (iterator.hasNext()) {
         SmartCardRemovalListener listener = (SmartCardRemovalListener)iterator.next();
         listener.smartCardRemoved();
      }

   }

   /**
    * Replacing removes the old listener and appends the new one, which changes the call order:
    * [A1, B] plus A2 becomes [B, A2].
    */
   public void addRemovalListener(SmartCardRemovalListener listener) {
      for(int i = 0; i < this.removalListeners.size(); ++i) {
         if(this.removalListeners.get(i).getClass().equals(listener.getClass())) {
            this.removalListeners.remove(i);
            break;
         }
      }

      this.removalListeners.add(listener);
   }

   /**
    * Removes by equality; nothing happens when the listener is not registered.
    */
   public void removeRemovalListener(SmartCardRemovalListener listener) {
      this.removalListeners.remove(listener);
   }

   /**
    * Same one-per-class replacement as addRemovalListener, applied to insertion listeners.
    */
   public void addInsertionCertListener(SmartCardInsertionCertListener listener) {
      for(int i = 0; i < this.insertionListeners.size(); ++i) {
         if(this.insertionListeners.get(i).getClass().equals(listener.getClass())) {
            this.insertionListeners.remove(i);
            break;
         }
      }

      this.insertionListeners.add(listener);
   }

   @Override
   public synchronized void reset() {
      if (null != this.signUnits) {
         SignUnit[] units = this.signUnits;

         for (SignUnit unit : units) {
            unit.reset();
         }
      }

   }

   @Override
   public void handleResult(SignatureKeyInfo result) {
      if (null != this.signUnits) {
         SignUnit[] units = this.signUnits;

         for (SignUnit unit : units) {
            unit.handleResult(result);
         }
      }

   }

   /**
    * Only drops the context; the units and factory stay as they are, so resetSignUnits should run
    * before this if they must be closed.
    */
   public void dispose() {
      this.context = null;
   }
}
