/*
 * Decides whether a server's TLS certificate chain is acceptable, acting as the CookieWriter that
 * receives the chain and the connected host name. A server certificate that is byte-identical to a
 * configured trusted certificate is accepted at once. Otherwise the rest of the chain is added to
 * a CertificateChainValidator built over the trusted certificates, the server certificate is
 * validated, and one of its DNS names must match the host. Every rejection is reported by throwing
 * IOException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class CertificateList implements CookieWriter {

    private CertificateChainValidator certificateChainValidator;

    /**
     * Trusted certificates keyed by their encoded bytes, used for the exact-match shortcut and to
     * decide whether chain validation is attempted at all.
     */
    private Set<ByteKey> trustedCerts;

    public CertificateList(List<byte[]> certificates) {
        Hashtable cacertsHash =
                new Hashtable();
        trustedCerts = new HashSet<ByteKey>();
        for (byte[] certificate : certificates) {
            try {
                // The bytes are added before parsing, so a certificate that fails to parse still
                // counts for the exact-match check but is missing from the validator's store; the
                // failure is only logged.
                trustedCerts.add(new ByteKey(certificate));
                X509Cert cert = new X509Cert(certificate, true);
                CertStackLoader.addTrustedCertificate(cacertsHash, cert, null, null, null);
                Logger.logTrace("Imported trusted cert " + cert.getSubject().getRdnString() + " into CertificateListValidator");
            } catch (Exception ex) {
                Logger.logError("Could not add the certs to the chain validator: " + ex.getMessage());
            }
        }
        certificateChainValidator =
                new CertificateChainValidator(new CaCertStore(cacertsHash, null, null));

        Logger.logTrace("CertificateListValidator initialized with " + trustedCerts.size() + " certificates.");
    }

    public CertificateList(CertificateChainValidator certificateChainValidator,
    					   Set<ByteKey> certificates) {
        this.certificateChainValidator = certificateChainValidator;
        this.trustedCerts = certificates;
        Logger.logTrace("CertificateListValidator initialized with " + trustedCerts.size() + " certificates.");
    }
    
    @Override
    public void writeCookies(X509Cert[] certChain, String connectedHost)
		throws IOException {

		// the server's cert is the first cert in the chain
		byte[] serverCertEncoded;
		X509Cert[] chainWithoutRoot = null;
		X509Cert trustedServerCert = null;
		try {
			// An empty or null chain fails here and is reported as unparsable.
			trustedServerCert = certChain[0];
			serverCertEncoded = trustedServerCert.getEncoded();
	
			// Copy the rest of the chain for the certificate chain
			// validator:
			if (certChain.length > 1) {
				chainWithoutRoot = new X509Cert[certChain.length-1];
				System.arraycopy(certChain, 1, chainWithoutRoot, 0, certChain.length-1);
			}
		}
		catch(Exception e) {
			throw new IOException(
			"The server has sent a cert chain that is not parsable: " + e);
		}
		
		// Accept a server cert identical to a configured trusted cert
		if (trustedCerts != null && trustedCerts.contains(new ByteKey(serverCertEncoded))) {
			Logger.logTrace("Server certificate of " + trustedServerCert.getSubject().getRdnString() + " is identical to a configured trusted certificate.");
			return;
		}
		
		// With an empty trusted set no chain validation is attempted, and any certificate that is
		// not an exact match is rejected.
		boolean validateViaTrust = (trustedCerts != null && !trustedCerts.isEmpty());
		if (!validateViaTrust) {
			throw new IOException("There were no trusted certs configured so the cert " + trustedServerCert.getSubject().getRdnString() + " can't be validated");
		}
		
		// Otherwise validate the certificate chain
		if (null != certificateChainValidator) {
			List<String> errors = new ArrayList<String>();
			List<String> valWarnings = new ArrayList<String>();
			boolean compareCertificates = false, 
					validateExtensions = true, 
					checkCrlRevocation = false, 
					checkOcspRevocation = false; 
		
			// Revocation is not checked for the certificates sent by the server
			certificateChainValidator.addCaCerts(chainWithoutRoot);
			// validate returns 1 for an accepted certificate; any other result logs the collected
			// errors and rejects the chain, while the collected warnings are not logged.
			int result = certificateChainValidator.validate(
				trustedServerCert, new Date(), errors, valWarnings, compareCertificates, validateExtensions, checkCrlRevocation, checkOcspRevocation);
			
			if (1 != result) {
				Logger.logWarning("Server certificate of " + trustedServerCert.getSubject().getRdnString()
						+ " not accepted during certificate chain validation.");
				for (String error : errors) {
					Logger.logWarning(error);
				}
				throw new IOException("Server certificate of " + trustedServerCert.getSubject().getRdnString()
						+ " not accepted during certificate chain validation.");
			}
		
			// Check if one of the subject names contained in the server
			// certificate matches the name of the connected host.
			String[] certHosts = trustedServerCert.getDnsNames();
			// The first DNS name that matches the host accepts the connection; with no names or no
			// match the chain is rejected.
			for (String certHost : certHosts) {
				if (matchesHostname(connectedHost, certHost)) {
					Logger.logTrace("Server certificate of " + trustedServerCert.getSubject().getRdnString()
							+ " contains the subject name \"" + certHost
							+ "\" which matches the connected host name \""
							+ connectedHost + "\".");
					return;
				}
			}

			throw new IOException("Server certificate of " + Arrays.asList(certHosts)
					+ " does not contain a subject name matching the connected host name \"" + connectedHost + "\".");
		} else {
			throw new IOException("CertificateChainValidator is null");
		}	
    }
    
	public static boolean matchesHostname(String connectedHostname, String certHost) {
		
		// Check for wildcards e.g. *.foobar.aero
		String lConnectedHostname = connectedHostname.toLowerCase();
		String lCertHost = certHost.toLowerCase();
		boolean wildcardCert = false;
		// A leading "*." is stripped, e.g. "*.Example.org" becomes "example.org" after
		// lowercasing.
		if (lCertHost.startsWith("*.")) {
			wildcardCert = true;
			lCertHost = lCertHost.substring(2);
		}
		// Names with no dot, or whose first dot is at position 0, never match; this also covers
		// "*.org", which becomes "org".
		if (0 >= lCertHost.indexOf('.')) {
			Logger.logWarning("Certified host name " + certHost + " ignored since it does not contain enough dots.");
			return false;
		}
		if (wildcardCert) {
		    // A wildcard matches any depth of subdomain: "a.example.org" and "a.b.example.org"
		    // match "*.example.org", but "example.org" itself does not.
		    return lConnectedHostname.endsWith("." + lCertHost);
		}
		return lConnectedHostname.equals(lCertHost);
	}
}
