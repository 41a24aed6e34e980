/*
 * Checks an HTTPS server certificate chain for a hostname against two trust stores in turn: the
 * JVM default trust store plus configured extra certificates, then a PEM list read from a jar.
 * Success with either store is enough. Both validators are built lazily under synchronization and
 * cached in static fields, together with sets of the raw trusted certificate bytes that
 * validateChain reads after the getter has filled them. When both reject the chain, certificates
 * named by CA Issuers URLs in Authority Information Access extensions are downloaded and appended,
 * and the extended chain is checked once more without further downloads.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsCertValidator implements CookieWriter {
	/**
	 * java system trusted certs
	 */
	private static CertificateChainValidator javaValidator;
	/**
	 * DER encodings of every certificate loaded into javaValidator, handed to CertificateList
	 * along with it. It is replaced by a new set on each build attempt.
	 */
	private static HashSet<ByteKey> javaTrustedCerts;
	/**
	 * Mozilla CA list
	 */
	private static CertificateChainValidator mozillaValidator;
	/**
	 * The same byte-key set for the PEM-list validator, filled while that validator is built.
	 */
	private static HashSet<ByteKey> mozillaTrustedCerts;

	public HttpsCertValidator() {

	}

	/**
	 * Lets this class act as a CookieWriter. The chain check runs through writeCookies, and a
	 * rejection surfaces as its IOException, with AIA repair enabled.
	 */
	@Override
	public void writeCookies(X509Cert[] chain, String hostname) throws IOException {
		HttpsCertValidator.validateChain(chain, hostname, false);
	}

	/**
	 * Returns normally when the chain is trusted and throws otherwise. With onlyCheck3rdPartyChain
	 * set, the download repair is skipped; the recursive call passes true, so repair runs at most
	 * once per outer call. The no-root-certificates exception is thrown only when neither store
	 * could be built, which leaves error null.
	 */
	public static void validateChain(X509Cert[] chain, String hostname, boolean onlyCheck3rdPartyChain)
			throws IOException {
		IOException error = null;
		CertificateChainValidator jV = HttpsCertValidator.getJavaValidator();
		if (jV != null) {
			// javaTrustedCerts is read only after getJavaValidator returned a validator, which
			// means the set was filled by that same successful build.
			CertificateList javaList = new CertificateList(jV, HttpsCertValidator.javaTrustedCerts);
			try {
				javaList.writeCookies(chain, hostname);
				Logger.logTrace("The HTTPS cert chain is trusted by the java system trust store");
				// everything was ok, return without error
				return;
			} catch (IOException e) {
				// Kept so it can be rethrown if the second store also fails. An error from the
				// second store replaces it.
				error = e;
				Logger.logInfo("The HTTPS cert chain is not trusted by the java system trust store: " + e);
			}
		} else {
			Logger.logInfo("No certificates found in the java system trust store to validate the https cert chain.");
		}

		CertificateChainValidator mV = HttpsCertValidator.getMozillaValidator();
		if (mV != null) {
			CertificateList mozillaList = new CertificateList(mV, HttpsCertValidator.mozillaTrustedCerts);
			try {
				mozillaList.writeCookies(chain, hostname);
				Logger.logInfo("The HTTPS cert chain is trusted by the mozilla trust store");
				// only one of java system trust and mozilla ca list requires to be
				// successful (or-chain)
				return;
			} catch (IOException e) {
				error = e;
				Logger.logInfo("The HTTPS cert chain is not trusted by the mozilla trust store: " + e);
			}
		} else {
			Logger.logInfo("No certificates found in the mozilla trust store to validate the https cert chain.");
		}

		if (null != error) {
			Logger.logWarning("The HTTPS cert chain is not trusted!");

			// No success in validating the cert chain.
			// Throw the original error.
			// Skip the chain repair if it's not required...
			if (onlyCheck3rdPartyChain) {
				throw error;
			}

			// ... and if the cert chain is empty.
			if (chain == null || chain.length <= 0) {
				Logger.logTrace("cert chain is empty");
				throw error;
			}

			// Analyse if it would help to add missing intermediate certs
			// to get chain validated.
			Logger.logInfo("Looking for AIA extension in certs to find URLs to missing intermediate certs.");

			// chainTemp is a work queue. Each certificate is taken from the front, and each newly
			// downloaded one is appended so its own AIA URLs are followed too. This lets a leaf
			// lead to its intermediate and then to that intermediate's issuer.
			List<X509Cert> chainTemp = CollectionUtils.asList(chain);
			// separate copy of the original chain that collects the downloaded certs
			List<X509Cert> chainToCheck = CollectionUtils.asList(chain);

			// add urls to list of checked urls,
			// also check for urls that obviously cannot exist and skip them
			Set<String> checkedIssuerUrls = new HashSet<String>();
			// Its writeCookies does nothing and never throws, unlike this class's own, which
			// validates the chain it receives.
			CookieWriter emptyCookieWriter = new CookieWriter() {
				@Override
				public void writeCookies(X509Cert[] chain, String hostname) {
				}
			};
			
			X509Cert cert;
			// The loop ends because each URL is fetched at most once, and only certificates not
			// already in chainToCheck are queued.
			while (!chainTemp.isEmpty()) {
				cert = chainTemp.remove(0);
				Logger.logTrace("Checking certificate \"" + cert.getDnsNamesString() + "\"");
				CertificateExtension[] extensions = cert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_1));
				if (extensions != null) { // we have AIA extension
					Logger.logTrace("Found AIA extension.");
					for (CertificateExtension e : extensions) {
						// A cert can have multiple AIA extensions
						if (((AuthorityInfoAccess) e).getCaIssuerUrls() != null) {
							for (String urlTemp : ((AuthorityInfoAccess) e).getCaIssuerUrls()) {
								String url = urlTemp.trim();
								if (url != null && checkedIssuerUrls.contains(url)) {
									Logger.logTrace("New CA Issuer in AIA extension already checked: " + url);
								} else if (url != null && !url.isEmpty() && url.toLowerCase().startsWith("http")) {
									// Recorded before the download so that a failing URL is not
									// retried when another certificate names it.
									checkedIssuerUrls.add(url);

									Logger.logTrace("Downloading CA Issuer in AIA extension: " + url);
									try {
										TlsClientSessionCache sessionCache;
										int minVersion;
										int maxVersion;
										// The session cache and protocol version bounds come from
										// the shared context when one exists; otherwise a fresh
										// cache is used with the fixed bounds 1 and 4.
										if (ServerHolder.getContext() != null) {
											sessionCache = ServerHolder.getContext().getSignerConfig();
											minVersion = ServerHolder.getContext().getMinVersion();
											maxVersion = ServerHolder.getContext().getMaxVersion();
										} else {
											sessionCache = new TlsClientSessionCache(new SecureRandomSource(new SecureRandom()));
											minVersion = 1;
											maxVersion = 4;
										}
										HttpClient client = new SocketHttpConnection(url, "GET", sessionCache,
												minVersion, maxVersion, emptyCookieWriter, false, 10000, null, null,
												null, false);
										client.sendRequest();
										DocumentContent cer = client.getResponse(false);
										// The whole response body is parsed as a single
										// certificate.
										X509Cert newCert = new X509Cert(cer.getContent());
										Logger.logTrace(
												"Successfully downloaded new certificate: " + newCert.getDnsNamesString());
										// Check if we already have this certificate in our chain.
										if (!chainToCheck.contains(newCert)) {
											chainToCheck.add(newCert);
											chainTemp.add(newCert);
										} else {
											Logger.logTrace("This certificate is already included in the cert chain. Will skip it");
										}
									} catch (Exception e2) {
										// Download and parse failures are not fatal. The remaining
										// URLs are still tried, and the original error is rethrown
										// if nothing new is found.
										Logger.logException(e2);
										Logger.logWarning(
												"Can't get certificate from URL " + url + ": " + e2.getMessage());
									}
								} else {
									Logger.logTrace("Not a valid CA Issuer in AIA extension: " + url);
								}
							}
						} else {
							Logger.logTrace("AIA extension does not contain CA Issuer URL.");
						}
					}
				}
			}
			// Suppose a one-certificate chain whose AIA leads to an intermediate, whose own AIA
			// leads to a root. It ends with three entries, so 2 are reported and all three are
			// checked again. If nothing was added, the first error is thrown.
			if (chainToCheck.size() > chain.length) {
				Logger.logInfo("Found " + (chainToCheck.size() - chain.length)
						+ " CA Issuer in AIA extension. Will add them to the cert chain and check it again.");
				// Passing true prevents a second round of downloads. If the extended chain still
				// fails, its exception propagates instead of the original one.
				validateChain(chainToCheck.toArray(new X509Cert[] {}), hostname, true);
			} else {
				Logger.logInfo("Found no CA Issuer in AIA extension");
				throw error;
			}

			// success case: nothing to do, return without error
			return;
		}

		// Reached only when error is null, meaning neither getter produced a validator, since any
		// validator that ran either returned or set error.
		Logger.logWarning(
				"There are no root certificates in the java system trust or the mozilla ca list. The HTTPS cert chain cannot be validated!");
		throw new IOException(
				"No root certificates in the java system trust or the mozilla ca list to validate the HTTPS cert chain");
	}

	/**
	 * A failed build returns null without caching anything, so later calls try again.
	 */
	public static synchronized CertificateChainValidator getMozillaValidator() {
		if (mozillaValidator != null) {
			return mozillaValidator;
		}
		// returns a mozilla ca list validator or null (on error)
		try {
			Hashtable<CertificateId, X509Cert[]> rootCA = new Hashtable<>();
			// Reset on every build attempt, so a set filled by a failed earlier attempt does not
			// linger.
			HttpsCertValidator.mozillaTrustedCerts = new HashSet<ByteKey>();
			ResourceJar zip = null;
			// The jar comes first from the shared context's getSigningKey and, failing that, from
			// a jar opened by a fixed name. An exception while opening it is logged and treated as
			// no jar.
			if (ServerHolder.getContext() != null) {
				zip = ServerHolder.getContext().getSigningKey();
			}
			if (zip == null) {
				// create zip from SecSigner binary
				try {
					zip = new ResourceJar("SecSigner.jar");
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			if (zip == null) {
				Logger.logWarning("Can't load Mozilla CA list from jar file because the jar file is not found");
				return null;
			}
			// Each PEM block in cacert.pem becomes both a byte key in the trusted set and a root
			// in rootCA, keyed by certificate id.
			byte[] data = zip.getEntryBytes("cacert.pem");
			if (data == null) {
				Logger.logWarning("Can't load Mozilla CA list from jar file because cacert.pem is not found");
				return null;
			}

			DocumentContent[] certificates = PemUtils.parsePem(data);
			for (DocumentContent cert : certificates) {
				HttpsCertValidator.mozillaTrustedCerts.add(new ByteKey(cert.getContent()));
				X509Cert c = new X509Cert(cert.getContent(), true);
				CertStackLoader.addTrustedCertificate(rootCA, c, null, null, null);
				Logger.logDump(
						"Imported trusted cert " + c.getSubject().toDisplayString() + " into Mozilla CA list Cert Chain Validator");
			}
			Logger.logTrace("Loaded " + certificates.length + " certificates from Mozilla CA list");
			// An empty PEM list yields null, so validateChain treats this store as absent.
			if (certificates.length <= 0) {
				// no certs loaded
				return null;
			}
			// Only here is the result cached. CaCertStore is built from the collected roots, with
			// its other two arguments null.
			mozillaValidator = new CertificateChainValidator(new CaCertStore(rootCA, null, null));
			// using valid validator
			return mozillaValidator;
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("Can't read Mozilla CA list from jar: " + e);
		}
		// error case
		return null;
	}

	/**
	 * Follows the same lazy, synchronized pattern as getMozillaValidator, with nothing cached on
	 * failure.
	 */
	public static synchronized CertificateChainValidator getJavaValidator() {
		if (javaValidator != null) {
			return javaValidator;
		}
		// returns a java system trust validator or null
		try {
			Hashtable<CertificateId, X509Cert[]> rootCA = new Hashtable<>();
			javaTrustedCerts = new HashSet<ByteKey>();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust material, and every
			// accepted issuer of each X509 trust manager becomes a root.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					X509Certificate[] certificates = ((X509TrustManager) tm).getAcceptedIssuers();
					for (X509Certificate certificate : certificates) {
						byte[] certData = certificate.getEncoded();
						javaTrustedCerts.add(new ByteKey(certData));
						X509Cert cert = new X509Cert(certData, true);
						CertStackLoader.addTrustedCertificate(rootCA, cert, null, null, null);
						Logger.logDump(
								"Imported trusted cert " + cert.getSubject().toDisplayString() + " into Java KeyStore Cert Chain Validator");
					}
				}
			}
			Logger.logTrace("Loaded " + javaTrustedCerts.size() + " certificates from Java KeyStore");

			// Check properties to allow adding user defined trust anchors
			if (ServerHolder.getContext() != null && ServerHolder.getContext().getCertificateChain() != null) {
				List<byte[]> propertyCerts = ServerHolder.getContext().getCertificateChain();
				if (!propertyCerts.isEmpty()) {
					for (byte[] certData : propertyCerts) {
						javaTrustedCerts.add(new ByteKey(certData));
						X509Cert cert = new X509Cert(certData, true);
						CertStackLoader.addTrustedCertificate(rootCA, cert, null, null, null);
						Logger.logDump(
								"Imported trusted cert " + cert.getSubject().toDisplayString() + " from properties into Java KeyStore Cert Chain Validator");
					}
					Logger.logTrace("Loaded " + propertyCerts.size() + " certificates from properties");
				}
			}

			// With no roots from either source, null is returned and nothing is cached.
			if (rootCA.isEmpty()) {
				return null;
			}
			javaValidator = new CertificateChainValidator(new CaCertStore(rootCA, null, null));
			// using valid validator
			return javaValidator;
		} catch (Exception e) {
			// Any failure, including a configured certificate that does not parse, discards the
			// whole build and returns null.
			Logger.logException(e);
			Logger.logError("Can't read Java KeyStore: " + e);
		}
		// error case
		return null;
	}
}
