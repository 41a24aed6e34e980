/*
 * Finds a CT-API card terminal driver, opens one of its ports and wraps it as a reader, which then
 * sends data and closes through that native interface. openReader walks a fixed sequence of driver
 * branches. Each branch that matches the preferred name, or every branch once the search is
 * widened, loads an optional downloaded library, then the driver library, picks a port with
 * selectPort and builds the matching reader subclass. Ports already tried are kept per driver as
 * bits in a BigInteger held by CardSearchState, so later calls skip them. Instances keep the CtApi
 * and the terminal number given to init and use both for data and close, while the static flags
 * are shared by all calls and instances.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;

import welroren.smartcard.ctapi.CtApi;

/** Base class of CT-API card readers.
 */

public abstract class CtApiReader extends SmartCardReader {
  /**
   * Driver used for data exchange and close; connect skips closing when this is null.
   */
  private CtApi api;
  /**
   * Terminal number that selectPort passed to init; every data call and the close use this same
   * number, which equals the port number (see initPort).
   */
  private int ctNumber;

  /**
   * Reassigned from useCtApiPortsOnly on each openReader call, so the latest call decides tracing
   * for every existing reader too; when true, data traffic goes to the logger and connect dumps
   * the stack.
   */
  private static boolean debug = false;
  /**
   * Guards the one-time System.load of the downloaded library; it stays false after a failed load,
   * so the next branch tries the load again.
   */
  private static boolean libraryLoaded = false;

  /** Searches the CT-API drivers for a supported card reader and returns the opened reader. */
  public static CtApiReader openReader( String preferredReaderName, boolean isPort5Initially,
                                 CardSearchState readerStates,
                                 SignerStatusCallback readerHandler2, String downloadPath, boolean useCtApiPortsOnly ) throws SecSignerException
  {
    debug = useCtApiPortsOnly;

    // An empty preference matches none of the name tests below, so a reader can then only be
    // opened once the search is widened.
    if( null == preferredReaderName )
      preferredReaderName = "";
//
// Search for CT-API Port-Number in readerName and use it as default parameter; ignore any error.
// Parse example:
//    "CT-API Port3 Slot2 suffix"  Port 3, slot 2
    int defaultPort = 1;
    // Only the Orga branch uses the parsed slot; the other readers keep the slot 1 default of
    // CtApiChannelReader.
    byte defaultSlot = 1;
    
    final String portName = "CT-API Port";
    // The prefix itself is not compared: the text from index 11 up to the next space is parsed as
    // the port. For "CT-API Port3 Slot2 suffix" the space is found at 12 and "3" is parsed.
    if( preferredReaderName.length() > portName.length() ) {
      int sepNo = preferredReaderName.indexOf( ' ', portName.length() );
      if( sepNo > 0 ) {
        String portNumber = preferredReaderName.substring( portName.length(), sepNo );
        try {
          // If that text is not an integer the exception skips the rest, and both port and slot
          // stay 1.
          defaultPort = Integer.parseInt( portNumber );
          // A slot is read only when the next word begins with "slot" in any case and the number
          // is followed by another space, so "CT-API Port3 Slot2" without a suffix keeps slot 1.
          if( preferredReaderName.length() > sepNo + 1 ) {
            String afterName = preferredReaderName.substring( sepNo + 1 );
            if( afterName.toLowerCase().startsWith("slot") ) {
              // Index 4 skips the letters of "slot"; for "Slot2 suffix" the space is at 5, which
              // gives "2".
              sepNo = afterName.indexOf( ' ', 4 );
              if( sepNo > 0 ) {
                String slotNumber = afterName.substring( 4, sepNo );
                try {
                  // A non-numeric or out-of-byte-range slot keeps 1, while the port parsed before
                  // it stays in effect.
                  defaultSlot = Byte.valueOf(slotNumber);
                }
                catch( Exception e ) { }
              }
            }
          }
        }
        catch( Exception e ) { } // don't worry about exceptions
      }
    }

    boolean isLinux = false;
    // os.name is compared exactly; any value that is not one of these names, including a missing
    // one, takes the Windows library names below.
    String osName = System.getProperty( "os.name" );
    if( "Linux".equals(osName))
      isLinux = true;
    boolean isMac = "Mac OS X".equals(osName);
    boolean isSolaris = "Solaris".equals(osName) || "SunOS".equals(osName);
    
    String archData = System.getProperty("sun.arch.data.model");  // "64" or "32"
    // A missing data-model property counts as 32-bit.
    boolean isWin64 = archData != null ? archData.equals("64") : false;
    Logger.logInfo( "CT-API will try " + readerStates.describeMissingCtApis() );
    Logger.logInfo( "CT-API " + (isWin64 ? 64 : 32) + " bit" );

    CtApi ctApi = null;
    // When the search state already reports finished, every driver branch is eligible from the
    // first pass instead of only those matching the preferred name.
    boolean isStronglySearchReader = readerStates.isFinished();
    // Each pass tries the branches in order and returns at the first reader built. A failing
    // branch throws into the catch below, which either ends the search or widens it to all drivers
    // for the next pass. The loop ends when the state reports all drivers ready.
    while( !readerStates.isAllDriversReady() ) {
      try {
        
        // CardMan CT-API Symbolic Name
        if( !readerStates.isCardManDone() && 
          ( preferredReaderName.toLowerCase().contains("cardman") || isStronglySearchReader) )
        {
        // OmniKey CardMan
          BigInteger[] port5Was = new BigInteger[1];
          // The status is held in a one-element array so selectPort can hand back the bits of the
          // ports it tried, even when it throws.
          port5Was[0] = readerStates.getCardManStatus();
          String libName;

          // Any downloaded library is loaded before the driver library; if that load fails, this
          // branch fails with a SecSignerException.
          loadLibrary( readerStates, downloadPath );
          if( isLinux )
            libName = "libctdeuti.so";
          else if( isMac )
            libName = "mac-os-not-tested-yet-for-CardMan";
          else // Windows
            libName = isWin64 ? "64-bit-not-tested-yet-for-CardMan" : "ctdeutin";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            // -1 has every bit set in two's complement, so testBit in later selectPort calls
            // reports every port of this driver as already tried; the error is then rethrown to
            // the outer catch.
            readerStates.setCardManStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          // Step 0 is reported once the driver library has loaded and step 1 once the reader
          // exists; both are skipped without a callback.
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Omnikey CardMan" );

          int value = 0;
          try {
            int[] portNumbers = new int[300];
            // Fills ports 1 to 300, which are tried only when isPort5Initially is set; otherwise
            // only the parsed default port is tried.
            Arrays.setAll( portNumbers, i -> i+1 );
            value = selectPort( ctApi, defaultPort, readerHandler2, port5Was,
                                isPort5Initially ? portNumbers : new int[]{ } );
          }
          finally {
            // Written back in finally so the ports tried in a failing call stay marked.
            readerStates.setCardManStatus( port5Was[0] );
          }
          
          // The port chosen by selectPort becomes the reader's terminal number.
          CtApiReader reader= new OmnikeyCardManReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Omnikey CardMan" );
          
          return reader;     
        }

        
        // Reiner CyberJack Symbolic Name
        if( !readerStates.isCyberJackDone() && 
          ( (preferredReaderName.toLowerCase().contains("reiner") && preferredReaderName.toLowerCase().contains("port") ) || isStronglySearchReader) )
        {
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getCyberJackStatus();
          String libName1 = null;
          String libName2 = null;
        
          loadLibrary( readerStates, downloadPath );
          // Only Linux gets a second, generic library name as a fallback.
          if( isLinux ) {
            libName1 = "libctapi-cyberjack.so";
            libName2 = "libctapi.so";
          }
          else if( isMac )
            libName1 = "/Library/Frameworks/CyberJack_CTAPI.framework/Versions/Current/CyberJack_CTAPI";
          else
            // Windows
            libName1 = isWin64 ? "ctrsct64" : "ctrsct32";

          try {
            Logger.logInfo( "load " + libName1 );
            ctApi = CtApi.createCtApi( libName1 );
          }
          catch( UnsatisfiedLinkError e ) {
            // The fallback is tried only after the first load fails and a second name exists; the
            // status becomes -1 and the first error is rethrown only when no library could be
            // loaded.
            boolean ok = false;
            if( null != libName2 ) {
              Logger.logInfo( "alt load " + libName2 );
              try {
                ctApi = CtApi.createCtApi( libName2 );
                ok = true;
              }
              catch( UnsatisfiedLinkError secondE ) {
                Logger.logException( secondE );
              }
            }

            if( !ok ) {
              readerStates.setCyberJackStatus( BigInteger.valueOf(-1) );
              throw e;
            }
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Reiner SCT cyberJack" );

          int value = 0;
          try {
            // This overload tries the default port first, then ports 1 to 4 when isPort5Initially
            // is set.
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally {
            readerStates.setCyberJackStatus( port5Was[0] );
          }
          
          CtApiReader reader = new ReinerCyberJackReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Reiner SCT cyberJack" );
            
          return reader;
        }

        // Towitoko Chipdrive Symbolic Name
        if( !readerStates.isExtraDone() && 
            ( preferredReaderName.toLowerCase().contains("towi") || isStronglySearchReader) )
        {
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getChipdriveStatus();

          loadLibrary( readerStates, downloadPath );
          // The same library name is loaded on every system.
          String libName = "ctapiw32";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setChipdriveStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Towitoko Chipdrive" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally {
            readerStates.setChipdriveStatus( port5Was[0] );
          }

          CtApiReader reader= new TowitokoChipdriveReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Towitoko Chipdrive" );
            
          return reader;     
        }

        // SCM Chipdrive Pinpad
        if( !readerStates.isChipdrivePinpadDone() && 
            (preferredReaderName.contains("SCM Chipdrive Pinpad") || isStronglySearchReader) )
        {
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getChipdrivePinpadStatus();

          loadLibrary( readerStates, downloadPath );
          String libName = "CTPCSC32";

          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setChipdrivePinpadStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "SCM Chipdrive Pinpad" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally {
            readerStates.setChipdrivePinpadStatus( port5Was[0] );
          }

          CtApiReader reader= new ScmChipdrivePinpadReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "SCM Chipdrive Pinpad" );
            
          return reader;     
        }

        // SCM Chipdrive desktop pro Symbolic Name
        if( !readerStates.isDesktopDone() && 
            (preferredReaderName.contains("SCM Chipdrive desktop pro") || isStronglySearchReader) )
        {
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getDesktopStatus();

          loadLibrary( readerStates, downloadPath );
          String libName = "CTPCSC31";

          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setDesktopStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "SCM Chipdrive desktop pro" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally {
            readerStates.setDesktopStatus( port5Was[0] );
          }

          CtApiReader reader= new ScmChipdriveDesktopReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "SCM Chipdrive desktop pro" );
            
          return reader;     
        }

        // Cherry SmartBoard
        if( !readerStates.isCherryDone() && 
            ( preferredReaderName.toLowerCase().contains("cherry") || isStronglySearchReader) )
        {
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getCherryStatus();

          loadLibrary( readerStates, downloadPath );
          String libName = "ChyCTApiSp";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setCherryStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Cherry SmartBoard" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally {
            readerStates.setCherryStatus( port5Was[0] );
          }

          CtApiReader reader= new CherrySmartBoardReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Cherry SmartBoard" );
            
          return reader;     
        }

        // German Telematics Symbolic Name
        if( !( readerStates.isGermanTelematicsDone() ) && ( preferredReaderName.toLowerCase().contains("telemat") || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          if( isLinux )
            libName = "lib-UNKNOWN-YET.so";
          else if( isMac )
            libName = "/usr/local/lib/libctapi.dylib";
          else                          
            // Windows
            libName = isWin64 ? "ctgt900.dll" : "ctgt900";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setGermanTelematicsStatus( BigInteger.valueOf(-1) );
            throw e;
          }
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "German Telematics" );

          BigInteger[] status = new BigInteger[1];
          status[0] = readerStates.getGermanTelematicsStatus();
          
          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, status );
          }
          finally { 
            readerStates.setGermanTelematicsStatus( status[0] );
          }
          
          CtApiReader reader = new GermanTelematicsReader( new CardTransmitter(), ctApi, value );
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "German Telematics" );
            
          return reader;
        }

        // Orga
        if( !( readerStates.isOrgaDone() ) && ( preferredReaderName.toLowerCase().contains("orga") || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          if( isLinux )
            libName = "libCTORGT1.so";
          else if( isMac )
            libName = "/Library/Frameworks/Ctorg32.framework/Versions/Current/Ctorg32";
          else
            // Windows
            libName = isWin64 ? "CTORG64.dll" : "CTORG32";

          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setOrgaStatus( BigInteger.valueOf(-1) );
            throw e;
          }
 
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Orga" );

          // Orga also tries port 0, which the shared default list of 1 to 4 leaves out.
          int[] defaultPorts;
          if( isPort5Initially )
            defaultPorts = new int[]{ 0, 1, 2, 3, 4 };
          else
            defaultPorts = new int[]{ };
          
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getOrgaStatus();

          int value;
          try {
            value = selectPort( ctApi, defaultPort, readerHandler2, port5Was, defaultPorts );
          }
          finally {
            readerStates.setOrgaStatus( port5Was[0] );
          }
          
          // Only this reader is given the slot parsed from the preferred name.
          CtApiReader reader= new OrgaSlotReader( new CardTransmitter(), ctApi, value, defaultSlot );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Orga" );
            
          return reader;     
        }

        // SCM eHealth Symbolic Name
        if( !readerStates.isScmHealthDone() && ( preferredReaderName.contains( "SCM eHealth" ) || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          BigInteger[] status = new BigInteger[1];
          status[0] = readerStates.getScmHealthStatus();
          if( isLinux )
            libName = "lib-UNKNOWN-YET.so";
          else if( isMac )
            libName = "/usr/local/lib/libCT_eHealth100.dylib";
          else                          
            // Windows
            libName = "CT_eHealth";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setScmHealthStatus( BigInteger.valueOf(-1) );
            throw e;
          }
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "SCM eHealth" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, status );
          }
          finally { 
            readerStates.setScmHealthStatus( status[0] );
          }
          
          CtApiReader reader = new ScmEHealthReader( new CardTransmitter(), ctApi, value );
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "SCM eHealth" );
            
          return reader;
        }

        // CCV Card Star Medic 2
        if( !readerStates.isCardStarDone() && ( ( preferredReaderName.contains( "CCV Card Star Medic 2" ) && !preferredReaderName.contains( "CCV Card Star Medic 2 COM" ) ) || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getCardStarStatus();
          if( isLinux )
            libName = "libctapi-celectronic.so";
          else
            libName = "ct_api_usb.dll";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }
          catch( UnsatisfiedLinkError e ) {
            readerStates.setCardStarStatus( BigInteger.valueOf(-1) );
            throw e;
          }
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "CCV Card Star Medic 2" );
  
          int value = 0;
          try{
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally { 
            readerStates.setCardStarStatus( port5Was[0] );
          }
           
          CtApiReader reader= new CcvStarMedic2Reader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "CCV Card Star Medic 2" );
            
          return reader;
        }

        // CCV Card Star Medic 2 COM
        if( !readerStates.isCardStarComDone() && ( preferredReaderName.contains( "CCV Card Star Medic 2 COM" ) || isStronglySearchReader ) )
        {
          loadLibrary( readerStates, downloadPath );
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getCardStarComStatus();
          String libName = "ct_api_com";
          
          Logger.logInfo( "load " + libName + ".dll" );
          // This branch also catches other exceptions, marks the driver unusable and ends this
          // attempt.
          try {
            ctApi = CtApi.createCtApi( libName );
          }
          catch( UnsatisfiedLinkError e ) {
            readerStates.setCardStarComStatus( BigInteger.valueOf(-1) );
            throw e;
          }
          catch( Exception theIllegalArgument ) {
            readerStates.setCardStarComStatus( BigInteger.valueOf(-1) );
            Logger.logInfo( "Unexpected Exception Type: " + theIllegalArgument );
            throw new SecSignerException( "Cannot load " + libName + ": " + theIllegalArgument );
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "CCV Card Star Medic 2 COM" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally { 
            readerStates.setCardStarComStatus( port5Was[0] );
          }
          
          // The COM branch builds a CcvStarMedicReader, not the CcvStarMedic2Reader of the branch
          // above.
          CtApiReader reader= new CcvStarMedicReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "CCV Card Star Medic 2 COM" );

          return reader;
        }
        
        // Kaan
        if( !( readerStates.isKaanDone() ) && ( preferredReaderName.toLowerCase().contains("kaan") || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getKaanStatus();
          // Only this branch gives Solaris the same library name as Linux.
          if( isLinux || isSolaris )
            libName = "libct.so";
          else  // Windows
            libName = "ct32";

          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setKaanStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Kobil Kaan" );

          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally {
            readerStates.setKaanStatus( port5Was[0] );
          }
          
          CtApiReader reader= new KobilKaanReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Kobil Kaan" );
            
          return reader;     
        }

        // Hypercom
        if( !( readerStates.isHypercomDone() ) && ( preferredReaderName.toLowerCase().contains("hypercom") || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          if( isLinux )
            libName = "libcthyc.so";
          else if( isMac )
            libName = "libcthyc.dylib";
          else
            // Windows
            libName = isWin64 ? "cthyc64.dll" : "cthyc32.dll";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }  
          catch( UnsatisfiedLinkError e ) {
            readerStates.setHypercomStatus( BigInteger.valueOf(-1) );
            throw e;
          }
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Hypercom" );

          BigInteger[] status = new BigInteger[1];
          status[0] = readerStates.getHypercomStatus();

          int value = 0;
          try {
            // Ports 1 to 4 and 48 to 51
            LinkedList<Integer> list = new LinkedList<Integer>();
            // Setting i to 47 after adding 4 lets ++i jump to 48, so the list holds 1, 2, 3, 4,
            // 48, 49, 50 and 51.
            for(int i = 1; i <= 51; ++i) {
              list.add(i);
              if( i == 4 )
                i = 47;
            }
            int[] portNumbers = new int[list.size()];
            // Copies those eight entries into the array form that selectPort takes.
            Arrays.setAll( portNumbers, i -> list.get(i) );
            value = selectPort( ctApi, defaultPort, readerHandler2, status,
                                isPort5Initially ? portNumbers : new int[] { } );
          }
          finally { 
            readerStates.setHypercomStatus( status[0] );
          }
          
          CtApiReader reader = new HypercomReader( new CardTransmitter(), ctApi, value );
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Hypercom" );
            
          return reader;
        }

        // Omnikey 8751 eHealth
        if( !readerStates.isOmnikeyDone() &&
            (preferredReaderName.toLowerCase().contains( "8751" ) || isStronglySearchReader ) )
        {
          String libName;
          loadLibrary( readerStates, downloadPath );
          if( isLinux )
            libName = "lib-UNKNOWN-YET.so";
          else if( isMac )
            libName = "/Library/Frameworks/UNKNOWN-YET";
          else
            libName = "ct8751";
  
          Logger.logInfo( "load " + libName );
          try {
            ctApi = CtApi.createCtApi( libName );
          }
          catch( UnsatisfiedLinkError e ) {
            readerStates.setOmnikeyStatus( BigInteger.valueOf(-1) );
            throw e;
          }

          if( null != readerHandler2 )
            readerHandler2.showWarning( 0, "Omnikey 8751 eHealth" );

          BigInteger[] port5Was = new BigInteger[1];
          port5Was[0] = readerStates.getOmnikeyStatus();
  
          int value = 0;
          try {
            value = selectPort( ctApi, defaultPort, isPort5Initially, readerHandler2, port5Was );
          }
          finally { 
            readerStates.setOmnikeyStatus( port5Was[0] );
          }
  
          CtApiReader reader= new Omnikey8751EHealthReader( new CardTransmitter(), ctApi, value );
          
          if( null != readerHandler2 )
            readerHandler2.showWarning( 1, "Omnikey 8751 eHealth" );
            
          return reader;     
        }

////////////////////////////////////////////////////////////
//
// No driver matched the preferred reader: try all drivers in the next pass.
//
        isStronglySearchReader = true;
        // Reached only when no branch was eligible in this pass; the preferred name is shown to
        // the callback unless it is empty or the search is already finished.
        if( !readerStates.isFinished() && !preferredReaderName.isEmpty() && null != readerHandler2 )
          readerHandler2.showMessage( preferredReaderName );
        // Without isPort5Initially there is no wider search: this exception is caught below and
        // thrown again, which ends openReader.
        if( !isPort5Initially )
          throw new SecSignerException( "The prefered reader was not found." );
//
////////////////////////////////////////////////////////////
      }
      catch( java.lang.ThreadDeath death ) {
        // ThreadDeath is rethrown so the general catch below cannot swallow a thread stop.
        throw death;
      }
      catch( Throwable e ) {
        // Any other failure lands here, such as a library that will not load, a driver with no
        // usable port, or the exception thrown just above.
        Logger.logException( e );
        // check next one
        isStronglySearchReader = true;
        Logger.logInfo( "Reader preference " + preferredReaderName + " was no success. " + e );
//
// Show an optional preferred reader.
//
        if( !preferredReaderName.isEmpty() &&
            !readerStates.isFinished() &&
         null != readerHandler2 )
        {
          readerHandler2.showMessage( preferredReaderName );
        }
        
        // Cancellation ends the search even when a wider search is allowed; otherwise the loop
        // goes on only when isPort5Initially is set.
        if( isStateCancelled() ) {
          throw new SecSignerException( "ctapi search canceled" );
        } // endif user canceled
        else if( !isPort5Initially ) {
          throw new SecSignerException( "The prefered reader was not found." );
        }
      }
    } // endloop

    // Reached when the search state reports all drivers ready without any branch having returned a
    // reader.
    throw new SecSignerException( "No supported card reader found at any CT-API driver" );
  }

  
  protected CtApiReader( CardTransmitter transmitter, CtApi ctApi, int ctNumber ) {
    super();
    // Registers this reader with the transmitter before the fields are set; CtApiChannelReader
    // then builds its command channel on that same transmitter.
    transmitter.setTransmitter( this );
    api = ctApi;
    this.ctNumber = ctNumber;
  }


  /**
   * Loads the downloaded native library at most once while the static flag stays set; with a null
   * path nothing is loaded and the flag stays false. On failure the reader states are reset and
   * the error becomes a SecSignerException, which fails the current branch.
   */
  private static void loadLibrary( CardSearchState readerState, String downloadPath ) throws SecSignerException {
    if( !libraryLoaded ) {
      if( null != downloadPath ) {
        try {
          Logger.logInfo( "Load lib: " + downloadPath );
          System.load( downloadPath );
          libraryLoaded = true;
        }
        catch( UnsatisfiedLinkError e ) {
          readerState.resetReaderStates();
          throw new SecSignerException( "Cannot load " + downloadPath + ": " + e );
        }
      }
    }
  }
  
  
  private static int selectPort( CtApi ctApi, int defaultNumber, boolean isPort5Initially, SignerStatusCallback readerHandler2,
      BigInteger[] status ) throws SecSignerException
  {
    int[] defaultPorts;
    // With a wider search the default port is followed by ports 1 to 4; otherwise only
    // defaultNumber is tried.
    if( isPort5Initially )
      defaultPorts = new int[]{ 1, 2, 3, 4 };
    else
      defaultPorts = new int[]{ };
      
    return selectPort( ctApi, defaultNumber, readerHandler2, status, defaultPorts );
  }
  
  /** Initializes the first untried port, starting with defaultNumber, then the entries of defaultPorts.
   *  Tried ports are marked as bits in status[0]. */
  private static int selectPort( CtApi ctApi, int defaultNumber, SignerStatusCallback readerHandler2,
      BigInteger[] status, int[] defaultPorts ) throws SecSignerException
  {
    int value = -1;
    BigInteger port5Was = status[0];
    int num;
    // no = -1 stands for defaultNumber, so that port goes first. With defaultNumber 3, status 0
    // and defaults {1,2,3,4}, bit 3 is set (status 8) and port 3 is opened; if that fails, port 1
    // follows with status 10, and the later 3 is skipped as already marked.
    for(int no = -1; no < defaultPorts.length; ++no ) {
      if( no < 0 )
        num = defaultNumber;
      else
        num = defaultPorts[no];
      if( !port5Was.testBit( num ) ) {
        try {
          if( null != readerHandler2 )
            readerHandler2.showError( 1, "CT-API Port " + num );
          // The bit is set before init, so a port that fails to open is not tried again by later
          // calls either.
          port5Was = port5Was.setBit( num );
          initPort( ctApi, num );
          value = num;
          break;
        }
        catch( SecSignerException e ) {
          // Only a SecSignerException moves on to the next port; other exceptions propagate before
          // status[0] is assigned, so the caller writes back the bits it read.
          Logger.logInfo( "CT_init pn=" + num + ", " + e );
        }
      }
    } // endfor CtApi Ports
    // The status is stored whether or not any port opened.
    status[0] = port5Was;
    if( value < 0 ) {
      throw new SecSignerException( "No usable CT-API port" );
    }
    return value;
  }
  
  private static void initPort( CtApi ctApi, int pn ) throws SecSignerException {
    // The terminal number equals the port number; the reader later uses that same number for data
    // and close.
    int ctn = pn;
    Logger.logInfo( "ct.init-> ctn=" + ctn );
    // A negative init code becomes a SecSignerException through checkError, which lets selectPort
    // go on to the next port.
    checkError( ctApi.init( ctn, pn ) );
  }

  
  /** Closes the CT-API connection of this reader.
   */
  @Override
  public synchronized void connect() {
    // Close errors, including negative return codes, are printed to standard error and not thrown,
    // so callers cannot tell whether the terminal closed.
    if( null != api ) {
      try {
        int ctn = ctNumber;
        Logger.logInfo( "ct.close-> ctn=" + ctn );
        // When tracing is on, the stack dump shows which caller closed the terminal.
        if( debug )
           Thread.dumpStack();
        checkError( api.close( ctn ) );
      }
      catch( Exception e ) {
        System.err.println( e );
      }
    }
  }

  /** Sends a command with CT_data and returns the CT-API result code.
   */
  protected synchronized int transmit( byte ad, byte ks, int len_in, byte[] req,
                            int lenkartOut, byte[] resp )
      throws SecSignerException
  {
    int ctn = ctNumber;
    int val;
    
    // The request is recorded through addErrorInfo on every call, while the logger gets it only
    // when tracing is on.
    String s = "ct.data-> ctn=" + ctn + ", dad=" + ad + ", sad=" + ks + ", lenc=" + len_in + ", command=" + HexUtil.toHex( req );
    addErrorInfo( s );
    if( debug ) Logger.logInfo( s );
    try {
      // Driver exceptions are wrapped in SecSignerException, but the return code is handed back
      // unchecked, so callers must test it for negative values themselves.
      val = api.data( ctn, ad, ks, len_in, req, lenkartOut, resp );
    }
    catch( Exception e ) {
      Logger.logException( e );
      throw new SecSignerException( "CT-API.data: " + e );
    }

    // A negative return logs no response bytes; otherwise the return value limits how many
    // response bytes are shown, so with a return of 2 only resp[0] and resp[1] appear.
    int problen = Math.max( val, 0 );
    s =  "ct.data<- ret=" + val + ", lenr=" + lenkartOut + ", resp=" + HexUtil.toHexRange( resp, 0, problen, true );
    addErrorInfo( s );
    if( debug ) Logger.logInfo( s );
    return val;
  }
  
  protected int getCtNumber() { return ctNumber; }
  
  /**
   * Zero and positive codes pass silently; known negative codes map to CT-API error names and any
   * other is shown in hex, so -2 gives "ERR_UNKNOWN fffffffe".
   */
  protected static void checkError( int errorCode ) throws SecSignerException {
    String ret = "CT-API: ";
    if( errorCode < 0 )
      switch( errorCode ) {
        case -1:
          throw new SecSignerException( ret+"ERR_INVALID" );
        case -8:
          throw new SecSignerException( ret+"ERR_CT" );
        case -10:
          throw new SecSignerException( ret+"ERR_TRANS" );
        case -11:
          throw new SecSignerException( ret+"ERR_MEMORY" );
        case -128:
          throw new SecSignerException( ret+"ERR_HTSI" );
        case -127:
          throw new SecSignerException( ret+"ERR_HOST" );
        default:
          throw new SecSignerException( ret+"ERR_UNKNOWN "+Integer.toHexString( errorCode ) );
      }
  }

  @Override
  public boolean isResettable() {
    String s = System.getProperty("os.name");
    // Resetting is reported as possible on every system whose os.name lacks "Windows", and also
    // when the property is missing.
    boolean ret = (s != null) && (s.contains("Windows"));
    return !ret;
  }
}
