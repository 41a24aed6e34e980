/*
 * Holds telematics connector settings as string properties and fills them from a
 * password-protected 7z archive holding one XML entry. importFromEncryptedArchive clears all keys,
 * extracts and parses the entry, then stores the connector URL, optional client authentication
 * data and four ids through the setters before marking the connector active. Byte arrays are kept
 * as base64 text and decoded by their getters. Because clear() runs first and values are set in
 * sequence, a failed import leaves only the keys written before the failure and no active flag.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import welroren.cryptolib.SoftKey;

/**
 * An extension of the {@link Properties} class providing custom getters and setters for the configuration of
 * the telematics connector.
 */
public class ConnectorConfig extends Properties {


  /**
   * Clear the previous config and import a new from a password-encrypted 7z archive.
   * Note that this assumes a very simple XML format:
   * <code>
   * <pre>
   * &lt;config&gt;
   *   &lt;MandantId id="Mandant1" /&gt;
   *   &lt;ClientSystemId id="ClientSystem1" /&gt;
   *   &lt;WorkplaceId id="Workplace1" /&gt;
   *   &lt;UserId id="user1" /&gt;
   *   &lt;konnektor serviceDirectory="https://10.188.1.100:443/connector.sds" /&gt;
   * &lt;/config&gt;
   * </pre>
   * </code>
   * Only the attribute <code>id</code> is evaluated along with the attributes <code>serviceDirectory</code>
   * and, if present, <code>clientauth</code> and its credentials of the <code>konnektor</code> element.
   * @param file The file holding the archive.
   * @param password The password for the archive.
   * @throws IOException Thrown in case of an IO error, e.g. if the file does not exist.
   * @throws ParseException Thrown if the archive exists, but does not have the expected format.
   */
  public void importFromEncryptedArchive(File file, String password) throws ParseException, IOException {
    // Clear previous config
    this.clear();
    // Extract the config file into memory first
    Logger.logInfo("Importing the connector configuration from the the encrypted 7z file at " + file.getAbsolutePath());
    // Declared outside the try so the finally block can close the archive, and left null so that
    // block skips closing when the constructor itself fails.
    SevenZFile sevenZFile = null;
    byte[] configXml = null;
    try {
      sevenZFile = new SevenZFile(file, password.toCharArray());
      SevenZArchiveEntry entry = sevenZFile.getNextEntry();
      Logger.logInfo("Reading the entry '" + entry.getName() + "' in the 7z file.");
      configXml = new byte[(int)entry.getSize()];
      // read may return fewer bytes than requested, so the loop keeps reading at the current
      // offset until pos reaches the declared size; e.g. a 900-byte entry delivered as 512 then
      // 388 bytes ends with pos 900.
      for (int pos = 0; pos < entry.getSize(); ) {
        int len = sevenZFile.read(configXml, pos, configXml.length - pos);
        // A negative count means the entry ended before its declared size, which is reported as an
        // IOException rather than leaving zero bytes at the end of the buffer.
        if (len < 0) throw new IOException("Could only read " + pos + " bytes from the 7z entry " + entry.getName() + " which should have " + entry.getSize() + " bytes length.");
        pos += len;
      }
      // Exactly one entry is accepted; any further entry aborts the import before parsing.
      if (null != sevenZFile.getNextEntry()) {
        throw new IOException("The 7z file from " + file.getAbsolutePath() + " contains a second entry.");
      }
    } finally {
      // Runs on success and on every exception above, so the archive file is released before any
      // error propagates.
      if (null != sevenZFile) sevenZFile.close();
    }

    // Parse the XML
    XmlElement xml = null;
    try {
      // Any parser failure, not only a ParseException, is logged and rethrown as a ParseException
      // with error offset 0, so callers see format problems as that one type.
      xml = XmlParser.parseUtf8(configXml);
    } catch (Exception e) {
      Logger.logException(e);
      throw new ParseException("Could not parse the imported connector configuration from '" + file.getAbsolutePath() + "': " + e, 0);
    }

    // Read the data from the XML file
    XmlElement konnektorElement = null;
    try {
      // A ParseException from getChild is replaced by one naming the node and the file; a null
      // result is rejected separately below.
      konnektorElement = xml.getChild("konnektor");
    } catch (ParseException e) {
      Logger.logException(e);
      throw new ParseException("Could not parse the konnektor node in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    if (null == konnektorElement) throw new ParseException("konnektor node not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    PrefixedName serviceDirectoryAttr = konnektorElement.getAttributeNode("serviceDirectory");
    if (null == serviceDirectoryAttr) {
      throw new ParseException("serviceDirectory attribute not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    setConnectorUrl(serviceDirectoryAttr.toString());
    // When clientauth is absent no authentication keys are written, and since clear() ran first
    // none from an earlier config remain.
    PrefixedName clientauthAttr = konnektorElement.getAttributeNode("clientauth");
    if (null != clientauthAttr) {
      String clientauth = clientauthAttr.toString();
      // The type is compared case-insensitively, so NO, Basic or CERTIFICATE are accepted; any
      // other value aborts the import.
      if ("no".equalsIgnoreCase(clientauth)) {
        Logger.logInfo("No client authentication shall be used at the connector according to the imported configuration.");
      } else if ("basic".equalsIgnoreCase(clientauth)) {
        Logger.logInfo("Username and password authentication shall be used at the connector according to the imported configuration.");
        PrefixedName usernameAttr = konnektorElement.getAttributeNode("username");
        if (null == usernameAttr) {
          throw new ParseException("username attribute for basic client authentication not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
        }
        // The user name is stored before the password attribute is checked, so a missing password
        // still leaves httpUserName set when the ParseException is thrown.
        setHttpUserName(usernameAttr.toString());
        PrefixedName passwordAttr = konnektorElement.getAttributeNode("password");
        if (null == passwordAttr) {
          throw new ParseException("password attribute for basic client authentication not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
        }
        setHttpUserPassword(passwordAttr.toString());
      } else if ("certificate".equalsIgnoreCase(clientauth)) {
        Logger.logInfo("Client certificate authentication shall be used at the connector according to the imported configuration.");
        PrefixedName clientAuthKeyPkcs12 = konnektorElement.getAttributeNode("clientAuthKeyPkcs12");
        if (null == clientAuthKeyPkcs12) {
          throw new ParseException("clientAuthKeyPkcs12 attribute for certificate client authentication not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
        }
        PrefixedName clientAuthKeyPkcs12Password = konnektorElement.getAttributeNode("clientAuthKeyPkcs12Password");
        if (null == clientAuthKeyPkcs12Password) {
          throw new ParseException("clientAuthKeyPkcs12Password attribute for certificate client authentication not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
        }
        try {
          // The attribute carries the PKCS#12 file as base64; decoding it, loading it as a SoftKey
          // and opening it with the password checks that the pair is usable before anything is
          // stored.
          byte[] pkcs12Bytes = Base64Codec.decode(clientAuthKeyPkcs12.toString());
          SoftKey key = new SoftKey(pkcs12Bytes, (byte[][]) null);
          SoftKeyReader reader = new SoftKeyReader(key, clientAuthKeyPkcs12Password.toString(), new Random());
          X509Cert[] chain = reader.listSignatures();
          // At least one certificate must come back; chain[0] is only used to name the subject in
          // the log.
          if ((null == chain) || (chain.length < 1)) {
            throw new ParseException("The clientAuthKeyPkcs12 attribute for certificate client authentication in the imported connector configuration from '" + file.getAbsolutePath() + "' does not contain an authentication certificate.", 0);
          }
          Logger.logInfo("The certificate of '" + chain[0].getSubjectShortName() + "' shall be used for client authentication at the connector according to the imported configuration.");
          // The decoded bytes are stored, and setTlsClientAuthKeyBase64 encodes them back to
          // base64 text.
          setTlsClientAuthKeyBase64(pkcs12Bytes);
          setTlsClientAuthKeyPassword(clientAuthKeyPkcs12Password.toString());
        } catch (Exception e) {
          Logger.logException(e);
          throw new ParseException("The clientAuthKeyPkcs12Password attribute does not match the clientAuthKeyPkcs12 for certificate client authentication in the imported connector configuration from '" + file.getAbsolutePath() + "' or clientAuthKeyPkcs12 is not in PKCS#12 format: " + e.getMessage(), 0);
        }
      } else {
        throw new ParseException("Invalid type '" + clientauth + "' of client authentication found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
      }
    }
    // Stores the same attribute value again; setConnectorUrl gives the same result for the same
    // input, so the stored URL does not change.
    setConnectorUrl(serviceDirectoryAttr.toString());

    // The four id nodes below are read in the same way: the child must exist and carry an id
    // attribute, otherwise a ParseException names the missing part; values set before a failure
    // remain in the config.
    XmlElement mandantIdElement = null;
    try {
      mandantIdElement = xml.getChild("MandantId");
    } catch (ParseException e) {
      Logger.logException(e);
      throw new ParseException("Could not parse the MandantId node in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    if (null == mandantIdElement) throw new ParseException("MandantId node not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    PrefixedName mandantIdAttr = mandantIdElement.getAttributeNode("id");
    if (null == mandantIdAttr) {
      throw new ParseException("id attribute not found in the MandantId node of the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    setMandantId(mandantIdAttr.toString());

    XmlElement clientSystemIdElement = null;
    try {
      clientSystemIdElement = xml.getChild("ClientSystemId");
    } catch (ParseException e) {
      Logger.logException(e);
      throw new ParseException("Could not parse the ClientSystemId node in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    if (null == clientSystemIdElement) throw new ParseException("ClientSystemId node not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    PrefixedName clientSystemIdAttr = clientSystemIdElement.getAttributeNode("id");
    if (null == clientSystemIdAttr) {
      throw new ParseException("id attribute not found in the ClientSystemId node of the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    setClientSystemId(clientSystemIdAttr.toString());

    XmlElement workplaceIdElement = null;
    try {
      workplaceIdElement = xml.getChild("WorkplaceId");
    } catch (ParseException e) {
      Logger.logException(e);
      throw new ParseException("Could not parse the WorkplaceId node in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    if (null == workplaceIdElement) throw new ParseException("WorkplaceId node not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    PrefixedName workplaceIdAttr = workplaceIdElement.getAttributeNode("id");
    if (null == workplaceIdAttr) {
      throw new ParseException("id attribute not found in the WorkplaceId node of the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    setWorkplaceId(workplaceIdAttr.toString());


      XmlElement userIdElement = null;
    try {
      userIdElement = xml.getChild("UserId");
    } catch (ParseException e) {
      Logger.logException(e);
      throw new ParseException("Could not parse the UserId node in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    if (null == userIdElement) throw new ParseException("UserId node not found in the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    PrefixedName userIdAttr = userIdElement.getAttributeNode("id");
    if (null == userIdAttr) {
      throw new ParseException("id attribute not found in the UserId node of the imported connector configuration from '" + file.getAbsolutePath() + "'.", 0);
    }
    setUserId(userIdAttr.toString());
    // Set only after every required value was stored; a failed import leaves the key absent, which
    // isConnectorActive reads as false.
    setConnectorActive(true);
  }


  public void setConnectorActive(boolean active) {
    // Stored as the text true or false, since all values in this class are strings.
    setProperty("connectorActive", Boolean.toString(active));
  }

  public boolean isConnectorActive() {
    // Boolean.parseBoolean returns true only for a case-insensitive true and false for null, so a
    // missing key counts as inactive.
    return Boolean.parseBoolean(getProperty("connectorActive"));
  }

  public void setConnectorUrl(String url) {
    String path = "connector.sds";
    if ((null != url) && (url.toLowerCase().endsWith(path))) url = url.substring(0, url.length() - path.length());
    // Any http scheme, in any case, is rewritten to https; other schemes and values without a
    // scheme are kept.
    if ((null != url) && (url.toLowerCase().startsWith("http://"))) url = "https://" + url.substring("http://".length());
    // Properties rejects null values, so passing a null url throws NullPointerException here even
    // though the checks above tolerate null.
    setProperty("connectorUrl", url);
  }

  public String getConnectorUrl() {
    return getProperty("connectorUrl");
  }

  public void setMandantId(String mandantId) {
    setProperty("mandantId", mandantId);
  }

  public String getMandantId() {
    return getProperty("mandantId");
  }

  public void setWorkplaceId(String workplaceId) {
    setProperty("workplaceId", workplaceId);
  }

  public String getWorkplaceId() {
    return getProperty("workplaceId");
  }

  public void setClientSystemId(String clientSystemId) {
    setProperty("clientSystemId", clientSystemId);
  }

  public String getClientSystemId() {
    return getProperty("clientSystemId");
  }

  public void setUserId(String userId) {
    setProperty("userId", userId);
  }

  public String getUserId() {
    return getProperty("userId");
  }

  public void setHttpUserName(String httpUserName) {
    setProperty("httpUserName", httpUserName);
  }

  public String getHttpUserName() {
    return getProperty("httpUserName");
  }

  public void setHttpUserPassword(String httpUserPassword) {
    setProperty("httpUserPassword", httpUserPassword);
  }

  public String getHttpUserPassword() {
    return getProperty("httpUserPassword");
  }

  public void setAllowedConnectorTlsCertDer(byte[] der) {
    // A null certificate removes the key instead, since Properties cannot hold null; the getter
    // then returns null.
    if (null == der) {
      remove("allowedConnectorTlsCertDer");
    } else {
      // The DER bytes are kept as base64 text because Properties values are strings.
      setProperty("allowedConnectorTlsCertDer", Base64Codec.encode(der));
    }
  }

  public byte[] getAllowedConnectorTlsCertDer() {
    String base64 = getProperty("allowedConnectorTlsCertDer");
    return (null == base64) ? null : Base64Codec.decode(base64);
  }

  /**
   * Set the PKCS#12 key used for client authentication at the connector. Can be <code>null</code> if client authentication
   * is disabled or password authentication is used.
   * @param der The PKCS#12 file with the key.
   */
  public void setTlsClientAuthKeyBase64(byte[] der) {
    if (null == der) {
      remove("tlsClientAuthKeyBase64");
    } else {
      setProperty("tlsClientAuthKeyBase64", Base64Codec.encode(der));
    }
  }

  /**
   * Get the PKCS#12 key used for client authentication at the connector. Can be <code>null</code> if client
   * authentication is disabled or password authentication is used.
   * @return The PKCS#12 file with the key, decoded from its stored base64 form.
   */
  public byte[] getTlsClientAuthKeyBase64() {
    String base64 = getProperty("tlsClientAuthKeyBase64");
    return (null == base64) ? null : Base64Codec.decode(base64);
  }

  public void setTlsClientAuthKeyPassword(String password) {
    // Stored as a property string; a null password throws NullPointerException rather than
    // removing the key as the byte array setters do.
    setProperty("tlsClientAuthKeyPassword", password);
  }

  public String getTlsClientAuthKeyPassword() {
    return getProperty("tlsClientAuthKeyPassword");
  }
}
