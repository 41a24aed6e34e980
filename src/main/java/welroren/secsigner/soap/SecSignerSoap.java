package welroren.secsigner.soap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import welroren.secsignersigg.Logger;
import welroren.secsignersigg.FileUtils;
import welroren.secsignersigg.SignerApplication;
import welroren.secsignersigg.OperationException;
import welroren.secsignersigg.SecPkiSoapHandler;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;

/**
 * SOAP server giving access to a SecSigner.
 */
public class SecSignerSoap
extends Thread {
  /** Server socket used for SOAP. */
  private ServerSocket serverSocket;

  /** Folder for SOAP debugging information. */
  private String debugFolder;

  /** Flag whether to dump the SOAP traffic to disk. */
  private boolean debugSoap;

  /** Handler of the current SOAP request. */
  private SecPkiSoapHandler soapHandler;

  /** SecSigner. */
  private SecSigner signer;

  /**
   * Executed when program starts.
   * @param args    command line arguments, see k_usage
   */
  public static void main(String[] args) {
    final String k_usage = "Usage: SecSignerSoap -port <SOAP server port number>" +
      " [-bindaddr <SOAP server port binding address>]" +
      " [-debugfolder <debug folder>]" +
      " [-debugsoap]";

    // Fewer than two arguments cannot hold -port together with its value, so only the usage text
    // is printed.
    if (args.length < 2) {
      System.out.println(k_usage);
      System.exit(1);
    }//if < 2 arguments

    int port = -1; // Illegal
    String bindAddress = null;
    String debugFolder = null;
    boolean debugSoap = false;

    int i = 0;
    while (i < args.length) {
      String cmd = args[i]; // -debugfolder
      // par is null only for the last argument; options that take a value consume it through the
      // extra i++.
      String par = (i < args.length - 1 ? args[i + 1] : null); // C:\temp
      if ("-port".equals(cmd)) {
        if (null == par) {
          System.out.println("Command line parameter -port requires an argument (the port number).");
          System.exit(2);
        } //if
        try {
          port = Integer.parseInt(par);
        } catch (Exception e) {
          System.out.println("Command line parameter <SOAP server port number> has to be an integer.");
          System.exit(3);
        } //try..catch
        i++;
      } else if ("-bindaddr".equals(cmd)) {
        if (null == par) {
          System.out.println("Command line parameter -bindaddr requires an argument (the IP address to bind the SOAP server port to).");
          System.exit(8);
        } //if
        bindAddress = par;
        i++;
      } else if ("-debugfolder".equals(cmd)) {
        if (null == par) {
          System.out.println("Command line parameter -debugfolder requires an argument (the folder's name).");
          System.exit(4);
        } //if
        debugFolder = par;
        i++;
      } else if ("-debugsoap".equals(cmd)) {
        // This flag takes no value, so only the loop's own increment applies.
        debugSoap = true;
      } else {
        System.out.println("Unsupported parameter '" + cmd + "'. " + k_usage);
        System.exit(5);
      } //if..else
      i++;
    } //while

    // port stays -1 unless -port was given; port 0 passes this check.
    if (port < 0) {
      System.out.println("Command line parameter -port missing.");
      System.exit(6);
    } //if
    if ((debugSoap) && (debugFolder == null)){
      System.out.println("If parameter -debugsoap is set then the parameter -debugfolder needs to be set too.");
      System.exit(7);
    } //if
    try {
      SecSignerSoap main =
        new SecSignerSoap(port, bindAddress, debugFolder, debugSoap);
      // run() is called directly, so requests are served on the main thread and no new thread is
      // started.
      main.run();

    } catch (SecSignerException e) {
      Logger.error("Could not create the SecSigner: " + e.getMessage());
      Logger.exception(e);
      System.exit(19);
    } //try..catch

  } //main

  /**
   * Creates a SecSigner system.
   * @param port                  SOAP server port
   * @param bindAddress           address to bind the SOAP server to, localhost if null
   * @param debugFolder           diagnostics folder
   * @param debugSoap             whether to create diagnostics files
   * @throws SecSignerException   if initialization fails
   */
  public SecSignerSoap(int port, String bindAddress,
                                String debugFolder, boolean debugSoap)
  throws SecSignerException {
    this.debugFolder = debugFolder;
    this.debugSoap = debugSoap;

    //Grab the port early, abort if it cannot be bound
    String bindEffective = (bindAddress == null ? "localhost" : bindAddress);
    try {
      InetAddress serverAdr = InetAddress.getByName(bindEffective);
      Logger.info("Binding SecSigner's SOAP server to " + serverAdr + " port " + port + ".");

      // A backlog of 0 lets ServerSocket use its default. The port is bound before any
      // configuration is read, so a busy port ends the process with code 20 before other work is
      // done.
      serverSocket = new ServerSocket(port, 0, serverAdr);
    } catch (java.io.IOException e) {
      Logger.error("Could not bind the SOAP server socket to port " + port + ": " + e.getMessage());
      Logger.exception(e);
      System.exit(20);
    } //try...catch

    //Find out name of configuration file
    String propFile;
    // Each selection maps to its own properties file; any other value aborts construction.
    switch (SignerApplication.getConfigSelection ()) {
      case CONFIG_A:
        propFile = "secsigner.properties";
        break;
      case CONFIG_B:
        propFile = "secsignerB.properties";
        break;
      case CONFIG_C:
        propFile = "secsignerC.properties";
        break;
      default:
        throw new SecSignerException("Illegal SecSigner config selection.");
    } //switch

    //Find out path to installation
    String refFile = "SecSigner.jar";
    String installDir;
    try {
      FileUtils dataLoader = new FileUtils();
      // The install directory is the location where SecSigner.jar is found.
      installDir = dataLoader.findInstallDir(refFile, (String) null).getAbsolutePath();

    } catch (java.io.IOException e) {
      Logger.exception(e);
      throw new SecSignerException("SecSigner's program archive not found: " + e.getMessage());
    } //try..catch

    //Load properties explicitly
    String propPath = installDir + '/' + propFile;
    Logger.info("Loading SecSigner properties from " + propPath);
    Properties prop = new Properties();
    try {
      // If the file cannot be loaded, the process exits with code 21 instead of throwing.
      FileInputStream propStream = new FileInputStream(propPath);
      prop.load(propStream);

    } catch (Exception e) {
      System.out.println("Could not load SecSigner's properties file: " + e);
      System.exit(21);
    } //try..catch

    //Creating SecSigner itself
    signer = new SecSigner(null, // no window parent necessary
        prop, installDir);
  } //ctor

  /**
   * Accepts and processes SOAP requests one after another.
   */
  @Override
  public void run() {
    // Requests are handled one at a time; the next connection is accepted only after the previous
    // socket has been closed.
    while (true) {
      Socket clientSocket = null;
      long startTime = 0;
      try {
        clientSocket = serverSocket.accept();
        startTime = System.currentTimeMillis();
        handleRequest(clientSocket);

      } catch (Exception e) {
        Logger.error("Communication error with SecSigner SOAP client: " + e);
        Logger.exception(e);

      } catch (java.lang.ThreadDeath dyingExc) {
        // ThreadDeath is rethrown so that stopping the thread still ends the loop; all other
        // Throwables are only logged so that the server keeps running.
        throw dyingExc;
      } catch (java.lang.Throwable rest) {
        Logger.error("SecSigner SOAP system error: " + rest);
        Logger.exception(rest);
      } finally {
        if (null != clientSocket) {
          try {
            clientSocket.close();
          } catch (Exception e) {
            Logger.warn("Socket to SecSigner SOAP client could not be closed: " + e);
            Logger.exception(e);
          } //try
        } //if
      } //try..catch..finally

      // If accept() fails, startTime is still 0, so the logged duration equals the current time in
      // milliseconds.
      long endTime = System.currentTimeMillis();
      Logger.info("SOAP request in " + (endTime - startTime) + " milliseconds processed.");
    } //while sockets to accept
  } //run

  /** Processes a single SOAP request. */
  private final void handleRequest(Socket clientSocket)
  throws OperationException, IOException {
    File requestFile = null;
    File responseFile = null;

    if ((debugFolder != null) && (debugSoap)) {
      try {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        // The two names come from separate format calls, so their timestamps may differ by a
        // millisecond.
        requestFile = new File(new File(debugFolder), "SOAP-" + df.format(new Date()) + "-Request.xml");
        responseFile = new File(new File(debugFolder), "SOAP-" + df.format(new Date()) + "-Response.xml");

      } catch (Exception ignore_me) {
        Logger.error("Could not write SOAP response to the debug folder '" + debugFolder + "': " + ignore_me.getMessage());
      } //try..catch
    } //if debugFolder is to be used

    // A new handler is created for every request, and the field holds the handler of the latest
    // request.
    soapHandler = new SecPkiSoapHandler(debugSoap);
    soapHandler.handleRequest(clientSocket.getInputStream(),
        clientSocket.getOutputStream(),
        "http://localhost:" + clientSocket.getLocalPort() + "/",
        requestFile, responseFile, // for debugging
        signer);
  } //handleRequest

} //SecSignerSoap
