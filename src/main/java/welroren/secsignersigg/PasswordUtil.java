package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the passwords kept in the configuration and the database with a key
 * derived from the master password, which an administrator enters at the dashboard.
 * An encrypted password is the Base64 text of salt (16 bytes), IV (12 bytes) and the AES-GCM
 * cipher text.
 */
public final class PasswordUtil
{
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * The iteration count is not stored with the text. Changing it, or either length above, makes
     * existing encrypted passwords undecryptable.
     */
    private static final int ITERATIONS = 100000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Volatile, so a password set by initialize is seen by other threads. It stays null until
     * then.
     */
    private static volatile char[] masterPassword;

    private PasswordUtil()
    {
    }

    /**
     * Sets the master password for the following encryptions and decryptions.
     * @throws CryptoException if the password is empty or the platform lacks AES-GCM
     */
    public static void initialize(String password) throws CryptoException
    {
        if (StringUtil.isNullOrEmpty(password)) {
            throw new CryptoException("The master password is empty.");
        }
        try {
            // This probe makes a missing AES-GCM fail at initialization rather than at the first
            // encryption.
            Cipher.getInstance("AES/GCM/NoPadding");
        }
        catch (GeneralSecurityException e) {
            throw new CryptoException("AES-GCM is not available: " + e.getMessage());
        }
        masterPassword = password.toCharArray();
    }

    /** @return whether a master password has been entered */
    public static boolean isAvailable()
    {
        return masterPassword != null;
    }

    /**
     * @return the HMAC-SHA256 of the data, keyed with the master password
     * @throws IllegalStateException if no master password has been entered
     */
    public static byte[] hmac(byte[] data)
    {
        char[] password = masterPassword;
        if (password == null) {
            throw new IllegalStateException("No master password has been entered.");
        }
        // The HMAC key is the master password's UTF-8 bytes, not a PBKDF2 key. Changing the master
        // password therefore changes every HMAC.
        return new Hmac(new Sha256Digest()).calculate(data, new String(password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the encrypted password, or {@code null} for {@code null}
     * @throws IllegalStateException if no master password has been entered
     */
    public static String encryptPassword(String password)
    {
        if (password == null) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(salt);
            // Fresh salt and IV on each call, so equal passwords encrypt to different texts and no
            // IV repeats under a key.
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt, iv);
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The layout is salt, IV, cipher text, then the 16-byte tag that doFinal appends. A
            // 5-byte password gives 16 + 12 + 5 + 16 = 49 bytes.
            return Base64Codec.encode(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length)
                .put(salt).put(iv).put(encrypted).array());
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt the password: " + e.getMessage(), e);
        }
    }

    /**
     * @return the decrypted password, or {@code null} if the text is {@code null}, no master
     *         password has been entered, or the text was not encrypted with it
     */
    public static String decryptPassword(String encryptedPassword)
    {
        if (encryptedPassword == null) {
            return null;
        }
        if (!isAvailable()) {
            Logger.logWarning("An encrypted password cannot be decrypted before the master password is entered.");
            return null;
        }
        try {
            byte[] data = Base64Codec.decode(encryptedPassword.trim());
            // At least one byte must follow salt and IV; even an empty password leaves its 16-byte
            // tag there.
            if (data.length <= SALT_LENGTH + IV_LENGTH) {
                throw new GeneralSecurityException("The encrypted password is too short.");
            }
            byte[] salt = java.util.Arrays.copyOfRange(data, 0, SALT_LENGTH);
            byte[] iv = java.util.Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, salt, iv);
            byte[] plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.logError("Could not decrypt an encrypted password: " + e.getMessage());
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException
    {
        // The volatile field is read once, so a concurrent change cannot act between the check and
        // the use.
        char[] password = masterPassword;
        if (password == null) {
            throw new IllegalStateException("No master password has been entered.");
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // A 256-bit AES key is derived on every call from the stored salt, which makes each call
        // cost the full PBKDF2 iterations.
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
