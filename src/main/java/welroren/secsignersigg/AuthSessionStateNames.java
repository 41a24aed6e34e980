/*
 * Turns numeric protocol codes into readable constant names, mainly for log and error text.
 * getMsgTypeName maps a message type number to its name, and getSessionStateName maps an
 * authentication session state number to its name. Both are static, keep no state and can be
 * called in any order. Each starts from a fallback string and overwrites it only when a case
 * matches, so no int input throws.
 */
package welroren.secsignersigg;

/**
 * Holds only static lookups; nothing it returns depends on an instance.
 */
public class AuthSessionStateNames
{
  /**
   * Instances carry no fields, so creating one is never needed to call either lookup.
   */
  public AuthSessionStateNames() { }
  
  /**
   * Returns the name for typeID, or the fallback text when typeID matches no case; negative
   * numbers and ids in the gaps between the numbered blocks also get the fallback.
   */
  public static String getMsgTypeName(int typeID)
  {
	  // Kept when no case matches, because this switch has no default branch; for example
	  // getMsgTypeName(5) returns exactly this text, with no number appended.
	  String typeName = "Unknown Msg Type ID";
	  // The listed ids fall into blocks: 0 to 73 with gaps, 1000 to 1003, 2000 to 2112, 3000 to
	  // 3001 and 5000 to 5007.
	  switch(typeID)
	  {
		// Only 0, 1 and 2 are listed before the jump to 11, so 3 to 10 return the fallback.
		case 0: 
		    typeName = "RESULT_CODE_MSG";
		    break;
		case 1: 
		    typeName = "CRAM_CHALLENGE_MSG";
		    break;
		case 2: 
		    typeName = "CRAM_RESPONSE_MSG";
		    break;
		// From 11 up to 32 every id has its own case.
		case 11: 
		    typeName = "REGISTER_DEVICE_MSG";
		    break;
		case 12: 
		    typeName = "GET_PENDING_AUTHS_MSG";
		    break;
		case 13: 
		    typeName = "AUTHENTICATION_ACTION_MSG";
		    break;
		case 14: 
		    typeName = "PENDING_AUTHS_RESULT_MSG";
		    break;
		case 15: 
		    typeName = "GET_SERVER_INFORMATION_MSG";
		    break;
		case 16: 
		    typeName = "SERVER_INFORMATION_RESULT_MSG";
		    break;
		case 17: 
		    typeName = "TEST_USER_ID_MSG";
		    break;
		case 18: 
		    typeName = "TEST_USER_ID_RESULT_MSG";
		    break;
		case 19: 
		    typeName = "GET_PERSONAL_DATA_MSG";
		    break;
		case 20: 
		    typeName = "PERSONAL_DATA_RESULT_MSG";
		    break;
		case 21: 
		    typeName = "SAVE_PERSONAL_DATA_MSG";
		    break;
		case 22: 
		    typeName = "CHANGE_PUBLIC_KEY_MSG";
		    break;
		case 23: 
		    typeName = "VERIFY_PRIVATE_KEY_MSG";
		    break;
		case 24: 
		    typeName = "FAILED_AUTHENTICATION_RESULT_MSG";
		    break;
		case 25: 
		    typeName = "GET_IDENTITY_INFO_MSG";
		    break;
		case 26: 
		    typeName = "IDENTITY_INFO_RESULT_MSG";
		    break;
		case 27: 
		    typeName = "UPDATE_DEVICE_TOKEN_MSG";
		    break;
		case 28: 
		    typeName = "GET_PENDING_SESSION_MSG";
		    break;
		case 29: 
		    typeName = "GET_PENDING_SESSION_RESULT_MSG";
		    break;
		case 30: 
		    typeName = "AUTHENTICATE_SESSION_MSG";
		    break;
		case 31: 
		    typeName = "DENY_SESSION_MSG";
		    break;
		case 32: 
		    typeName = "FROZEN_ID_RESULT_MSG";
		    break;
		// 33, 34 and 35 have no case and return the fallback; from 36 up to 73 every id is listed.
		case 36: 
			typeName = "GET_PORTAL_SESSIONS_MSG";
			break;
		case 37: 
			typeName = "GET_PORTAL_SESSIONS_RESULT_MSG";
			break;
		case 38: 
			typeName = "CLOSE_PORTAL_SESSION_MSG";
			break;
		case 39: 
			typeName = "GET_IDS_WITH_OPEN_PORTAL_SESSIONS_MSG";
			break;
		case 40: 
			typeName = "GET_IDS_WITH_OPEN_PORTAL_SESSIONS_RESULT_MSG";
			break;
		// 41 holds the result name for the request at 11, so the two ids of a request and result
		// pair are not always neighbours.
		case 41: 
			typeName = "REGISTER_DEVICE_RESULT_MSG";
			break;
		case 42: 
			typeName = "GET_RESTORATION_CODE_MSG";
			break;
		case 43: 
			typeName = "GET_RESTORATION_CODE_RESULT_MSG";
			break;
		case 44: 
			typeName = "GET_DEVICES_OF_ID_MSG";
			break;
		case 45: 
			typeName = "GET_DEVICES_OF_ID_RESULT_MSG";
			break;
		case 46: 
			typeName = "VALIDATE_RESTORATION_CODE_MSG";
			break;
		case 47: 
			typeName = "VALIDATE_RESTORATION_CODE_RESULT_MSG";
			break;
		case 48: 
			typeName = "ENABLE_RESTORATION_MSG";
			break;
		case 49: 
			typeName = "ENABLE_RESTORATION_RESULT_MSG";
			break;
		case 50: 
			typeName = "DELETE_MOBILE_DEVICE_MSG";
			break;
		case 51: 
			typeName = "DELETE_MOBILE_DEVICE_RESULT_MSG";
			break;
		case 52: 
			typeName = "REQUEST_CERTIFICATE_MSG";
			break;
		case 53: 
			typeName = "REQUEST_CERTIFICATE_RESULT_MSG";
			break;
		case 54: 
			typeName = "GET_SIGNING_PERMISSION_MSG";
			break;
	    case 55: 
	        typeName = "GET_SIGNING_PERMISSION_RESULT_MSG";
	        break;
		case 56: 
			typeName = "GET_SIGNING_CA_LIST_MSG";
			break;
		case 57: 
			typeName = "GET_SIGNING_CA_LIST_RESULT_MSG";
			break;
		case 58: 
			typeName = "GET_PORTAL_PROFILE_MSG";
			break;
		case 59: 
			typeName = "GET_PORTAL_PROFILE_RESULT_MSG";
			break;
		case 60: 
			typeName = "AUTHENTICATE_SESSION_NO_CR_MSG";
			break;
		case 61: 
			typeName = "CHECK_FOR_PENDING_SESSION_MSG";
			break;
		case 62: 
			typeName = "CHECK_FOR_PENDING_SESSION_RESULT_MSG";
			break;
		case 63: 
			typeName = "CHECK_FOR_UNCONFIRMED_EMAIL_ADDRESSES_MSG";
			break;
		case 64: 
			typeName = "CHECK_FOR_UNCONFIRMED_EMAIL_ADDRESSES_RESULT_MSG";
			break;
		case 65: 
			typeName = "RESEND_CONFIRM_EMAIL_MSG";
			break;
		case 66: 
			typeName = "RESEND_CONFIRM_EMAIL_RESULT_MSG";
			break;
		case 67: 
			typeName = "GET_APP_UPDATE_NOTIFICATION_MSG";
			break;
		case 68: 
			typeName = "UPDATE_DEVICE_HASH_MSG";
			break;
		case 69: 
			typeName = "DENY_SESSION_NO_CR_MSG";
			break;
		case 70: 
			typeName = "DELETE_SECSIGNID_MSG";
			break;
		case 71: 
			typeName = "DELETE_SECSIGNID_NO_CR_MSG";
			break;
		// 72 and 73 close the low block; the next listed id is 1000, so 74 to 999 return the
		// fallback.
		case 72:
			typeName = "REQUEST_OIDC_AUTHORIZATION_MSG";
			break;
		case 73:
			typeName = "REQUEST_OIDC_AUTHORIZATION_RESULT_MSG";
			break;


		// The four ids 1000 to 1003 form a block of their own.
		case 1000: 
			typeName = "GET_ENCRYPTED_SHARE_MSG";
			break;
		case 1001: 
			typeName = "GET_ENCRYPTED_SHARE_RESULT_MSG";
			break;
		case 1002: 
			typeName = "POOL_DECRYPTED_SHARE_MSG";
			break;
		case 1003: 
			typeName = "POOL_DECRYPTED_SHARE_RESULT_MSG";
			break;
		// This block mostly puts a request at an odd id and its result at the next even id, for
		// example 2009 and 2010.
		case 2000: 
			typeName = "PORTDESK_REQUEST_AUTH_SESSION_MSG";
			break;
		case 2001: 
			typeName = "PORTDESK_REQUEST_AUTH_SESSION_RESULT_MSG";
			break;
		case 2002: 
			typeName = "PORTDESK_REQUEST_GET_AUTH_SESSION_STATE_MSG";
			break;
		case 2003: 
			typeName = "PORTDESK_REQUEST_GET_AUTH_SESSION_STATE_RESULT_MSG";
			break;
		// 2004 has no case and returns the fallback, while 2005 names a result.
		case 2005: 
			typeName = "PORTDESK_RELEASE_AUTH_SESSION_RESULT_MSG";
			break;
		case 2006: 
			typeName = "PORTDESK_CANCEL_AUTH_SESSION_MSG";
			break;
		case 2007: 
			typeName = "PORTDESK_CANCEL_AUTH_SESSION_RESULT_MSG";
			break;
		// 2008 is a standalone result code name that follows no request id.
		case 2008: 
			typeName = "PORTDESK_RESULT_CODE_MSG";
			break;
		case 2009: 
			typeName = "PORTDESK_GET_FOLDERS_MSG";
			break;
		case 2010: 
			typeName = "PORTDESK_GET_FOLDERS_RESULT_MSG";
			break;
		case 2011: 
			typeName = "PORTDESK_GET_FOLDER_CONTENT_MSG";
			break;
		case 2012: 
			typeName = "PORTDESK_GET_FOLDER_CONTENT_RESULT_MSG";
			break;
		case 2013: 
			typeName = "PORTDESK_CREATE_FOLDER_MSG";
			break;
		case 2014: 
			typeName = "PORTDESK_CREATE_FOLDER_RESULT_MSG";
			break;
		case 2015: 
			typeName = "PORTDESK_DELETE_ITEM_MSG";
			break;
		case 2016: 
			typeName = "PORTDESK_DELETE_ITEM_RESULT_MSG";
			break;
		case 2017: 
			typeName = "PORTDESK_RENAME_FOLDER_MSG";
			break;
		case 2018: 
			typeName = "PORTDESK_RENAME_FOLDER_RESULT_MSG";
			break;
		case 2019: 
			typeName = "PORTDESK_MOVE_FOLDER_MSG";
			break;
		case 2020: 
			typeName = "PORTDESK_MOVE_FOLDER_RESULT_MSG";
			break;
		case 2021: 
			typeName = "PORTDESK_RENAME_DOCUMENT_MSG";
			break;
		case 2022: 
			typeName = "PORTDESK_RENAME_DOCUMENT_RESULT_MSG";
			break;
		case 2023: 
			typeName = "PORTDESK_SET_DELETED_FLAG_MSG";
			break;
		case 2024: 
			typeName = "PORTDESK_SET_DELETED_FLAG_RESULT_MSG";
			break;
		case 2025: 
			typeName = "PORTDESK_GET_DELETED_ITEMS_MSG";
			break;
		case 2026: 
			typeName = "PORTDESK_GET_DELETED_ITEMS_RESULT_MSG";
			break;
		case 2027: 
			typeName = "PORTDESK_MOVE_ITEM_MSG";
			break;
		case 2028: 
			typeName = "PORTDESK_MOVE_ITEM_RESULT_MSG";
			break;
		case 2029: 
			typeName = "PORTDESK_CREATE_SHARED_ACCESS_LINK_MSG";
			break;
		case 2030: 
			typeName = "PORTDESK_CREATE_SHARED_ACCESS_LINK_RESULT_MSG";
			break;
		case 2031: 
			typeName = "PORTDESK_DELETE_SHARED_ACCESS_LINK_MSG";
			break;
		case 2032: 
			typeName = "PORTDESK_DELETE_SHARED_ACCESS_LINK_RESULT_MSG";
			break;
		case 2033: 
			typeName = "PORTDESK_UPDATE_SHARED_ACCESS_LINK_MSG";
			break;
		case 2034: 
			typeName = "PORTDESK_UPDATE_SHARED_ACCESS_LINK_RESULT_MSG";
			break;
		case 2035: 
			typeName = "PORTDESK_ACCEPT_FOLDER_ACCESS_INVITATION_MSG";
			break;
		case 2036: 
			typeName = "PORTDESK_ACCEPT_FOLDER_ACCESS_INVITATION_RESULT_MSG";
			break;
		case 2037: 
			typeName = "PORTDESK_CREATE_UPDATE_FOLDER_ACCESS_MSG";
			break;
		case 2038: 
			typeName = "PORTDESK_CREATE_UPDATE_FOLDER_ACCESS_RESULT_MSG";
			break;
		case 2039: 
			typeName = "PORTDESK_DELETE_FOLDER_ACCESS_MSG";
			break;
		case 2040: 
			typeName = "PORTDESK_DELETE_FOLDER_ACCESS_RESULT_MSG";
			break;
		case 2041: 
			typeName = "PORTDESK_SEND_EMAIL_MSG";
			break;
		case 2042: 
			typeName = "PORTDESK_SEND_EMAIL_RESULT_MSG";
			break;
		case 2043: 
			typeName = "PORTDESK_VALIDATE_SECSIGN_ID_MSG";
			break;
		case 2044: 
			typeName = "PORTDESK_VALIDATE_SECSIGN_ID_RESULT_MSG";
			break;
		case 2045: 
			typeName = "PORTDESK_GET_MESSAGE_MSG";
			break;
		case 2046: 
			typeName = "PORTDESK_GET_MESSAGE_RESULT_MSG";
			break;
		case 2047: 
			typeName = "PORTDESK_GET_ACCEPTED_FOLDERS_MSG";
			break;
		case 2048: 
			typeName = "PORTDESK_GET_ACCEPTED_FOLDERS_RESULT_MSG";
			break;
		case 2049: 
			typeName = "PORTDESK_INITIATE_UPLOAD_MSG";
			break;
		case 2050: 
			typeName = "PORTDESK_INITIATE_UPLOAD_RESULT_MSG";
			break;
		case 2051: 
			typeName = "PORTDESK_UPLOAD_PART_MSG";
			break;
		case 2052: 
			typeName = "PORTDESK_UPLOAD_PART_RESULT_MSG";
			break;
		case 2053: 
			typeName = "PORTDESK_COMPLETE_UPLOAD_MSG";
			break;
		case 2054: 
			typeName = "PORTDESK_COMPLETE_UPLOAD_RESULT_MSG";
			break;
		// 2055 names an upload with no result id after it, so from 2056 the request ids are even,
		// for example 2058 and 2059.
		case 2055: 
			typeName = "PORTDESK_UPLOAD_SMALL_DOC_MSG";
			break;
		case 2056: 
			typeName = "PORTDESK_CANCEL_UPDOWNLOAD_MSG";
			break;
		case 2057: 
			typeName = "PORTDESK_CANCEL_UPDOWNLOAD_RESULT_MSG";
			break;
		case 2058: 
			typeName = "PORTDESK_INITIATE_DOWNLOAD_MSG";
			break;
		case 2059: 
			typeName = "PORTDESK_INITIATE_DOWNLOAD_RESULT_MSG";
			break;
		case 2060: 
			typeName = "PORTDESK_DOWNLOAD_PART_MSG";
			break;
		case 2061: 
			typeName = "PORTDESK_DOWNLOAD_PART_RESULT_MSG";
			break;
		case 2062: 
			typeName = "PORTDESK_SEND_MESSAGE_MSG";
			break;
		case 2063: 
			typeName = "PORTDESK_SEND_MESSAGE_RESULT_MSG";
			break;
		// 2064 names a result with no request id before it, so from 2065 the request ids are odd
		// again.
		case 2064: 
			typeName = "PORTDESK_SEND_NEXT_MESSAGE_ATTACHMENT_RESULT_MSG";
			break;
		case 2065: 
			typeName = "PORTDESK_GET_DRAFT_LIST_MSG";
			break;
		case 2066: 
			typeName = "PORTDESK_GET_DRAFT_LIST_RESULT_MSG";
			break;
		case 2067: 
			typeName = "PORTDESK_GET_DRAFT_MSG";
			break;
		case 2068: 
			typeName = "PORTDESK_GET_DRAFT_RESULT_MSG";
			break;
		case 2069: 
			typeName = "PORTDESK_STORE_UPDATE_DRAFT_MSG";
			break;
		case 2070: 
			typeName = "PORTDESK_STORE_UPDATE_DRAFT_RESULT_MSG";
			break;
		case 2071: 
			typeName = "PORTDESK_DELETE_DRAFT_MSG";
			break;
		case 2072: 
			typeName = "PORTDESK_DELETE_DRAFT_RESULT_MSG";
			break;
		case 2073: 
			typeName = "PORTDESK_GET_RECURSIVE_DOC_LIST_MSG";
			break;
		case 2074: 
			typeName = "PORTDESK_GET_RECURSIVE_DOC_LIST_RESULT_MSG";
			break;
		case 2075: 
			typeName = "PORTDESK_CREATE_FOLDER_HIERARCHY_MSG";
			break;
		case 2076: 
			typeName = "PORTDESK_CREATE_FOLDER_HIERARCHY_RESULT_MSG";
			break;
		case 2077: 
			typeName = "PORTDESK_GET_QUOTA_MSG";
			break;
		case 2078: 
			typeName = "PORTDESK_GET_QUOTA_RESULT_MSG";
			break;
		case 2079: 
			typeName = "PORTDESK_GET_ADDRESS_BOOK_MSG";
			break;
		case 2080: 
			typeName = "PORTDESK_GET_ADDRESS_BOOK_RESULT_MSG";
			break;
		case 2081: 
			typeName = "PORTDESK_CREATE_UPDATE_ADDRESS_BOOK_ENTRY_MSG";
			break;
		case 2082: 
			typeName = "PORTDESK_CREATE_UPDATE_ADDRESS_BOOK_ENTRY_RESULT_MSG";
			break;
		case 2083: 
			typeName = "PORTDESK_DELETE_ADDRESS_BOOK_ENTRY_MSG";
			break;
		case 2084: 
			typeName = "PORTDESK_DELETE_ADDRESS_BOOK_ENTRY_RESULT_MSG";
			break;
		case 2085: 
			typeName = "PORTDESK_FIND_SECSIGNID_LIKE_MATCH_MSG";
			break;
		case 2086: 
			typeName = "PORTDESK_FIND_SECSIGNID_LIKE_MATCH_RESULT_MSG";
			break;
		case 2087: 
			typeName = "PORTDESK_CREATE_UPDATE_DELETE_NOTE_MSG";
			break;
		case 2088: 
			typeName = "PORTDESK_CREATE_UPDATE_DELETE_NOTE_RESULT_MSG";
			break;
		case 2089: 
			typeName = "PORTDESK_UPDATE_SECSIGNID_DETAILS_MSG";
			break;
		case 2090: 
			typeName = "PORTDESK_UPDATE_SECSIGNID_DETAILS_RESULT_MSG";
			break;
		case 2091: 
			typeName = "PORTDESK_SEND_CONFIRM_EMAIL_MSG";
			break;
		case 2092: 
			typeName = "PORTDESK_SEND_CONFIRM_EMAIL_RESULT_MSG";
			break;
		case 2093: 
			typeName = "PORTDESK_LOGOUT_MSG";
			break;
		case 2094: 
			typeName = "PORTDESK_LOGOUT_RESULT_MSG";
			break;
		case 2095: 
			typeName = "PORTDESK_GET_DONORED_FOLDERS_MSG";
			break;
		case 2096: 
			typeName = "PORTDESK_GET_DONORED_FOLDERS_RESULT_MSG";
			break;
		case 2097: 
			typeName = "PORTDESK_CHANGE_FOLDER_SORTING_MSG";
			break;
		case 2098: 
			typeName = "PORTDESK_CHANGE_FOLDER_SORTING_RESULT_MSG";
			break;
		case 2099: 
			typeName = "PORTDESK_CHECK_SESSION_MSG";
			break;
		case 2100: 
			typeName = "PORTDESK_CHECK_SESSION_RESULT_MSG";
			break;
		case 2101: 
			typeName = "PORTDESK_DOWNLOAD_SMALL_DOCUMENT_MSG";
			break;
		case 2102: 
			typeName = "PORTDESK_DOWNLOAD_SMALL_DOCUMENT_RESULT_MSG";
			break;
		case 2103: 
			typeName = "PORTDESK_GET_DOCUMENT_VERSIONS_MSG";
			break;
		case 2104: 
			typeName = "PORTDESK_GET_DOCUMENT_VERSIONS_RESULT_MSG";
			break;
		case 2105: 
			typeName = "PORTDESK_GET_USER_HISTORY_MSG";
			break;
		case 2106: 
			typeName = "PORTDESK_GET_USER_HISTORY_RESULT_MSG";
			break;
		case 2107: 
			typeName = "PORTDESK_SEARCH_MSG";
			break;
		case 2108: 
			typeName = "PORTDESK_SEARCH_RESULT_MSG";
			break;
		// 2112 is the highest id in this block; 2113 to 2999 return the fallback.
		case 2109:
			typeName = "PORTDESK_GET_ENCRYPTION_CERTIFICATES_MSG";
			break;
		case 2110:
			typeName = "PORTDESK_GET_ENCRYPTION_CERTIFICATES_RESULT_MSG";
			break;
		case 2111:
			typeName = "PORTDESK_SET_ENCRYPTION_CERTIFICATE_MSG";
			break;
		case 2112:
			typeName = "PORTDESK_SET_ENCRYPTION_CERTIFICATE_RESULT_MSG";
			break;
		// Only 3000 and 3001 are listed in this block.
		case 3000: 
			typeName = "PORTAPP_REQUEST_AUTH_SESSION_MSG";
			break;
		case 3001: 
			typeName = "PORTAPP_REQUEST_AUTH_SESSION_RESULT_MSG";
			break;
		// This block repeats the id layout of 2000 to 2007 without the PORTDESK_ prefix, including
		// having no case at 5004.
		case 5000: 
			typeName = "REQUEST_AUTH_SESSION_MSG";
			break;
		case 5001: 
			typeName = "REQUEST_AUTH_SESSION_RESULT_MSG";
			break;
		case 5002: 
			typeName = "REQUEST_GET_AUTH_SESSION_STATE_MSG";
			break;
		case 5003: 
			typeName = "REQUEST_GET_AUTH_SESSION_STATE_RESULT_MSG";
			break;
		case 5005: 
			typeName = "RELEASE_AUTH_SESSION_RESULT_MSG";
			break;
		case 5006: 
			typeName = "CANCEL_AUTH_SESSION_MSG";
			break;
		// As the last case, 5007 leaves the switch without a break; a case added below it needs a
		// break inserted after this assignment.
		case 5007: 
			typeName = "CANCEL_AUTH_SESSION_RESULT_MSG";
	  }
	  // Either the matched name or the unchanged fallback, never null.
	  return typeName;
  }
  
  /**
   * Returns the name for stateID for the values 0 to 8, and for any other value a fallback text
   * that includes the number.
   */
  public static String getSessionStateName(int stateID) 
  {     
	// The switch always assigns stateName, either in a case or in the default branch.
	String stateName = "Unknown Auth Session State";
    switch(stateID) 
	{     
      // States run from 0 to 8 without gaps, and each has its own case.
      case 0: 
    	stateName = "SESSION_STATE_NOSTATE";
        break;
      case 1: 
    	stateName = "SESSION_STATE_PENDING";
    	break;
      case 2: 
      	stateName = "SESSION_STATE_EXPIRED";
      	break;
      case 3: 
    	stateName = "SESSION_STATE_AUTHENTICATED";
      	break;
      case 4: 
        stateName = "SESSION_STATE_DENIED";
      	break;
      case 5: 
        stateName = "SESSION_STATE_SUSPENDED";
      	break;
      case 6: 
        stateName = "SESSION_STATE_CANCELED";
      	break;
      case 7: 
    	stateName = "SESSION_STATE_FETCHED";
      	break;
      case 8: 
        stateName = "SESSION_STATE_INVALID";
      	break;
      // Unlike getMsgTypeName, this fallback keeps the number: getSessionStateName(9) gives
      // "Unknown Auth Session State 9", and -1 gives "Unknown Auth Session State -1".
      default: 
    	stateName = "Unknown Auth Session State " + stateID;
    }
    
    // Never null, because every branch sets a non-null string.
    return stateName;
  }

}
