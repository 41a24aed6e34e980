package welroren.secpki.types;

/**
 * Status codes used in place of exceptions. Interface fields are implicitly public static final,
 * so each value is compiled into callers, and changing a number needs those callers rebuilt. OK is
 * 0 and ERROR is -1. Specific codes are grouped by range: 100s for API and server setup, 200s and
 * 300s for certificates, signatures and OCSP, 400s for proxy and socket, 600s for smart cards and
 * PINs, 1000s for accounts and request fields, 1200s for organisations, 1300s for user groups,
 * 2000s for data access and processing, 3000s for organisation creation, 4000s for CRL,
 * verification and archive, 4200s for MobAuth, 4400s for replication, 4500s for portal folders,
 * and 4600s and 4700s for geo data, TIFF storage and IDs. Callers should compare against these
 * names rather than the raw numbers.
 */
public interface SecPKIStatus {

	/** Successful operation. */
	public int OK = 0;

	/** Generic error code. */
	public int ERROR = -1;

	/** Data could not be found in database. */
	public int ERR_NOTFOUND_IN_DB = 2;

	/** Authentication failed. */
	public int ERR_AUTHENTIFICATION = 9;

	/** Not licensed. */
	public int ERR_NOTLICENCED = 15;

	/** SecPKIAPI not initialized. */
	public int ERR_SECPKIAPI_NOTINIT = 101;

	/** Error communicating with secpki server. */
	public int ERR_SECPKIAPI_COMMUNICATION = 102;

	/** General system error. */
	public int ERR_SECPKIAPI_SYSTEM = 103;

	/** Access denied. */
	public int ERR_SECPKIAPI_ACCESSDENIED = 104;

	/** Mandatory object of request is missing. */
	public int ERR_SECPKIAPI_MISSINGREQOBJECT = 105;

	/** Unknown type requested from server. */
	public int ERR_SECPKIAPI_UNKNOWN_TYPE = 106;

	/** Connection to secpki server is not defined. */
	public int ERR_SECPKISERVER_NOTDEFINED = 110;

	/** SecPKI port is not defined. */
	public int ERR_SECPKI_PORT_NOTDEFINED = 111;

	/** A required field has no value. */
	public int ERR_MISSINGREQFIELDVALUE = 112;

	/** A value provided for field was not in accepted range. */
	public int ERR_REQFIELDVALUE = 114;

	/** Database inconsistent - missing references. */
	public int ERR_DB_INCONSISTENT = 115;

	/** Self-check failed. */
	public int ERR_SELF_CHECK = 116;

	/** Sending an email has failed. */
	public int ERR_EMAIL_SENT_FAILED = 117;

	/** Certificate has wrong type. */
	public int ERR_CERTIFICATE_WRONG_TYPE = 201;

	/** Certificate needed but not available. */
	public int ERR_CERTIFICATE_NOT_AVAILABLE = 202;

	/** Attribute certificate needed but not available. */
	public int ERR_ATTRIBUTECERT_NOT_AVAILABLE = 203;

	/** Certificate not parsable/decodable. */
	public int ERR_CERT_NOT_PARSABLE = 301;

	/** Certificate file not readable. */
	public int ERR_CERT_FILE_NOT_READABLE = 302;

	/** Signed data not parse-able. */
	public int ERR_SIGNED_DATA_NOT_PARSABLE = 303;

	/** Certificate chain could not be validated. */
	public int ERR_CERT_CHAIN_NOT_VALIDATED = 304;

	/** Hash of OCSP request could not be generated. */
	public int ERR_OCSP_REQUEST_HASH = 305;

	/** Private key can not be read. */
	public int ERR_PRIV_KEY_NOT_READABLE = 306;

	/** OCSP response signature not valid. */
	public int ERR_OCSP_RESPONSE_VERIFY_FAILED = 307;

	/** OCSP response status not OK. */
	public int ERR_OCSP_RESPONSE_STATUS_NOT_OK = 308;

	/** OCSP response certificate ID does not match certificate being checked. */
	public int ERR_OCSP_RESPONSE_CERTID_MISMATCH = 309;

	/** OCSP response too old. */
	public int ERR_OCSP_RESPONSE_TOO_OLD = 310;

	/** Certificate chain of the OCSP response could not be verified. */
	public int ERR_OCSP_RESPONSE_CERT_CHAIN_NOT_VALIDATED = 311;

	/** Connection to the OCSP server could not be set up. */
	public int ERR_OCSP_SERVER_CONNECT_ERROR = 313;

	/** OCSP response not parse-able. */
	public int ERR_OCSP_RESPONSE_NOT_PARSABLE = 314;

	/** PKCS7 signature wrong. */
	public int ERR_PKCS7_SIG_WRONG = 315;

	/** OCSP server for a CA is not known. */
	public int ERR_OCSP_SERVER_FOR_CA_NOT_KNOWN = 316;

	/** Certificate is revoked according to CRL. */
	public int ERR_CRL_CERT_REVOKED = 317;

	/** OCSP service not available. */
	public int ERR_OCSP_SERVICE_NOT_AVAILABLE = 318;

	/** OCSP response reports certificate unknown. */
	public int ERR_OCSP_RESPONSE_STATUS_UNKNOWN = 319;

	/** Signed content missing. Signature does not contain signed content. */
	public int ERR_SIGNED_CONTENT_MISSING = 320;

	/** Missing signature inside PDF file. */
	public int ERR_PDF_SIGNATURE_MISSING = 321;

	/** Signature creation was rejected by user. */
	public int ERR_SIGNATURE_REJECTED_BY_USER = 322;

	/** Missing non-repudiation flag in certificate key usage. */
	public int ERR_MISSING_NON_REPUDIATION_FLAG = 323;

	/** Cutoff time of OCSP response is too late. */
	public int ERR_OCSP_RESPONSE_ARCHIVE_CUT_OFF_TOO_LATE = 324;

	/** Root certificate of issuer chain of user certificate is not configured as trusted. */
	public int ERR_CERT_ISSUER_TRUST_NOT_CONFIGURED = 325;

	/** OCSP responder reports unauthorized access. */
	public int ERR_OCSP_UNAUTHORIZED = 326;

	/** Missing profession admission. */
	public int ERR_MISSING_PROFESSION_ADMISSION = 327;

	/** Unexpected end of stream while reading proxy reponse. */
	public int ERR_PROXY_EOF = 420;

	/** Password required for proxy authentication. */
	public int ERR_PROXY_PASSWORD_REQUIRED = 421;

	/** Proxy response not OK. */
	public int ERR_PROXY_RESPONSE_NOT_OK = 422;

	/** Socket closed before the request could be fully processed. */
	public int ERR_SOCKET_CLOSED_BEFORE_REQUEST = 423;

	/** Smartcard not found. */
	public int ERR_SMARTCARD_NOTFOUND = 600;

	/** Smart card management service (pcscd) not found. */
	public int ERR_SMARTCARD_PCSC_NOTFOUND = 601;

	/** Creation of smart card signature canceled. */
	public int ERR_SMARTCARD_SIGN_CANCELED = 602;

	/** Wrong smart card PIN. */
	public int ERR_SMARTCARD_WRONG_PIN = 603;

	/** Smart card reader not available. */
	public int ERR_SMARTCARD_READER_NOTFOUND = 605;

	/** Smart card not known. */
	public int ERR_SMARTCARD_NOT_KNOWN = 606;

	/** Smart card reader driver checksum wrong. */
	public int ERR_SMARTCARD_DRIVER_CHECKSUM_WRONG = 608;

	/** Smart card reader firmware not supported. */
	public int ERR_SMARTCARD_READER_UNSUPPORTED_FIRMWARE = 609;

	/** Initial PIN error. */
	public int ERR_INITIAL_PIN = 611;

	/** Smart card removed during operation. */
	public int ERR_SMARTCARD_REMOVED = 613;

	/** Smart card reported (recoverable) error. */
	public int ERR_SMARTCARD_COMMAND_ERROR = 614;

	/** Smart card reported (fatal) error. */
	public int ERR_ABORT = 615;

	/** Canceled by user. The user did not provide the PIN. */
	public int ERR_SMARTCARD_PIN_CANCELED = 616;

	/** Timeout waiting for user's input. */
	public int ERR_SMARTCARD_PIN_TIMEOUT = 617;

	/** PIN expired. */
	public int ERR_PIN_EXPIRED = 618;

	/** PIN policy violated. */
	public int ERR_PIN_POLICY_VIOLATED = 619;

	/** Application authentication required but not yet authenticated. */
	public int ERR_APPLICATION_AUTHENTICATION = 1000;

	/** Account number missing. */
	public int ERR_ACCOUNTNUMBER_MISSING = 1010;

	/** Account with that account number already exists. */
	public int ERR_ACCOUNT_ALREADYEXIST = 1011;

	/** Account not found. */
	public int ERR_ACCOUNT_NOTFOUND = 1013;

	/** Account locked. */
	public int ERR_ACCOUNT_LOCKED = 1014;

	/** Error validating PIN. */
	public int ERR_ACCOUNT_PIN_VALIDATION = 1016;

	/** Account not active. */
	public int ERR_ACCOUNT_NOTACTIVE = 1018;

	/** Access denied for the requested account. */
	public int ERR_ACCOUNT_GRANT_ACCESS = 1019;

	/** Account already in requested state. */
	public int ERR_ACCOUNT_HAS_REQUESTED_STATE_ALREADY = 1020;

	/** PIN missing. */
	public int ERR_PIN_MISSING = 1032;

	/** PIN length to short. */
	public int ERR_MINPINLENGTH = 1034;

	/** PIN length to long. */
	public int ERR_MAXPINLENGTH = 1035;

	/** Missing description in request. */
	public int ERR_DESCRIPTION_MISSING = 1040;

	/** Missing field selectionMode in request. */
	public int ERR_SELECTIONMODE_MISSING = 1050;

	/** Missing field dateFrom in request. */
	public int ERR_DATEFROM_MISSING = 1070;

	/** Missing field dateTo in request. */
	public int ERR_DATETO_MISSING = 1071;

	/** Missing field maxElements in request. */
	public int ERR_MAXELEMENTS_MISSING = 1080;

	/** Organisation Id missing. */
	public int ERR_ORGID_MISSING = 1200;

	/** Organisation not found. */
	public int ERR_ORG_NOT_FOUND = 1201;

	/** Organisation Id does not match Id in data item. */
	public int ERR_ORGID_CONFLICT = 1202;

	/** User group id missing. */
	public int ERR_USERGROUP_MISSING = 1300;

	/** No access to the data item. */
	public int ERR_DATAITEM_ACCESS_DENIED = 2000;

	/** Certificate unknown. */
	public int ERR_CERTIFICATE_UNKNOWN = 2001;

	/** User authentication failed. */
	public int ERR_PINAUTH_INVALID = 2002;

	/** Not authorised for the specified type of data processing. */
	public int ERR_DATAPROCESS_ACCESS_DENIED = 2003;

	/** Signed data not parseable. */
	public int ERR_SIGNEDDATA_UNREADABLE = 2005;

	/** Algorithm not known. */
	public int ERR_ALGORITHM_UNKNOWN = 2006;

	/** TLS session not found. */
	public int ERR_TLS_SESSION_NOTFOUND = 2008;

	/** Input data not parse-able. */
	public int ERR_DATA_UNREADABLE = 2009;

	/** Number too big. */
	public int ERR_NUMBER_TOO_BIG = 2010;

	/** Data processing failed. */
	public int ERR_CIPHER_FAILED = 2011;

	/** Cipher not yet allowed. */
	public int ERR_CIPHER_NOT_ALLOWED_YET = 2012;

	/** Object already exists. */
	public int ERR_OBJECT_ALREADY_EXIST = 2013;

	/** Certificate not valid. */
	public int ERR_CERTIFICATE_NOT_VALID = 2015;

	/** Time stamp could not be read. */
	public int ERR_TIMESTAMP_UNREADABLE = 2016;

	/** Not enough memory. */
	public int ERR_NOT_ENOUGH_MEMORY = 2017;

	/** Time stamping of old signature not supported. */
	public int ERR_TIMESTAMPING_OLD_SIG_NOT_SUPPORTED = 2018;

	/** Organisation with that id already exists. */
	public int ERR_ORG_ALREADYEXIST = 3000;

	/** Certificate not allowed. */
	public int ERR_CERT_NOT_ALLOWED = 4002;

	/** Unknown CRL issuer. */
	public int ERR_UNKNOWN_CRL_ISSUER = 4003;

	/** CRL exists already. */
	public int ERR_CRL_EXISTS = 4004;

	/** data of admin key of a CA is missing. */
	public int ERR_ADMIN_DATA_MISSING = 4005;

	/** No CRL URL is defined. */
	public int ERR_CRL_URL_NOT_DEFINED = 4006;

	/** The connection to a CRL server could not be set up. */
	public int ERR_CRL_CONNECTION_REFUSED = 4010;

	/** CRL not found. */
	public int ERR_CRL_NOT_FOUND = 4012;

	/** CRL URL defined for a CA is malformed. */
	public int ERR_CRL_MALFORMED_URL = 4013;

	/** CRL could not be read. */
	public int ERR_CRL_MALFORMED_CRL = 4014;

	/** CRL signature not valid. */
	public int ERR_CRL_SIGNATURE_NOT_VALID = 4015;

	/** CRL for CA does not yet exist. */
	public int ERR_CRL_NOT_EXIST = 4016;

	/** CRL is considered to be out of date. */
	public int ERR_CRL_OUT_OF_DATE = 4017;

	/** Signature does not match data that was signed. */
	public int ERR_VERIFY_SIGNATURE_NOT_MATCH_DOC = 4030;

	/** Signature is not a valid signature. */
	public int ERR_VERIFY_SIGNATURE_INVALID = 4031;

	/** Provided hash input does not match the provided signed hash. */
	public int ERR_VERIFY_HASH_NOT_MATCH_DOC = 4032;

	/** Certificate does not match other (referenced) certificates. */
	public int ERR_CERTIFICATE_MISMATCH = 4035;

	/** Object not found. */
	public int ERR_OBJECT_NOT_FOUND = 4037;

	/** Time stamp validation failed. */
	public int ERR_VERIFY_TIMESTAMP_INVALID = 4039;

	/** Hash collision with one of the previous signatures. */
	public int ERR_SIG_HASH_COLLISION = 4040;

	/** Signing over hash has failed. */
	public int ERR_SIG_OVER_HASH_FAILED = 4041;

	/** Signature too old. */
	public int ERR_SIG_TOO_OLD = 4042;

	/** Certificate not qualified. */
	public int ERR_CERT_NOT_QUALIFIED = 4043;

	/** Algorithm has expired. */
	public int ERR_ALGORITHM_EXPIRED = 4044;

	/** Signature is not of the expected type. */
	public int ERR_VERIFY_SIGNATURE_WRONG_TYPE = 4045;

	/** Signature creator product not licensed. */
	public int ERR_SIG_CREATOR_PRODUCT_NOT_LICENCED = 4046;

	/** Private key cannot be found in any QSCD. */
	public int ERR_PRIV_KEY_NOT_IN_QSCD = 4047;

	/** No archive time stamp for hash in tree. */
	public int ERR_NO_ARCHIVE_TIMESTAMP_FOR_HASH_IN_TREE = 4048;

	/** MobAuth: user not found. */
	public int ERR_MOBAUTH_USER_NOT_FOUND = 4200;

	/** MobAuth: authentication session not found. */
	public int ERR_MOBAUTH_AUTHSESSION_NOT_FOUND = 4201;

	/** MobAuth: invalid parameter. */
	public int ERR_MOBAUTH_INVALID_PARAMETER = 4203;

	/** MobAuth: operation not allowed. */
	public int ERR_MOBAUTH_OPERATION_NOT_ALLOWED = 4204;

	/** MobAuth: error communicating with the SecPKI server. */
	public int ERR_MOBAUTH_SECPKIAPI_ERROR = 4206;

	/** MobAuth: user unavailable. */
	public int ERR_MOBAUTH_USER_UNAVAILABLE = 4207;

	/** MobAuth: user account is locked. */
	public int ERR_MOBAUTH_USER_LOCKED = 4208;

	/** MobAuth: user account is irrecoverably locked. */
	public int ERR_MOBAUTH_USER_IRRECOVERABLY_LOCKED = 4209;

	/** MobAuth: service not available. */
	public int ERR_MOBAUTH_SERIVCE_NOT_AVAILABLE = 4210;

	/** MobAuth: user account is frozen. */
	public int ERR_MOBAUTH_USER_FROZEN = 4211;

	/** MobAuth: session has been fetched already. */
	public int ERR_MOBAUTH_SESSION_ALREADY_FETCHED = 4212;

	/** MobAuth: product unknown. */
	public int ERR_MOBAUTH_PRODUCT_UNKNOWN = 4213;

	/** MobAuth: id server unknown. */
	public int ERR_MOBAUTH_ID_SERVER_UNKNOWN = 4214;

	/** MobAuth: access not allowed. */
	public int ERR_MOBAUTH_ACCESS_NOT_ALLOWED = 4214;

	/**  Wrong requestId used in replication request*/
	public int ERR_REPLICATION_WRONG_REQUEST_ID = 4400;

	/** Portal folder unknown or not accessible. */
	public int ERR_PORTAL_FOLDER_UNKNOWN_OR_NOT_ACCESSIBLE = 4500;

	/** Geo IP data not found. */
	public int ERR_GEOIPDATA_NOT_FOUND = 4600;

	/** Geo IP data unzip failed. */
	public int ERR_GEOIPDATA_UNZIP_FAILED = 4601;

	/** Country not found in Geo IP data. */
	public int ERR_COUNTRY_NOT_FOUND = 4602;

	/** City IP data not found. */
	public int ERR_CITYIPDATA_NOT_FOUND = 4603;

	/** City IP data unzip failed. */
	public int ERR_CITYIPDATA_UNZIP_FAILED = 4604;

	/** TIFF signature could not be found in the database. */
	public int ERR_TIFF_SIGNATURE_DATABASE_STORAGE = 4605;

	/** No person Id specified. */
	public int ERR_PERSON_ID_MISSING = 4700;

	/** No customer id specified. */
	public int ERR_CUSTOMER_ID_MISSING = 4701;

}
