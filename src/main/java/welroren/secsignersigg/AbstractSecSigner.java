/*
 * Sets up a signing client and then serves it files, resources, dialogs, a Windows helper library
 * and TLS session state. The constructor normalises the install path and calls initialize, which
 * does the setup in a fixed order: check the options, create the TLS cache, check the Java
 * version, prepare the temp dir, start logging, load the resource JAR and install the proxy
 * authenticator. Later lookups go through the resource JAR, then the install path, then the web
 * code base or class path. The helper library is checked against a stored SHA-256 digest before it
 * is written or loaded. One HashMap caches component factories per service name, with null as the
 * key for the default factory.
 */
package welroren.secsignersigg;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.windows.WinTools;

public abstract class AbstractSecSigner implements ClientContext, SignerContext, TlsSessionCacheHolder {

  /**
   * Parent for every dialog this class opens; it stays null until setWindow is called.
   */
  private Window            window;
  private GeneralOptions    options;
  private File              tempDir;
  private DialogFactory     guiFactory;

  private ResourceJar       resourceJar;
  protected String          installPath;
  private String            resourceJarName;
  private URL               webCodeBase;
  /**
   * One factory per service name, built on first use by getConfig; HashMap accepts a null key,
   * which holds the default factory used by getHandler.
   */
  private HashMap<String, ComponentFactory> cache = new HashMap<String, ComponentFactory>();
  /**
   * Static, so every instance shares it; isDllPresentAndValid sets it from the JVM data model, and
   * ensureWinToolsDll and getWinTools read it afterwards.
   */
  private static String    dllName;
  private WinTools          winTools;
  private SecureRandomSource          tlsContext;

  /**
   * Built by initTls; closeTls sets it to null and getSessionCache builds it again when it is
   * null.
   */
  private TlsClientSessionCache     tlsClient;

  /**
   * Expected SHA-256 digest of the 32-bit helper library, compared byte by byte in isDllHashValid.
   */
  private static final byte[] dllHash32 = {(byte) 0xe4, 0x5c, (byte) 0xe5, 0x75, (byte) 0xdb, 0x0b, (byte) 0xf8, 0x31, 0x6c, (byte) 0xca, (byte) 0xe5, 0x4e, 0x34, 0x23, (byte) 0xb5, 0x2f, (byte) 0xc4, (byte) 0xdf, (byte) 0xf5, (byte) 0xd8, 0x10, 0x75, 0x69, (byte) 0xa3, 0x72, (byte) 0x94, 0x08, (byte) 0xfd, 0x09, 0x22, 0x79, 0x63};
  /**
   * Expected SHA-256 digest of the 64-bit helper library, chosen when sun.arch.data.model is "64".
   */
  private static final byte[] dllHash64 = {0x7b, 0x2b, (byte) 0x96, (byte) 0xd8, (byte) 0xb0, 0x63, 0x69, (byte) 0x8d, 0x0f, (byte) 0xa9, 0x1f, (byte) 0xee, 0x2d, (byte) 0xfd, 0x52, 0x35, 0x3c, 0x54, (byte) 0xfc, 0x54, 0x79, 0x45, 0x39, (byte) 0xdc, 0x59, 0x76, 0x31, (byte) 0xac, 0x32, 0x78, (byte) 0xb4, (byte) 0xec};

  protected AbstractSecSigner(final GeneralOptions options, final String installDir, final URL webCodeBase, final String resourceJarName, final DialogFactory guiFactory) throws SecSignerException {
    this.resourceJarName = resourceJarName;
    this.webCodeBase = webCodeBase;

    if (null != installDir) {
      // A trailing slash is added when missing, so "C:/app" becomes "C:/app/"; a null installDir
      // leaves installPath null, and resources then come from the web code base.
      this.installPath = StringUtil.appendIfMissing(installDir, "/");
    }


    initialize(options, guiFactory);
  }

  /**
   * The order matters: cleanTempDir must set tempDir before the Logger is built from getTempDir,
   * and guiFactory must be assigned before checkJavaVersion may use it to show a dialog.
   */
  private final void initialize(final GeneralOptions opt, final DialogFactory guiFactory) throws SecSignerException  {
    this.guiFactory = guiFactory;

    this.options = opt;

    // Null options are allowed and skip the version check, file logging and resource loading;
    // options that are present but not initialized stop construction.
    if (null != this.options) {
      boolean propInitialized = this.options.isInitialized();

      if (!propInitialized) {
        throw new SecSignerException("Properties need to be supplied");
      }
    }


    Logger.logInfo("Manifest built date   " + ResourceJar.getManifestAttribute(getClass(), "Built-Date"));


    initTls();

    logSystemInfo();

    checkJavaVersion();

    cleanTempDir();

    if(null != this.options) {
      // Start logging.
      new Logger(this.options, getTempDir(), 20);
    }

    if (null != this.guiFactory) {
      this.guiFactory.setConfig(this);
    } else {
      Logger.logWarning("SecGuiFactory not set");
    }

    loadResourceJar();

    final ProxyConfigAuthenticator proxyAuth = new ProxyConfigAuthenticator(
        new DialogFactoryImpl(), getWindow(), this.options,
        getConfigDir(), this.installPath);
    // Installs the authenticator JVM-wide, so every later URL connection that needs proxy
    // credentials goes through it.
    Authenticator.setDefault(proxyAuth);
  }

  /**
   * When the random source cannot be built, the error is only logged and tlsClient stays null, so
   * getSessionCache will try again; the cache gets 60*60 = 3600 as its second argument.
   */
  private final void initTls() {
    final Random prng = new SecureRandom();
    try {
      final SecureRandomSource rnd = new SecureRandomSource(prng);
      setTlsContext(rnd);
      this.tlsClient = new TlsClientSessionCache(rnd, 60*60);
    } catch (final SecSignerException ee) {
      Logger.logError("Count not initialize TLS client context: " + ee);
    }
  }

  public void closeTls() {
    if (null != this.tlsClient) {
      this.tlsClient.close();
      this.tlsClient = null;
    }
  }
  
  public final boolean hasWebCodeBase() {
    return(this.webCodeBase != null);
  }


  protected String getResourceJarName() {
    return(this.resourceJarName);
  }


  /**
   * The JAR name from the options replaces the one given to the constructor; with an install path
   * it is read from disk, otherwise it is fetched relative to webCodeBase; any failure becomes a
   * SecSignerException.
   */
  protected void loadResourceJar()
      throws SecSignerException {
    if (null == this.options) {
      Logger.logError("Cannot load resource-properties not initialized");
    } else {
      try {
        this.resourceJarName = this.options.getResourceJarName();
      } catch (IOException e) {
        throw new SecSignerException("Illegal resource JAR name in property file: " + e.getMessage());
      }

      if (null != this.resourceJarName) {
        try {
          if (null != this.installPath) {
            try {
              this.resourceJarName = this.installPath + "/" + this.resourceJarName;
              Logger.logInfo("Loading resource JAR from " + this.resourceJarName);
              this.resourceJar = new ResourceJar(this.resourceJarName);
            } catch (Exception x) {
              Logger.logException(x);

              throw new SecSignerException("Cannot load JAR resource: " + x.getMessage());
            }
          } else {
            DocumentContent content = new FileUtils().loadDocument(this.webCodeBase, this.resourceJarName);
            this.resourceJar = new ResourceJar(content.getContent());
          }
        } catch (Exception e) {
          Logger.logException(e);

          throw new SecSignerException("Could not load JAR resource: " + e.getMessage());
        }
      }
    }
  }

  @Override
  public ResourceJar getResources() {
    return(this.resourceJar);
  }


  protected void setResourceJar(final ResourceJar resourceJar) {
    this.resourceJar = resourceJar;
  }


  /**
   * Any failure, including a resource JAR that was never loaded, turns into SecSignerException
   * 4037 naming the missing entry.
   */
  protected PropertyUtil loadProperties(final String name)
  throws SecSignerException {
    try {
      return(new PropertyUtil(new ByteArrayInputStream(this.resourceJar.getEntryBytes(name))));
    } catch (Exception ex) {
      throw(new SecSignerException(4037, "properties not found in resource: " + name));
    }
  }

  @Override
  public ComponentFactory getHandler() {
    return(getConfig(null));
  }


  /**
   * Caches by service name: the first call for "x" builds a DefaultComponentFactory and later
   * calls return that same object; setDefaultConfig overwrites the null-key entry.
   */
  public ComponentFactory getConfig(final String service) {
    ComponentFactory f = this.cache.get(service);
    if (f == null) {
      f = new DefaultComponentFactory(this.resourceJar, getOptions(), service);
      this.cache.put(service, f);
    }
    return f;
  }


  public void setDefaultConfig(final ComponentFactory f) {
    this.cache.put(null, f);
  }


  public void setWindow(final Window window) {
    this.window = window;
  }


  public Window getWindow() {
    return(this.window);
  }

  @Override
  public GeneralOptions getOptions() {
    return(this.options);
  }
  
  public DialogFactory getGuiFactory() {
    return(this.guiFactory);
  }

  public String getMessage(final int messageId) {
    final String message = CertificateMessages.getMessage(messageId);

    // Unknown message ids give an empty string, so callers can concatenate the result without a
    // null check.
    return (null == message) ? "" : message;
  }

  public static String formatMessage(final int messageId, final String msg) {
    return CertificateMessages.formatMessage(messageId, msg);
  }
  
  
  /**
   * Off Windows this is always user.home; on Windows it tries SECCOMMERCEDIR, then USERPROFILE,
   * then user.home, and a Throwable from getenv is only logged.
   */
  public static String getWelroRenHome() {
    final String os = System.getProperty("os.name");
    if(!os.contains("Windows")) {
      return(System.getProperty("user.home"));
    }

    String r = null;
    try {
      r = System.getenv("SECCOMMERCEDIR");
    } catch(final Throwable t) {
      Logger.logWarning("Cannot query SECCOMMERCEDIR: " + t.getMessage());
    }

    if(null == r) {
      try {
        r = System.getenv("USERPROFILE");
      } catch(final Throwable t) {
        Logger.logWarning("Cannot query USERPROFILE: " + t.getMessage());
      }
    }

    return(null != r) ? r : System.getProperty("user.home");
  }


  protected static void logSystemInfo() {
    Logger.logInfo("Version hash " + HexUtil.toHex(SecSignerVersion.checksum));
    Logger.logInfo("os.name=" + System.getProperty("os.name"));
    Logger.logInfo("os.version=" + System.getProperty("os.version"));
    Logger.logInfo("java.vendor=" + System.getProperty("java.vendor"));
    Logger.logInfo("java.version=" + System.getProperty("java.version"));
    Logger.logInfo("java.class.path=" + System.getProperty("java.class.path"));
    Logger.logInfo("sun.boot.class.path=" + System.getProperty("sun.boot.class.path"));
    Logger.logInfo("java.home=" + System.getProperty("java.home"));
    Logger.logInfo("user.home=" + System.getProperty("user.home"));
    Logger.logInfo("user.dir=" + System.getProperty("user.dir"));
    // 32/64 bit
    Logger.logInfo("sun.arch.data.model=" + System.getProperty("sun.arch.data.model"));
  }


  protected void checkJavaVersion()
      throws SecSignerException {
    // Skipped when options are null; an older Java shows a message dialog with the running and
    // required versions before construction fails.
    if (null != this.options) {
      final String minJvmVersion = this.options.getJvmVersion();
      final String javaVersion = java.lang.System.getProperty("java.version");
      if (!StringUtil.javaVersionAtLeast(javaVersion, minJvmVersion)) {
        String[] a = new String[]{javaVersion, minJvmVersion};
        final MessageDialog pwd = getGuiFactory().createDefaultPasswordDialog(getWindow(), CertificateMessages.formatMessage(90000004, a));
        pwd.setVisible(true);

        throw new SecSignerException("Too old Java version " + javaVersion);
      }
    }
  }


  /**
   * A string that cannot be parsed as a Url is taken as a relative path under installPath; a
   * failing DocumentUploader shows an error dialog instead of throwing.
   */
  public void showDocument(String document) {
    try {
      new Url(document);
    } catch(Exception ee) {
      if(null != this.installPath) {
        document = this.installPath + "/" + document;
      }
    }
    Logger.logInfo("Showing document " + document);
    try {
      new DocumentUploader(document, null, this);
    } catch(Exception x) {
      final MessageDialog errDlg = getGuiFactory().createDefaultPasswordDialog(getWindow(), getMessage(90000018) + x.getMessage());
      errDlg.setVisible(true);

      return;
    }
  }
  
  /**
   * An explicit config dir from options wins. Otherwise it is <home>/<sub>, with sub defaulting to
   * ".welroren" when options are null.
   */
  protected static String resolveConfigDir(GeneralOptions options) {
    // For example, with null options and a home of "/home/u", "/" is added and the result is
    // "/home/u/.welroren".
    String s = null;    
    String sub = ".welroren";
    if(null != options) {
      s = options.getConfigDir();
      sub = options.getConfigSubDirName();
    }

    if(null == s) {
      s = getWelroRenHome();
      if(!s.endsWith(File.separator)) {
        s += File.separator;
      }

      s += sub;
    }
    
    return(s);
  }

  @Override
  public String getConfigDir() {
    return(resolveConfigDir(getOptions()));
  }


  public boolean fileExists(final String dir) {
    final File f = new File(dir);
    return(f.exists());
  }


  public FileSelection getDefaultResult() {
    return(getResult(null));
  }


  public FileSelection getResult(final String docType) {
    return(getResultForFile(docType, (File) null));
  }


  public FileSelection getResultForFile(final String docType, final File file) {
    return(requestResult(docType, file, getMessage(10290001)));
  }


  /**
   * When no file is given, the last directory is read from the prevPath file in the config dir;
   * after the dialog the chosen directory is written back there; errors are logged and the
   * chooser, possibly null, is still returned.
   */
  public FileSelection requestResult(final String docType, final File file, final String message) {
    SecFileChooser fs = null;

    final String prevPathFn = getConfigDir() + File.separator + "prevPath";
    String prevPath = null;
    if(null == file) {
      try {
        final FileInputStream is = new FileInputStream(prevPathFn);
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        StreamUtils.copyStream(is, bo);
        prevPath = bo.toString();
      } catch(final IOException ffe) {
        Logger.logInfo("No prevPath: " + ffe);
      }
    }

    try {
      fs = getGuiFactory().createMessageDialog(getWindow(), message, FileDialog.LOAD, docType);

      if (null != file) {
        fs.setSelectedFile(file.getAbsolutePath());
      }

      if (null != prevPath) {
        fs.setDirectory(prevPath);
      }

      // Show modal dialog.

      final SecFileChooser fs1 = fs;

      // The modal show must run on the Swing event thread; from any other thread invokeAndWait
      // blocks the caller until the dialog closes.
      if (EventQueue.isDispatchThread()) {
        fs1.show();
      } else {
        SwingUtilities.invokeAndWait(fs1::show);
      }

      if (fs.getDirectory() != null) {
        final FileOutputStream os = new FileOutputStream(prevPathFn);
        os.write(fs.getDirectory().getBytes());
        os.close();
      }
    } catch (final Exception e) {
      Logger.logException(e);
    }

    return fs;
  }


  public String requestString(final String fname, final String note) {
    return(requestStringFromWindow(getWindow(), fname, note));
  }


  /**
   * Returns null when the user picks no file or the dialog throws; otherwise directory and file
   * name are joined with nothing between them.
   */
  public String requestStringFromWindow(final Window window, final String fname, final String note) {
    String dir = null, file = null;
    try {
      final SecFileChooser fs = getGuiFactory().createMessageDialogWithType(window, note, FileDialog.SAVE, 0, null);

      fs.setSelectedFile(fname);
      fs.show();
      dir = fs.getDirectory();
      file = fs.getFileName();
    } catch (final Exception e) {
      Logger.logException(e);
    }

    return((file == null) ? null : dir+file);
  }


  /**
   * Returns null when no file was chosen; any failure, including a null chooser, is logged and
   * rethrown as SecSignerException.
   */
  public byte[] readFileFromSelection(String docType)
  throws SecSignerException {
    try {
      final FileSelection fs = getResult(docType);
      String dir = fs.getDirectory();
      String file = fs.getFileName();
      final String pkcs10Filename = ((file != null) ? dir+file : null);

      return((pkcs10Filename == null) ? null : FileUtil.readFileBytes(pkcs10Filename));
    } catch (final Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException(ex.getMessage());
    }
  }


  /**
   * Returns null when the chooser gives no file array, otherwise one byte array per selected file
   * in the same order.
   */
  public byte[][] readFilesFromDialog(final String docType)
  throws SecSignerException {
    try {
      final SecFileChooser fs = getGuiFactory().createMessageDialogWithType(getWindow(), getMessage(10290001), FileDialog.LOAD, 0, docType);
      fs.setMultiSelection(true);
      fs.show();

      final File[] ffs = fs.getSelectedFiles();
      byte[][] ret = null;
      if(null != ffs) {
        final int q = ffs.length;
        ret = new byte[q][];
        for(int ix=0; ix < q; ix++) {
          ret[ix] = FileUtil.readFileBytes(ffs[ix]);
        }
      }

      return(ret);
    } catch (final Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException(ex.getMessage());
    }
  }


  /**
   * A chosen file over the size limit gives null after the warning dialog; when no file was chosen
   * the name is null, the size check passes with -1, and the content is null.
   */
  public DocumentContent readDocument(final String docType)
  throws SecSignerException {
    try {
      final FileSelection fs = getResult(docType);

      String dir = fs.getDirectory();
      String file = fs.getFileName();
      final String entryFileName = ((file != null) ? dir+file : null);
      if(!isFileSizeAllowed(entryFileName))  {
        return(null);
      }

      final byte[] content = (null == entryFileName) ? null : FileUtil.readFileBytes(entryFileName);
      return(new DocumentContent(content, null, entryFileName));
    } catch (final Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException(ex.getMessage());
    }
  }

  public String saveBytes(final byte[] ba, String prompt, final String filename)
  throws IOException {
    return(saveBytesWithDialog(getWindow(), ba, prompt, filename, true));
  }


  /**
   * With a dialog the user picks the target and FileUtils.writeFile gets a null window; without
   * one, filename is used directly and the window is passed on; the path written is returned, or
   * null when nothing was chosen.
   */
  public String saveBytesWithDialog(final Window window, final byte[] ba, String prompt, final String filename, final boolean withDialog)
  throws IOException {
    if (null == prompt) {
      prompt = CertificateMessages.getMessage(10290002);
    }

    final String dst = withDialog ? requestStringFromWindow(window, filename, prompt) : filename;

    if (null != dst) {
      FileUtils.writeFile(dst, ba, withDialog ? null : window);
    }

    return(dst);
  }


  public ViewableDocument createFrameDialog(final Window invoker) {
    ViewableDocument dlg;
    // Any window that is not a Frame is cast to JDialog, so another Window subclass throws
    // ClassCastException.
    if (invoker instanceof Frame) {
      dlg = new SmartCardInitDialog((Frame) invoker, this);
    } else {
      dlg = new SmartCardInitDialog((JDialog) invoker, this);
    }

    return(dlg);
  }


  /**
   * Returns -1 for a null name, a missing file or an error, so callers cannot tell these cases
   * apart.
   */
  public long getFileSize(final String file) {
    long size = -1;
    if (null != file) {
      try {
        final File f = new File(file);
        if (!f.exists()) {
          return(-1);
        }

        size = f.length();
      } catch(final Exception xx) {
        Logger.logException(xx);

        size = -1;
      }
    }

    return(size);
  }


  /**
   * Null options mean no limit; otherwise the limit in MB is widened to long before multiplying,
   * so a 10 MB limit is 10,485,760 bytes and large limits cannot overflow int.
   */
  public boolean isFileSizeAllowed(final String file) {
    final long size = getFileSize(file);
    if (null == getOptions()) {
      return(true);
    }
    final int maxSize = getOptions().getFileOpenMaxSizeMb();

    if(size > ((long)maxSize)*1024L*1024L) {
      final MessageDialog pwd = getGuiFactory().createDefaultPasswordDialog(getWindow(), getMessage(90000055)+maxSize+getMessage(90000056));
      pwd.setVisible(true);

      return(false);
    }

    return(true);
  }


  /**
   * Returns null for a null name or when opening fails, logging only the error; the caller must
   * close any stream it gets.
   */
  public java.io.FileInputStream openInputStream(String file) {
    java.io.FileInputStream is = null;
    if (null != file) {
      try {
        is = new java.io.FileInputStream(file);
      } catch (final Exception e) {
        Logger.logError("" + e);
      }
    }
    return(is);
  }


  public java.io.FileOutputStream openOutputStream(String file) {
    return openOutputStreamMode(file, false);
  }

  public java.io.FileOutputStream openOutputStreamMode(String file, boolean append) {
    java.io.FileOutputStream os = null;
    if (null != file) {
      try {
        os = new java.io.FileOutputStream(file, append);
      } catch (final Exception e) {
        Logger.logError("" + e);
      }
    }
    return(os);
  }

  /**
   * Only the last stage can throw; a null from the resource JAR or an unreadable file under
   * installPath moves on to the next stage, and null is returned when loadDocument gives no
   * content.
   */
  public byte[] loadResourceBytes(final String filename)
      throws IOException {
    byte[] a = null;

    // Look for the file in the resource JAR, then in the installation path,
    // then in the class path or web code base.

    if (getResources() != null) {
      Logger.logInfo("Looking for " + filename + " in the resource JAR.");

      a = getResources().getEntryBytes(filename);

      if (null != a) {
        Logger.logInfo("Loaded " + filename + " from the resource JAR.");

        return(a);
      }
    }

    if(null != this.installPath) {
      Logger.logInfo("Looking for " + filename + " in the installation path " + this.installPath);
      try {
        a = FileUtil.readFileBytes(this.installPath + "/" + filename);
      } catch(Exception xx) {
        Logger.logInfo("System file " + filename + " could not be read from installation path \"" + this.installPath + "\": " + xx.getMessage());
      }
      if(null != a) {
        Logger.logInfo("Loaded " + filename + " from the installation path " + this.installPath);

        return(a);
      }
    }

    Logger.logInfo("Looking for " + filename + " in the class path or web run code base.");
    DocumentContent daContent;
    try {
      daContent = (new FileUtils()).loadDocument(this.webCodeBase, filename);
    } catch(Exception xx) {
      Logger.logException(xx);
      throw(new IOException("System file " + filename + " could not be read from the class path or web run code base: " + xx.getMessage()));
    }
    if(null != daContent) {
      Logger.logInfo("Loaded " + filename + " from the class path or web run code base.");

      return(daContent.getContent());
    }

    Logger.logError(filename + " not found in any location.");

    return(null);
  }


  /**
   * Builds <configDir>/temp/, creates it when needed and deletes regular files in it that were
   * last changed more than a week ago; any failure is logged and leaves tempDir as far as it got.
   */
  private final void cleanTempDir() {
    try {
      String tmpDirName = getConfigDir();
      if(!tmpDirName.endsWith(File.separator)) {
        tmpDirName += File.separator;
      }

      tmpDirName += "temp" + File.separator;

      this.tempDir = new File(tmpDirName);
      Logger.logInfo("temp dir " + this.tempDir.getAbsolutePath());
      this.tempDir.mkdirs();

      final String m[] = this.tempDir.list();
      if(null != m) {
        for(int ix=0; ix < m.length; ix++) {
          final File ft = new File(this.tempDir, m[ix]);
          final BasicFileAttributes bas = Files.readAttributes(ft.toPath(), BasicFileAttributes.class);
          if(bas.isRegularFile()) {
            final long md = bas.lastModifiedTime().toMillis();
            // 7*24*3600*1000 = 604,800,000 ms; the 7L makes the product long.
            final long weekMillis = 7L*24*3600*1000;
            if((System.currentTimeMillis() - md) > weekMillis) {
              Logger.logInfo("rmTmp " + ft.getPath());
              ft.delete();
            }
          }
        }
      }
    } catch(final Exception ee) {
      Logger.logException(ee);
      Logger.logError("tempDir: " + ee);
    }
  }

  @Override
  public File getTempDir() {
    return(this.tempDir);
  }


  @Override
  public void writeFile(final byte[] ba, final String fname) throws IOException {
    if(null == ba) {
      Thread.dumpStack();
      throw(new IOException("ba is null"));
    }

    String fileDir = null;
    // Whichever separator comes last wins, so "a/b\c.txt" splits at index 3 and the directory is
    // "a/b"; a bare name has no directory to create.
    int ix = fname.lastIndexOf('/');
    int ix2 = fname.lastIndexOf('\\');
    if(ix2 > ix) {
      ix = ix2;
    }
    if(0 <= ix) {
      fileDir = fname.substring(0, ix);
    }
    if(null != fileDir && !fileExists(fileDir)) {
      final File fl = new File(fileDir);
      fl.mkdirs();
    }

    try {
      try(final java.io.FileOutputStream os = new java.io.FileOutputStream(fname)) {
        os.write(ba);
        os.flush();
      }
    } catch (final Exception e) {
      Logger.logException(e);

      throw(new IOException(e.getMessage()));
    }
  }


  private static boolean is64Bit() {
    return("64".equals(System.getProperty("sun.arch.data.model")));
  }

  /**
   * Besides checking the copy in the config dir, this sets dllName for the current data model and
   * deletes a copy whose digest does not match.
   */
  private final boolean isDllPresentAndValid() {
    final boolean b64Bit = is64Bit();
    dllName = b64Bit ? "secwintools64.dll" : "secwintools.dll";

    final String myDLLnameLong = getConfigDir() + File.separator + dllName;
    try {
      final File df = new File(myDLLnameLong);
      if(!df.exists()) {
        return(false);
      }

      final byte dllFl[] = FileUtil.readFileBytes(df);
      boolean isGood = isDllHashValid(dllFl);
      if(isGood) {
        return(true);
      }

      // Remove bad dll.
      final File f = new File(myDLLnameLong);
      f.delete();
    } catch (final IOException ex) {
      Logger.logError("The WelroRen DLL for Windows registry access could not be checked for modifications: " + ex);
    }

    return false;
  }

  private static boolean isDllHashValid(final byte[] dllFl) {
    final Sha256Digest sh = new Sha256Digest();
    sh.update(dllFl);
    final byte[] chkSum = sh.doFinal();
    final boolean b64Bit = is64Bit();

    final boolean isGood = Arrays.equals(chkSum, b64Bit ? dllHash64 : dllHash32);
    if(!isGood) {
      Logger.logWarning("Wrong hash for WelroRen DLL for Windows registry access");
    }

    return(isGood);
  }

  /**
   * A copy is written only when the bytes from loadResourceBytes match the stored digest; the
   * final recheck then confirms the file on disk.
   */
  private final boolean ensureWinToolsDll() {
    if(isDllPresentAndValid()) {
      return(true);
    }

    // Load secwintools.dll file for WindowsRegistry access.
    Logger.logInfo("Load " + dllName);
    final String myDLLnameLong = getConfigDir() + File.separator + dllName;
    try {
      final byte[] dllArray = loadResourceBytes(dllName);
      final boolean isGood = isDllHashValid(dllArray);
      if (isGood) {
        writeFile(dllArray, myDLLnameLong);
      }
    } catch(final Exception ex) {
      Logger.logError("The WelroRen DLL for Windows registry access could not be copied to " + getConfigDir() + ": " + ex);

      return(false);
    }

    return(isDllPresentAndValid());
  }

  /**
   * Returns null off Windows or when loading fails; a failed load is not cached, so the next call
   * tries again; temp library copies named wto*tmp.dll that are more than a day old are removed
   * first.
   */
  protected WinTools getWinTools() {
    final String os = System.getProperty("os.name");
    if(!os.contains("Windows")) {
      return(null);
    }

    if(null == this.winTools) {
      ensureWinToolsDll();
      final String myDLLnameLong = getConfigDir() + File.separator + dllName;

      removeOldTempLibs("wto", "tmp.dll");

      try {
        this.winTools = new WinTools(myDLLnameLong);
      } catch(final Exception e) {
        Logger.logError("The WelroRen DLL for Windows registry access could not be loaded from " + myDLLnameLong + ": " + e);

        return(null);
      }
    }

    return(this.winTools);
  }

  /**
   * Deletes files in the temp dir that match the prefix and ending and were last changed more than
   * 24*3600*1000 = 86,400,000 ms ago.
   */
  public void removeOldTempLibs(final String fileNamePrefix, final String fileNameEnding) {
    final File ft = getTempDir();
    if(null != ft) {
      final File[] m = ft.listFiles();
      int q = (null == m) ? 0 : m.length;

      for(int ix=0; ix < q; ix++) {
        final File fm = m[ix];
        final String nm = fm.getName();
        if(nm.startsWith(fileNamePrefix) && nm.endsWith(fileNameEnding)) {
          final long mod = fm.lastModified();
          long diff = System.currentTimeMillis() - mod;
          final boolean old = (diff > 24*3600*1000L);
          if(old) {
            Logger.logInfo("Removing old temporary card reader shared library copy " + fm.getAbsolutePath());
            fm.delete();
          }
        }
      }
    }
  }


  @Override
  public String getRegisteredExtension(final String contentType) {
    // Looks up classes-root key \MIME\DataBase\Content Type\<contentType> and reads its Extension
    // value; any error gives null, and an opened key handle is always closed in finally.
    this.winTools = getWinTools();
    if(null == this.winTools) {
      return(null);
    }

    long MIME_kHandle = 0;
    String ext = null;
    try {
      final long  HKEY_CLASSES_ROOT  = -2147483648L;
      final long  KEY_QUERY_VALUE    = 0x00000001L;

      MIME_kHandle = this.winTools.regOpenKeyEx(HKEY_CLASSES_ROOT, "\\MIME\\DataBase\\Content Type\\" + contentType, KEY_QUERY_VALUE);
      ext = this.winTools.regQueryValueEx(MIME_kHandle, "Extension");

      return(ext);
    } catch(final Exception e) {
      Logger.logError("Cannot read extension from reg: " + e);
      return(null);
    } finally {
      if(0L != MIME_kHandle) {
        try {
          this.winTools.regCloseKey(MIME_kHandle);
        } catch(final Exception esrw) {
          Logger.logError("Cannot close extension-reg-HKEY: " + esrw);
        }
      }
    }
  }


  /**
   * Logs memory figures and picks a message by data model; on 32-bit the check is maxMemory >> 16
   * > 900, which means more than 900*65536 = 58,982,400 bytes.
   */
  public static String getMaxMemoryDescription() {
    final Runtime rt = Runtime.getRuntime();
    final boolean is64 = is64Bit();
    Logger.logInfo((is64 ? "64" : "32") + "bit. Max mem=" + rt.maxMemory() + ", total mem=" + rt.totalMemory() + ", free mem=" + rt.freeMemory());
    int msgId;
    if(is64) {
      msgId = 90001103;
    } else if((rt.maxMemory() >> 16) > 900) {
      msgId = 90001102;
    } else {
      msgId = 90000058;
    }
    return(CertificateMessages.getMessage(msgId));
  }

  public void setTlsContext(final SecureRandomSource rnd) {
    this.tlsContext = rnd;
  }

  public SecureRandomSource getTlsContext() {
    return(this.tlsContext);
  }

  /**
   * After closeTls or a failed initTls this rebuilds the cache, so callers get null only when
   * initTls fails again.
   */
  @Override
  public TlsClientSessionCache getSessionCache() {
    if(null == this.tlsClient) {
      initTls();
    }
    return(this.tlsClient);
  }

  /**
   * Resets the client state; the base drops the cached TLS sessions.
   */
  public void reset() {
    resetTls();
  }

  /**
   * Keeps the cache object but drops its sessions and unbinds its handler; closeTls, in contrast,
   * closes the cache and discards it.
   */
  protected void resetTls() {
    if(null != this.tlsClient) {
      this.tlsClient.clearSessions();
      this.tlsClient.setHandler(null);
    }
  }

  @Override
  public int getMinVersion() {
    // Without options the range is open: minimum 1 and maximum Integer.MAX_VALUE.
    return(null == this.options ? 1 : this.options.getTlsMinVersionMinor());
  }

  @Override
  public int getMaxVersion() {
    return(null == this.options ? Integer.MAX_VALUE : this.options.getTlsMaxVersionMinor());
  }

  /**
   * Detaches the GUI factory and clears the fields, so later calls see null options and fall back
   * to the defaults used when no options are given.
   */
  public void dispose() {
    if(null != this.guiFactory) {
      this.guiFactory.setConfig(null);
      this.guiFactory = null;
    }
    this.options       = null;
    this.resourceJar   = null;
    this.tlsContext    = null;
    this.winTools      = null;
  }
}
