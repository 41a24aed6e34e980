/*
 * Carries a PKCS#11 return code alongside an error message and turns that code into readable text.
 * A caller builds the exception with a message and the raw code. getPkcs11ReturnCode hands the
 * number back unchanged, while getPkcs11ReturnCodeAsText matches it against the int constants
 * declared here and falls back to a hex string for any value not listed. toString joins the
 * message and that text, so the printed form of the exception carries both. The only per-instance
 * state is the code set in the constructor; no method changes it afterwards.
 */
package welroren.smartcard.pkcs11;

/**
 * Extends Exception rather than RuntimeException, so this is a checked exception: every method
 * that throws it must declare it, and every caller must catch it or declare it in turn.
 */
public class Pkcs11Exception extends java.lang.Exception {

  /**
   * Exceptions are Serializable through Throwable, and this value is written into serialized
   * instances. Changing it makes previously serialized exceptions fail to deserialize with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 20221209001L;

  /**
   * Each constant is a plain int matched by exact equality in getPkcs11ReturnCodeAsText. The
   * values must stay distinct, because two constants with the same value would produce duplicate
   * case labels and the switch would not compile. A constant added here without a matching case
   * falls through to the unknown-code text.
   */
  public static final int CKR_OK = 0x00000000;
  public static final int CKR_CANCEL = 0x00000001;
  public static final int CKR_HOST_MEMORY = 0x00000002;
  public static final int CKR_SLOT_ID_INVALID = 0x00000003;
  public static final int CKR_GENERAL_ERROR = 0x00000005;
  public static final int CKR_FUNCTION_FAILED = 0x00000006;
  public static final int CKR_ARGUMENTS_BAD = 0x00000007;
  public static final int CKR_NO_EVENT = 0x00000008;
  public static final int CKR_NEED_TO_CREATE_THREADS = 0x00000009;
  public static final int CKR_CANT_LOCK = 0x0000000A;
  public static final int CKR_ATTRIBUTE_READ_ONLY = 0x00000010;
  public static final int CKR_ATTRIBUTE_SENSITIVE = 0x00000011;
  public static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x00000012;
  public static final int CKR_ATTRIBUTE_VALUE_INVALID = 0x00000013;
  public static final int CKR_ACTION_PROHIBITED = 0x0000001B;
  public static final int CKR_DATA_INVALID = 0x00000020;
  public static final int CKR_DATA_LEN_RANGE = 0x00000021;
  public static final int CKR_DEVICE_ERROR = 0x00000030;
  public static final int CKR_DEVICE_MEMORY = 0x00000031;
  public static final int CKR_DEVICE_REMOVED = 0x00000032;
  public static final int CKR_ENCRYPTED_DATA_INVALID = 0x00000040;
  public static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x00000041;
  public static final int CKR_AEAD_DECRYPT_FAILED = 0x00000042;
  public static final int CKR_FUNCTION_CANCELED = 0x00000050;
  public static final int CKR_FUNCTION_NOT_PARALLEL = 0x00000051;
  public static final int CKR_FUNCTION_NOT_SUPPORTED = 0x00000054;
  public static final int CKR_KEY_HANDLE_INVALID = 0x00000060;
  public static final int CKR_KEY_SIZE_RANGE = 0x00000062;
  public static final int CKR_KEY_TYPE_INCONSISTENT = 0x00000063;
  public static final int CKR_KEY_NOT_NEEDED = 0x00000064;
  public static final int CKR_KEY_CHANGED = 0x00000065;
  public static final int CKR_KEY_NEEDED = 0x00000066;
  public static final int CKR_KEY_INDIGESTIBLE = 0x00000067;
  public static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 0x00000068;
  public static final int CKR_KEY_NOT_WRAPPABLE = 0x00000069;
  public static final int CKR_KEY_UNEXTRACTABLE = 0x0000006A;
  public static final int CKR_MECHANISM_INVALID = 0x00000070;
  public static final int CKR_MECHANISM_PARAM_INVALID = 0x00000071;
  public static final int CKR_OBJECT_HANDLE_INVALID = 0x00000082;
  public static final int CKR_OPERATION_ACTIVE = 0x00000090;
  public static final int CKR_OPERATION_NOT_INITIALIZED = 0x00000091;
  public static final int CKR_PIN_INCORRECT = 0x000000A0;
  public static final int CKR_PIN_INVALID = 0x000000A1;
  public static final int CKR_PIN_LEN_RANGE = 0x000000A2;
  public static final int CKR_PIN_EXPIRED = 0x000000A3;
  public static final int CKR_PIN_LOCKED = 0x000000A4;
  public static final int CKR_SESSION_CLOSED = 0x000000B0;
  public static final int CKR_SESSION_COUNT = 0x000000B1;
  public static final int CKR_SESSION_HANDLE_INVALID = 0x000000B3;
  public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
  public static final int CKR_SESSION_READ_ONLY = 0x000000B5;
  public static final int CKR_SESSION_EXISTS = 0x000000B6;
  public static final int CKR_SESSION_READ_ONLY_EXISTS = 0x000000B7;
  public static final int CKR_SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;
  public static final int CKR_SIGNATURE_INVALID = 0x000000C0;
  public static final int CKR_SIGNATURE_LEN_RANGE = 0x000000C1;
  public static final int CKR_TEMPLATE_INCOMPLETE = 0x000000D0;
  public static final int CKR_TEMPLATE_INCONSISTENT = 0x000000D1;
  public static final int CKR_TOKEN_NOT_PRESENT = 0x000000E0;
  public static final int CKR_TOKEN_NOT_RECOGNIZED = 0x000000E1;
  public static final int CKR_TOKEN_WRITE_PROTECTED = 0x000000E2;
  public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;
  public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;
  public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;
  public static final int CKR_USER_ALREADY_LOGGED_IN = 0x00000100;
  public static final int CKR_USER_NOT_LOGGED_IN = 0x00000101;
  public static final int CKR_USER_PIN_NOT_INITIALIZED = 0x00000102;
  public static final int CKR_USER_TYPE_INVALID = 0x00000103;
  public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;
  public static final int CKR_USER_TOO_MANY_TYPES = 0x00000105;
  public static final int CKR_WRAPPED_KEY_INVALID = 0x00000110;
  public static final int CKR_WRAPPED_KEY_LEN_RANGE = 0x00000112;
  public static final int CKR_WRAPPING_KEY_HANDLE_INVALID = 0x00000113;
  public static final int CKR_WRAPPING_KEY_SIZE_RANGE = 0x00000114;
  public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;
  public static final int CKR_RANDOM_SEED_NOT_SUPPORTED = 0x00000120;
  public static final int CKR_RANDOM_NO_RNG = 0x00000121;
  public static final int CKR_DOMAIN_PARAMS_INVALID = 0x00000130;
  public static final int CKR_CURVE_NOT_SUPPORTED = 0x00000140;
  public static final int CKR_BUFFER_TOO_SMALL = 0x00000150;
  public static final int CKR_SAVED_STATE_INVALID = 0x00000160;
  public static final int CKR_INFORMATION_SENSITIVE = 0x00000170;
  public static final int CKR_STATE_UNSAVEABLE = 0x00000180;
  public static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x00000190;
  public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;
  public static final int CKR_MUTEX_BAD = 0x000001A0;
  public static final int CKR_MUTEX_NOT_LOCKED = 0x000001A1;
  public static final int CKR_NEW_PIN_MODE = 0x000001B0;
  public static final int CKR_NEXT_OTP = 0x000001B1;
  public static final int CKR_EXCEEDED_MAX_ITERATIONS = 0x000001B5;
  public static final int CKR_FIPS_SELF_TEST_FAILED = 0x000001B6;
  public static final int CKR_LIBRARY_LOAD_FAILED = 0x000001B7;
  public static final int CKR_PIN_TOO_WEAK = 0x000001B8;
  public static final int CKR_PUBLIC_KEY_INVALID = 0x000001B9;
  public static final int CKR_FUNCTION_REJECTED = 0x00000200;
  public static final int CKR_TOKEN_RESOURCE_EXCEEDED = 0x00000201;
  /**
   * Written as a hex literal with the top bit set, so as a Java int this is Integer.MIN_VALUE, a
   * negative number. The switch matches only this exact value, so any other code with the top bit
   * set gets the unknown-code text instead of this name.
   */
  public static final int CKR_VENDOR_DEFINED = 0x80000000;
  /**
   * Also negative as a Java int because its top bit is set. Its case below returns a
   * wrapper-specific sentence instead of the constant's own name, so code that looks for a "CKR_"
   * prefix in the text will not match it.
   */
  public static final int CKR_NOT_FROM_PKCS11_DLL = 0x843900AE;

  /**
   * Set only in the constructor and never reassigned. It is stored as a signed int, so codes with
   * the top bit set read back as negative numbers.
   */
  private int pkcs11ReturnCode;

  /**
   * Accepts any int, whether or not it matches a declared constant; an unlisted value only affects
   * the text that getPkcs11ReturnCodeAsText produces. The message goes to Exception unchanged and
   * may be null, in which case toString prints "null" in its place.
   */
  public Pkcs11Exception(final String message, final int pkcs11ReturnCode) {
    super(message);
    this.pkcs11ReturnCode = pkcs11ReturnCode;
  }

  /**
   * Returns the raw code, so callers can compare it with the constants above, for example
   * getPkcs11ReturnCode() == CKR_PIN_LOCKED, without parsing any text.
   */
  public int getPkcs11ReturnCode() {
    return pkcs11ReturnCode;
  }

  /**
   * Maps the stored code to the name of its constant, or to a fixed sentence for the wrapper's own
   * code. Any code not covered by a case gets a lowercase hex rendering instead, so the method
   * never returns null.
   */
  public String getPkcs11ReturnCodeAsText() {
    // The order of the cases has no effect, because an int switch jumps straight to the single
    // case equal to the code; CKR_OK sitting last is harmless. Every case returns at once, so no
    // case falls through into the next.
    switch (pkcs11ReturnCode) {
      case CKR_CANCEL: { return "CKR_CANCEL"; }
      case CKR_HOST_MEMORY: { return "CKR_HOST_MEMORY"; }
      case CKR_SLOT_ID_INVALID: { return "CKR_SLOT_ID_INVALID"; }
      case CKR_GENERAL_ERROR: { return "CKR_GENERAL_ERROR"; }
      case CKR_FUNCTION_FAILED: { return "CKR_FUNCTION_FAILED"; }
      case CKR_ARGUMENTS_BAD: { return "CKR_ARGUMENTS_BAD"; }
      case CKR_NO_EVENT: { return "CKR_NO_EVENT"; }
      case CKR_NEED_TO_CREATE_THREADS: { return "CKR_NEED_TO_CREATE_THREADS"; }
      case CKR_CANT_LOCK: { return "CKR_CANT_LOCK"; }
      case CKR_ATTRIBUTE_READ_ONLY: { return "CKR_ATTRIBUTE_READ_ONLY"; }
      case CKR_ATTRIBUTE_SENSITIVE: { return "CKR_ATTRIBUTE_SENSITIVE"; }
      case CKR_ATTRIBUTE_TYPE_INVALID: { return "CKR_ATTRIBUTE_TYPE_INVALID"; }
      case CKR_ATTRIBUTE_VALUE_INVALID: { return "CKR_ATTRIBUTE_VALUE_INVALID"; }
      case CKR_ACTION_PROHIBITED: { return "CKR_ACTION_PROHIBITED"; }
      case CKR_DATA_INVALID: { return "CKR_DATA_INVALID"; }
      case CKR_DATA_LEN_RANGE: { return "CKR_DATA_LEN_RANGE"; }
      case CKR_DEVICE_ERROR: { return "CKR_DEVICE_ERROR"; }
      case CKR_DEVICE_MEMORY: { return "CKR_DEVICE_MEMORY"; }
      case CKR_DEVICE_REMOVED: { return "CKR_DEVICE_REMOVED"; }
      case CKR_ENCRYPTED_DATA_INVALID: { return "CKR_ENCRYPTED_DATA_INVALID"; }
      case CKR_ENCRYPTED_DATA_LEN_RANGE: { return "CKR_ENCRYPTED_DATA_LEN_RANGE"; }
      case CKR_AEAD_DECRYPT_FAILED: { return "CKR_AEAD_DECRYPT_FAILED"; }
      case CKR_FUNCTION_CANCELED: { return "CKR_FUNCTION_CANCELED"; }
      case CKR_FUNCTION_NOT_PARALLEL: { return "CKR_FUNCTION_NOT_PARALLEL"; }
      case CKR_FUNCTION_NOT_SUPPORTED: { return "CKR_FUNCTION_NOT_SUPPORTED"; }
      case CKR_KEY_HANDLE_INVALID: { return "CKR_KEY_HANDLE_INVALID"; }
      case CKR_KEY_SIZE_RANGE: { return "CKR_KEY_SIZE_RANGE"; }
      case CKR_KEY_TYPE_INCONSISTENT: { return "CKR_KEY_TYPE_INCONSISTENT"; }
      case CKR_KEY_NOT_NEEDED: { return "CKR_KEY_NOT_NEEDED"; }
      case CKR_KEY_CHANGED: { return "CKR_KEY_CHANGED"; }
      case CKR_KEY_NEEDED: { return "CKR_KEY_NEEDED"; }
      case CKR_KEY_INDIGESTIBLE: { return "CKR_KEY_INDIGESTIBLE"; }
      case CKR_KEY_FUNCTION_NOT_PERMITTED: { return "CKR_KEY_FUNCTION_NOT_PERMITTED"; }
      case CKR_KEY_NOT_WRAPPABLE: { return "CKR_KEY_NOT_WRAPPABLE"; }
      case CKR_KEY_UNEXTRACTABLE: { return "CKR_KEY_UNEXTRACTABLE"; }
      case CKR_MECHANISM_INVALID: { return "CKR_MECHANISM_INVALID"; }
      case CKR_MECHANISM_PARAM_INVALID: { return "CKR_MECHANISM_PARAM_INVALID"; }
      case CKR_OBJECT_HANDLE_INVALID: { return "CKR_OBJECT_HANDLE_INVALID"; }
      case CKR_OPERATION_ACTIVE: { return "CKR_OPERATION_ACTIVE"; }
      case CKR_OPERATION_NOT_INITIALIZED: { return "CKR_OPERATION_NOT_INITIALIZED"; }
      case CKR_PIN_INCORRECT: { return "CKR_PIN_INCORRECT"; }
      case CKR_PIN_INVALID: { return "CKR_PIN_INVALID"; }
      case CKR_PIN_LEN_RANGE: { return "CKR_PIN_LEN_RANGE"; }
      case CKR_PIN_EXPIRED: { return "CKR_PIN_EXPIRED"; }
      case CKR_PIN_LOCKED: { return "CKR_PIN_LOCKED"; }
      case CKR_SESSION_CLOSED: { return "CKR_SESSION_CLOSED"; }
      case CKR_SESSION_COUNT: { return "CKR_SESSION_COUNT"; }
      case CKR_SESSION_HANDLE_INVALID: { return "CKR_SESSION_HANDLE_INVALID"; }
      case CKR_SESSION_PARALLEL_NOT_SUPPORTED: { return "CKR_SESSION_PARALLEL_NOT_SUPPORTED"; }
      case CKR_SESSION_READ_ONLY: { return "CKR_SESSION_READ_ONLY"; }
      case CKR_SESSION_EXISTS: { return "CKR_SESSION_EXISTS"; }
      case CKR_SESSION_READ_ONLY_EXISTS: { return "CKR_SESSION_READ_ONLY_EXISTS"; }
      case CKR_SESSION_READ_WRITE_SO_EXISTS: { return "CKR_SESSION_READ_WRITE_SO_EXISTS"; }
      case CKR_SIGNATURE_INVALID: { return "CKR_SIGNATURE_INVALID"; }
      case CKR_SIGNATURE_LEN_RANGE: { return "CKR_SIGNATURE_LEN_RANGE"; }
      case CKR_TEMPLATE_INCOMPLETE: { return "CKR_TEMPLATE_INCOMPLETE"; }
      case CKR_TEMPLATE_INCONSISTENT: { return "CKR_TEMPLATE_INCONSISTENT"; }
      case CKR_TOKEN_NOT_PRESENT: { return "CKR_TOKEN_NOT_PRESENT"; }
      case CKR_TOKEN_NOT_RECOGNIZED: { return "CKR_TOKEN_NOT_RECOGNIZED"; }
      case CKR_TOKEN_WRITE_PROTECTED: { return "CKR_TOKEN_WRITE_PROTECTED"; }
      case CKR_UNWRAPPING_KEY_HANDLE_INVALID: { return "CKR_UNWRAPPING_KEY_HANDLE_INVALID"; }
      case CKR_UNWRAPPING_KEY_SIZE_RANGE: { return "CKR_UNWRAPPING_KEY_SIZE_RANGE"; }
      case CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT: { return "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT"; }
      case CKR_USER_ALREADY_LOGGED_IN: { return "CKR_USER_ALREADY_LOGGED_IN"; }
      case CKR_USER_NOT_LOGGED_IN: { return "CKR_USER_NOT_LOGGED_IN"; }
      case CKR_USER_PIN_NOT_INITIALIZED: { return "CKR_USER_PIN_NOT_INITIALIZED"; }
      case CKR_USER_TYPE_INVALID: { return "CKR_USER_TYPE_INVALID"; }
      case CKR_USER_ANOTHER_ALREADY_LOGGED_IN: { return "CKR_USER_ANOTHER_ALREADY_LOGGED_IN"; }
      case CKR_USER_TOO_MANY_TYPES: { return "CKR_USER_TOO_MANY_TYPES"; }
      case CKR_WRAPPED_KEY_INVALID: { return "CKR_WRAPPED_KEY_INVALID"; }
      case CKR_WRAPPED_KEY_LEN_RANGE: { return "CKR_WRAPPED_KEY_LEN_RANGE"; }
      case CKR_WRAPPING_KEY_HANDLE_INVALID: { return "CKR_WRAPPING_KEY_HANDLE_INVALID"; }
      case CKR_WRAPPING_KEY_SIZE_RANGE: { return "CKR_WRAPPING_KEY_SIZE_RANGE"; }
      case CKR_WRAPPING_KEY_TYPE_INCONSISTENT: { return "CKR_WRAPPING_KEY_TYPE_INCONSISTENT"; }
      case CKR_RANDOM_SEED_NOT_SUPPORTED: { return "CKR_RANDOM_SEED_NOT_SUPPORTED"; }
      case CKR_RANDOM_NO_RNG: { return "CKR_RANDOM_NO_RNG"; }
      case CKR_DOMAIN_PARAMS_INVALID: { return "CKR_DOMAIN_PARAMS_INVALID"; }
      case CKR_CURVE_NOT_SUPPORTED: { return "CKR_CURVE_NOT_SUPPORTED"; }
      case CKR_BUFFER_TOO_SMALL: { return "CKR_BUFFER_TOO_SMALL"; }
      case CKR_SAVED_STATE_INVALID: { return "CKR_SAVED_STATE_INVALID"; }
      case CKR_INFORMATION_SENSITIVE: { return "CKR_INFORMATION_SENSITIVE"; }
      case CKR_STATE_UNSAVEABLE: { return "CKR_STATE_UNSAVEABLE"; }
      case CKR_CRYPTOKI_NOT_INITIALIZED: { return "CKR_CRYPTOKI_NOT_INITIALIZED"; }
      case CKR_CRYPTOKI_ALREADY_INITIALIZED: { return "CKR_CRYPTOKI_ALREADY_INITIALIZED"; }
      case CKR_MUTEX_BAD: { return "CKR_MUTEX_BAD"; }
      case CKR_MUTEX_NOT_LOCKED: { return "CKR_MUTEX_NOT_LOCKED"; }
      case CKR_NEW_PIN_MODE: { return "CKR_NEW_PIN_MODE"; }
      case CKR_NEXT_OTP: { return "CKR_NEXT_OTP"; }
      case CKR_EXCEEDED_MAX_ITERATIONS: { return "CKR_EXCEEDED_MAX_ITERATIONS"; }
      case CKR_FIPS_SELF_TEST_FAILED: { return "CKR_FIPS_SELF_TEST_FAILED"; }
      case CKR_LIBRARY_LOAD_FAILED: { return "CKR_LIBRARY_LOAD_FAILED"; }
      case CKR_PIN_TOO_WEAK: { return "CKR_PIN_TOO_WEAK"; }
      case CKR_PUBLIC_KEY_INVALID: { return "CKR_PUBLIC_KEY_INVALID"; }
      case CKR_FUNCTION_REJECTED: { return "CKR_FUNCTION_REJECTED"; }
      case CKR_TOKEN_RESOURCE_EXCEEDED: { return "CKR_TOKEN_RESOURCE_EXCEEDED"; }
      case CKR_VENDOR_DEFINED: { return "CKR_VENDOR_DEFINED"; }
      // This is the only case whose text is not the constant's name. It reports that the failure
      // came from the wrapper library itself and not from a standard PKCS#11 return value.
      case CKR_NOT_FROM_PKCS11_DLL: { return "Error from WelroRen PKCS#11 wrapper DLL"; }
      // The success code 0 also has a name here, so an exception built with code 0 prints "CKR_OK"
      // instead of the unknown-code text.
      case CKR_OK: {return "CKR_OK";}
    }
    // Reached for any value without a case, for example 4 or 0x1C, which give "Unknown PKCS#11
    // return code 4" and "Unknown PKCS#11 return code 1c". Integer.toHexString writes lowercase
    // digits with no "0x" prefix and reads negative ints as unsigned. So a code of -1 appears as
    // "ffffffff", and an unlisted code with the top bit set, such as 0x80000001, appears as
    // "80000001".
    return "Unknown PKCS#11 return code " + Integer.toHexString(pkcs11ReturnCode);
  }

  /**
   * This overrides Throwable.toString, which would normally start with the class name.
   * printStackTrace prints its header line through toString, so stack traces show the message and
   * the code text but not the exception's class name.
   */
  public String toString() {
    // getLocalizedMessage returns the constructor's message by default. For example, new
    // Pkcs11Exception("Login failed", 0xA0).toString() gives "Login failed CKR_PIN_INCORRECT", and
    // a null message gives "null CKR_PIN_INCORRECT".
    return getLocalizedMessage() + " " + getPkcs11ReturnCodeAsText();
  }
}
