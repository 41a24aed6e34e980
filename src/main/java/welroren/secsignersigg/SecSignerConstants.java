package welroren.secsignersigg;

/**
 * Constants are shared by implementing or qualifying this interface; all fields are implicitly
 * public static final.
 */
public interface SecSignerConstants {

  String JAR_FILENAME = "SecSigner.jar";
  String SEC_PROP_FILE_NAME = "secure.properties";
  String PUB_PROP_FILE_NAME = "secsigner.properties";
  String PUB_PROP_FILE_NAME_B = "secsignerB.properties";
  String PUB_PROP_FILE_NAME_C = "secsignerC.properties";
  String FILENAME_EXTENSION_PKCS7 = ".pkcs7";

  /**
   * Three configuration sets, matching the three public property file names above.
   */
  public enum ConfigSet {
    CONFIG_A, CONFIG_B, CONFIG_C
  };

  /**
   * These type codes are boxed Integer values so they fit
   * SignatureRecord.setDocumentType(Integer); the gap between 4 and 12 is part of the numbering.
   */
  public static final Integer SIGNDATATYPE_PLAINTEXT = 0;
  public static final Integer SIGNDATATYPE_HTML = 1;
  public static final Integer SIGNDATATYPE_BINARY = 2;
  public static final Integer SIGNDATATYPE_IMAGE = 3;
  public static final Integer SIGNDATATYPE_PDF = 4;
  public static final Integer SIGNDATATYPE_XML = 12;
  public static final Integer SIGNDATATYPE_RTF = 13;
  public static final Integer SIGNDATATYPE_ZIP = 14;
  public static final Integer SIGNDATATYPE_ZKS = 15;

  /**
   * PKCS7 is 0 and is the record's default format, also used when a null Integer format is given.
   */
  public final static int SIGNATURE_FORMAT_PKCS7 = 0;
  @Deprecated
  public final static int SIGNATURE_FORMAT_RAW_IDENTITY = 1;
  @Deprecated
  public final static int SIGNATURE_FORMAT_RAW_UTILITY = 2;

  /**
   * These reuse 1 and 2 from the RAW_IDENTITY and RAW_UTILITY pair, so a format value of 1 or 2
   * cannot tell the two names apart.
   */
  @Deprecated
  public final static int SIGNATURE_FORMAT_RAW_SIG_KEY = 1;
  @Deprecated
  public final static int SIGNATURE_FORMAT_RAW_AUTH_KEY = 2;
  /**
   * Active formats run from 3 to 6; 0 is PKCS7.
   */
  public final static int SIGNATURE_FORMAT_PDF = 3;
  public final static int SIGNATURE_FORMAT_XML_DSIG = 4;
  public final static int SIGNATURE_FORMAT_PKCS7_EMBEDDED = 5;
  public final static int SIGNATURE_FORMAT_TIFF = 6;

  /**
   * verification result: the signature is valid
   */
  public static final int SECSIGNER_VERIFY_SIGNATUREVALID = 1;
  /**
   * verification result: the signature is invalid
   */
  public static final int SECSIGNER_VERIFY_SIGNATUREINVALID = 2;
  /**
   * verification result: the signature is valid but the certificate is invalid
   */
  public static final int SECSIGNER_VERIFY_SIGNATUREVALID_CERTINVALID = 3;
  /**
   * verification result: the certificate is valid.
   */
  public static final int SECSIGNER_VERIFY_CERTVALID = 4;
  /**
   * verification result: the certificate is invalid.
   */
  public static final int SECSIGNER_VERIFY_CERTINVALID = 5;
  /**
   * verification result: the data has been successfully decrypted.
   */
  public static final int SECSIGNER_VERIFY_DECODED_UNSIGNED_DATA = 6;
  /**
   * verification result: the signature is valid but the certificate is revoked
   */
  public static final int SECSIGNER_VERIFY_SIGNATUREVALID_CERTREVOKED = 7;
  /**
   * verification result: the PDF file is compliant to PDF/A.
   */
  public static final int SECSIGNER_VERIFY_PDFA_COMPLIANT = 8;
  /**
   * verification result: signature is valid, but less signers than resigned
   */
  public static final int SECSIGNER_VERIFY_SIGNATUREVALID_RESIGNED = 9;
  /**
   * verification result: there is at least one obsolete algorithm used in the signature.
   */
  public static final int SECSIGNER_VERIFY_ALGORITHM_EXPIRED = 10;
  /**
   * verification result: the evidence record successfully validated (alternatively) the hash value of the
   * signed content.
   */
  public static final int SECSIGNER_VERIFY_HASH_VALIDATED_BY_EVIDENCE_RECORD = 11;
  /**
   * verification result: the evidence record hash value differed from the hash calculated out of the
   * signed content.
   */
  public static final int SECSIGNER_VERIFY_HASH_NOT_VALIDATED_BY_EVIDENCE_RECORD = 12;
  /**
   * verification result: timestamp is valid.
   */
  public static final int SECSIGNER_VERIFY_TIMESTAMP_VALID = 13;
  /**
   * verification result: timestamp is invalid.
   */
  public static final int SECSIGNER_VERIFY_TIMESTAMP_INVALID = 14;
  /**
   * verification result: the signer is not (yet) initialized.
   */
  public static final int SECSIGNER_VERIFY_NOTINITED = -1;
  /**
   * verification result: an error occured.
   */
  public static final int SECSIGNER_VERIFY_ERROR = -2;
  /**
   * verification result: no data was delivered
   */
  public static final int SECSIGNER_VERIFY_NO_DATA = -3;
  /**
   * verification result: data mismatch.
   */
  public static final int SECSIGNER_VERIFY_DATA_MISMATCH = -4;
  /**
   * verification result: the file could not be decoded.
   */
  public static final int SECSIGNER_VERIFY_DECODE_FAILED = -6;
  /**
   * verification result: the PDF file is not compliant to PDF/A.
   */
  public static final int SECSIGNER_VERIFY_PDFA_NOT_COMPLIANT = -7;
  /**
   * verification result: signature cannot be validated because of unknown algorithm
   */
  public static final int SECSIGNER_VERIFY_ALGORITHM_UNKNOWN = -8;
  /**
   * verification result: document has no signature
   */
  public static final int SECSIGNER_DOCUMENT_HAS_NO_SIGNATURE = -9;
  /**
   * veto listener property to deny SecSigner closing
   */
  public static final String PROP_VETO_CANCEL_SECSIGNER = "prop-veto-cancel-SecSigner";
}
