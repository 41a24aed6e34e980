/*
 * Builds and holds a TLS client context from a PKCS12 client certificate, and passes each push
 * message to an ApplePushSender together with the host, port, bundle id and optional proxy
 * settings. The constructor loads the context, reads the certificate for logging and an extension
 * check, and looks up a proxy for the host. When a send fails, the context is rebuilt from the
 * kept certificate bytes and password. The server's certificate chain and the local trust store
 * are then written to the trace log, and the error is rethrown.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import welroren.cryptolib.SoftKey;
import welroren.http.TCPHostPort;

public class ApplePushProvider
{
	/**
	 * sendNotification replaces this context after a failed send, so later sends use the rebuilt
	 * one.
	 */
	private SSLContext sslContext;
	private String host;
	private int port;
	private String bundleId;
	/**
	 * Stays null when the runtime is below Java 11; sendNotification checks the same version
	 * before it uses this field.
	 */
	private ApplePushSender pushService;
	/**
	 * Kept, together with certPassword, only so the context can be recreated after a send failure.
	 */
	private byte[] certData;
	private String certPassword;
	/**
	 * loadProxySettings fills the proxy fields. A null proxyHost means a direct connection, and a
	 * null proxyUser means the proxy is used without authentication.
	 */
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	
	public ApplePushProvider(String host, int port, byte[] certData, String certPassword, String bundleId, boolean isMac) throws SecSignerException
	{
		// Runs first, so a bad certificate or password aborts construction before any other field
		// is set.
		this.sslContext = ApplePushProvider.createSslContext(certData, certPassword);
		this.certData = certData;
		this.certPassword = certPassword;
		this.bundleId = bundleId;
		this.host = host;
		this.port = port;

		// Parses the same certificate bytes only to read the signature certificate's name, expiry
		// and extensions for the trace log and for checkCertExtensions.
		SoftKeyReader reader = new SoftKeyReader(new SoftKey(certData, (byte[][]) null), certPassword, RequestContext.getRandom());

		// Must come after host is assigned, because the proxy is looked up by host, and before the
		// trace log, which reports the proxy fields.
		loadProxySettings();

		if (PushNotificationSettingsHandler.getJavaMajorVersion() >= 11) {
			pushService = new ApplePushSender();
		} else {
			Logger.logWarning("Successfully loaded the Apple Push Notification Settings for " + (isMac ? "Mac" : "iOS") + " from the database but the server can't send push notification because it requires Java 11.");
		}

		Logger.logTrace("Created Apple Push Notification Provider for "+ (isMac?"Mac":"iOS")+ " with Cert \"" + reader.getSignatureCert().getSubject().getCommonName() + "\" (Valid until " + reader.getSignatureCert().getNotAfter() + ") on " + host + ":"+port
			+ (this.bundleId!=null?" with BundleId "+this.bundleId:"")
			+ (this.proxyHost!=null?" using proxy "+this.proxyHost+":"+this.proxyPort+(this.proxyUser!=null?" with authentication":" without authentication"):" using no proxy."));
		
		checkCertExtensions(reader.getSignatureCert(), host);
	}

	/**
	 * Loads the PKCS12 data with one password, used both for the store and for its private key.
	 * Passing null trust managers and a null random source makes the TLS context use the platform
	 * defaults for both. Any failure is logged and turned into a SecSignerException.
	 */
	private static SSLContext createSslContext(byte[] certData, String certPassword) throws SecSignerException
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new ByteArrayInputStream(certData), certPassword.toCharArray());

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, certPassword.toCharArray());

			SSLContext sslctx = SSLContext.getInstance("TLS");
			sslctx.init(kmf.getKeyManagers(), null, null);
			return sslctx;

		} catch (Exception ex)
		{
			Logger.logException(ex);
			Logger.logError("Can't load client certificate for Apple Push Notification services. The given password is probably wrong.");
			throw new SecSignerException("Can't load client certificate for Apple Push Notification services. The given password is probably wrong.");
		}

	}

	public void sendNotification(PushMessage message) throws SecSignerException
	{
		if (PushNotificationSettingsHandler.getJavaMajorVersion() >= 11)
		{
			try
			{
				pushService.sendNotification(this.host, this.port, message, this.bundleId, this.sslContext, this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword);
			} catch (Exception ex)
			{
				Logger.logWarning("There was an error sending the push notification to "+this.host+":"+this.port+". Will try to reload the SSLContext to fix this");
				// If this reload throws, its SecSignerException propagates in place of the
				// original send error.
				sslContext = createSslContext(certData, certPassword);
				// Catches everything internally, so the original exception is still rethrown
				// afterwards.
				logCertChain(this.host, this.port);
				throw ex;
			}
		} else
		{
			Logger.logError("Can't send push notification because current Java version is " + System.getProperty("java.version") + " but you will need at least version 11 to send push notifications to Apple devices.");
		}

	}
	
	/**
	 * Checks only two host names, ignoring case, and warns unless the certificate carries exactly
	 * one extension with the matching OID. Other hosts skip the check. Any exception is logged as
	 * a warning, so construction never fails here.
	 */
	private static void checkCertExtensions(X509Cert cert, String host)
	{
		try
		{
			if(host.equalsIgnoreCase("api.push.apple.com"))
			{
				CertificateExtension[] ext = cert.getExtensions(ObjectIdentifier.fromString("1.2.840.113635.100.6.3.2"));
				if(ext == null || ext.length!=1)
				{
					Logger.logWarning("Certificate doesn't contain extension 1.2.840.113635.100.6.3.2 for Apple Production Push Services and is probably wrong.");
				}
			}
			else if(host.equalsIgnoreCase("api.sandbox.push.apple.com"))
			{
				CertificateExtension[] ext = cert.getExtensions(ObjectIdentifier.fromString("1.2.840.113635.100.6.3.1"));
				if(ext == null || ext.length!=1)
				{
					Logger.logWarning("Certificate doesn't contain extension 1.2.840.113635.100.6.3.1 for Apple Sandbox Push Services and is probably wrong.");
				}
			}
		} catch (Exception e)
		{
			Logger.logException(e);
			Logger.logWarning("Can't check apple push cert for extensions");
		}
	}

	/**
	 * Matches by substring: the issuer counts as found if its common name appears anywhere in a
	 * trusted certificate's subject string. Only when there is no match are all trusted subjects
	 * logged, numbered from 0.
	 */
	private static void logTrustedIssuers(String issuer) throws NoSuchAlgorithmException, KeyStoreException
	{
		List<String> foundCertNames = new LinkedList<String>();
		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		// Using null here initialises the TMF with the default trust store.
		tmf.init((KeyStore) null);
		boolean foundIssuer = false;
		// Get hold of the default trust manager
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				X509TrustManager x509Tm = (X509TrustManager) tm;
				X509Certificate[] certs = x509Tm.getAcceptedIssuers();
				
				for(X509Certificate curTrusted : certs)
				{
					String curTrustedName = curTrusted.getSubjectX500Principal().toString();
					foundCertNames.add(curTrustedName);
					if(curTrustedName.contains(issuer))
					{
						Logger.logTrace("Found the issuer in the trusted CA certificates on this system: " + curTrustedName);
						foundIssuer = true;
					}
				}
			}

		}
		Logger.logTrace("There are " + foundCertNames.size() + " trusted CA certificates on this system. " + (foundIssuer?"It contains the issuer for this chain.":"It does not contain the issuer for this chain. Will print all trusted certs for debugging purposes:"));

		if(!foundIssuer)
		{
			for(int i = 0; i < foundCertNames.size(); i++)
			{
				String curCert = foundCertNames.get(i);
				Logger.logTrace("Trusted CA ["+i+"]: " + curCert);
			}
		}
	}

	/**
	 * Opens its own TLS connection to the host and logs each peer certificate. issuerCN ends up as
	 * the issuer of the last certificate in the chain, and that name is looked up among the
	 * locally trusted CAs. Everything, including Errors, is caught, so this never disturbs the
	 * caller.
	 */
	private static void logCertChain(String host, int port)
	{
		try
		{
			Logger.logTrace("Will try to get the certficate chain for "+host+":"+port+":");
			TlsSocket tlsSocket = new TlsSocket(new TlsClientSessionCache(new SecureRandomSource(new SecureRandom())), 1, 4, host, port, false, host);
			X509Cert[] certchain = tlsSocket.getPeerCertificates();
			
			if(certchain != null && certchain.length != 0)
			{
				String issuerCN = null;
				for(int i = 0; i < certchain.length; i++)
				{
					X509Cert currentCert = certchain[i];
					Logger.logTrace("Cert " + i + ": " + currentCert.getSubject().getCommonName() + "; Valid until: " + currentCert.getNotAfter() + "; Issuer Common Name: " + currentCert.getIssuerCommonName() + "; Issuer Org:" + currentCert.getIssuerOrganization());
					issuerCN = currentCert.getIssuerCommonName();
				}
				if(issuerCN != null) logTrustedIssuers(issuerCN);
			} else
			{
				Logger.logTrace("PeerChainChain is null or empty");
			}
		} catch (Throwable t)
		{
			Logger.logException(t);
			Logger.logWarning("Can't print cert chain for "+host+":"+port);
		}
	}
	/**
	 * Uses only the first proxy returned for the host. Credentials are set only when headers exist
	 * and the first entry, taken as the user name, is non-empty; the second entry is the password.
	 * A failure to read credentials is logged, and the proxy is then used without authentication.
	 */
	private final void loadProxySettings()
	{
		TCPHostPort[] proxies = ProxySocket.getProxies(host);
		if (proxies != null && proxies.length > 0)
		{
			this.proxyHost = proxies[0].getHostName();
			this.proxyPort = proxies[0].getPort();
			try
			{
				String[] proxyHeaders = ProxySocket.getProxyHeaders(proxies[0].getHostName(), proxies[0].getPort(), null, false);
				if (proxyHeaders != null && !proxyHeaders[0].isEmpty())
				{
					this.proxyUser = proxyHeaders[0];
					this.proxyPassword = proxyHeaders[1];
				}
			} catch (SecSignerException e)
			{
				Logger.logExceptionWithMessage(e, "Apple Push Notifications: Can't get username and password for proxy");
			}
		}
	}
}
