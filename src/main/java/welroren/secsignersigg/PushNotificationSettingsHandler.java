/*
 * Serves a REST resource for one organisation's push notification settings. GET reads the stored
 * PushNotiSettings through PushNotiSettingsDao and flattens them into the inherited result map,
 * together with certificate names and expiry dates; createHtml later merges that map into an HTML
 * pattern. POST either enqueues a test push to one device of a SecSign ID, or updates one platform
 * block (Android service account JSON, or the iOS or Mac certificate, host, port and bundle id),
 * saves it for the session organisation and reloads the matching push queue. Uploaded and imported
 * PKCS12 certificates are re-exported under a generated password and checked in a KeyStore before
 * any save.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import welroren.cryptolib.SoftKey;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Both doGet and doPost call prepareRequest before they use permissionChecker, path parameters or
 * the session organisation id, and new handler code keeps that order.
 */
public class PushNotificationSettingsHandler extends RestRequest
{

   @Override
   protected Set<Integer> allowedMethods()
   {
      // Returns the inherited method set unchanged; doDelete below still refuses any DELETE that
      // reaches this handler.
      return methodsGetPostPut;
   }

   @Override
   protected void doGet(RequestContext context, Connection con) throws SecResultException
   {
      prepareRequest(context, con);
      // A GET in the REST-default form is refused as a wrong parameter count, so only the other
      // request form returns settings.
      if (isUsingRestDefaults())
         throw wrongParameterCount();
      // The permission is checked before any database read, so a refused user triggers no DAO
      // access.
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings", context, con))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get push notification settings info.", 403);
      PushNotiSettingsDao dao = new PushNotiSettingsDao(context, getIdentityProvider());
      try
      {
         // Settings are always looked up for the organisation of the current session, never for an
         // id taken from the request.
         PushNotiSettings settings = dao.getSettingsForOrg(getSessionOrgId(), con);

         // iOS stuff
         // Extract the common name and the validUntil date from the certificate into the result
         result.put("iOSValidUntil", "");
         // Both iOS keys are put as empty strings first, so a successful response carries them
         // even when no certificate is stored or it can't be read.
         result.put("iOSCertName", "");
         // The certificate is only read when both its bytes and its stored password exist; the
         // stored password is the generated one when doPost or the importer could re-export the
         // file.
         if (settings.getIOSCert() != null && settings.getIOSPassword() != null)
         {
            try
            {
               SoftKeyReader refReader = new SoftKeyReader(new SoftKey(settings.getIOSCert(), (byte[][]) null), settings.getIOSPassword(), RequestContext.getRandom());
               result.put("iOSValidUntil", refReader.getSignatureCert().getNotAfter());
               result.put("iOSCertName", refReader.getSignatureCert().getSubject().getCommonName());
            }
            catch (Exception e)
            {
               // A read failure keeps iOSValidUntil empty and puts this message in place of the
               // name, and the GET goes on instead of failing.
               result.put("iOSCertName", "Can't parse the certificate. The password is probably wrong.");
            }
         }

         // mac stuff
         // Extract the common name and the validUntil date from the certificate into the result
         result.put("macValidUntil", "");
         // Same defaults as for iOS, so the Mac keys exist even without a stored certificate.
         result.put("macCertName", "");
         if (settings.getMacCert() != null && settings.getMacPassword() != null)
         {
            try
            {
               SoftKeyReader refReader = new SoftKeyReader(new SoftKey(settings.getMacCert(), (byte[][]) null), settings.getMacPassword(), RequestContext.getRandom());
               result.put("macValidUntil", refReader.getSignatureCert().getNotAfter());
               result.put("macCertName", refReader.getSignatureCert().getSubject().getCommonName());
            }
            catch (Exception e)
            {
               // As for iOS, a Mac certificate that can't be read only changes the name field.
               result.put("macCertName", "Can't parse the certificate. The password is probably wrong.");
            }
         }

         // iOS stuff
         result.put("iOSHost", settings.getIOSHost());
         result.put("iOSPort", settings.getIOSPort());
         result.put("iOSBundleId", settings.getIOSBundleId());

         // mac stuff
         result.put("macHost", settings.getMacHost());
         result.put("macPort", settings.getMacPort());
         result.put("macBundleId", settings.getMacBundleId());

         // Android stuff
         String fbProjectId = "";
         // The Firebase fields stay empty strings when no service account JSON is stored.
         String fbEmail = "";
         String fbKeyId = "";
         if (settings.getFbServiceAccntJson() != null)
         {
            // parse the service account JSON
            JsonObject fbServiceAccount = FirebaseAccessTokenProvider.parseServiceAccount(settings.getFbServiceAccntJson());
            fbProjectId = fbServiceAccount.getString("project_id");
            fbEmail = fbServiceAccount.getString("client_email");
            fbKeyId = fbServiceAccount.getString("private_key_id");
         }
         result.put("firebaseProjectId", fbProjectId);
         result.put("firebaseEmail", fbEmail);
         result.put("firebaseKeyId", fbKeyId);

         // Others
         if (getJavaMajorVersion() < 11)
         {
            result.put("JavaVersion", System.getProperty("java.version"));
         }
         else
         {
            result.put("JavaVersion", "");
         }
      }
      catch (Exception e)
      {
         Logger.logException(e);
         // Every failure in the block, whether from the DAO, the Firebase parse or a result put,
         // is logged and then reported as this 403 permission message.
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get Push Notification Settings.", 403);
      }
   }

   @Override
   public StringBuilder createHtml()
   {
      // Fills the pattern from this.result, so the values only appear after doGet has populated
      // the map.
      StringBuilder result = getPatternText("pattern/pattern_pushnotificationsettings.html");
      StringUtil.replaceKeys(result, toReplaceValues(this.result));
      return result;
   }

   @Override
   protected void doPost(RequestContext context, Connection con) throws SecSignerException, SecResultException
   {
      prepareRequest(context, con);
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings", context, con))
         throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update Push Notification settings info.", 403);

      // The test-push route needs the REST-default form with exactly three path parameters: the
      // literal TestPushNotification, matched in any case, then the SecSign ID and then the device
      // index.
      if (isUsingRestDefaults() && getPathParamCount() == 3 && "TestPushNotification".equalsIgnoreCase(getPathParam(0)))
      {
         // The true flag is handed to getSecSignId together with the name from the second path
         // segment.
         SecSignID secSignID = getSecSignId(getPathParam(1), true, context, con);
         Long deviceIndex = getPathParamLong(2);
         Logger.logTrace("Sending test push notification to SecSign ID " + secSignID.getUserName() + " with DeviceIndex " + deviceIndex);
         int pushType;
         try
         {
            // A device lookup failure is wrapped into a SecSignerException that carries the ID,
            // the index and the original message.
            MobileDevice md = getMobileAuthService().getMobileDevice(secSignID, deviceIndex.longValue(), con);
            // The device type id picks the push queue in the switch below.
            pushType = md.getMobileDeviceTypeId().intValue();
         }
         catch (AuthSessionException ex)
         {
            Logger.logException(ex);
            throw new SecSignerException("Can't get MobileDevice for SecSign ID " + secSignID.getUserName() + " with deviceIndex " + deviceIndex + ": " + ex.getMessage());
         }
         TransactionPushRequest req = new TransactionPushRequest(secSignID, deviceIndex, "SecSign ID Server", new Date(), "Test Push Notification send by " + permissionChecker.getUserDisplayName());
         // Type ids 1, 2 and 3 select the iOS, GCM and Mac queues; any other id enqueues nothing,
         // and the POST still returns normally.
         switch (pushType)
         {
            case 1:
               getMobileAuthService().getIosPushQueue().enqueue(req);
               break;
            case 2:
               getMobileAuthService().getGcmPushQueue().enqueue(req);
               break;
            case 3:
               getMobileAuthService().getMacPushQueue().enqueue(req);
               break;
         }
      }
      else
      {
         // The update branches are tried in the order android, iOSHost, macHost, so one POST
         // changes at most one platform, and a POST with none of these parameters changes nothing.
         if (hasParameter("android"))
         {
            DocumentContent firebaseServiceAccountBytes = getRequest().getFile("firebaseServiceAccount");
            // Without an uploaded file the JSON becomes null, which clears the stored service
            // account.
            byte[] serviceAccJson = firebaseServiceAccountBytes == null ? null : firebaseServiceAccountBytes.getContent();
            String pb = "Not Set";
            // The project id is parsed from the upload only for the trace line; the raw bytes are
            // what gets stored.
            if (serviceAccJson != null)
            {
               JsonObject serviceAcc = FirebaseAccessTokenProvider.parseServiceAccount(serviceAccJson);
               pb = "Firebase Project ID " + serviceAcc.getString("project_id");
            }
            Logger.logTrace("Updating Android Push Notification Settings: firebaseServiceAccount=" + pb);

            // get settings from storage
            try
            {
               PushNotiSettingsDao dao = new PushNotiSettingsDao(context, getIdentityProvider());
               PushNotiSettings settings = dao.getSettingsForOrg(getSessionOrgId(), con);
               settings.setFbServiceAccntJson(serviceAccJson);
               // When the JSON is cleared, fbServiceAccntJson is passed to setSelectedAttributes
               // before the save.
               if (serviceAccJson == null)
                  settings.setSelectedAttributes(new String[] {"fbServiceAccntJson"});
               dao.saveForOrg(settings, getSessionOrgId(), con);
               // The GCM queue reloads only after the save, so it picks up the settings just
               // written.
               getMobileAuthService().getGcmPushQueue().reloadSettings(getSessionOrgId(), con);
            }
            catch (Exception e)
            {
               Logger.logException(e);
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update Push Notification Settings.", 403);
            }
         }
         else if (hasParameter("iOSHost"))
         {
            // get parameters
            String iOSHost = getFirstParamValue("iOSHost");
            String iOSPort = getFirstParamValue("iOSPort");
            String iOSBundleId = getFirstParamValue("iOSBundleId");
            String iOSPassword = getFirstParamValue("iOSPassword");
            Boolean keepPushCertificate = getParamBoolean("keepPushCertificate");
            DocumentContent iOSCertFileBytes = getRequest().getFile("iOSCertFile");
            byte[] iOSCertFile = iOSCertFileBytes == null ? null : iOSCertFileBytes.getContent();
            Logger.logTrace("Updating iOS Push Notification Settings: iOSHost=" + iOSHost + " iOSPort=" + iOSPort + " iOSBundleId=" + iOSBundleId + " iOSCertFile=" + iOSCertFile + " keepPushCertificate=" + keepPushCertificate);
            // A new certificate upload needs its password unless keepPushCertificate is true; with
            // keep set, the uploaded file is ignored further down.
            if (iOSCertFile != null && iOSPassword == null && !(keepPushCertificate != null && keepPushCertificate))
               throw new SecResultException("Password for the certificate file is missing.", 403);
            // get settings from storage
            try
            {
               PushNotiSettingsDao dao = new PushNotiSettingsDao(context, getIdentityProvider());

               PushNotiSettings settings = dao.getSettingsForOrg(getSessionOrgId(), con);
               List<String> selectedAttributes = new LinkedList<String>();
               // Only the iOS branch sets the organisation id on the loaded settings before
               // saving.
               settings.setOrgId(getSessionOrgId());
               settings.setIOSHost(iOSHost);
               // A missing or non-numeric port throws NumberFormatException here; the last catch
               // reports it as the 403 permission message, and nothing is saved.
               settings.setIOSPort(Long.parseLong(iOSPort));
               settings.setIOSBundleId(iOSBundleId);
               // An absent or empty bundle id is recorded in selectedAttributes, which reaches the
               // settings object only if the list has entries.
               if (iOSBundleId == null || iOSBundleId.isEmpty())
               {
                  selectedAttributes.add("iOSBundleId");
               }
               // don't parse the cert if we keep it
               if (keepPushCertificate == null || !keepPushCertificate)
               {
                  // parse iOSCertFile if present and set CertName and ValidUntil date
                  if (iOSCertFile != null)
                  {
                     // Reading with the uploaded password; a wrong password or a bad file surfaces
                     // as the SecSignerException or IOException caught below.
                     SoftKeyReader refReader = new SoftKeyReader(new SoftKey(iOSCertFile, (byte[][]) null), iOSPassword, RequestContext.getRandom());
                     // The bundle id is derived only when the parameter is absent; an empty string
                     // is kept as it came, and a common name that fails the pattern gives null.
                     if (iOSBundleId == null)
                     {
                        String bundleId = extractBundleId(refReader.getSignatureCert().getSubject().getCommonName());
                        settings.setIOSBundleId(bundleId);
                     }
                     // export the cert with a new random password
                     try
                     {
                        // On success the stored bytes become the first exported element under the
                        // generated password, and the uploaded password is dropped; if the export
                        // throws, the uploaded bytes and password are stored as they came.
                        String password = generateRandomPassword();
                        byte[][] pkcs12 = refReader.exportKey(password, true);
                        iOSPassword = password;
                        iOSCertFile = pkcs12[0];
                        Logger.logTrace("Saved pkcs12 with new random password");
                     }
                     catch (Exception ex)
                     {
                        Logger.logWarning("Can't export pkcs12 with new random password");
                     }
                     settings.setIOSCert(iOSCertFile);
                     settings.setIOSPassword(iOSPassword);

                     // Check that the certificate file and the password are valid
                     KeyStore keyStore = KeyStore.getInstance("PKCS12");
                     // Loading the bytes into a PKCS12 KeyStore and initialising a
                     // KeyManagerFactory with the same password proves the pair usable before the
                     // save below. KeyStore.load reports a bad file or password as an IOException,
                     // so the database stays untouched.
                     keyStore.load(new ByteArrayInputStream(iOSCertFile), iOSPassword.toCharArray());
                     KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                     keyManagerFactory.init(keyStore, iOSPassword.toCharArray());
                  }
                  else
                  {
                     // With no file and no keep flag, the certificate and password are cleared,
                     // and both names are added to selectedAttributes for the save.
                     settings.setIOSCert((byte[])null);
                     settings.setIOSPassword((String)null);
                     selectedAttributes.add("iOSCert");
                     selectedAttributes.add("iOSPassword");
                  }
               }
               // The list goes to the settings object only when it has entries, so earlier
               // selections on the loaded settings are left alone otherwise.
               if (!selectedAttributes.isEmpty())
                  settings.setSelectedAttributes(CollectionUtils.toArray(selectedAttributes));
               // save
               dao.saveForOrg(settings, getSessionOrgId(), con);
               // The iOS queue reloads after the save, called with the connection first and false
               // as the last argument.
               getMobileAuthService().getIosPushQueue().reloadSettings(con, getSessionOrgId(), false);
            }
            catch (IOException e)
            {
               Logger.logException(e);
               // Any IOException from reading or from the KeyStore check ends here with the ASCII
               // message.
               throw new SecResultException("Can't parse the certificate file. Only ASCII passwords are allowed.", 403);
            }
            catch (SecSignerException ex)
            {
               Logger.logException(ex);
               // SecSignerException from SoftKeyReader is reported as a probably wrong certificate
               // password.
               throw new SecResultException("Can't parse the certificate file. The password for the certificate is probably wrong.", 403);
            }
            catch (Exception e)
            {
               Logger.logException(e);
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update Push Notification Settings.", 403);
            }
         }
         else if (hasParameter("macHost"))
         {
            // get parameters
            String macHost = getFirstParamValue("macHost");
            // The Mac branch mirrors the iOS one step by step, with the mac parameter names and
            // the Mac queue.
            String macPort = getFirstParamValue("macPort");
            String macBundleId = getFirstParamValue("macBundleId");
            String macPassword = getFirstParamValue("macPassword");
            Boolean keepPushCertificate = getParamBoolean("keepPushCertificate");
            DocumentContent macCertFileBytes = getRequest().getFile("macCertFile");
            byte[] macCertFile = macCertFileBytes == null ? null : macCertFileBytes.getContent();
            Logger.logTrace("Updating Mac Push Notification Settings: macHost=" + macHost + " macPort=" + macPort + " macBundleId=" + macBundleId + " macCertFile=" + macCertFile + " keepPushCertificate=" + keepPushCertificate);
            // As for iOS, an upload without a password is refused unless keepPushCertificate is
            // true.
            if (macCertFile != null && macPassword == null && !(keepPushCertificate != null && keepPushCertificate))
               throw new SecResultException("Password for the certificate file is missing.", 403);

            // get settings from storage
            try
            {
               PushNotiSettingsDao dao = new PushNotiSettingsDao(context, getIdentityProvider());
               PushNotiSettings settings = dao.getSettingsForOrg(getSessionOrgId(), con);

               List<String> selectedAttributes = new LinkedList<String>();
               settings.setMacHost(macHost);
               // A missing or non-numeric port fails here and is reported as the 403 permission
               // message.
               settings.setMacPort(Long.parseLong(macPort));
               settings.setMacBundleId(macBundleId);
               if (macBundleId == null || macBundleId.isEmpty())
               {
                  selectedAttributes.add("macBundleId");
               }
               // only parse the cert when it is not kept
               if (keepPushCertificate == null || !keepPushCertificate)
               {
                  // parse macCertFile if present and set CertName and ValidUntil date
                  if (macCertFile != null)
                  {
                     SoftKeyReader refReader = new SoftKeyReader(new SoftKey(macCertFile, (byte[][]) null), macPassword, RequestContext.getRandom());
                     // The bundle id comes from the certificate common name only when macBundleId
                     // was not sent at all.
                     if (macBundleId == null)
                     {
                        String bundleId = extractBundleId(refReader.getSignatureCert().getSubject().getCommonName());
                        settings.setMacBundleId(bundleId);
                     }
                     // export the cert with a new random password
                     try
                     {
                        // If the export fails, the uploaded bytes and password are stored
                        // unchanged.
                        String password = generateRandomPassword();
                        byte[][] pkcs12 = refReader.exportKey(password, true);
                        macPassword = password;
                        macCertFile = pkcs12[0];
                        Logger.logTrace("Saved pkcs12 with new random password");
                     }
                     catch (Exception ex)
                     {
                        Logger.logWarning("Can't export pkcs12 with new random password");
                     }
                     settings.setMacCert(macCertFile);
                     settings.setMacPassword(macPassword);

                     // Check that the certificate file and the password are valid
                     KeyStore keyStore = KeyStore.getInstance("PKCS12");
                     // The KeyStore and KeyManagerFactory check runs before the save, so an
                     // unusable pair leaves the stored Mac settings unchanged.
                     keyStore.load(new ByteArrayInputStream(macCertFile), macPassword.toCharArray());
                     KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                     keyManagerFactory.init(keyStore, macPassword.toCharArray());
                  }
                  else
                  {
                     settings.setMacCert((byte[])null);
                     settings.setMacPassword((String)null);
                     selectedAttributes.add("macCert");
                     selectedAttributes.add("macPassword");
                  }
               }
               if (!selectedAttributes.isEmpty())
                  settings.setSelectedAttributes(CollectionUtils.toArray(selectedAttributes));
               // save
               dao.saveForOrg(settings, getSessionOrgId(), con);
               // The Mac queue reloads with true where the iOS reload passes false.
               getMobileAuthService().getMacPushQueue().reloadSettings(con, getSessionOrgId(), true);
            }
            catch (IOException e)
            {
               Logger.logException(e);
               throw new SecResultException("Can't parse the certificate file. Only ASCII passwords are allowed.", 403);
            }
            catch (SecSignerException ex)
            {
               Logger.logException(ex);
               throw new SecResultException("Can't parse the certificate file. The password for the certificate is probably wrong.", 403);
            }
            catch (Exception e)
            {
               Logger.logException(e);
               throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update Push Notification Settings.", 403);
            }
         }
      }
   }

   @Override
   protected void doDelete(RequestContext context, Connection con) throws SecResultException
   {
      // DELETE is always refused, whatever the path or parameters.
      throw methodNotAllowed();
   }

   public static String extractBundleId(String commonName)
   {
      // The whole common name must match: for example "Apple Push Services: com.example.app"
      // yields "com.example.app". Trailing text, or a hyphen in the id, makes the match fail.
      Pattern p = Pattern.compile("Apple.*Push Services: ([a-zA-Z0-9\\.]*)");
      Matcher m = p.matcher(commonName);
      if (!m.matches())
      {
         Logger.logWarning("Can't get bundle id from push notification certificate common name because it won't match the regex: " + commonName);
         // Callers store this null as the bundle id without further checks.
         return null;
      }
      return m.group(1);
   }

   @Deprecated
   public static void importSettingsFromProperties(Long orgId, RequestContext context, Connection con) throws IOException, SecSignerException, KeyStoreException,
               NoSuchAlgorithmException, UnrecoverableKeyException, SQLException, BoException, CertificateException
   {
      // Set as soon as either platform block starts, so the single save at the end runs only when
      // something was imported.
      boolean imported = false;
      // Get settings from storage.
      PushNotiSettingsDao dao = new PushNotiSettingsDao(context, null);
      // Each block below runs only when the database holds no certificate for that platform and
      // both the file path and password properties are set, so a stored certificate is never
      // replaced.
      PushNotiSettings settings = dao.getSettingsForOrg(orgId, con);
      // Import iOS certificate if any
      if (settings.getIOSCert() == null && context.getSettings().getApsProviderCertFile() != null && context.getSettings().getApsProviderPrivKeyPassword() != null)
      {
         Logger.logTrace("Will try to import the Apple iOS Push Notification Settings from the secappserver.mobile.aps.* properties to the DB");
         imported = true;
         String iOSCertFilePath = context.getSettings().getApsProviderCertFile();
         String iOSCertFilePassword = context.getSettings().getApsProviderPrivKeyPassword();
         File iOSCertFileObj = new File(iOSCertFilePath);
         // The raw file bytes and the property password are kept as the fallback if the re-export
         // below fails.
         byte[] iOSCertFile = Files.readAllBytes(iOSCertFileObj.toPath());
         // This reader opens the certificate by its path with the property password, separately
         // from the bytes read above.
         SoftKeyReader refReader = new SoftKeyReader(null, iOSCertFilePath, iOSCertFilePassword, RequestContext.getInstance().getSettings(), RequestContext.getRandom());
         BasicFileAttributes attr = Files.readAttributes(iOSCertFileObj.toPath(), BasicFileAttributes.class);
         Logger.logTrace("Apple iOS Push Notification Cert \"" + refReader.getSignatureCert().getSubject().getCommonName() + "\" loaded from \"" + iOSCertFilePath + "\" with size " + attr.size() + " and lastModified at " + new Date(attr.lastModifiedTime().toMillis()) + ". Valid until " + refReader.getSignatureCert().getNotAfter());
         // Only the two legacy gateway names are recognised: a null value or the production
         // gateway gives api.push.apple.com, the sandbox gateway gives api.sandbox.push.apple.com,
         // and any other value falls to the last branch. The port is 443 in every case.
         String newSettingString = context.getSettings().getApsEnvironmentAddress();
         String iOSHost;
         int iOSPort;
         if (newSettingString == null)
         {
            Logger.logTrace("Apple Push Notification address is not set in property. Will use default value of 'api.push.apple.com:443'.");
            iOSHost = "api.push.apple.com";
            iOSPort = 443;
         }
         else if (newSettingString.equalsIgnoreCase("gateway.push.apple.com"))
         {
            Logger.logTrace("Apple Push Notification address is set to 'gateway.push.apple.com' which is not supported anymore. Will use default value of 'api.push.apple.com:443'.");
            iOSHost = "api.push.apple.com";
            iOSPort = 443;
         }
         else if (newSettingString.equalsIgnoreCase("gateway.sandbox.push.apple.com"))
         {
            Logger.logTrace("Apple Push Notification address is set to 'gateway.sandbox.push.apple.com' which is not supported anymore. Will use default value of 'api.sandbox.push.apple.com:443'.");
            iOSHost = "api.sandbox.push.apple.com";
            iOSPort = 443;
         }
         else
         {
            Logger.logTrace("Apple Push Notification address is set to incorrect value of " + newSettingString + " in property. Will use default value of 'api.push.apple.com:443'.");
            iOSHost = "api.push.apple.com";
            iOSPort = 443;
         }

         // export the cert with a new random password
         try
         {
            // On success the generated password and the re-exported bytes replace the property
            // password and the raw file.
            String password = generateRandomPassword();
            byte[][] pkcs12 = refReader.exportKey(password, true);
            iOSCertFilePassword = password;
            iOSCertFile = pkcs12[0];
            Logger.logTrace("Saved pkcs12 with new random password");
         }
         catch (Exception ex)
         {
            Logger.logWarning("Can't export pkcs12 with new random password");
         }
         settings.setIOSCert(iOSCertFile);
         settings.setIOSPassword(iOSCertFilePassword);
         // A common name that fails the pattern stores a null bundle id.
         String iOSBundleID = extractBundleId(refReader.getSignatureCert().getSubject().getCommonName());
         settings.setIOSBundleId(iOSBundleID);
         settings.setIOSHost(iOSHost);
         settings.setIOSPort(Long.valueOf(iOSPort));
         KeyStore keyStore = KeyStore.getInstance("PKCS12");
         // The check throws out of the method before the save at the end, so a failure here saves
         // neither platform.
         keyStore.load(new ByteArrayInputStream(iOSCertFile), iOSCertFilePassword.toCharArray());
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(keyStore, iOSCertFilePassword.toCharArray());
      }
      // Import Mac certificate if any
      if (settings.getMacCert() == null && context.getSettings().getApsOsxProviderCertFile() != null && context.getSettings().getApsOsxProviderPrivKeyPassword() != null)
      {
         Logger.logTrace("Will try to import the Apple Mac Push Notification Settings from the secappserver.mobile.aps.* properties to the DB");
         imported = true;
         String macCertFilePath = context.getSettings().getApsOsxProviderCertFile();
         String macCertFilePassword = context.getSettings().getApsOsxProviderPrivKeyPassword();
         File macCertFileObj = new File(macCertFilePath);
         byte[] macCertFile = Files.readAllBytes(macCertFileObj.toPath());
         // The Mac import reads the Osx properties, but otherwise follows the iOS steps exactly.
         SoftKeyReader refReader = new SoftKeyReader(null, macCertFilePath, macCertFilePassword, RequestContext.getInstance().getSettings(), RequestContext.getRandom());
         BasicFileAttributes attr = Files.readAttributes(macCertFileObj.toPath(), BasicFileAttributes.class);
         Logger.logTrace("Apple Mac Push Notification Cert \"" + refReader.getSignatureCert().getSubject().getCommonName() + "\" loaded from \"" + macCertFilePath + "\" with size " + attr.size() + " and lastModified at " + new Date(attr.lastModifiedTime().toMillis()) + ". Valid until " + refReader.getSignatureCert().getNotAfter());
         // The same host mapping as for iOS, applied to the Osx environment address.
         String newSettingString = context.getSettings().getApsOsxEnvironmentAddress();
         String macHost;
         int macPort;
         if (newSettingString == null)
         {
            Logger.logTrace("Apple Push Notification address is not set in property. Will use default value of 'api.push.apple.com:443'.");
            macHost = "api.push.apple.com";
            macPort = 443;
         }
         else if (newSettingString.equalsIgnoreCase("gateway.push.apple.com"))
         {
            Logger.logTrace("Apple Push Notification address is set to 'gateway.push.apple.com' which is not supported anymore. Will use default value of 'api.push.apple.com:443'.");
            macHost = "api.push.apple.com";
            macPort = 443;
         }
         else if (newSettingString.equalsIgnoreCase("gateway.sandbox.push.apple.com"))
         {
            Logger.logTrace("Apple Push Notification address is set to 'gateway.sandbox.push.apple.com' which is not supported anymore. Will use default value of 'api.sandbox.push.apple.com:443'.");
            macHost = "api.sandbox.push.apple.com";
            macPort = 443;
         }
         else
         {
            Logger.logTrace("Apple Push Notification address is set to incorrect value of " + newSettingString + " in property. Will use default value of 'api.push.apple.com:443'.");
            macHost = "api.push.apple.com";
            macPort = 443;
         }

         // export the cert with a new random password
         try
         {
            String password = generateRandomPassword();
            byte[][] pkcs12 = refReader.exportKey(password, true);
            macCertFilePassword = password;
            macCertFile = pkcs12[0];
            Logger.logTrace("Saved pkcs12 with new random password");
         }
         catch (Exception ex)
         {
            Logger.logWarning("Can't export pkcs12 with new random password");
         }
         settings.setMacCert(macCertFile);
         settings.setMacPassword(macCertFilePassword);
         String macBundleID = extractBundleId(refReader.getSignatureCert().getSubject().getCommonName());
         settings.setMacBundleId(macBundleID);
         settings.setMacHost(macHost);
         settings.setMacPort(Long.valueOf(macPort));
         KeyStore keyStore = KeyStore.getInstance("PKCS12");
         // A failing check here also discards an iOS import done above, since nothing has been
         // saved yet.
         keyStore.load(new ByteArrayInputStream(macCertFile), macCertFilePassword.toCharArray());
         KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(keyStore, macCertFilePassword.toCharArray());
      }
      // The settings are saved once, after both platform blocks have finished without throwing.
      if (imported)
      {
         // Save into DB
         dao.saveForOrg(settings, orgId, con);
         Logger.logTrace("Imported Push Notification settings from property file into DB. Please check the push notification settings for correctness by going to the Dashboard -> Server Configuration -> Push Notification Settings.");
         Logger.logTrace("Imported Settings: " + settings);
      }
   }

   /**
    * @return the major java version, e.g. 8
    */
   public static int getJavaMajorVersion()
   {
      // Strips a leading "1.", then cuts at the first dot, or else at the first dash: "1.8.0_292"
      // gives 8, "17.0.2" gives 17, "21-ea" gives 21, and "11" is parsed whole.
      String version = System.getProperty("java.version");
      if (version.startsWith("1."))
      {
         version = version.substring(2);
      }
      int dot = version.indexOf('.');
      int dash = version.indexOf('-');
      return Integer.parseInt(version.substring(0, dot > -1 ? dot : dash > -1 ? dash : version.length()));
   }

   private static String generateRandomPassword()
   {
      // The policy asks for at least eight characters with at least two digits, two upper case and
      // two lower case letters, taken only from ASCII digits and letters, so a generated password
      // never triggers the ASCII-only error above.
      PinTanAdmin pa = new PinTanAdmin();
      pa.setMinPinLength(8);
      pa.setMinNumDigits(2);
      pa.setMinNumUpperCase(2);
      pa.setMinNumLowerCase(2);
      pa.setAllowedCharacters("1234567890QWERTZUIOPASDFGHJKLYXCVBNMqwertzuiopasdfghjklyxcvbnm");
      return SecSignIdManager.generatePasswordFromPolicy(pa);
   }
}
