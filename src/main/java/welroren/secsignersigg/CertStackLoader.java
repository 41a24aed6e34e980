/*
 * Reads a zipped certificate stack, either from a resource JAR or as a plain resource, parses it
 * into trust-center records and CA certificates, and builds a CaCertStore from them. Each
 * certificate is matched to its trust center by id. A certificate is trusted only when that trust
 * center has a signature context, and it is then stored under several CertificateId keys. The OCSP
 * values of those trust centers are collected into caNames as a side effect, so that map grows
 * with each buildCaCertStore call. A stack that cannot be read yields an empty store, while a
 * failing single certificate is logged and skipped.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The class CertStackLoader loads the certStack.zip from the resource JAR
 * and builds the store of trusted certificates from it.
 * It also keeps a map of the OCSP values of the trusted CAs.
 */
public class CertStackLoader
{
    // (Jar file which contains the certStack.zip)
    private ResourceJar resourceJar;

    // map from CertificateId to the OCSP value of the trusted CA
    private Map<CertificateId, StringHolder> caNames = new Hashtable<CertificateId, StringHolder>();

    // map from CertificateId to a TextHolder (not filled by this class)
    private Map<CertificateId, TextHolder> caTexts = new Hashtable<CertificateId, TextHolder> ();

    /**
     * @param resourceJar
     */
    public CertStackLoader(ResourceJar resourceJar)
    {
        this.resourceJar = resourceJar;
    }


    /**
     * @return the caNames
     */
    public Map<CertificateId, StringHolder> getCaNames()
    {
        // Returns the field itself rather than a copy; it stays empty until buildCaCertStore has
        // added OCSP values.
        return caNames;
    }


    /**
     * load a CaCertStore from the resources
     *
     * @return CaCertStore
     */
    public CaCertStore loadCaCertStore()
    {
        byte[] certStack;

        // Both sources may return null; buildCaCertStore turns that into an empty store.
        if (resourceJar == null) {
            certStack = FileUtils.readResource("certStack.zip");
        }
        else {
            certStack = resourceJar.getEntryBytes("certStack.zip");
        }

        return buildCaCertStore(certStack, "in repository");
    }



    /**
     * Builds a CaCertStore from certStack
     * @param certStack
     * @param purpose
     * @return CaCertStore
     */
    public CaCertStore buildCaCertStore(byte[] certStack, String purpose)
    {
        Hashtable<CertificateId, X509Cert[]> trustedCertificates =
            new Hashtable<CertificateId, X509Cert[]>();
        Hashtable<CertificateId, Integer> trustedClasses =
                new Hashtable<CertificateId, Integer>();

        // The empty store still gets both (empty) tables and a null third argument, so callers
        // never receive null.
        if (null == certStack) { // no certStack.zip in resource jar
            Logger.logInfo("certStack.zip not found in resource JAR.");
            return new CaCertStore(trustedCertificates, trustedClasses, null);
        }

        TrustedCa[] trustedCas;
        CaCertificate[] caCerts;

        // Any exception while parsing discards the whole stack instead of propagating.
        try {
            CertBatchReader certs = new CertBatchReader(certStack);
            trustedCas = certs.getTrustedCas();
            caCerts = certs.getCertificates();
        }
        catch (Exception e) {
            Logger.logException(e);
            Logger.logInfo("Error: Cannot read cert stack: " + e);
            return new CaCertStore(trustedCertificates, trustedClasses, null);
        }


        // put all trusted CAs into a map by their id
        HashMap<Object, TrustedCa> trustedCaById = new HashMap<Object, TrustedCa>();

        // A null array counts as zero entries; when ids repeat, the later trust center replaces
        // the earlier one in the map.
        int nCas = (null == trustedCas ? 0 : trustedCas.length);
        Logger.logInfo("Found " + nCas + " trustcenters " + purpose + ".");
        for (int i = 0; i < nCas; ++i) {
            TrustedCa trustedCa = trustedCas[i];
            trustedCaById.put(trustedCa.getId(), trustedCa);
        }


        int trustedCertCount = null == caCerts ? 0 : caCerts.length;
        Logger.logInfo("Found " + trustedCertCount + " trusted certificates " + purpose + ".");

        // Declared outside the try so the catch block can log a digest of the failing
        // certificate's bytes.
        byte[] certBytes = null;

        for (int i = 0; i < trustedCertCount; ++i) { // for all certificates in certstack
            CaCertificate caCert = caCerts[i];
            try {
                certBytes = caCert.getCertificateBytes();

                X509Cert cert = new X509Cert(certBytes, true);

                // Certificates whose trust-center id matches no trust center are logged and left
                // untrusted.
                TrustedCa ca = trustedCaById.get(caCert.getTrustCenterId());

                if (null == ca) {
                    Logger.logTrace("No TrustedCA found for for certificate issuer '" +
                        cert.getSubject().toDisplayString() +
                        "'. Will not trust certificate.");
                }
                else {
                    Long sigContext = ca.getSigContext();
                    if (null == sigContext) {
                        Logger.logTrace("No certificate class submitted for certificate issuer '" +
                            cert.getSubject().toDisplayString() +
                            "'. CA-ID= " + ca.getId() +
                            ". Will not trust certificate.");
                    }
                    else {
                        // The signature context becomes the certificate class stored in
                        // trustedClasses.
                        Integer integerClass = sigContext.intValue();

                        // Certificates from the stack get no challenge date and no use mask.
                        CertStackLoader.addTrustedCertificate(trustedCertificates,
                            cert, caCert.getTrustCenterId(),
                            null, null);

                        // Class and OCSP value are keyed by subject with a null key identifier, so
                        // a later certificate with the same subject overwrites them.
                        CertificateId certId = new CertificateId(cert.getSubject(), null);

                        trustedClasses.put(certId, integerClass);

                        String OCSP = ca.getOcsp();

                        if (OCSP != null)
                        {
                            StringHolder name = new StringHolder();
                            name.setValue(OCSP);
                            caNames.put(certId, name);

                        }
                    }
                }
            }
            catch (Exception e) {
                // The loop goes on with the next certificate after logging.
                Logger.logError("Error with trusted certificate " + i + ": " +
                    e.getMessage());

                if (null != certBytes) {
                    // The hex SHA-256 of the bytes identifies which certificate failed.
                    Sha256Digest certDigest = new Sha256Digest();
                    certDigest.update(certBytes);
                    Logger.logError("SHA256 of the erroneous certificate: " + 
                    HexUtil.toHex(certDigest.doFinal()));
                }

                Logger.logException(e);
            }
        }

        CaCertStore caCertStore;

        caCertStore = new CaCertStore(trustedCertificates, trustedClasses, null);

        return caCertStore;
    }



    // addTrustedCertificate
    public static void addTrustedCertificate(
        Hashtable<CertificateId, X509Cert[]> trustedCertificates,
        X509Cert cert, Long trustCenterId, Date challengeDate,
        Integer useMask)
      throws SecSignerException
    {
        // Validation time, challenge date and use mask are set before the certificate is stored
        // under any key.
        cert.setValidationTime(trustCenterId);
        cert.setChallengeDate(challengeDate);
        cert.setUseMask(useMask);

        CertificateExtension[] keyIdExtensions;

        keyIdExtensions = cert.getExtensions(
                    ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));
        // A non-null array whose length is not exactly one, including an empty one, rejects the
        // certificate; exactly one supplies the key identifier.
        if (null != keyIdExtensions && keyIdExtensions.length != 1) {
            throw new SecSignerException(
                    "Trusted cert contains several subjectKeyID extensions.");
        }

        try {
            // First key is the subject plus key identifier, or plus null when there is none; the
            // second key is the issuer plus serial number bytes.
            addCertificate(trustedCertificates, new CertificateId(cert.getSubject(),
                         keyIdExtensions != null ? ((KeyIdentifierExtension)keyIdExtensions[0]).getKeyIdentifier() : null),
                         cert);
            addCertificate(trustedCertificates, new CertificateId(cert.getIssuer(),
                         cert.getSerialNumber().toByteArray()), cert);

            // if the CA includes a key identifier in its X.509-V3,
            // extensions we add a special CertificateId constructed
            // only from the subject name. Thereby only the subject
            // name is checked and the key identifier is ignored.
            if (null != keyIdExtensions) {
                // Without the extension, the first key already has a null identifier, which is why
                // this key is only added when the extension exists.
                CertificateId certId2 = new CertificateId(cert.getSubject(), null);
                addCertificate(trustedCertificates, certId2, cert);
            }
        }
        catch (Exception e) {
            // Keys added before the failure stay in the table.
            Logger.logException(e);
            throw new SecSignerException("Cannot put trusted certificate into list: "+e);
        }
    }

    // prepends the certificate to the array stored under certId
    private static void addCertificate(
            Hashtable<CertificateId, X509Cert[]> trustedCertificates,
            CertificateId certId,
            X509Cert cert)
    {
        // Example: with [A, B] already stored, certCnt becomes 3 and the new array is [cert, A,
        // B], so the newest certificate comes first.
        int certCnt = 1;
        X509Cert[] array = trustedCertificates.get(certId);
        if (null != array) {
            certCnt += array.length;
        }

        X509Cert[] newArray = new X509Cert[certCnt];

        if (null != array) {
            System.arraycopy(array, 0, newArray, 1, certCnt-1);
        }

        newArray[0] = cert;

        // A fresh array replaces the old one, which itself is left unchanged.
        trustedCertificates.put(certId, newArray);
    }

}
