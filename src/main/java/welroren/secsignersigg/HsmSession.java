/*
 * Logs into a partition on a Luna hardware security module and decrypts an AES-encrypted master
 * password with a secret key stored there. getInstance lazily creates one shared session from the
 * request settings, using double-checked locking on the test-label constant, while the public
 * constructor builds independent sessions. The constructor finds the slot whose token label equals
 * the partition label and logs in as crypto officer, and decryptMasterPassword relies on the
 * slotId set by that login. With the test partition label none of this happens and slotId stays
 * -1.
 */
package welroren.secsignersigg;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.UserRole;
import com.safenetinc.luna.provider.LunaProvider;
import com.safenetinc.luna.provider.key.LunaKey;
import com.safenetinc.luna.provider.key.LunaSecretKey;

import java.security.AlgorithmParameters;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class HsmSession {

    private static HsmSession instance;

    public static HsmSession getInstance()
            throws SignerException {

        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two sessions.
            synchronized (TEST_PARTITION_LABEL) {
                if (instance == null) {
                    instance = new HsmSession();
                }
            }
        }
        return instance;
    }

    // true for the test partition label, no HSM is used then
    private boolean testMode;

    private LunaSlotManager slotManager;
    /**
     * Stays -1 until loginToPartition finds a slot carrying the partition label.
     */
    private int slotId =-1;
    private String partitionLabel;
    private String userPin;

    private HsmSession()
            throws SignerException {
        this(RequestContext.getInstance().getSettings().getHsmPartitionLabel(),
             RequestContext.getInstance().getSettings().getHsmCryptoOfficerPassword());
    }

    public HsmSession(String pLabel, String userPin)
            throws SignerException {
        this.partitionLabel = pLabel;
        testMode = TEST_PARTITION_LABEL.equals(pLabel);
        if (!testMode) {
            // slotManager is an instance field, so in a new object it is null here and the
            // library's manager is always fetched.
            synchronized (TEST_PARTITION_LABEL) {
                if (null == slotManager) {
                    slotManager = LunaSlotManager.getInstance();
                }
            }
            this.userPin = userPin;
            // The provider is registered before any cryptographic call, because Cipher and
            // AlgorithmParameters later look it up by the name LunaProvider.
            Security.addProvider(new LunaProvider());
            loginToPartition();
        }
    }

    /**
     * Decrypts the master password with the AES key stored under the given alias on the HSM.
     * The first 16 bytes of the decoded input are the initialization vector.
     *
     * @param keyAlias alias of the secret key on the HSM
     * @param base64AesEncryptedPassword the encrypted password
     * @return the decrypted password
     */
    public String decryptMasterPassword(final String keyAlias, final String base64AesEncryptedPassword)
            throws SignerException {
        try { 
            byte[] aesEncryptedPassword = Base64Codec.decode(base64AesEncryptedPassword);
        
            Logger.logVerbose("Will locate the secret key with alias '" + keyAlias + "' in the slot " + slotId + " of the Luna HSM.");
            LunaSecretKey key = (LunaSecretKey) LunaKey.LocateKeyByAlias(keyAlias, slotId);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding","LunaProvider");
            // Splits the decoded bytes into a 16-byte IV and the ciphertext, e.g. 48 bytes give a
            // 16-byte IV and 32 bytes to decrypt; input shorter than 16 bytes fails and surfaces
            // as SignerException.
            byte[] initVector = new byte[16];
            System.arraycopy(aesEncryptedPassword, 0, initVector, 0, initVector.length);
            byte[] pureEncrypted = new byte[aesEncryptedPassword.length - initVector.length];
            System.arraycopy(aesEncryptedPassword, initVector.length, pureEncrypted, 0, pureEncrypted.length);
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("AES", "LunaProvider");
            algorithmParameters.init(new IvParameterSpec(initVector));
            c.init(Cipher.DECRYPT_MODE, key, algorithmParameters);
            byte[] descrypted = c.doFinal(pureEncrypted);
            return new String(descrypted, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SignerException(false, "The master password could not be decrypted using the SafeNet HSM: " + ex.getMessage());
        }
    }
    
    private final void loginToPartition()
            throws SignerException {
        int[] slots = slotManager.getSlotList();
        Logger.logTrace("Number of active slots in the Luna HSM: " + slots.length);
        // Every slot is scanned, so if several tokens carry the label, the last one found is used.
        for(int i : slots) {
            if (slotManager.isTokenPresent(i)) {
                String tokenLabel = slotManager.getTokenLabel(i);
                Logger.logTrace("Slot: " + i + " token label: " + tokenLabel);
                if (partitionLabel.equals(tokenLabel)) {
                    slotId = i;
                    Logger.logTrace("SecPKI's partition with the label '" + partitionLabel + "' on the Luna HSM found with slot ID " + slotId + ".");
                }
            }            
        }
        if (slotId < 0) {
            throw new SignerException(false, "SecPKI's partition with the label " + partitionLabel + " not found on the Luna HSM.");

        }
        // Login uses the crypto officer role with the configured PIN; a false result aborts
        // construction with SignerException.
        com.safenetinc.luna.UserRole role = UserRole.CRYPTO_OFFICER;
        Logger.logTrace("Logging in at the HSM with the user role " + role);
        if(!slotManager.login(slotId, role, userPin)) {
            throw new SignerException(false, "Luna HSM login failed with user role " + role);
        }
    }
    
    private static final String TEST_PARTITION_LABEL = "Fake-Partition-Test-Only-No-HSM";
}
