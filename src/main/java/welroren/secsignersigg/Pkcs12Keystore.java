package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.security.SecureRandom;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class for filters, signature, encryption and authentication
 * certificate chains, and PKCS#12.
 */
public class Pkcs12Keystore {

    /**
     * Chain of the signature certificate.
     */
    private X509Cert[] signatureChains;

    /**
     * Chain of the authentication certificate.
     */
    private X509Cert[] authChains;

    /**
     * Chain of the encryption certificate.
     */
    private X509Cert[] encryptionChains;

    /**
     * Filter for the signature.
     */
    private KeyFilter signatureEntry;

    /**
     * Filter for the authentication.
     */
    private KeyFilter authEntry;

    /**
     * Filter for the encryption.
     */
    private KeyFilter encryptionEntry;

    /**
     * All fields defined explicitly.
     *
     * @param signatureChains certificate chain for the signature
     * @param authChains certificate chain for the authentication
     * @param encryptionChains certificate chain for the encryption
     * @param signatureEntry a filter for the signing
     *        key and the certificate
     * @param authEntry a filter for the authentication
     *        key and the certificate
     * @param encryptionEntry a filter for the encrypting
     *        key and the certificate
     */
    public Pkcs12Keystore(final X509Cert[]
      signatureChains, final X509Cert[]
      authChains, final X509Cert[]
      encryptionChains, final KeyFilter
      signatureEntry, final KeyFilter
      authEntry, final KeyFilter
      encryptionEntry) {
        // Stores the arrays and filters as given, with no null checks. addCertificates and
        // toPkcs12Bytes tolerate null chains and null entries.
        this.signatureChains = signatureChains;
        this.authChains = authChains;
        this.encryptionChains = encryptionChains;
        this.signatureEntry = signatureEntry;
        this.authEntry = authEntry;
        this.encryptionEntry = encryptionEntry;
    }

    /**
     * Constructor for PKCS#12.
     *
     * @param pkcs12 the PKCS#12 input stream.
     * @param password the password used for the decryption and the MAC
     *        verification if needed.
     *
     * @throws SecSignerException in case
     *         of an unsupported PKCS#12 structure.
     * @throws ParseException for DER errors or a MAC mismatch in PKCS#12.
     * @throws IOException for low-level errors in the PKCS#12 input stream.
     * @throws SecSignerCheckException on errors while reading the private keys
     * @throws DetailedParseException if the MAC algorithm cannot be resolved
     */
    public Pkcs12Keystore(final InputStream pkcs12, final
      String password) throws SecSignerException, IOException, ParseException, SecSignerCheckException, DetailedParseException {
        // The BMP password bytes feed content decryption and MAC key derivation. The String form
        // goes to the key bag decryption.
        final byte[] pwd = passwordToBytes(password);

        // PKCS#12 PFX
        final Sequence pfx = (Sequence)DerParser.readDerObject(pkcs12);

        final AsnInteger version =
          (AsnInteger)pfx.getElement(0);
        // Only PFX version 3 is accepted.
        if (3 != version.toBigInteger().intValue()) {
            throw new SecSignerException(
              "PKCS#12 PFX version " + version +
              " not supported.");
        }

        // content type ID, data
        final ContentInfo authSafe =
          new ContentInfo(
            (Sequence)pfx.getElement(1));
        // Only a plain data authSafe is handled. Its content bytes are what the MAC below covers.
        if (!authSafe.getContentType().
          matchesDer(ObjectIdentifier.PKCS7_DATA)) {
            throw new SecSignerException(
              "PKCS#12 authSafe content type " +
              authSafe.getContentType() +
              " not supported.");
        }

        final Sequence authSafeSafeContents =
          (Sequence)DerParser.parseDer(
            authSafe.getContentBytes());

        // Certificates and key filters are kept in file order. The first certificate is the
        // signature fallback further down.
        final LinkedList certList = new LinkedList();
        final LinkedList filterList = new LinkedList();
        for (int s = 0; s < authSafeSafeContents.size(); ++s) {
            final ContentInfo safeContent =
              new ContentInfo(
                (Sequence)
                authSafeSafeContents.getElement(s));
            // either password encrypted data or plain data
            final Asn1Object safeContType =
              safeContent.getParsedContent();

            // Encrypted safe contents are decrypted with the password, and plain data is used
            // directly. Any other content type aborts parsing.
            if(safeContType instanceof PasswordEncryptedContent) {
              final PasswordEncryptedContent encryptedContents =
                ((PasswordEncryptedContent)safeContType);

    // Decrypt the EncryptedData.
            final byte[] decrContent =
              encryptedContents.
              decryptContent(pwd, password);

            // Octets are SafeContents:
            // a SafeBag list
            final Sequence safeContents =
              (Sequence)DerParser.parseDer(
                decrContent);

            readSafeBags(
              safeContents, password, certList, filterList);

            } else if(safeContType instanceof OctetString) {

            // Octets are SafeContents:
            // a SafeBag list
            final Sequence safeContents =
              (Sequence)DerParser.parseDer(
                ((OctetString)safeContType).getValue());

            readSafeBags(
              safeContents, password, certList, filterList);

            } else {

                throw new SecSignerException(
                  "PKCS#12 safeContType " +
                  safeContent.getContentType());

            }

        }

        // determine the correct certificates for
        // the keys for signature, auth, and encryption
        X509Cert signatureKeyCert = null;
        X509Cert authKeyCert = null;
        X509Cert encryptKeyCert = null;
        // Certificates with keyCertSign or subject equal to issuer are skipped. A later match
        // overrides an earlier one for auth and encryption. Signature keeps the first
        // digitalSignature certificate unless a nonRepudiation one appears.
        for (final Iterator iCert = certList.iterator();
          iCert.hasNext(); ) {

            final X509Cert cert =
              (X509Cert)iCert.next();

            final CertificateExtension[] exts =
              cert.getExtensions(
                ObjectIdentifier.fromDer(
                ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD));
            boolean nonRepudiation = false;
            boolean digitalSignature = false;
            boolean keyEncipherment = false;
            boolean keyCertSign = false;
            if(null != exts) {
              for(final CertificateExtension e : exts) {
                nonRepudiation |=
                  ((KeyUsage)e).isNonRepudiation();
                digitalSignature |=
                  ((KeyUsage)e).isDigitalSignature();
                keyEncipherment |=
                  ((KeyUsage)e).isKeyEncipherment();
                keyCertSign |=
                  ((KeyUsage)e).isKeyCertSign();
              }
            }

            boolean selfIssued =
              cert.getSubject().equals(
                cert.getIssuer());

            if (keyCertSign || selfIssued) {
                // probably a CA certificate
                continue;
            }

            // The purpose bits of all end entity certificates
            // are combined to select one certificate per key usage.
            if (nonRepudiation || (null == signatureKeyCert && digitalSignature)) {
                // Example: A has digitalSignature and B has nonRepudiation, in that order.
                // Signature becomes B, and auth becomes A.
                signatureKeyCert = cert;
            }
            if (digitalSignature) {
                authKeyCert = cert;
            }
            if (keyEncipherment) {
                encryptKeyCert = cert;
            }

        }
        
        // The fallbacks apply only when certificates exist: signature takes the first certificate
        // in file order, auth takes signature, and encryption takes auth. With no certificates all
        // three stay null, and each chain below becomes a one-element array holding null.
        if(!certList.isEmpty()) {
          if (null == signatureKeyCert) {
              signatureKeyCert = (X509Cert)certList.get(0);
          }
          if (null == authKeyCert) {
              authKeyCert = signatureKeyCert;
          }
          if (null == encryptKeyCert) {
              encryptKeyCert = authKeyCert;
          }
        }

        // create a linked list for each key with
        // the proper certificate in first position
        final LinkedList signCertChain = new LinkedList();
        final LinkedList authCertChain = new LinkedList();
        final LinkedList encrCertChain = new LinkedList();
        for (final Iterator iCert = certList.iterator();
          iCert.hasNext(); ) {

            final X509Cert cert =
              (X509Cert)iCert.next();

            // Comparison is by identity. None of the three chosen certificates enters the shared
            // tail. So a chain does not contain another usage's key certificate: with sign=A and
            // auth=B, the signature chain lacks B.
            if (cert != signatureKeyCert &&
              cert != authKeyCert &&
              cert != encryptKeyCert) {

                authCertChain.add(cert);
                signCertChain.add(cert);
                encrCertChain.add(cert);
            }
        }

        signCertChain.add(0, signatureKeyCert);
        authCertChain.add(0, authKeyCert);
        encrCertChain.add(0, encryptKeyCert);
        this.signatureChains =
          (X509Cert[])
          signCertChain.toArray(new X509Cert[0]);
        this.authChains =
          (X509Cert[])
          authCertChain.toArray(new X509Cert[0]);
        this.encryptionChains =
          (X509Cert[])
          encrCertChain.toArray(new X509Cert[0]);

        // find filters
        for (final Iterator iFilter = filterList.iterator();
          iFilter.hasNext(); ) {

            // Each filter is tested against all three selected certificates, and the last
            // accepting filter wins. An entry with no accepting filter stays null.
            final KeyFilter filter =
              (KeyFilter)iFilter.next();

            if (filter.accept(signatureKeyCert)) {
                this.signatureEntry = filter;
            }

            if (filter.accept(authKeyCert)) {
                this.authEntry = filter;
            }

            if (filter.accept(encryptKeyCert)) {
                encryptionEntry = filter;
            }
        }

        // optional MacData
        if(pfx.size() > 2) {

        // MacData is optional. Without it the file is accepted with no integrity check.
        final Sequence macData =
          (Sequence)pfx.getElement(2);

        // DigestInfo
        final Sequence macInfo =
          (Sequence)macData.getElement(
            0);

        // HashAlgorithm
        final HashAlgorithm macAlgo =
          DigestFactory.forOid((ObjectIdentifier)

            // AlgorithmIdentifier: algorithm OID and parameters
            ((Sequence)macInfo.getElement(
              0)).getElement(0));

        final OctetString macDigestVal =
          (OctetString)macInfo.getElement(1);

        byte[] macDigestValue;
        try {
          macDigestValue = macDigestVal.getContent();
        } catch(IOException e) {
          throw new ParseException(
            "PKCS#12 impossible mac decoding error:" + e, 0);
        }

        byte[] macSalt;
        try { // Octet string
            macSalt =
              macData.getElement(1).
                getContent();
        } catch(Exception e) {
            throw new ParseException(
              "PKCS#12 macSalt decoding error:" + e, 0);
        }

        // A missing iteration count means 1, the PKCS#12 default.
        int macIterations = macData.size() < 3 ? 1 :
            ((AsnInteger)macData.getElement(2)).
              toBigInteger().intValue();

        // ID 3 selects MAC key material. The key length equals the digest length, e.g. 32 bytes
        // for a 32-byte digest.
        final byte[] macKey =
          deriveKey(
            pwd, (byte)3, macSalt, macIterations,
            macAlgo, macAlgo.getDigestLength());

        final byte[] authSafeContentBytes =
          authSafe.getContentBytes();

        final Hmac macCalculator =
          new Hmac(macAlgo);
        final byte[] calculatedMac =
            macCalculator.calculate(authSafeContentBytes, macKey);

        // The MAC covers the same authSafe content bytes that were parsed above. A wrong password
        // yields a different key and so a mismatch.
        if(!Arrays.equals(macDigestValue, calculatedMac)) {
           throw new ParseException(
             "PKCS#12 MAC found: " +
             HexUtil.toHex(macDigestValue) +
             " with " +
             macAlgo.getDigestName() +
             ", " + macIterations + " iterations" +
             ", salt="  + HexUtil.toHex(macSalt) +
             ", differs from the newly computed MAC: " +
             HexUtil.toHex(calculatedMac) + ".", 0);
           }

        }

    } // end constructor

    /**
     * Collects certificate bags and shrouded key bags, and logs and skips other bag types. Keys
     * and certificates are not paired here by bag attributes; the constructor pairs them through
     * KeyFilter.accept.
     */
    private static void readSafeBags(final Sequence safeContents, final String password, final Collection<X509Cert> certList, final Collection<KeyFilter> filterList) throws IOException, ParseException, SecSignerException, SecSignerCheckException
    {

        for (
          int sc = 0; sc < safeContents.size(); ++sc) {

            final Sequence safeBag
              = (Sequence)safeContents.getElement(sc);
            final ObjectIdentifier safeBagType =
              (ObjectIdentifier)safeBag.getElement(
                0);
            final Asn1Object safeBagContent =
              ((DERTaggedObject)safeBag.getElement(
                1)).asExplicit();

            // optional bag attributes
            if(safeBag.size() > 2) {
              new CmsAttributeSet(
                (Sequence)
                  safeBag.getElement(2));
            }

            if (safeBagType.matchesDer(
              ObjectIdentifier.OID_1_2_840_113549_1_12_10_1_3)) {
                // x509Certificate

                final Sequence certType =
                  (Sequence)safeBagContent;
                final ObjectIdentifier certId =
                  (ObjectIdentifier)
                  certType.getElement(0);

                // Only X.509 certificates are accepted. Any other certType aborts parsing rather
                // than being skipped.
                if (!certId.matchesDer(
                  ObjectIdentifier.OID_1_2_840_113549_1_9_22_1)) {
                    throw new SecSignerException(
                      "Unknown certType " + certId);
                }

                final Asn1Object certValue =
                  ((DERTaggedObject)certType.getElement(
                    1)).asExplicit();

                final OctetString certStr =
                  (OctetString)certValue;

                final X509Cert cert =
                  new X509Cert(
                    certStr.getValue());

                certList.add(cert);

            } else if (safeBagType.matchesDer(
              ObjectIdentifier.OID_1_2_840_113549_1_12_10_1_2)) {
                // pkcs8ShroudedKeyBag

                final Sequence encryptedPrivateKeyInfo
                  = (Sequence)safeBagContent;

                // The key bag is decrypted with the String password, not the BMP bytes.
                filterList.add(
                  PrivateKeyInfoCrypto.
                  parseKeyData(
                    PrivateKeyInfoCrypto.
                      decryptKeyInfo(
                        encryptedPrivateKeyInfo,
                        password)));

            } else {

                Logger.logWarning(
                  "Ignored the PKCS#12 safeBagType " +
                  safeBagType);

            }

        } // end safeContents for

    } // end method

    /**
     * Adds all x509 certificates from the array.
     * @param certs the set to add to
     * @param x509Certs the array to read
     */
    private static void addCertificates(
      final Set<X509Cert> certs, final X509Cert[]
      x509Certs) {
        if (null != x509Certs) {
          Collections.addAll(certs, x509Certs);
        }
    }

    /**
     * Collect all certificates into a set.
     * @return the all set
     */
    private final Set<X509Cert>
      allCertificates() {
        // The TreeSet removes certificates shared by several chains and orders them by X509Cert's
        // natural ordering.
        final Set<X509Cert> all =
          new TreeSet<>();

        addCertificates(
          all, signatureChains);
        addCertificates(
          all, authChains);
        addCertificates(
          all, encryptionChains);

        return all;
    }

    /**
     * Composes a PKCS#12 output.
     * @param password the password.
     * @return an array with the encoded PKCS#12
     */
    public byte[] toPkcs12Bytes(
      final String password)
      throws IOException, ParseException, SecSignerCheckException, SecSignerException
      {
        final byte[] pwd =
          passwordToBytes(password);

        final SecureRandomSource random =
          new SecureRandomSource(new SecureRandom());

        // Used for each certificate's encryption. Keys and the MAC use 2048 iterations.
        final int iterationCount = 2;

        final Sequence pfx =
          new Sequence(true); // prevent optimizing
        pfx.addElement(
          new AsnInteger(
            new BigInteger("3"))); // PFX version: 3

        // SafeContents
        final Sequence outerSafeContents =
          new Sequence(true); // prevent optimizing

        // add all certificates
        for(final X509Cert cert : allCertificates()) {

          // find the correct usage flag for the certificate
          String certUsage = null;
          final X509Cert certRef = cert;
          // A certificate that heads several chains gets the first label in the order sig, auth,
          // encr. Certificates heading no chain get no bag attributes.
          if (null != signatureChains &&
            signatureChains.length > 0 &&
            signatureChains[0] == certRef) {
              certUsage = "sig";
          } else if (null != authChains &&
            authChains.length > 0 &&
            authChains[0] == certRef) {
              certUsage = "auth";
          } else if (null != encryptionChains &&
            encryptionChains.length > 0 &&
            encryptionChains[0] == certRef) {
              certUsage = "encr";
          }

          final Sequence certType =
            new Sequence(true); // prevent optimizing
          certType.addElement(
            ObjectIdentifier.fromDer(
              ObjectIdentifier.OID_1_2_840_113549_1_9_22_1)); // X509Certificate
          certType.addElement(
            new DERTaggedObject(
              new OctetString(
                cert.getEncoded()), 0, false));

          final Sequence safeBag =
            new Sequence(true); // prevent optimizing:
          safeBag.addElement(
            ObjectIdentifier.fromDer(
              ObjectIdentifier.OID_1_2_840_113549_1_12_10_1_3)); // CertBag
          safeBag.addElement(
            new DERTaggedObject(
              certType, 0, false));

          if (null != certUsage) {
            safeBag.addElement(
              createBagAttributes(certUsage));
          }

          final Sequence safeContents =
            new Sequence(true); // prevent optimizing
          safeContents.addElement(safeBag);

          // Each certificate gets its own fresh 8-byte salt and its own encryptedData ContentInfo.
          final byte[] certContentSalt = new byte[8];
          random.nextBytes(certContentSalt);

          final PasswordEncryptedContent
            encrSafeContents =
              new PasswordEncryptedContent(
                pwd, safeContents.getEncoded(),
                certContentSalt, iterationCount);

          final ContentInfo encryptedSafeBags =
            new ContentInfo(
              ObjectIdentifier.fromDer(
                ObjectIdentifier.OID_1_2_840_113549_1_7_6), // encryptedData
              encrSafeContents);

          outerSafeContents.addElement(
            encryptedSafeBags);

        }

        // add the private keys
        final TreeSet<KeyFilter> allKeyStores =
          new TreeSet<>();
        if (null != this.signatureEntry) {
            allKeyStores.add(this.signatureEntry);
        }
        if (null != this.authEntry) {
            allKeyStores.add(this.authEntry);
        }
        if (null != this.encryptionEntry) {
            allKeyStores.add(this.encryptionEntry);
        }

        // add all keys 
        for (final Iterator<KeyFilter> iStore = allKeyStores.iterator();
          iStore.hasNext(); ) {
            final KeyFilter store = iStore.next();

            // find the correct usage flag for the key
            String keyUsage = null;
            // A filter serving several usages is labelled only by the first match, in the same
            // order as the certificates. This lets equal labels pair a key with its certificate.
            if (null != this.signatureEntry&&
              this.signatureEntry == store) {
                keyUsage = "sig";
            } else if (null != authEntry&&
              authEntry == store) {
                keyUsage = "auth";
            } else if (null != encryptionEntry&&
              encryptionEntry == store) {
                keyUsage = "encr";
            }

            final byte[] encrKeysSalt = new byte[8];
            random.nextBytes(encrKeysSalt);
            final byte[] encrPrivateKeyInfoBytes =
              PrivateKeyInfoCrypto.encryptKeyInfo(
                store, password, encrKeysSalt, 2048);

            // The encrypted key info is parsed back to ASN.1 so it can be nested inside the bag.
            final Sequence encrPrivateKeyInfo =
              (Sequence)DerParser.parseDer(
                encrPrivateKeyInfoBytes);

            final Sequence safeBag =
              new Sequence(true); // prevent optimizing
            safeBag.addElement(
              ObjectIdentifier.fromDer(
                ObjectIdentifier.OID_1_2_840_113549_1_12_10_1_2)); // pkcs8ShroudedKeyBag
            safeBag.addElement(
              new DERTaggedObject(
                encrPrivateKeyInfo, 0, false));

            if(null != keyUsage) {
              safeBag.addElement(
                createBagAttributes(keyUsage));

            }

            final Sequence safeContents =
              new Sequence(true); // prevent optimizing
            safeContents.addElement(safeBag);

            // the shrouded key bags are stored as plain data
            outerSafeContents.addElement(
              new ContentInfo(
                ObjectIdentifier.fromDer(
                  ObjectIdentifier.PKCS7_DATA),
                new OctetString(
                  safeContents.getEncoded())));

        } // end loop over all keys

        // Encoded once: these exact bytes become the authSafe content and the MAC input, so
        // nothing may change them afterwards.
        final byte[] outerSafeContentsBytes =
          outerSafeContents.getEncoded();

        pfx.addElement(
          new ContentInfo(
            ObjectIdentifier.fromDer(
              ObjectIdentifier.PKCS7_DATA),
            new OctetString(
              outerSafeContentsBytes)));

        // MacData
        final Sequence macData =
          new Sequence(true); // prevent optimizing
        // The final MacData order must be DigestInfo, salt, iterations, because the parser reads
        // elements 0, 1 and 2 by position.
        pfx.addElement(macData);

        // DigestInfo
        final Sequence macInfo =
          new Sequence(true); // prevent optimizing
        macData.addElement(macInfo);

        // HashAlgorithm: algorithm OID and NULL parameters
        final Sequence digestInfo =
          new Sequence(true); // prevent optimizing
        macInfo.addElement(digestInfo);
        // The OID written here must name the digest used for key derivation and HMAC. The parser
        // resolves its HMAC from this OID.
        final HashAlgorithm digest = new DigestCalculator();
        digestInfo.addElement(
          digest.getOid());
        digestInfo.addElement(AsnNull.INSTANCE);

        int macIterations = 2048;

        final byte[] macSalt = new byte[
          8]; // 64 bit
        random.nextBytes(macSalt);
        macData.addElement(new OctetString(macSalt));

        byte[] macKey =
          deriveKey(
            pwd, (byte)3, macSalt, macIterations,
            digest, digest.getDigestLength());

        final byte[] authSafeContentBytes =
          outerSafeContentsBytes;

        final Hmac macCalculator =
          new Hmac(digest);
        final byte[] calculatedMac =
          macCalculator.calculate(
            authSafeContentBytes, macKey);
        macInfo.addElement(
          new OctetString(calculatedMac));

        // Written explicitly. If it were omitted, a reader would assume 1 iteration and compute a
        // different MAC.
        macData.addElement(
          new AsnInteger(
            BigInteger.valueOf(
              macIterations)));

        return pfx.getEncoded();
    }

    /**
     * Creates bag attributes for a bag entry.
     *
     * @param localKeyId the usage label, stored as friendly name
     *        and as local key identifier
     *
     * @return the required bag attributes
     */
    private static CmsAttributeSet
      createBagAttributes(
      final String localKeyId) {
        // The label is stored both as friendlyName (BMP string) and as localKeyId (UTF-8 bytes).
        // For example, "sig" marks both the signature certificate bag and its key bag.
        final CmsAttributeSet bagAttributes =
          new CmsAttributeSet();

        final Sequence bagAtrSet1 =
          new Sequence(false);
        bagAtrSet1.addElement(
          new AsnBmpString(localKeyId));
        bagAttributes.add(
          new CmsAttribute(
            ObjectIdentifier.fromDer(
              ObjectIdentifier.OID_1_2_840_113549_1_9_20),
            bagAtrSet1));

        final Sequence bagAtrSet2 =
          new Sequence(false);
        bagAtrSet2.addElement(
          new OctetString(
            localKeyId.getBytes(StandardCharsets.UTF_8)));
        bagAttributes.add(
          new CmsAttribute(
            ObjectIdentifier.fromDer(
              ObjectIdentifier.OID_1_2_840_113549_1_9_21),
              bagAtrSet2));

        return bagAttributes;
    }

  /**
   * Derives a MAC or a PBE key from a PKCS#12 password.
   * The salt, count, password, and an ID are used.
   *
   * <p>ID 3 selects key material for a MAC.</p>
   *
   * @param pwdBytes password bytes
   * @param idx index for key selection
   * @param salt salt bytes
   * @param count iteration count
   * @param digest digest object to use
   * @param n length of the key to derive
   * @return key material
   */
  public static byte[] deriveKey(
    final byte[] pwdBytes, final byte idx,
    final byte[] salt, final int count,
    final HashAlgorithm digest, final int n) {

    // block size of the digest in bytes
    final int cBytes =
      digest instanceof Sha384Digest || digest instanceof Sha512Digest ? 1024 / 8 : 512 / 8;

    // D: the diversifier, one block filled with the ID
    final byte[] diversifierD = new byte[
      cBytes];
    // D is one block with every byte set to the ID, e.g. 64 bytes of 3 for a SHA-256 MAC key.
    Arrays.fill(
      diversifierD, idx);

    // I: salt and password, each repeated to a multiple of the block size
    final byte[] useSalt = repeatToMultiple(salt, cBytes);
    final byte[] usePwd = repeatToMultiple(pwdBytes, cBytes);
    final byte[] dsPwd = new byte[useSalt.length + usePwd.length];

    System.arraycopy(
      useSalt, 0, dsPwd, 0, useSalt.length);

    System.arraycopy(
      usePwd, 0, dsPwd, useSalt.length, usePwd.length);

    final int maxLen = digest.getDigestLength();
    // This is the number of digest outputs needed, rounded up: n=20 with maxLen=32 gives 1, and
    // n=40 gives 2.
    final int c = (n - 1) / maxLen + 1;

    // number of blocks in I
    final int iP =
      (usePwd.length < 1 ? 0 : (usePwd.length - 1) / cBytes + 1) +
      (useSalt.length < 1 ? 0 : (useSalt.length - 1) / cBytes + 1);

    // each result is at maxLen size and will be concatenated
    // to the result later. There are c results.
    final byte[][] tByteArrays = new byte[
      c][];
    // iP counts the blocks in I. For example, an 8-byte salt and 6 password bytes with a 64-byte
    // block give 1+1=2.
    for(int i = 0; i < c; ++i) {

      byte[] a = new byte[diversifierD.length + dsPwd.length];
      System.arraycopy(diversifierD, 0, a, 0, diversifierD.length);
      System.arraycopy(dsPwd, 0, a, diversifierD.length, dsPwd.length);

      // repeat for the number of iterations:
      // A = H^count( D | I )
      for(int itCnt = 0; itCnt < count; ++itCnt) {

        // count must be at least 1. With 0, A stays the unhashed D|I, longer than maxLen.
        digest.update(a);
        a = digest.doFinal();
        digest.reset();

      }

      tByteArrays[i] = a;

      // B: A repeated to one block
      byte[] tBIndexed = new byte[cBytes];
      // B cycles A to fill one block, e.g. a 32-byte A is used twice for 64 bytes.
      for(int b = 0, j = 0; b < cBytes; ++b) {
        tBIndexed[b] = a[j++];
        if((j) == a.length) {
          j = 0;
        }
      }

      // each block of I becomes (I_j + B + 1) mod 2^(8 * cBytes)
      for(int svi = 0; svi < iP; ++svi) {

        final byte[] shortLivedSvi = new byte[cBytes];

        System.arraycopy(dsPwd, svi * cBytes, shortLivedSvi, 0, shortLivedSvi.length);
        final BigInteger secLongTupleNumPart1 = new BigInteger(1, shortLivedSvi);

        // View B as a number.
        final BigInteger secLongTupleNum2 = new BigInteger(1, tBIndexed);
        // Each block becomes I_j + B + 1 as unsigned numbers.
        final BigInteger newSecLongTuple1 = secLongTupleNumPart1.add(secLongTupleNum2).add(BigInteger.ONE);

        // the sum may be longer or shorter than one block
        final byte[] newSecLongTupleArr1 = newSecLongTuple1.toByteArray();

        // toByteArray may add a sign byte or a carry byte, e.g. 65 bytes for a 64-byte block. Only
        // the lowest cBytes are kept, which is the sum modulo 2^(8*cBytes). A shorter result is
        // copied right-aligned.
        final int newLen1 = Math.min(newSecLongTupleArr1.length, cBytes);

        // keep only the lowest cBytes bytes, right aligned in the block
        System.arraycopy(newSecLongTupleArr1,
          Math.max(0, newSecLongTupleArr1.length - cBytes),
          dsPwd,
          svi * cBytes + (cBytes - newLen1),
          newLen1);

      }
    }

    // join all arrays into the desired length
    final byte ret[] = new byte[n];
    // Concatenates A_1..A_c and truncates to n: n=40 with maxLen=32 takes all 32 bytes of A_1,
    // then 8 of A_2.
    for(int j = 0, i = 0, b; i < n; ++i) {
      ret[i] = tByteArrays[j][b = (i % maxLen)];
      if((b + 1) == maxLen) {
        ++j;
      }
    }

    return ret;
  }

  /**
   * Converts a password from a string to a BMP string byte array.
   * Adds 2 zero NUL bytes at the end.
   *
   * @param password the password
   * @return null-terminated array of bytes
   */
  public static byte[] passwordToBytes(final String password)
    throws IOException {

    final byte[] content =
      new AsnBmpString(password).getContent();
    // The two extra bytes stay zero and form the BMP NUL terminator. For example, "ab" gives 4
    // content bytes plus 2, so 6.
    final byte[] bytes = new byte[content.length + 2];

    System.arraycopy(content, 0, bytes, 0, content.length);

    return bytes;
  }

  private static byte[] repeatToMultiple(
    byte[] saltOrPwdBytes,
    int cBytes) {
        
    // Null is treated as empty. Empty input yields a zero-length result.
    if(saltOrPwdBytes == null) {
      saltOrPwdBytes = new byte[0];
    }
    // Rounds up to whole blocks: 8 bytes with cBytes=64 give 64 bytes (the salt 8 times), and 70
    // bytes give 128.
    final int newLen =
      saltOrPwdBytes.length <= 0 ? 0 :
      cBytes * ((saltOrPwdBytes.length - 1) / cBytes + 1);

    final byte[] dsPwd = new byte[
      newLen];

    for(int i = 0, j = 0; i < newLen; ++i) {
      dsPwd[i] = saltOrPwdBytes[j++];
      if(j == saltOrPwdBytes.length) {
        j = 0;
      }
    }

    return dsPwd;
  }

  /**
     * @return the signatureChains
     */
    public X509Cert[] getSignatureChains() {
        return signatureChains;
    }

    /**
     * @return the authChains
     */
    public X509Cert[] getAuthChains() {
        return authChains;
    }

    /**
     * @return the encryptionChains
     */
    public X509Cert[] getEncryptionChains() {
        return encryptionChains;
    }

    /**
     * @return the signatureEntry
     */
    public KeyFilter getSignatureEntry() {
        return signatureEntry;
    }

    /**
     * @return the authEntry
     */
    public KeyFilter getAuthEntry() {
        return authEntry;
    }

    /**
     * @return the encryptionEntry
     */
    public KeyFilter getEncryptionEntry() {
        return encryptionEntry;
    }
}
