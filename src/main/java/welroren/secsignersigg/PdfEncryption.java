/*
 * Reads a PDF standard-security encryption dictionary, checks a supplied password against its O
 * and U values, derives the document key, and then encrypts or decrypts individual strings and
 * streams with that key. The constructor runs readEncryptionDictionary, which fills the shared
 * fields (revision, version, permissions, key length, crypt filter names, Identity flags, AES
 * flag, random IV) and either sets encryptionKey or throws. The owner password is tried before the
 * user password, and both routes end in computeEncryptionKey: MD5 and RC4 for revisions 2 to 4,
 * SHA-2 and AES for revisions 5 and 6. decrypt, decryptString and encryptString all go through
 * cryptData, so they rely on that key being set first. getImageFilters, escapeString and
 * escapeBytes are static helpers that use no instance state.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Each instance holds the state for one document, built once in the constructor; every later crypt
 * call reads the same key, IV and filter flags.
 */
public class PdfEncryption
{
    /**
     * O value.
     */
    private byte[] ownerHash;

    /**
     * U value.
     */
    private byte[] userHash;

    /**
     * OE value.
     */
    private byte[] ownerKeyEncrypted;

    /**
     * UE value.
     */
    private byte[] userKeyEncrypted;

    /**
     * P value.
     */
    private int permissions;

    /**
     * Revision R of the standard security handler.
     */
    private int revision;

    /**
     * Encryption algorithm version (V value).
     */
    private int version;

    /**
     * Document ID value.
     */
    private byte[] fileId;

    /**
     * The computed encryption key.
     */
    private byte[] encryptionKey;

    /**
     * RC4 or AES key length in bytes.
     */
    private int keyLength;

    /**
     * Whether to encrypt metadata.
     */
    private boolean encryptMetadata = true;

    /**
     * Whether PDF uses AES encryption.
     */
    private boolean aesEncryption;

    /**
     * Whether the PDF is encrypted.
     */
    private boolean encryptionEnabled;

    /**
     * Pdf CF dictionary.
     */
    private PdfDictionary cryptFilters;

    /**
     * Pdf CF dictionary for strings.
     */
    private PdfDictionary stringCryptFilter;

    /**
     * Pdf CF dictionary for streams.
     */
    private PdfDictionary streamCryptFilter;

    /**
     * Pdf StrF dict value for strings.
     */
    private PdfName stringFilterName;

    /**
     * Pdf StmF dict value for streams.
     */
    private PdfName streamFilterName;

    /**
     * Whether identity streams is true or false.
     */
    private boolean identityStreams;

    /**
     * Whether identity strings is true or false.
     */
    private boolean identityStrings;

    /**
     * byte padding for encryption key derivation.
     */
    private final static byte[] PADDING =
    {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4E,
        (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08, (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68,
        (byte)0x3E, (byte)0x80, (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
    };

    /**
     * salt value appended to the MD5 object key derivation for AES.
     */
    private final static byte[] AES_SALT =
    {
        (byte)0x73, (byte)0x41, (byte)0x6c, (byte)0x54
    };

    /**
     * List of hash algorithms to use in revision 6 hashing.
     */
    private final static String[] HASH_ALGORITHMS =
    {
        "SHA256", "SHA384", "SHA512"
    };

    /**
     * Random initialization vector used when encrypting.
     */
    private byte[] iv;

    /**
     * Creates a new instance of encryption with the given PdfDocument.
     */
    public PdfEncryption(PdfDocumentBase doc, PdfDictionary dict, String password) throws ParseException, PdfException
    {
        // All parsing and password checking happens here, so a wrong password or a malformed
        // dictionary surfaces as an exception from the constructor rather than from a later
        // decrypt call.
        readEncryptionDictionary(doc, dict, password);
    }

    /**
     * Returns the Filter entry as a list: a single name gives a one-element list, an array gives
     * its entries in order, and an absent entry gives an empty list. Any other object type is
     * rejected with a ParseException at offset 0, and array entries are cast directly to PdfName.
     */
    public static @NotNull List<PdfName> getImageFilters(PdfDictionary imageObject) throws ParseException
    {
        List<PdfName> filterNames = new ArrayList<>();
        PdfObject filtersObject = imageObject.resolveEntry("Filter");

        if (filtersObject != null)
        {
            if (filtersObject instanceof PdfName)
            {
                filterNames.add((PdfName)filtersObject);
            }
            else if (filtersObject instanceof PdfArray)
            {
                PdfArray filtersArray = (PdfArray)filtersObject;

                for (int i = 0; i < filtersArray.size(); i++)
                {
                    filterNames.add((PdfName)filtersArray.get(i));
                }
            }
            else
            {
                throw new ParseException("Filter of PDF object is of type " + PdfObjectBase.toPdfString(filtersObject), 0);
            }
        }

        // This log line runs for every outcome, including a null value when there is no Filter
        // entry.
        Logger.logTrace("Image data found using filter: " + filtersObject);
        return filterNames;
    }

    /**
     * Clears the key and dictionary values before a new read; -1 marks R, P and V as not yet read,
     * and keyLength falls back to 5 bytes (40 bits). Filter names, Identity flags and the AES flag
     * are not touched here and are assigned later in readEncryptionDictionary.
     */
    private void reset()
    {
        // Reset
        encryptionEnabled = true;
        keyLength = 5; // Key length in bytes (i.e. key length = 5 => 40bit)

        encryptionKey = null;
        ownerHash = null;
        userHash = null;
        ownerKeyEncrypted = null;
        userKeyEncrypted = null;
        permissions = -1;
        revision = -1;
        version = -1;
    }

    /**
     * Works in this order: read the file ID, check Filter, read EncryptMetadata, R, P, V and
     * Length, pick crypt filters for V 4 and 5, read O and U (plus OE and UE for R 5 and 6), then
     * test the password as owner and then as user. The order matters because the password checks
     * use fileId, keyLength and encryptMetadata set earlier. On success encryptionKey is non-null;
     * otherwise a PdfException with code 1000 is thrown.
     */
    private void readEncryptionDictionary(PdfDocumentBase doc, PdfDictionary dict, String password) throws ParseException, PdfException
    {
        // A null dictionary means the document is not encrypted, and cryptData then returns every
        // input unchanged.
        if (dict == null)
        {
            // no encryption
            encryptionEnabled = false;
            return;
        }

        reset();

        // Document ID (FileID)
        fileId = doc.getFileIdFirst();

        // An empty ID keeps key derivation working: fileId is hashed into the revision 2 to 4
        // keys, and an empty array adds nothing to the digest.
        if (fileId == null)
        {
            // Create empty file identifier
            fileId = new byte[0];
        }

        PdfObjectBase filterObject = dict.getEntry("Filter");

        // Only the type of Filter is checked; its name is not compared with any handler name.
        if (!(filterObject instanceof PdfName))
        {
            throw new ParseException("Cannot read encryption object. Filter name is not of type PDFName : " + filterObject + "'", 0);
        }

        // Defaults to true if not set
        this.encryptMetadata = true;

        Object encryptMetadata = dict.resolveEntry("EncryptMetadata");

        if (encryptMetadata != null)
        {
            this.encryptMetadata = ((PdfBoolean)encryptMetadata).value;
        }

        // R and P are required because both feed every key derivation: R selects the algorithm,
        // and P is hashed into the revision 2 to 4 key.
        if (!dict.hasEntry("R"))
        {
            throw new PdfException("R entry is missing in encryption dictionary.", 2000);
        }

        if (!dict.hasEntry("P"))
        {
            throw new PdfException("P entry is missing in encryption dictionary.", 2000);
        }

        // Get PDF standard revision
        this.revision = ((PdfNumber)dict.getEntry("R")).intValue();
        // Get permissions defined in P
        this.permissions = ((PdfNumber)dict.getEntry("P")).intValue();
        // Default version
        this.version = 1;

        // Override default version number if there is a V entry in the dict
        PdfInteger dictVersion = (PdfInteger)dict.getEntry("V");

        // Without a V entry the version stays 1, which forces the 40-bit key below. V and Length
        // are cast to PdfInteger, while R and P are read as PdfNumber.
        if (dictVersion != null)
        {
            this.version = dictVersion.intValue();
        }

        PdfInteger length = (PdfInteger)dict.getEntry("Length");

        // The 5-byte default applies whenever Length is absent; for example, a V 2 dictionary
        // without Length keeps a 40-bit key.
        this.keyLength = 5;

        if (version == 4)
        {
            Logger.logTrace("Using AESV2 - AES 128bit");
        }
        else if (version == 5)
        {
            Logger.logTrace("Using AESV3 - AES 256bit " + (revision == 6 ? "Galois Counter Mode" : "Cipher Block Chain"));
        }

        if (version == 1)
        {
            keyLength = 5; // 40 bit of all revisions
        }
        else if (length != null)
        {
            // Length is given in bits: 128 becomes 16 bytes and 40 becomes 5, and integer division
            // drops any remainder.
            this.keyLength = length.intValue() / 8; // value / 8 -> byte length
        }

        // A fresh random 16-byte IV is drawn per instance and reused by every AES encrypt call on
        // it; the decryption paths never read this field.
        iv = new byte[16];
        new SecureRandom().nextBytes(iv);

        // V2 (RC4) stays the algorithm unless a V 4 or 5 stream crypt filter names another CFM.
        String algorithm = "V2";

        if (version == 4 || version == 5)
        {
            // For V 4 and 5 the CF, StmF and StrF entries are used without null checks, so these
            // versions require them.
            cryptFilters = (PdfDictionary)dict.resolveEntry("CF");

            Logger.logInfo("Using CryptFilter: " + cryptFilters.toString());

            streamFilterName = (PdfName)dict.getEntry("StmF");
            stringFilterName = (PdfName)dict.getEntry("StrF");

            // Each filter is looked up by the name given in StrF or StmF, and a missing entry
            // falls back to the entry named StdCF.
            stringCryptFilter = (PdfDictionary)cryptFilters.resolveEntry(stringFilterName.getName());

            if (stringCryptFilter == null)
            {
                stringCryptFilter = (PdfDictionary)cryptFilters.resolveEntry("StdCF");
            }

            streamCryptFilter = (PdfDictionary)cryptFilters.resolveEntry(streamFilterName.getName());

            if (streamCryptFilter == null)
            {
                streamCryptFilter = (PdfDictionary)cryptFilters.resolveEntry("StdCF");
            }

            if (streamCryptFilter != null)
            {
                // Only the stream filter's CFM decides the algorithm; the string filter's CFM is
                // not read, so strings and streams share one cipher.
                algorithm = ((PdfName)streamCryptFilter.getEntry("CFM")).getName();
            }

            // An Identity filter name makes cryptData return that kind of data unchanged.
            identityStreams = streamFilterName.isType("Identity");
            identityStrings = stringFilterName.isType("Identity");
        }

        // AES is used if the crypt filter method starts with AES
        aesEncryption = algorithm.startsWith("AES");

        Logger.logInfo("Using encryption algorithm version " + version + " " + (algorithm.startsWith("AES") ? "AES" : "RC4") + " '" + algorithm + "'" +
            " in revision " + revision + " and P " + permissions + " with key length of " + keyLength + " bytes.");

        Logger.logInfo("Permissions for document: " + Integer.toBinaryString(permissions));

        // O and U may be literal or hex strings; both are read through getBytes, and any other
        // type is rejected with a PdfException.
        PdfObjectBase oEntry = dict.getEntry("O");

        if (oEntry instanceof PdfString)
        {
            ownerHash = ((PdfString)oEntry).getBytes();
        }
        else if (oEntry instanceof PdfHexString)
        {
            ownerHash = ((PdfTextObject)oEntry).getBytes();
        }
        else
        {
            throw new PdfException("Unknown object for O: " + PdfObjectBase.toPdfString(oEntry), 2000);
        }

        PdfObjectBase uEntry = dict.getEntry("U");

        if (uEntry instanceof PdfString)
        {
            userHash = ((PdfString)uEntry).getBytes();
        }
        else if (uEntry instanceof PdfHexString)
        {
            userHash = ((PdfTextObject)uEntry).getBytes();
        }
        else
        {
            throw new PdfException("Unknown object for O: " + PdfObjectBase.toPdfString(uEntry), 2000);
        }

        // Revisions 2 to 4 take the password bytes as ISO-8859-1, while 5 and 6 switch to UTF-8
        // below.
        Charset pwEncoding = StandardCharsets.ISO_8859_1;

        if (revision == 5 || revision == 6)
        {
            pwEncoding = StandardCharsets.UTF_8;
            // Some special handling of values for revision 5 or 6
            try
            {
                // The SHA-2 checks read offsets 0 to 47 of O and U (a 32-byte hash, an 8-byte
                // validation salt and an 8-byte key salt), which is why both pass through
                // getFixedLength with 48 here.
                ownerHash = ArrayUtils.getFixedLength(ownerHash, 48, false);
            }
            catch (IOException ex)
            {
                throw new ParseException("Cannot get fixed length array of O object: " + ex.getMessage(), 0);
            }

            // Validation hash for the user password
            try
            {
                userHash = ArrayUtils.getFixedLength(userHash, 48, false);
            }
            catch (IOException ex)
            {
                throw new ParseException("Cannot get fixed length array of O object: " + ex.getMessage(), 0);
            }

            // OE and UE hold the file key encrypted under a key derived from the owner or the user
            // password; computeEncryptionKey decrypts one of them with AES.
            PdfObjectBase oeEntry = dict.getEntry("OE");

            if (oeEntry instanceof PdfString)
            {
                ownerKeyEncrypted = ((PdfString)oeEntry).getBytes();
            }
            else if (oeEntry instanceof PdfHexString)
            {
                ownerKeyEncrypted = ((PdfTextObject)oeEntry).getBytes();
            }
            else
            {
                throw new ParseException("Unknown object for OE: " + PdfObjectBase.toPdfString(oeEntry), 0);
            }

            PdfObjectBase ueEntry = dict.getEntry("UE");

            if (ueEntry instanceof PdfString)
            {
                userKeyEncrypted = ((PdfString)ueEntry).getBytes();
            }
            else if (ueEntry instanceof PdfHexString)
            {
                userKeyEncrypted = ((PdfTextObject)ueEntry).getBytes();
            }
            else
            {
                throw new ParseException("Unknown object for UE: " + PdfObjectBase.toPdfString(ueEntry), 0);
            }
        }

        // A null or empty password becomes an empty array, which padPassword turns into the plain
        // padding table for revisions 2 to 4, so an empty user password can still match.
        byte[] passw = new byte[0];

        if (!StringUtil.isNullOrEmpty(password))
        {
            passw = password.getBytes(pwEncoding);
        }

        if (revision == 6 && StringUtil.isNotEmpty(password))
        {
        }

        //setup the key
        try
        {
            // The owner check comes first; if it matches, the key is taken by the owner route even
            // when the same bytes would also pass as the user password.
            if (checkOwnerPassword(revision, ownerHash, userHash, passw, permissions, keyLength, this.encryptMetadata))
            {
                Logger.logTrace("Found owner password in PDF objects");

                byte[] computedKey;

                // For R 5 and 6 the owner password itself goes into computeEncryptionKey, which
                // hashes it with the O key salt and decrypts OE. For R 2 to 4, deriveOwnerKey
                // first recovers the user password from O, and the key is then computed from that.
                if (revision == 5 || revision == 6)
                {
                    computedKey = passw.clone();
                }
                else
                {
                    computedKey = deriveOwnerKey(passw, ownerHash, revision, keyLength);
                }

                encryptionKey = computeEncryptionKey(computedKey, ownerHash, userHash, ownerKeyEncrypted, userKeyEncrypted, revision, permissions, keyLength, this.encryptMetadata,
                    true);
            }
            else if (checkUserPassword(revision, ownerHash, userHash, passw, permissions, keyLength, this.encryptMetadata))
            {
                Logger.logTrace("Found user password in PDF objects");
                // user key generation
                encryptionKey = computeEncryptionKey(passw, ownerHash, userHash, ownerKeyEncrypted, userKeyEncrypted, revision, permissions, keyLength, this.encryptMetadata, false);
            }
        }
        catch (ParseException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            Logger.logExceptionWithMessage(ex, "Cannot verify encryption key nor user or owner password: " + ex.getMessage());
            throw new ParseException("Cannot verify encryption key nor user or owner password: " + ex.getMessage(), 2);
        }

        // Reached when neither password check matched, so no key was computed.
        if (encryptionKey == null)
        {
            throw new PdfException("Cannot decrypt PDF document: the password is incorrect or user password is missing", 1000);
        }

        if (!(revision == 6) && revision == 5)
        {
        }
    }

    /**
     * PDF version uses MetaData encryption.
     *
     * @return {@code boolean} true if used else false.
     */
    public boolean isEncryptMetadata()
    {
        // Holds the EncryptMetadata value as read, which is true when the entry is absent.
        return encryptMetadata;
    }

    // Decryption

    /**
     * Decrypt data.
     *
     * @param data Data to decrypt.
     * @param objectNumber Number of the object.
     * @param generation Generation number of the object.
     *
     * @return Decrypted data.
     *
     * @throws ParseException If decryption failed.
     */
    public final byte[] decrypt(byte[] data, int objectNumber, int generation) throws ParseException
    {
        // The data is treated as a stream: isString is false, so the stream Identity flag applies.
        return cryptData(data, objectNumber, generation, false, false);
    }

    /**
     * Decrypt data.
     *
     * @param data Data to decrypt.
     * @param objectNumber Number of the object.
     * @param generation Generation number of the object.
     * @param isString if the data is a String
     *
     * @return Decrypted data.
     *
     * @throws ParseException If decryption failed.
     */
    public final byte[] decryptString(byte[] data, int objectNumber, int generation, boolean isString) throws ParseException
    {
        // isString decides whether the string or the stream Identity flag applies.
        return cryptData(data, objectNumber, generation, isString, false);
    }

    /**
     * Checks run in order: disabled encryption, null data and Identity filters return the input
     * untouched; a 32-byte AES key uses the file key directly; otherwise a per-object key is built
     * from the file key, object number and generation, and is used with AES-128 or RC4. The
     * encrypt flag only matters on the AES paths, because the RC4 transform is the same in both
     * directions.
     */
    private final byte[] cryptData(byte[] data, int objectNumber, int generation, boolean isString, boolean encrypt) throws ParseException
    {
        if (!encryptionEnabled)
        {
            return data;
        }

        if (data == null)
        {
            return data;
        }

        if (isString && this.identityStrings)
        {
            return data;
        }

        // Identity streams return stream data unchanged; strings follow the string filter.
        if (!isString && this.identityStreams)
        {
            return data;
        }

        // In this branch the file key is used directly and no per-object key is derived.
        if (aesEncryption && encryptionKey.length == 32)
        {
            try
            {
                // Revision 6 uses the JCE cipher with PKCS5 padding; encryption uses the instance
                // IV.
                if (revision == 6)
                {
                    // Cipher object for AES encryption
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    // Key spec for AES encryption
                    SecretKeySpec keySpec = new SecretKeySpec(encryptionKey, "AES");

                    int ivOff = 0;
                    int dataLength = data.length;

                    if (encrypt)
                    {
                        // Revision 6
                        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
                    }
                    else
                    {
                        // Revision 6: the IV precedes the encrypted data
                        byte[] iv = new byte[16];

                        // On decryption the first 16 bytes are the IV: for 48 bytes of input,
                        // bytes 0 to 15 are the IV and bytes 16 to 47 are deciphered. Input of 16
                        // bytes or fewer keeps a zero-filled IV and is deciphered whole.
                        if (data.length > iv.length)
                        {
                            System.arraycopy(data, 0, iv, 0, iv.length);
                            ivOff += iv.length;
                            dataLength -= ivOff;
                        }

                        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                    }

                    // Input stream of the data
                    ByteArrayInputStream bis = new ByteArrayInputStream(data, ivOff, dataLength);
                    // The cipher runs as readBytes drains the stream, so the result holds the
                    // complete transformed data.
                    CipherInputStream cipherInput = new CipherInputStream(bis, cipher);
                    byte[] plainData = StreamUtils.readBytes(cipherInput);

                    cipherInput.close();

                    return plainData;
                }
                else
                {
                    // For other 32-byte AES keys, encryption goes through aesCbcEncrypt with the
                    // instance IV, and decryption goes through aesStreamEncrypt.
                    if (encrypt)
                    {
                        return aesCbcEncrypt(encryptionKey, iv, data);
                    }
                    else
                    {
                        return aesStreamEncrypt(encryptionKey, true, data);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure becomes a ParseException with offset 1, and the message includes the
                // CF dictionary for context.
                Logger.logException(e);
                throw new ParseException("Cannot encrypt/decrypt PDF document using AES256 (" + cryptFilters + "): " + e.getMessage(), 1);
            }
        }

        // Negative numbers are only logged; the key is still built from their low bytes.
        boolean validObjectAndGeneration = objectNumber > -1 && generation > -1;

        if (!validObjectAndGeneration)
        {
            Logger.logWarning("Try to encrypt/decrypt data with no obejct number and object generation.");
        }

        // The per-object key input is the file key, then the three low bytes of the object number
        // and the two low bytes of the generation, low byte first. For object 258 and generation
        // 1, the five added bytes are 02 01 00 01 00.
        int key_length = encryptionKey.length;
        // Serialize key to new array
        byte[] extendedKey = new byte[key_length + 5];

        System.arraycopy(encryptionKey, 0, extendedKey, 0, key_length);
        // Add object number
        extendedKey[key_length] = (byte)(objectNumber & 0xff);
        extendedKey[key_length + 1] = (byte)((objectNumber >> 8) & 0xff);
        extendedKey[key_length + 2] = (byte)((objectNumber >> 16) & 0xff);
        // Add object generation number
        extendedKey[key_length + 3] = (byte)(generation & 0xff);
        extendedKey[key_length + 4] = (byte)((generation >> 8) & 0xff);
        // Build the final MD5 key from the serialized one
        MD5Digest md5 = new MD5Digest();

        md5.update(extendedKey);

        // For AES the salt bytes are hashed after the object bytes, so AES and RC4 objects with
        // the same numbers get different keys.
        if (aesEncryption)
        {
            md5.update(AES_SALT);
        }

        byte[] digest2 = md5.doFinal();
        // The key length is the file key length plus 5, capped at the 16-byte MD5 size: a 5-byte
        // file key gives 10 bytes, and a 16-byte key gives 16.
        byte[] resultKey = new byte[Math.min(extendedKey.length, 16)];

        System.arraycopy(digest2, 0, resultKey, 0, resultKey.length);

        // This is the AES-128 path; encryption uses the instance IV, and decryption goes through
        // aesStreamEncrypt.
        if (aesEncryption)
        {
            try
            {
                if (encrypt)
                {
                    return aesCbcEncrypt(resultKey, iv, data);
                }
                else
                {
                    return aesStreamEncrypt(resultKey, true, data);
                }
            }
            catch (Exception e)
            {
                Logger.logException(e);
                throw new ParseException("Cannot encrypt/decrypt PDF document using AES128 (" + cryptFilters + "): " + e.getMessage(), 1);
            }
        }

        // Reached for the V2 algorithm or for any CFM that does not start with AES.
        Rc4Cipher arc4 = new Rc4Cipher(resultKey);

        return arc4.transform(data);
    }

    /**
     * Encrypt data.
     *
     * @param data Data to encrypt.
     * @param objectNumber Number of the object.
     * @param generation Generation number of the object.
     * @param isString if the data is a String
     *
     * @return Encrypted data.
     *
     * @throws ParseException If encryption failed.
     */
    public final byte[] encryptString(byte[] data, int objectNumber, int generation, boolean isString) throws ParseException
    {
        // Takes the same path as decryption, but with encrypt set, which only changes the AES
        // branches.
        return cryptData(data, objectNumber, generation, isString, true);
    }

    /**
     * Escapes special characters of the given text for use in a PDF string.
     *
     * @param text the text to escape
     * @return the escaped string
     */
    public static String escapeString(String text)
    {
        // Null and empty text are returned as given.
        if (StringUtil.isNullOrEmpty(text))
        {
            return text;
        }

        // Every byte of a multi-byte UTF-8 character has the high bit set, so only ASCII
        // characters can match the escapes, and the result decodes back as valid UTF-8.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

        bytes = escapeBytes(bytes, true);

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Builds an escaped copy one byte at a time. A backslash is written before ( and ) when
     * escapeParen is set and before every backslash. Newline, carriage return, tab, backspace and
     * form feed become a backslash plus n, r, t, b or f. For example, the bytes a ( b newline
     * become a \ ( b \ n. A null array throws on bytes.length.
     */
    public static final byte[] escapeBytes(byte[] bytes, boolean escapeParen)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);

        for (byte aByte : bytes)
        {
            // Add backslash for default escape characters.
            if (aByte == (byte)0x29 && escapeParen)
            {
                baos.write((byte)0x5C);
            }
            else if (aByte == (byte)0x28 && escapeParen)
            {
                baos.write((byte)0x5C);
            }
            else if (aByte == (byte)0x5C)
            {
                baos.write((byte)0x5C);
            }

            // Escape control characters.
            switch (aByte)
            {
                case 0x0A:
                {
                    baos.write((byte)0x5C);
                    baos.write('n');
                    break;
                }
                case 0x0D:
                {
                    baos.write((byte)0x5C);
                    baos.write('r');
                    break;
                }
                case 0x09:
                {
                    baos.write((byte)0x5C);
                    baos.write('t');
                    break;
                }
                case 0x08:
                {
                    baos.write((byte)0x5C);
                    baos.write('b');
                    break;
                }
                case 0x0C:
                {
                    baos.write((byte)0x5C);
                    baos.write('f');
                    break;
                }
                default:
                {
                    baos.write(aByte);
                    break;
                }
            }
        }

        return baos.toByteArray();
    }

    /**
     * For R 5 and 6, the password (after truncate to 127) is hashed with the validation salt at O
     * bytes 32 to 39 and the full 48-byte U, and the result must equal O bytes 0 to 31. For R 2 to
     * 4, the owner password decrypts a candidate user password out of O, which then has to pass
     * checkUserPassword.
     */
    private final boolean checkOwnerPassword(final int revision, final byte[] o, final byte[] u, final byte[] ownerPassword, final int permissions, final int keyLength,
        final boolean encryptMetadata) throws ParseException, IOException
    {
        if (revision == 5 || revision == 6)
        {
            // Result array
            byte[] userPasswortAuthKey = ArrayUtils.truncate(ownerPassword, 127);

            // The validation key containing the first 32 bytes
            byte[] validationKey = new byte[32];

            System.arraycopy(o, 0, validationKey, 0, 32);

            // The validation salt containing 33th to 40th byte
            byte[] vSalt = new byte[8];
            System.arraycopy(o, 32, vSalt, 0, 8);

            byte[] finalValidationKey;

            if (revision == 5)
            {
                // Calculate hash of the password as defined in the algorithm
                finalValidationKey = computeSha256Key(userPasswortAuthKey, vSalt, u);
            }
            else
            {
                finalValidationKey = deriveIntermediateKey(userPasswortAuthKey, vSalt, u);
            }

            return Arrays.equals(finalValidationKey, validationKey);
        }
        else
        {
            byte[] userPass = deriveOwnerKey(ownerPassword, o, revision, keyLength);

            return checkUserPassword(revision, o, u, userPass, permissions, keyLength, encryptMetadata);
        }
    }

    /**
     * Uses the MD5 key from computeMd5Key to run RC4 over O: once for R 2, and for R 3 and 4
     * twenty times, with the key bytes XORed with 19, 18 and so on down to 0. The output is the
     * candidate user password. Other revisions get an empty array.
     */
    private static byte[] deriveOwnerKey(final byte[] ownerPassword, final byte[] o, final int revision, final int keyLength)
        throws ParseException
    {
        byte[] mkey = computeMd5Key(ownerPassword, revision, keyLength);

        if (revision == 2)
        {
            Rc4Cipher arc4 = new Rc4Cipher(mkey);

            return arc4.transform(o);
        }
        else if (revision == 3 || revision == 4)
        {
            byte[] userPassw = new byte[o.length];

            System.arraycopy(o, 0, userPassw, 0, o.length);

            byte[] iteratedKey = new byte[mkey.length];

            // Each round starts from a fresh copy of mkey, so the XOR counter is applied to the
            // base key rather than accumulated, and only the first keyLength bytes change.
            for (int i = 19; i >= 0; --i)
            {
                // Iterated keys
                System.arraycopy(mkey, 0, iteratedKey, 0, mkey.length);

                for (int j = 0; j < keyLength; ++j)
                {
                    iteratedKey[j] = (byte)(iteratedKey[j] ^ i);
                }

                Rc4Cipher arc4 = new Rc4Cipher(iteratedKey);

                userPassw = arc4.transform(userPassw);
            }

            return userPassw;
        }

        return new byte[0];
    }

    // Encryption

    /**
     * AES encryption.
     *
     * @param key AES key.
     * @param iv Initialization vector.
     * @param data Data to encrypt.
     *
     * @return Encrypted data stream.
     *
     * @throws IOException If writing the data failed.
     * @throws SecSignerCheckException If the cipher could not be used.
     */
    private static byte[] aesCbcEncrypt(byte[] key, byte[] iv, byte[]... data) throws IOException, SecSignerCheckException
    {
        // All regions are written in order through one EncryptingStream, and the buffer is read
        // only after close.
        CipherKey cipherKey = new CipherKey(key);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(16);

        EncryptingStream as = new EncryptingStream(buffer, cipherKey, iv, true, false);

        for (byte[] region : data)
        {
            as.write(region);
        }

        as.close();

        return buffer.toByteArray();
    }

    /**
     * Writes each region into an AesOutputStream over a memory buffer and ends it with close or
     * finish, as closeResult says; every caller in this class passes true.
     */
    private static byte[] aesStreamEncrypt(byte[] key, boolean closeResult, byte[]... data) throws IOException, SecSignerCheckException
    {
        CipherKey cipherKey = new CipherKey(key);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        AesOutputStream as = new AesOutputStream(buffer, cipherKey, false, false);

        for (byte[] region : data)
        {
            as.write(region);
        }

        if (closeResult)
        {
            as.close();
        }
        else
        {
            as.finish();
        }

        return buffer.toByteArray();
    }

    /**
     * Compute the padded password and MD5 checksum.
     *
     * @param baPassw Password bytes.
     * @param revision Revision of the security handler.
     * @param keyLength Key length in bytes.
     *
     * @return Encryption key.
     *
     * @throws ParseException If the key could not be generated.
     */
    private static byte[] computeMd5Key(final byte[] baPassw, final int revision, final int keyLength) throws ParseException
    {
        // Pads the password to 32 bytes and hashes it with MD5. For R 3 and 4 it rehashes the
        // first keyLength bytes of the digest 50 more times. It then keeps the first keyLength
        // bytes, so keyLength 5 gives a 40-bit RC4 key.
        byte[] usPad = padPassword(baPassw);
        MD5Digest md5 = new MD5Digest();
        md5.update(usPad);
        byte[] mdResult = md5.doFinal();

        // only use as many bytes of the hash as the key consists of.
        try
        {
            // The 50 extra rounds apply only to R 3 and 4; R 2 uses the single digest.
            if (revision == 3 || revision == 4)
            {
                for (int i = 0; i < 50; ++i)
                {
                    MD5Digest msgDigest = new MD5Digest();
                    msgDigest.update(mdResult, 0, keyLength);
                    mdResult = msgDigest.doFinal();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
            throw new ParseException("error during encryption key gerenation: " + ex.getMessage(), 1);
        }

        byte[] result = new byte[keyLength];

        System.arraycopy(mdResult, 0, result, 0, keyLength);

        return result;
    }

    /**
     * Computes SHA-256 over data, then the salt, then U when U is given. The owner checks pass U,
     * and the user checks pass null.
     */
    private static byte[] computeSha256Key(byte[] data, byte[] vSalt, byte[] u)
    {
        Sha256Digest msgDigest = new Sha256Digest();

        // Now combining hash of the password with the validation salt
        msgDigest.update(data);

        msgDigest.update(vSalt);

        if (u != null)
        {
            msgDigest.update(u);
        }

        return msgDigest.doFinal();
    }

    /**
     * The hash input is the password (after truncate to 127), the 8-byte salt and the U value. A U
     * shorter than 48 bytes is rejected, a longer one is cut to 48, and null leaves it out. For
     * example, a 5-byte password with a 48-byte U gives 61 input bytes. Hash failures are rethrown
     * as a ParseException with offset -1000.
     */
    private static byte[] deriveIntermediateKey(byte[] key, byte[] vSalt, byte[] u) throws ParseException, IOException
    {
        byte[] uPassHash;

        if (u == null)
        {
            uPassHash = new byte[0];
        }
        else
        {
            if (u.length < 48)
            {
                throw new ParseException("Cannot read encryption object. U has wrong length of " + u.length + ". Must be 48byte or less.", 12);
            }
            else if (u.length > 48)
            {
                uPassHash = ArrayUtils.truncate(u, 48);
            }
            else
            {
                uPassHash = u.clone();
            }
        }

        byte[] userPassHash = ArrayUtils.truncate(key, 127);

        // password, salt and U value form the input of the iterated hash
        byte[] data = ArrayUtils.concat(userPassHash, vSalt);

        data = ArrayUtils.concat(data, uPassHash);

        try
        {
            return computeIterativeHash(data, userPassHash, uPassHash);
        }
        catch (ParseException | IOException | SecSignerCheckException e)
        {
            throw new ParseException(e.getMessage(), -1000);
        }
    }

    /**
     * K starts as the SHA-256 of the input. Each round builds K1 as 64 copies of the password, K
     * and, if present, the 48-byte U. It encrypts K1 with AES-128-CBC, keyed by K bytes 0 to 15
     * with K bytes 16 to 31 as the IV, then replaces K with the SHA-256, -384 or -512 of the
     * result. The first 32 bytes of the final K are returned.
     */
    private static byte[] computeIterativeHash(byte[] baseHash, byte[] userPassHash, byte[] uPassHash)
        throws IOException, SecSignerCheckException, DetailedParseException
    {
        Sha256Digest sha256 = new Sha256Digest();

        sha256.update(baseHash);

        byte[] k = sha256.doFinal();
        byte[] e = null;

        // At least 64 rounds, continued while the last byte of E exceeds round - 32
        for (int i = 0; i < 64 || (e[e.length - 1] & 0xFF) > i - 32; ++i)
        {
            byte[] k1;

            // The factor 64 keeps K1 a whole number of 16-byte AES blocks, as NoPadding needs,
            // whatever the lengths of the password and of K. K is 32, 48 or 64 bytes, depending on
            // the previous round's hash.
            if (uPassHash == null || uPassHash.length < 48)
            {
                k1 = new byte[64 * (userPassHash.length + k.length)];
            }
            else
            {
                k1 = new byte[64 * (userPassHash.length + k.length + 48)];
            }

            int off = 0;

            for (int j = 0; j < 64; ++j)
            {
                System.arraycopy(userPassHash, 0, k1, off, userPassHash.length);

                off += userPassHash.length;

                System.arraycopy(k, 0, k1, off, k.length);

                off += k.length;

                if (uPassHash != null && uPassHash.length >= 48)
                {
                    System.arraycopy(uPassHash, 0, k1, off, 48);

                    off += 48;
                }
            }

            int keyLength = 16;
            byte[] key = new byte[keyLength];
            System.arraycopy(k, 0, key, 0, keyLength);
            byte[] iv = new byte[keyLength];

            System.arraycopy(k, keyLength, iv, 0, keyLength);

            try
            {
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                SecretKeySpec sks = new SecretKeySpec(key, "AES");

                c.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));

                e = c.doFinal(k1);
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
                // If the JCE cipher fails, the same encryption is done with aesCbcEncrypt using
                // the same key and IV.
                e = aesCbcEncrypt(key, iv, k1);
            }

            byte[] b = new byte[16];
            System.arraycopy(e, 0, b, 0, 16);
            // The first 16 bytes of E, read as an unsigned big-endian number modulo 3, pick the
            // hash: 0 gives SHA-256, 1 gives SHA-384 and 2 gives SHA-512.
            BigInteger bi = new BigInteger(1, b);
            int result = bi.mod(new BigInteger("3")).intValue();
            HashAlgorithm hashAlgo = DigestFactory.forName(HASH_ALGORITHMS[result]);

            hashAlgo.update(e);

            k = hashAlgo.doFinal();
        }

        return ArrayUtils.truncate(k, 32);
    }

    /**
     * Returns whether the given user password is valid.
     *
     * @param revision Revision of the security handler.
     * @param o O value.
     * @param u U value.
     * @param userPassword User password bytes.
     * @param permissions P value.
     * @param keyLength Key length in bytes.
     * @param encryptMetadata Whether metadata is encrypted.
     *
     * @return true if the password matches.
     */
    private final boolean checkUserPassword(final int revision, byte[] o, byte[] u, final byte[] userPassword, final int permissions, final int keyLength,
        final boolean encryptMetadata) throws ParseException, IOException
    {
        // R 2 compares the whole computed U with the stored one. R 3 and 4 compare only the first
        // 16 bytes, since computeExpectedUserHash fills bytes 16 to 31 with padding. R 5 and 6
        // hash the password with the validation salt at U bytes 32 to 39 and compare the result
        // with U bytes 0 to 31. Any other revision throws a ParseException.
        switch (revision)
        {
            case 2:
            case 3:
            case 4:
            {
                byte[] ownerKey = o;
                byte[] userEntry = u;
                byte[] computedKey = computeExpectedUserHash(userPassword, revision, ownerKey, permissions, keyLength, encryptMetadata);

                if (revision == 2)
                {
                    return Arrays.equals(userEntry, computedKey);
                }
                else
                {
                    // Compare ony first 16 bytes of given and computed hash of the user password to validate the password
                    return Arrays.equals(Arrays.copyOf(userEntry, 16), Arrays.copyOf(computedKey, 16));
                }
            }
            case 5:
            case 6:
            {
                // Result array
                byte[] userPasswortAuthKey = ArrayUtils.truncate(userPassword, 127);

                // The validation key containing the first 32 bytes
                byte[] validationKey = new byte[32];

                System.arraycopy(u, 0, validationKey, 0, 32);

                // The validation salt containing 33th to 40th byte
                byte[] vSalt = new byte[8];
                System.arraycopy(u, 32, vSalt, 0, 8);

                byte[] finalValidationKey;

                if (revision == 5)
                {
                    // Calculate hash of the password as defined in the algorithm
                    finalValidationKey = computeSha256Key(userPasswortAuthKey, vSalt, null);
                }
                else
                {
                    finalValidationKey = deriveIntermediateKey(userPasswortAuthKey, vSalt, null);
                }

                return Arrays.equals(finalValidationKey, validationKey);
            }
            default:
            {
                throw new ParseException("Unknown revision R " + revision, 0);
            }
        }
    }

    /**
     * Recomputes the U value that a given user password would produce. It takes the file key from
     * computeEncryptionKey. For R 2 it applies RC4 to the padding table. For R 3 and 4 it takes
     * the MD5 of the padding and the file ID, passes it through 20 RC4 rounds with the key XORed
     * with 0 to 19, and appends the first 16 padding bytes to make 32 bytes. Other revisions give
     * an empty array.
     */
    private final byte[] computeExpectedUserHash(final byte[] userPassword, final int revision, byte[] ownerKey, final int permissions, final int keyLength,
        final boolean encryptMetadata) throws ParseException, IOException
    {
        byte[] key = computeEncryptionKey(userPassword, ownerKey, null, null, null, revision, permissions, keyLength, encryptMetadata, true);

        if (revision == 2)
        {
            Rc4Cipher arc4 = new Rc4Cipher(key);

            return arc4.transform(PADDING);
        }
        else if (revision == 3 || revision == 4)
        {
            MD5Digest md5 = new MD5Digest();

            md5.update(PADDING);
            md5.update(fileId);

            byte[] computedHash = md5.doFinal();
            byte[] iterationKey = new byte[keyLength];

            // Here the counter runs upward from 0 to 19, the reverse of the order in
            // deriveOwnerKey.
            for (int j = 0; j < 20; ++j)
            {
                System.arraycopy(key, 0, iterationKey, 0, iterationKey.length);

                for (int k = 0; k < keyLength; k++)
                {
                    iterationKey[k] = (byte)(iterationKey[k] ^ j);
                }

                Rc4Cipher arc4 = new Rc4Cipher(iterationKey);

                computedHash = arc4.transform(computedHash);
            }

            byte[] result = new byte[32];

            System.arraycopy(computedHash, 0, result, 0, 16);
            System.arraycopy(PADDING, 0, result, 16, 16);

            return result;
        }

        return new byte[0];
    }

    /**
     * Pads or cuts the password to exactly 32 bytes: its own bytes first, then the padding table
     * from its start. A 5-byte password keeps its 5 bytes followed by the first 27 table bytes; an
     * empty one yields the table itself; a 40-byte one is cut to 32.
     */
    private static byte[] padPassword(byte[] ownerPassword)
    {
        int paddingLength = PADDING.length;
        byte[] paddedOwnerPassword = new byte[paddingLength];
        int ownerPassLength = Math.min(paddingLength, ownerPassword.length);

        System.arraycopy(ownerPassword, 0, paddedOwnerPassword, 0, ownerPassLength);
        System.arraycopy(PADDING, 0, paddedOwnerPassword, ownerPassLength, 32 - ownerPassLength);

        return paddedOwnerPassword;
    }

    /**
     * For R 5 and 6, a SHA-2 key is derived from the password and the key salt (O or U bytes 40 to
     * 47) and used with AES-CBC, no padding and a zero IV, to decrypt OE or UE into the file key.
     * For R 2 to 4, the key is the MD5 of the padded password, O, the four P bytes, the file ID
     * and, for R 4 without metadata encryption, extra placeholder bytes. It is rehashed 50 times
     * for R 3 and 4, then cut to keyLength.
     */
    private final byte[] computeEncryptionKey(byte[] baPassw, byte[] o, byte[] u, byte[] oe, byte[] ue, final int R, final int permissions, final int keyLength,
        final boolean encryptMetadata, final boolean isOwnerKey) throws ParseException, IOException
    {
        byte[] key;

        if (R == 6 || R == 5)
        {
            byte[] salt = new byte[8];
            byte[] encryptedKey;

            if (isOwnerKey)
            {
                System.arraycopy(o, 40, salt, 0, 8);
                encryptedKey = oe;
            }
            else
            {
                System.arraycopy(u, 40, salt, 0, 8);
                // The user route hashes without U, matching checkUserPassword, while the owner
                // route keeps U in the hash.
                u = null;
                encryptedKey = ue;
            }

            if (R == 5)
            {
                key = computeSha256Key(baPassw, salt, u);
            }
            else
            {
                key = deriveIntermediateKey(baPassw, salt, u);
            }

            try
            {
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                SecretKeySpec sks = new SecretKeySpec(key, "AES");

                c.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(new byte[16]));

                // With NoPadding, doFinal requires the length of OE or UE to be a multiple of 16
                // bytes.
                return c.doFinal(encryptedKey);
            }
            catch (Exception e)
            {
                Logger.logException(e);
                throw new ParseException("Cannot calculate encryption key: " + e.getMessage(), 0);
            }
        }

        byte[] usPad = padPassword(baPassw);

        try
        {
            MD5Digest md5 = new MD5Digest();

            md5.update(usPad);
            md5.update(o);

            // P is fed in low byte first; for P = -4 the bytes are FC FF FF FF.
            byte[] intBytes = new byte[4];

            // Pass the permissions low-order byte first
            intBytes[0] = (byte)(permissions);
            intBytes[1] = (byte)(permissions >>> 8);
            intBytes[2] = (byte)(permissions >>> 16);
            intBytes[3] = (byte)(permissions >>> 24);

            md5.update(intBytes);
            md5.update(fileId);

            if (R == 4 && !encryptMetadata)
            {
                md5.update(PdfTokens.placeholderBytes);
            }

            key = md5.doFinal();

            // Each of the 50 rounds hashes only the first keyLength bytes of the previous digest.
            if (R == 3 || R == 4)
            {
                // only use as many bytes of the hash as the key consists of.
                for (int i = 0; i < 50; ++i)
                {
                    md5 = new MD5Digest();

                    md5.update(key, 0, keyLength);
                    key = md5.doFinal();
                }
            }
        }
        catch (Exception ex)
        {
            throw new ParseException("ID couldn't be merged into key: " + ex.getMessage(), -12);
        }

        // keyLength bytes are taken from the 16-byte digest, for example 5 for a 40-bit key and 16
        // for a 128-bit key.
        byte[] ret = new byte[keyLength];

        System.arraycopy(key, 0, ret, 0, keyLength);

        return ret;
    }
}
