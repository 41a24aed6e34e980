/*
 * Loads and stores a software key with its PEM certificate and name. readSoftKey reads explicit
 * files when a key file path is given. Otherwise it reads a buffer file of 3 or 5 fragments, as
 * written by writeSoftKeyFile: key, certificate, name and, when a source key file is recorded,
 * that file's path and a digest of the key bytes. When reuse is requested, a recorded key file is
 * accepted only if it still exists and its digest matches, and accepted paths are added to
 * allowedKeyFiles. Read failures and rejected buffers are logged and give null.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

public class SoftKeyFiles
{
  
  public static SoftKeyInfo readSoftKey(String keyFileOption, String softCert, String softKeyName, String bufKeyFile, boolean softKeyReuse, Collection<String> allowedKeyFiles)
  {
    byte [] softKey, softCertPEM;

    if (null != keyFileOption)
    {
      try
      {
        softKey = FileUtil.readFileBytes(keyFileOption);
        // The name defaults to the key file's base name; for example, "/keys/my.p12" gives
        // "my.p12".
        softKeyName = (null != softKeyName) ? softKeyName : new File(keyFileOption).getName();
      }
      catch( IOException e){
        Logger.logError("Cannot read soft key file " + keyFileOption + " : " + e);
        return null;
      }
      try
      { 
        // The certificate file is optional; without one the PEM stays null.
        softCertPEM = (null == softCert) ?
            null : FileUtil.readFileBytes(softCert);
      }
      catch( IOException e){
        Logger.logError("Cannot read soft cert file " + softCert + " : " + e);
        return null;
      }
    }
    else
    { // no file name as command line parameter
      if (!(new File(bufKeyFile).exists()))
      {
         Logger.logInfo("Soft cert file " + bufKeyFile + " does not exist.");
        return null;
      }
      byte[][] bufData = FileUtils.readLines( bufKeyFile );
      // Null data counts as 0 fragments and falls through to the corrupt-data branch.
      int fragments = null == bufData ? 0 : bufData.length;
      if (fragments == 3 || fragments == 5 )
      { 
        if (softKeyReuse)
        {
          if ( fragments == 3 )
          {
            // A 3-fragment buffer records no key file, so there is nothing to check for reuse.
            Logger.logWarning("Ignore previously used software key: No software key file given.");
            return null;
          }
          else
          {
            String keyFile = new String( bufData[3], StandardCharsets.UTF_8);
            Logger.logTrace("Checking previously used software key file '" + keyFile + "'.");
            if ( ! (new File(keyFile).exists())   )
            {
              Logger.logWarning("Ignore previously used software key: Software key file '" + keyFile + "' could not be found." );
              return null;
            }
            else
            {
              DigestCalculator dc = new DigestCalculator();

              try
              {
                dc.update( FileUtil.readFileBytes( keyFile ) );
              }
              catch ( IOException e )
              {
                Logger.logWarning("Ignore previously used software key: Software key file '" + keyFile + "' could not be read: " + e);
                return null;
              }
              // Matches only when the current bytes of the file digest to the value
              // writeSoftKeyFile stored from softKey, that is, when the file still holds exactly
              // those key bytes.
              if (  ! Arrays.equals( dc.doFinal(), bufData[4] )  )
              {
                Logger.logWarning("Ignore previously used software key: Content of software key file '" + keyFile + "' does not coincide with previously used key.");
                return null;
              }
              allowedKeyFiles.add( keyFile );
            }
          }
        }
        else
        {
          if ( fragments == 5 )
          {
            // Without reuse, a recorded path is added to the allowed list without checking it.
            allowedKeyFiles.add( new String( bufData[3], StandardCharsets.UTF_8) );
          }
        }
        
        byte[] keyBytes  = bufData[0];
        byte[] certPem   = bufData[1];
        // The stored name replaces any softKeyName argument.
        softKeyName      = new String( bufData[2], StandardCharsets.UTF_8);

        softKey          = keyBytes;
        softCertPEM      = certPem;
      }
      else
      {
        Logger.logError("Error: Data in file '" + bufKeyFile + "' corrupt.");
        return null;
      }
    }

    return new SoftKeyInfo(softKeyName, softKey, softCertPEM);
  }

  public static void writeSoftKeyFile (byte[] softKey, byte[] softCertPEM, String softKeyName, String keyFile, String bufKeyFile)
  {
    byte[][] bufData;
    int fragments;
    boolean reuse;

    // A null or empty keyFile writes 3 fragments; a non-empty one writes 5.
    reuse = null != keyFile && ! keyFile.isEmpty();
    fragments = reuse? 5 : 3;
    bufData        = new byte[fragments][];

    bufData[0] = softKey;
    bufData[1] = softCertPEM;
    // A null name is stored as "-", so reading it back gives "-" and not null.
    bufData[2] = ((null == softKeyName) ? "-" : softKeyName).getBytes(StandardCharsets.UTF_8);

    if (reuse)
    {
      bufData[3] = keyFile.getBytes(StandardCharsets.UTF_8);
      DigestCalculator dc = new DigestCalculator();

      dc.update( softKey );

      bufData[4] = dc.doFinal();
    }

    FileUtils.writeLines(bufKeyFile, bufData);
  }
}
