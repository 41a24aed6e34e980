/*
 * Holds default signing settings: encryption and detached output on, overwrite, certificate
 * embedding and visibility on, timeoutSeconds -1, and fixed output suffixes.
 */
package welroren.secsignersigg;

public class SigningOptions {
   private boolean encrypt = true;
   private String encryptionSuffix = "_encryption";
   private int timeoutSeconds = -1;
   private boolean detached = true;
   private String pkcs7Extension = ".pkcs7";
   private String signedPdfSuffix = "-signed.pdf";
   private String signedTiffSuffix = "-signed.tiff";
   private boolean overwrite = true;
   private boolean embedCertificate = true;
   private boolean visible = true;
}
