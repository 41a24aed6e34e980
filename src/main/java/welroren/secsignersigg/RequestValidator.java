/*
 * Checks the parameters of an incoming HTTP request and maps its 'request' name to a numeric
 * action code. validateRequest runs its checks in a fixed order. First come presence checks that
 * return -1. Then it checks the request name and the 'secsignid' or 'secret' parameter, and the
 * rules on which actions may carry a request id or run without a session. Last, a switch on the
 * action code checks the parameter count and the fields of that action. Each private helper either
 * returns normally or throws SecResultException, and the class keeps no state between calls. Only
 * some early failures reach the error log through logRequestFailure, which masks 'secret' and
 * 'pwd' values.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Class for the validation of http requests
 * 
 */
public final class RequestValidator {
	
	/**
	 * Checks the validity of parameter of the passed request header.
	 * 
	 * @param header The request header. 
	 * @param session For certain parameters a valid session is required.
	 * @param inetAddr The address of the client that sent the request, used for logging.
	 * @return The action code of the request.
	 * @throws SecResultException The request could not be validated. 
	 */
	public static int validateRequest( final HttpRequest header, 
	                                   final ServerSession session,
	                                   final InetAddress inetAddr) throws SecResultException
	{
		// Used only for the trace message at the end, so a failed check that throws never logs a
		// duration.
		final long startTime = System.currentTimeMillis();
		
		// A null header returns -1 instead of throwing, and it is not passed to logRequestFailure
		// because that method reads the header's parameters, host and user agent.
		if( header == null ) {
			Logger.trace( "Check of request header values cannot be done. Request header is null." );
			return -1;
		}
		
		/*
		 * The request header must contain parameters
		 */
		final int paramCount = header.getParameterCount();
		// A header without parameters also returns -1, so callers must treat -1 as "not checked"
		// rather than as an action code.
		if( paramCount < 1 ) {
			Logger.trace( "Check of request header values cannot be done. Request header has no parameters." );
			return -1;
		}
		
		/*
		 * Get all relevant parameters
		 */
		final String sid = header.getStringParameter( "secsignid" );
		final String req = header.getStringParameter( "request" );
		// The third and last -1 case: neither identifying parameter exists. From here on, at least
		// one of sid and req is non-null.
		if( sid == null && req == null ) {
			Logger.trace( "Check of request header values cannot be done. Neither a secsignid nor a request parameter exist." );
			return -1;
		}
		
		/*
		 * Is request missing? If the parameters contain a recent timestamp from the portal,
		 * multiple logins in one browser window session are assumed.
		 */ 
		if( req == null ) {
			// Reached only when 'secsignid' is present and 'request' is absent. Every path in this
			// block throws, so all code after it runs with a non-null req.
			Logger.info( "Parameters exist in header but 'request' parameter is missing. Will check whether parameter contain timestamp from portal." );
			
			/*
			 * Find out whether this is a timestamp from the portal.
			 */
			boolean isTSMissing  = false;
			// isTSMissing turns true once a parameter name made only of digits is seen.
			// isTSVerified turns true when that parameter's value lies outside the recent window.
			boolean isTSVerified = false;
			// Only parameter names are scanned here. Their values are read one at a time once a
			// name looks like a timestamp.
			final Iterator<String> iter = header.getParameterNames().iterator();
			
			// The loop stops right after the first digit-only name, because isTSMissing is set for
			// it whatever its value is. Later names are never examined.
			while( iter.hasNext() && isTSMissing == false && isTSVerified == false ) {
				final String pName = iter.next();
				// String.matches tests the whole name, so "1700" qualifies while "t1700" and "" do
				// not.
				if( pName.matches( "[0-9]+" ) ) {
					
					final String pValue = header.getStringParameter( pName );
					final Date now = new Date();
					// The value is read as milliseconds since the epoch. A value that is not a
					// decimal long makes Long.parseLong throw NumberFormatException, which this
					// method does not catch.
					final long then = Long.parseLong( pValue );
					// Example: with now at 1,000,050,000 and then at 1,000,035,000, timediff is
					// 15,000 ms.
					final long timediff = now.getTime() - then;
					isTSMissing = true;
					// The window counts 1 to 20000 ms as recent. A timediff of 15,000 keeps
					// isTSVerified false. A timediff of 30,000, of 0, or a negative one from a
					// future timestamp sets it true.
					if( timediff > 20000 || timediff < 1 ) {
						isTSVerified = true;
					}
				}
			}
			
			/* 
			 * Timestamp found and within range? This indicates multiple login in one portal session.
			 */
			if( ! isTSVerified && isTSMissing ) {
				// A digit-only parameter with a recent value ends up here and fails with code
				// 1000012 after being logged.
				logRequestFailure( "Parameters exist in header but 'request' parameter is missing. Assuming multiple logins in one browser window session.", session, header, inetAddr );
				throw new SecResultException( "Parameters exist in header but 'request' parameter is missing. Assuming multiple logins in one browser window session.",
				                               1000012 );
			}
			else {
				// Reached when no digit-only name was found or its value fell outside the window.
				// Both fail with the generic missing-parameter code 1000009.
				logRequestFailure( "Parameters exist in header but 'request' parameter is missing.", session, header, inetAddr);
				throw new SecResultException( "Parameters exist in header but 'request' parameter is missing.", 1000009 );
			}
		}

		/* 
		 * Is request parameter okay? Checks for 
		 * - valid content
		 * - request name length
		 */
		final int reqNameLen = 34;
		// req is non-null here because the block above always throws when it is null.
		final int len = req.length();
		// Length is tested before content, so a 35-letter name fails with 1000010 rather than
		// 1000008. These name failures throw without calling logRequestFailure.
		if( len > reqNameLen ) {
			throw new SecResultException( "Parameter 'request' is to long (len=" + len +  ").",
                                          1000010 );
		}
		
		// An empty string passes the null check earlier but is rejected here with the same code as
		// an overlong one.
		if( len < 1 ) {
			throw new SecResultException( "Parameter 'request' is empty.",
                                          1000010 );
		}
		
		// Character.isLetter accepts any Unicode letter, not only ASCII. A digit, underscore or
		// space anywhere fails with 1000008, and the message includes the whole name.
		for( int c = 0; c < len; c++ ) {
			if( ! Character.isLetter( req.charAt( c ) ) ) {
				throw new SecResultException( "Parameter 'request' contains illegal character: " + req,
                                              1000008 );
			}
		}
		// sid may still be null at this point, and string concatenation then prints it as "null".
		Logger.trace( "Check of received SecSign ID request '" + req + "' sent by SecSign ID '" + sid + "'." );

		/* 
		 * Either parameter 'secsignid' or parameter 'secret' must exist
		 */
		final String secret = header.getStringParameter( "secret" );
		// A request name alone is not enough: either sid or secret must accompany it. The secret
		// read here is reused by case 7003.
		if( sid == null && secret == null ) {
			logRequestFailure( "Parameters exist in header but neither 'secsign' nor 'secret' parameter could be found.",
                               session, header, inetAddr );
			throw new SecResultException( "Parameters exist in header but neither 'secsign' nor 'secret' parameter could be found.",
                                           1000009 );
		}

		/* 
		 * Is the secsignid parameter okay? Checks for 
		 * - valid content
		 */
		if( sid != null ) {
			// An empty sid is logged and rejected. A non-empty one then goes through
			// checkAddressList in single-address mode. That limits it to one entry of at most 100
			// characters, made of letters, digits, spaces and "-_.@", and rejects a comma after
			// the first character with 1000007.
			if( sid.length() < 1) {
				logRequestFailure( "Parameter 'secsignid' is empty.",
				                   session, header, inetAddr );
				throw new SecResultException( "Parameter 'secsignid' is empty.",
				                              1000010 );
			}

			/* 
			 * Check that only permitted characters are used.
			 */
			checkAddressList( sid, false, "secsignid", req );
		}
		
		// Every later rule keys on this code, not on the request name. The same code is returned
		// to the caller when all checks pass.
		final int action = SecSignWebRequest.getRequestCode( req );
		// Read again from the same header. Nothing in this method changes the header, so it equals
		// paramCount.
		final int paramNum = header.getParameterCount();
		
		/*
		 * A request id is only allowed for certain requests.
		 */
		if( header.getStringParameter( "requestid" ) != null && 
			action != 10002 &&
			action != 10003 &&
			action != 6103 ) {
			// Only actions 10002, 10003 and 6103 may carry 'requestid'. Any other action with it
			// is logged and fails with 1000010. The hex format is checked later only for 10002 and
			// 10003.
			logRequestFailure( "Request ID found in header but wrong request '" + req + "'.",
	                           session, header, inetAddr);
			throw new SecResultException( "Request ID found in header but wrong request '" + req + "'",
										  1000010 );
		}

		/*
		 * Only some requests can be done without a session.
		 */
		if( action != 3000 &&
			action != 4000 &&
			action != 10001 &&
			action != 7003 &&
			session == null ) {
			// Only actions 3000, 4000, 10001 and 7003 may run without a session. This runs before
			// the switch, so a session-bound request without a session fails here with 1000013
			// whatever its parameters are.
			logRequestFailure( "Session must not be null for request '" + req + "'.",
	                           session, header, inetAddr);
			throw new SecResultException( "Session must not be null for request '" + req + "'",
			                               1000013 );
		}

		/* 
		 * Most requests require certain parameter. Check them.
		 */
		switch( action ) {
			// Action 3000 needs exactly 2 parameters and no field is inspected. Like every count
			// failure in the switch, a wrong count throws 1000014 without logging.
			case 3000:
				if( paramNum != 2 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			// Action 4000 needs no session and accepts 2, 3 or 4 parameters without inspecting any
			// of them.
			case 4000:
				if( paramNum != 2 && paramNum != 3 && paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			// Field failures in the switch use the constructor without a code, unlike the count
			// failures.
			case 5000:
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				// Only the presence of 'secsignidtocheck' is required. Its content is not
				// validated.
				if( null == header.getStringParameter( "secsignidtocheck" ) ) {
					throw new SecResultException( "Missing secsignidcheck parameter for request '" + req + "'." );
				}
				break;
				
			// 5001 accepts a range of 3 to 4 parameters, which lets 'filesize' be optional.
			case 5001:
				if( paramNum < 3 || paramNum > 4) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				// When given, 'filesize' must parse as a long. "1024" passes and "1k" throws. The
				// parsed value is not kept.
				final String fileSy = header.getStringParameter( "filesize" );
				if( fileSy != null ) {
					parseNumber( fileSy, "filesize", req );
				}
				break;
				
			// 6000, 6003, 6004, 6020 and similar cases check only the count, so any fields they
			// need are not inspected here.
			case 6000: 
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			// 6001 and 60001 fall through to one shared rule.
			case 6001: 
			case 60001: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				// checkUnencryptedId also throws when 'folderid' is null, so this line both
				// requires the parameter and checks its format.
				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				break;
				
			case 6002: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				break;
				
			case 6003:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			// 6005 requires 'actions', checked as one or more comma-separated boolean texts.
			case 6004: 
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
			
			case 6005: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				// With "true,false" each entry is tested on its own. The error message shows the
				// whole value.
				checkBooleanParameter( header.getStringParameter( "actions" ), "actions", req );
				break;

			case 6006: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				break;

			// 6007 works on a document id, where 6006 works on a folder id. Both use the same id
			// format rule.
			case 6007: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				break;

			case 6020: 
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;

			// 6021 and 6023 share one rule: four parameters and a present 'draftid' whose format
			// is not checked.
			case 6021: 
			case 6023: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				if( header.getStringParameter( "draftid" ) == null ) {
					throw new SecResultException( "Missing draft id parameter for request '" + req + "'." );
				}
				break;

			// The braces keep 'subject' and 'fileId' local to this case, so case 6300 can declare
			// variables with the same names in the same switch.
			case 6022: 
				{
					// Exactly 11 parameters. Of these, draftid, msgid, subject, textnote and
					// fileid are required below.
					if( paramNum != 11 ) {
						throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
								                      1000014 );
					}

					if( header.getStringParameter( "draftid" ) == null ) {
						throw new SecResultException( "Missing message id parameter for request '" + req + "'." );
					}

					if( header.getStringParameter( "msgid" ) == null ) {
						throw new SecResultException( "Missing message id parameter for request '" + req + "'." );
					}

					final String subject = header.getStringParameter( "subject" );
					if( subject == null ) {
						throw new SecResultException( "Missing subject parameter for request '" + req + "'." );
					}

					// The subject may be empty but not longer than 255 characters. With 256 it
					// throws and the length appears in the message.
					if( subject.length() > 255 ) {
						throw new SecResultException( "Parameter 'subject' for request '" + req + "' is to long (len=" + subject.length() + ")." );
					}

					if( header.getStringParameter( "textnote" ) == null ) {
						throw new SecResultException( "Missing textnote parameter for request '" + req + "'." );
					}

					final String fileId = header.getStringParameter( "fileid" );
					if( fileId == null ) {
						throw new SecResultException( "Missing document id parameter for request '" + req + "'." );
					}

					// An empty 'fileid' is accepted as "no document". A non-empty one must hold
					// valid ids, possibly as a comma-separated list.
					if( ! fileId.isEmpty() ) {
						checkUnencryptedId( fileId, "fileid", req );
					}
				}
				break;

			case 6050: 
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;

			// 6051 and 6052 share one rule and need a braced block for 'receiver'.
			case 6051: 
			case 6052: 
				{
					if( paramNum != 4 ) {
						throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
								                      1000014 );
					}

					final String receiver = header.getStringParameter( "receiver" );
					if( receiver == null ) {
						throw new SecResultException( "Missing 'receiver' parameter for request '" + req + "'." );
					}

					// The receiver may list several comma-separated addresses, each up to 100
					// characters of the permitted set.
					checkAddressList( receiver, true, "receiver", req );
				}
				break;

			// 6053 needs only that 'keywords' is present. Its content and length are not checked.
			case 6053: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				if( header.getStringParameter( "keywords" ) == null ) {
					throw new SecResultException( "Missing keywords parameter for request '" + req + "'." );
				}
				break;

			// Exactly 21 parameters. Nine text fields must be present with any content, and each
			// has a matching visibility flag checked below.
			case 6054:
				if( paramNum != 21 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				if( header.getStringParameter( "firstname" ) == null ) {
					throw new SecResultException( "Missing 'firstname' parameter for request '" + req + "'." );
				}

				if( header.getStringParameter( "middlename" ) == null ) {
					throw new SecResultException( "Missing 'middlename' parameter for request '" + req + "'." );
				}

				if( header.getStringParameter( "familyname" ) == null ) {
					throw new SecResultException( "Missing 'familyname' parameter for request '" + req + "'." );
				}
				
				if( header.getStringParameter( "email" ) == null ) {
					throw new SecResultException( "Missing parameter 'email' for request '" + req + "'." );
				}

				if( header.getStringParameter( "company" ) == null ) {
					throw new SecResultException( "Missing 'company' parameter for request '" + req + "'." );
				}

				if( header.getStringParameter( "city" ) == null ) {
					throw new SecResultException( "Missing 'city' parameter for request '" + req + "'." );
				}

				if( header.getStringParameter( "statename" ) == null ) {
					throw new SecResultException( "Missing 'statename' parameter for request '" + req + "'." );
				}
				
				if( header.getStringParameter( "zipcode" ) == null ) {
					throw new SecResultException( "Missing 'zipcode' parameter for request '" + req + "'." );
				}
				
				if( header.getStringParameter( "country" ) == null ) {
					throw new SecResultException( "Missing 'country' parameter for request '" + req + "'." );
				}
				
				// Each visibility flag is required: checkBooleanParameter throws on null as well
				// as on a value it does not accept as boolean text.
				checkBooleanParameter( header.getStringParameter( "firstname_visibility" ), "firstname_visibility", req );
				checkBooleanParameter( header.getStringParameter( "middlename_visibility" ), "middlename_visibility", req );
				checkBooleanParameter( header.getStringParameter( "familyname_visibility" ), "familyname_visibility", req );
				checkBooleanParameter( header.getStringParameter( "email_visibility" ), "email_visibility", req );
				checkBooleanParameter( header.getStringParameter( "company_visibility" ), "company_visibility", req );
				checkBooleanParameter( header.getStringParameter( "city_visibility" ), "city_visibility", req );
				checkBooleanParameter( header.getStringParameter( "statename_visibility" ), "statename_visibility", req );
				checkBooleanParameter( header.getStringParameter( "zipcode_visibility" ), "zipcode_visibility", req );
				checkBooleanParameter( header.getStringParameter( "country_visibility" ), "country_visibility", req );
				
				break;

			// Exactly 17 parameters, made up of thirteen required boolean flags plus 'language'
			// checked below.
			case 6055:
				if( paramNum != 17 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkBooleanParameter( header.getStringParameter( "msgrcv" ), "msgrcv", req );
				checkBooleanParameter( header.getStringParameter( "newsletter" ), "newsletter", req );
				checkBooleanParameter( header.getStringParameter( "signuploads" ), "signuploads", req );
				checkBooleanParameter( header.getStringParameter( "storeorigdoc" ), "storeorigdoc", req );
				checkBooleanParameter( header.getStringParameter( "showhelp" ), "showhelp", req );
				checkBooleanParameter( header.getStringParameter( "emptyfolderhelp" ), "emptyfolderhelp", req );
				checkBooleanParameter( header.getStringParameter( "contenthelp" ), "contenthelp", req );
				checkBooleanParameter( header.getStringParameter( "mobilehelp" ), "mobilehelp", req );
				checkBooleanParameter( header.getStringParameter( "ipadhelp" ), "ipadhelp", req );
				checkBooleanParameter( header.getStringParameter( "iphonehelp" ), "iphonehelp", req );
				checkBooleanParameter( header.getStringParameter( "invaccepted" ), "invaccepted", req );
				checkBooleanParameter( header.getStringParameter( "shareinv" ), "shareinv", req );
				checkBooleanParameter( header.getStringParameter( "writeshare" ), "writeshare", req );
				// 'language' must be exactly "en" or "de". Case matters, so "EN" fails.
				checkLanguage( header.getStringParameter( "language" ), req );
				break;
				
			// 6056 requires 'pwd' to be present with 5 parameters. Its value is not inspected.
			case 6056:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				if( header.getStringParameter( "pwd" ) == null ) {
					throw new SecResultException( "Missing pwd parameter for request '" + req + "'." );
				}
				break;
				
			case 6057:
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				final String templateId = header.getStringParameter( "id" );
				// Unlike most ids in this switch, this 'id' only has to parse as a long, so "-7"
				// passes here although checkUnencryptedId would reject the minus sign.
				parseNumber( templateId, "id", req );				
				break;
				
			case 6058:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;

			case 6070:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;

			// 6071 needs a group name of any length and a member list.
			case 6071:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				if( header.getStringParameter( "grpname" ) == null ) {
					throw new SecResultException( "Missing 'grpname' parameter for request '" + req + "'." );
				}
				final String groupMembers = header.getStringParameter( "grpmembers" );
				if( groupMembers == null ) {
					throw new SecResultException( "Missing 'grpmembers' parameter for request '" + req + "'." );
				}

				// The members go through the comma-list address check, with "receiver" as the name
				// shown in errors.
				checkAddressList( groupMembers, true, "receiver", req );
				break;

			case 6072:
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				checkUnencryptedId( header.getStringParameter( "grpid" ), "grpid", req );
				break;

			// 6073 checks the group id format and a group name length of 1 to 255.
			case 6073:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "grpid" ), "grpid", req );
				final String grpName = header.getStringParameter( "grpname" );
				
				if( grpName == null ) {
					throw new SecResultException( "Missing 'grpname' parameter for request '" + req + "'." );
				}
				
				// An empty name and one longer than 255 characters fail with the same message,
				// which shows the actual length.
				if( grpName.isEmpty() || grpName.length() > 255 ) {
					throw new SecResultException( "Parameter 'grpname' for request '" + req + "' has wrong length (" + grpName.length() + ")." );
				}
				break;
				
			// 6074 and 6075 share a rule: a group id and a required member list.
			case 6074:
			case 6075:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "grpid" ), "grpid", req );
				// This call throws when 'grpmembers' is missing, so no separate null check is
				// needed.
				checkAddressList( header.getStringParameter( "grpmembers" ), true, 
						          "grpmembers", req );
				break;

			// 6102 and 6103 accept 4 to 33 parameters. Only 'folderid' is inspected, so the extra
			// parameters pass unchecked. 6103 is also one of the actions allowed to carry
			// 'requestid'.
			case 6102:
			case 6103:
				if( paramNum < 4 || paramNum > 33 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				break;
				
			// 5 parameters without 'view', or 6 with it.
			case 6105: 
				if( 5 != paramNum && 6 != paramNum ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				parseNumber( header.getStringParameter( "tsp" ), "tsp", req );
				// 'view' is required and checked only when the sixth parameter is present. With 5
				// parameters it is ignored even if sent.
				if( 6 == paramNum ) {
					checkBooleanParameter( header.getStringParameter( "view" ), "view", req );
				}
				break;

			// 6106 and 6201 use the same pair: an id plus a 'markasdeleted' boolean.
			case 6106:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				checkBooleanParameter( header.getStringParameter( "markasdeleted" ), "markasdeleted", req );
				break;
				
			// 6107 and 6202/6203 take an item id plus a 'parentfolderid'. Both must match the id
			// format.
			case 6107:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				checkUnencryptedId( header.getStringParameter( "parentfolderid" ), "parentfolderid", req );
				break;
				
			// 6108 and 6109 need both a document id and a folder id.
			case 6108: 
			case 6109: 
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				break;

			case 6110: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				break;

			// 6111 needs a document id and a 'name' of at most 255 characters. The name may be
			// empty.
			case 6111:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				
				final String nameF = header.getStringParameter( "name" );
				if( nameF == null ) {
					throw new SecResultException( "Missing document name parameter for request '" + req + "'." );
				}
				
				// A 255-character name passes and a 256-character one throws.
				if( nameF.length() > 255 ) {
					throw new SecResultException( "Parameter 'name' for request '" + req + "' is to long (len=" + nameF.length() + ")." );
				}
				break;
				
			case 6112: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				break;

			case 6113: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				checkUnencryptedId( header.getStringParameter( "fileid" ), "fileid", req );
				break;

			// 6160 requires an id in the numeric format plus 'label' and 'type', whose content is
			// not inspected.
			case 6160:
				if( paramNum != 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "id" ), "id", req );

				if( header.getStringParameter( "label" ) == null ) {
					throw new SecResultException( "Missing label parameter for request '" + req + "'." );
				}

				if( header.getStringParameter( "type" ) == null ) {
					throw new SecResultException( "Missing type parameter for request '" + req + "'." );
				}
				break;

			// 6200 and 6205 need braces because 'folderName' would otherwise clash with other
			// declarations in the switch scope.
			case 6200:
			case 6205:
				{
					if( paramNum != 5 ) {
						throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
								                      1000014 );
					}

					checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );

					// The name must be present, and its length is capped at 255 characters, as for
					// documents and versions.
					final String folderName = header.getStringParameter( "name" );
					if( folderName == null ) {
						throw new SecResultException( "Missing folder name parameter for request '" + req + "'." );
					}

					if( folderName.length() > 255 ) {
						throw new SecResultException( "Parameter 'name' for request '" + req + "' is to long (len=" + folderName.length() + ")." );
					}
				}
				break;

			case 6201:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				checkBooleanParameter( header.getStringParameter( "markasdeleted" ), "markasdeleted", req );
				break;

			// 6202 and 6203 share a rule with two id parameters.
			case 6202:
			case 6203:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				checkUnencryptedId( header.getStringParameter( "parentfolderid" ), "parentfolderid", req );
				break;

			// 6300 accepts 10 to 41 parameters. Only the named ones below are checked, so any
			// extra ones pass.
			case 6300:
				{
					if( paramNum < 10 || paramNum > 41 ) {
						throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
								                      1000014 );
					}

					// 'to', 'cc' and 'bcc' are all required, because checkAddressList throws on
					// null. Each may hold a comma list. An empty string passes because it contains
					// no illegal character.
					checkAddressList( header.getStringParameter( "to" ), true, "to", req );
					checkAddressList( header.getStringParameter( "cc" ), true, "cc", req );
					checkAddressList( header.getStringParameter( "bcc" ), true, "bcc", req );

					final String subject = header.getStringParameter( "subject" );
					if( subject == null ) {
						throw new SecResultException( "Missing subject parameter for request '" + req + "'." );
					}

					if( subject.length() > 255 ) {
						throw new SecResultException( "Parameter 'subject' for request '" + req + "' is to long (len=" + subject.length() + ")." );
					}

					if( header.getStringParameter( "textnote" ) == null ) {
						throw new SecResultException( "Missing textnote parameter for request '" + req + "'." );
					}

					final String draftId = header.getStringParameter( "draftid" );
					if( draftId == null ) {
						throw new SecResultException( "Missing draft id parameter for request '" + req + "'." );
					}
					// An empty draft id, message id or document id means "none" and skips the
					// format check. Each of the three must still be present.
					if( ! draftId.isEmpty() ) {
						checkUnencryptedId( draftId, "draftid", req );
					}

					final String msgId = header.getStringParameter( "msgid" );
					if( msgId == null ) {
						throw new SecResultException( "Missing message id parameter for request '" + req + "'." );
					}
					if( ! msgId.isEmpty() ) {
						checkUnencryptedId( msgId, "msgid", req );
					}

					final String fileId = header.getStringParameter( "fileid" );
					if( fileId == null ) {
						throw new SecResultException( "Missing document id parameter for request '" + req + "'." );
					}
					if( ! fileId.isEmpty() ) {
						checkUnencryptedId( fileId, "fileid", req );
					}
				}
				break;

			// 6301 needs 'msgid' to be present with 4 parameters. Its format is not checked.
			case 6301:
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				if( header.getStringParameter( "msgid" ) == null ) {
					throw new SecResultException( "Missing folder id parameter for request '" + req + "'." );
				}
				break;
				
			// 6302 needs a message id and two boolean flags, for six parameters in total.
			case 6302:
				if( paramNum != 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "msgid" ), "msgid", req );
				checkBooleanParameter( header.getStringParameter( "deleteattach" ), "deleteattach", req );
				checkBooleanParameter( header.getStringParameter( "markasdeleted" ), "markasdeleted", req );
				break;
				
			case 6303: 
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "msgid" ), "msgid", req );
				checkUnencryptedId( header.getStringParameter( "parentfolderid" ), "parentfolderid", req );
				break;
				
			// 6304 and 6305 share a rule with a message id and a folder id.
			case 6304: 
			case 6305: 
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "msgid" ), "msgid", req );
				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );
				break;
				
			// 'time' must parse as a long. The value is discarded, so range and sign are not
			// restricted.
			case 6306: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				final String timeStr = header.getStringParameter( "time" );
				parseNumber( timeStr, "time", req );
				break;

			// 6307 pairs a message id with a 'markasread' boolean.
			case 6307:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "msgid" ), "msgid", req );

				checkBooleanParameter( header.getStringParameter( "markasread" ), "markasread", req );
				break;

			case 6308: 
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				break;

			// 6400 needs only that 'keywords' is present.
			case 6400: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				final String keywordsM = header.getStringParameter( "keywords" );
				if( keywordsM == null ) {
					throw new SecResultException( "Missing keywords parameter for request '" + req + "'." );
				}

				break;

			// 6500 to 6503 all require exactly one of 'folderid' and 'fileid'.
			case 6500: 
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				// textFolder and textFile are declared here without braces and reassigned in cases
				// 6501 to 6503. Those cases compile only while this declaration stays in an
				// earlier case and is not wrapped in a block.
				String textFolder  = header.getStringParameter( "folderid" );
				if( textFolder != null ) {
					checkUnencryptedId( textFolder, "folderid", req );
				}
				
				String textFile    = header.getStringParameter( "fileid" );
				if( textFile != null ) {
					checkUnencryptedId( textFile, "fileid", req );
				}

				// Both present and both absent are rejected in turn. For example, folderid "12"
				// with no fileid passes, while both set throws the first message.
				if( textFolder != null && textFile != null ) {
					throw new SecResultException( "Either folder id or document id must be not null for request '" + req + "'." );
				}
				
				if( textFolder == null && textFile == null ) {
					throw new SecResultException( "Either folder id or document id must have a value for request '" + req + "'." );
				}

				checkBooleanParameter( header.getStringParameter( "allversions" ), "allversions", req );
				break;

			// Same folder-or-document rule as 6500, plus a required 'textnote' instead of
			// 'allversions'.
			case 6501: 
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				textFolder  = header.getStringParameter( "folderid" );
				if( textFolder != null ) {
					checkUnencryptedId( textFolder, "folderid", req );
				}
				
				textFile    = header.getStringParameter( "fileid" );
				if( textFile != null ) {
					checkUnencryptedId( textFile, "fileid", req );
				}

				if( textFolder != null && textFile != null ) {
					throw new SecResultException( "Either folder id or document id must be not null for request '" + req + "'." );
				}
				
				if( textFolder == null && textFile == null ) {
					throw new SecResultException( "Either folder id or document id must have a value for request '" + req + "'." );
				}

				if( header.getStringParameter( "textnote" ) == null ) {
					throw new SecResultException( "Missing textnote parameter for request '" + req + "'." );
				}
				
				break;

			case 6502:
				if( paramNum != 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				// 'noteid' is required and must match the id format, in addition to the
				// folder-or-document rule below.
				checkUnencryptedId( header.getStringParameter( "noteid" ), "fileid", req );

				textFolder  = header.getStringParameter( "folderid" );
				if( textFolder != null ) {
					checkUnencryptedId( textFolder, "folderid", req );
				}
				
				textFile    = header.getStringParameter( "fileid" );
				if( textFile != null ) {
					checkUnencryptedId( textFile, "fileid", req );
				}

				if( textFolder != null && textFile != null ) {
					throw new SecResultException( "Either folder id or document id must be not null for request '" + req + "'." );
				}
				
				if( textFolder == null && textFile == null ) {
					throw new SecResultException( "Either folder id or document id must have a value for request '" + req + "'." );
				}

				if( header.getStringParameter( "textnote" ) == null ) {
					throw new SecResultException( "Missing textnote parameter for request '" + req + "'." );
				}
				break;

			case 6503:
				if( paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "noteid" ), "fileid", req );

				textFolder  = header.getStringParameter( "folderid" );
				if( textFolder != null ) {
					checkUnencryptedId( textFolder, "folderid", req );
				}
				
				textFile    = header.getStringParameter( "fileid" );
				if( textFile != null ) {
					checkUnencryptedId( textFile, "fileid", req );
				}

				if( textFolder != null && textFile != null ) {
					throw new SecResultException( "Either folder id or document id must be not null for request '" + req + "'." );
				}
				
				if( textFolder == null && textFile == null ) {
					throw new SecResultException( "Either folder id or document id must have a value for request '" + req + "'." );
				}
				break;

			// 7000 needs exactly 9 parameters: a link id that may be empty, one resource id,
			// 'secret', 'pwd', a retention period and a write flag.
			case 7000: 
				if( paramNum != 9 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				final String sharedAccessLinkId = header.getStringParameter( "sharedaccesslnkid" );
				if( sharedAccessLinkId == null ) {
					throw new SecResultException( "Missing sharedaccesslnkid parameter for request '" + req + "'." );
				}
				// An empty link id skips the format check. A non-empty one must match the id rule.
				if( ! sharedAccessLinkId.isEmpty() ) {
					checkUnencryptedId( sharedAccessLinkId, "sharedaccesslnkid", req );
				}

				final String idSharedAccessC = header.getStringParameter( "folderid" );
				final String fileIDSharedAccessC = header.getStringParameter( "fileid" );
				
				// When only one of folderid and fileid is given, that one is validated. When both
				// are null, the fileid check throws first as missing.
				if( idSharedAccessC == null ) {
					checkUnencryptedId( fileIDSharedAccessC, "fileid", req );
				}
				
				if( fileIDSharedAccessC == null ) {
					checkUnencryptedId( idSharedAccessC, "folderid", req );
				}
				
				if( header.getStringParameter( "secret" ) == null ) {
					throw new SecResultException( "Missing secret parameter for request '" + req + "'." );
				}
				
				if( header.getStringParameter( "pwd" ) == null ) {
					throw new SecResultException( "Missing pwd parameter for request '" + req + "'." );
				}

				final String retention = header.getStringParameter( "retentionperiod" );
				// parseNumber returns a long that is narrowed to int before the range test.
				final int retID = (int) parseNumber( retention, "retentionperiod", req );
				// Accepted values are 240 to 40320 inclusive or exactly 1576800. For example, 1000
				// passes, while 239, 40321 and 50000 fail.
				if( retID < 240 || ( retID > 40320 && retID != 1576800 ) ) {
					throw new SecResultException( "Parameter 'retentionperiod' has invalid value: " + retention );
				}
				checkBooleanParameter( header.getStringParameter( "canwrite" ), "canwrite", req );
				break;
				
			// 7001 requires five parameters to be present with 8 in total and inspects none of
			// their contents.
			case 7001: 
				if( paramNum != 8 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				if( header.getStringParameter( "textnote" ) == null ) {
					throw new SecResultException( "Missing textnote parameter for request '" + req + "'." );
				}
				if( header.getStringParameter( "name" ) == null ) {
					throw new SecResultException( "Missing name parameter for request '" + req + "'." );
				}
				if( header.getStringParameter( "subject" ) == null ) {
					throw new SecResultException( "Missing subject parameter for request '" + req + "'." );
				}
				if( header.getStringParameter( "sharedaccesslink" ) == null ) {
					throw new SecResultException( "Missing sharedaccesslink parameter for request '" + req + "'." );
				}
				if( header.getStringParameter( "mailsharedaccess" ) == null ) {
					throw new SecResultException( "Missing mailsharedaccess parameter for request '" + req + "'." );
				}
				break;
				
			// 7002 takes a required link id that must match the id format. An empty value passes,
			// because checkUnencryptedId skips empty entries.
			case 7002: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				checkUnencryptedId( header.getStringParameter( "sharedaccesslnkid" ), "sharedaccesslnkid", req );
				break;
				
			// 7003 runs without a session. 2, 3 or 5 parameters choose which extra fields are
			// required below.
			case 7003:
				if( paramNum != 2 && paramNum != 3 && paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				final String idReqExt = header.getStringParameter( "resourcetype" );
				final String idExt    = header.getStringParameter( "resourceid" );
				final String pwd      = header.getStringParameter( "pwd" );
				final String encr     = header.getStringParameter( "encr" );
				
				// secret here is the value read before the switch and may be null when a secsignid
				// was sent instead.
				if( secret == null ) {
					throw new SecResultException( "Missing secret parameter for request '" + req + "'." );
				}

				// Only the length is enforced: exactly 32 characters of any kind.
				if( secret.length() != 32 ) {
					throw new SecResultException( "Parameter secret in request '" + req + "' has wrong length (" + secret.length() + ")." );
				}
				// With 3 parameters, 'pwd' or 'encr' must be present. With 5, both resource fields
				// and 'encr' are required. With 2, only the secret is checked.
				if( paramNum == 3 ) {
					if( pwd == null && encr == null ) {
						throw new SecResultException( "Missing password for request '" + req + "'." );
					}
				}
				else if( paramNum == 5 ) {
					// Any one of the three being null fails with the same message.
					if( idReqExt == null || idExt == null || encr == null) {
						throw new SecResultException( "Missing either resource id or resource type parameter for request '" + req + "'." );
					}
				}
				
				break;

			// 7100 needs a folder id, a receiver list and five permission flags, for 10 parameters
			// in total.
			case 7100:
				if( paramNum != 10 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );

				final String receiver6 = header.getStringParameter( "receiver" );
				if( receiver6 == null ) {
					throw new SecResultException( "Missing 'receiver' parameter for request '" + req + "'." );
				}
				
				// Each comma-separated receiver is limited to 100 characters of letters, digits,
				// spaces and "-_.@".
				checkAddressList( receiver6, true, "receiver", req );

				checkBooleanParameter( header.getStringParameter( "canread" ), "canread", req );
				checkBooleanParameter( header.getStringParameter( "canwrite" ), "canwrite", req );
				checkBooleanParameter( header.getStringParameter( "candelete" ), "candelete", req );
				checkBooleanParameter( header.getStringParameter( "canshare" ), "canshare", req );
				checkBooleanParameter( header.getStringParameter( "ispublic" ), "ispublic", req );
				break;

			// Same as 7100 but without a receiver and the share flag, giving 8 parameters.
			case 7101:
				if( paramNum != 8 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );

				checkBooleanParameter( header.getStringParameter( "canread" ), "canread", req );
				checkBooleanParameter( header.getStringParameter( "canwrite" ), "canwrite", req );
				checkBooleanParameter( header.getStringParameter( "candelete" ), "candelete", req );
				checkBooleanParameter( header.getStringParameter( "ispublic" ), "ispublic", req );
				break;

			case 7102:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;

			// 7103 checks a folder id, an invitation state and a public flag.
			case 7103:
				if( paramNum != 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );

				final String invState = header.getStringParameter( "invstate" );
				if( invState == null ) {
					throw new SecResultException( "Missing 'invstate' for request '" + req + "'." );
				}
				
				// Only the exact texts "accepted" and "denied" pass. "Accepted" or an empty string
				// fail.
				if( ! invState.equals( "accepted" ) && ! invState.equals( "denied" ) ) {
					throw new SecResultException( "Parameter 'invstate' for request '" + req + "' has invalid value (" + invState + "." );
				}
				
				checkBooleanParameter( header.getStringParameter( "ispublic" ), "ispublic", req );
				break;
				
			// 7104 checks a folder id, a receiver list and a public flag.
			case 7104:
				if( paramNum != 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );

				final String receiver7 = header.getStringParameter( "receiver" );
				if( receiver7 == null ) {
					throw new SecResultException( "Missing 'receiver' parameter for request '" + req + "'." );
				}
				
				checkAddressList( receiver7, true, "receiver", req );

				checkBooleanParameter( header.getStringParameter( "ispublic" ), "ispublic", req );
				break;
				
			case 7105:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;

			// 8000, 7102, 7105, 8002 and 8003 check only their counts.
			case 8000: 
				if( paramNum != 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			// 8001 accepts 6 to 12 parameters. Only position, name, id and folderid are inspected.
			case 8001:
				if( paramNum < 6 || paramNum > 12 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				// 'position' must parse as a long. Errors name it as "history position".
				parseNumber( header.getStringParameter( "position" ), 
						     "history position", req );
				
				final String versionTitle = header.getStringParameter( "name" );
				if( versionTitle == null ) {
					throw new SecResultException( "Missing folder name parameter for request '" + req + "'." );
				}
				
				if( versionTitle.length() > 255 ) {
					throw new SecResultException( "Parameter 'name' for request '" + req + "' is to long (len=" + versionTitle.length() + ")." );
				}

				final String idV = header.getStringParameter( "id" );
				if( idV == null ) {
					throw new SecResultException( "Missing id parameter for request '" + req + "'." );
				}
				// Ids of up to 3 characters skip the format check, so "abc" passes while "abcd"
				// must be digits with an optional underscore at index 3.
				if( idV.length() > 3 ) {
					checkUnencryptedId( idV, "id", req );
				}

				final String fIDV = header.getStringParameter( "folderid" );
				// 'folderid' is optional here and follows the same 3-character threshold as 'id'.
				if( fIDV != null && fIDV.length() > 3 ) {
					checkUnencryptedId( fIDV, "folderid", req );
				}
				break;
				
			case 8002:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			case 8003:
				if( paramNum != 3 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				break;
				
			// 10001 runs without a session and accepts 5 to 7 parameters. 'apimethod',
			// 'servicename' and 'serviceaddress' are required.
			case 10001:
				if( paramNum < 5 || paramNum > 7 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				// checkApiMethod throws on a null value, so no separate presence check is needed.
				final String methodName = header.getStringParameter( "apimethod" );
				checkApiMethod( methodName, req );
				
				final String secsignIDforApi = header.getStringParameter( "servicename" );
				if( secsignIDforApi == null ) {
					throw new SecResultException( "Parameter is missing for request '" + req + "'." );
				}

				final String address = header.getStringParameter( "serviceaddress" );
				if( address == null ) {
					throw new SecResultException( "Parameter is missing for request '" + req + "'." );
				}

				final String pluginName = header.getStringParameter( "pluginname" );
				if( pluginName != null ) {
				}
				
				// 'showaccesspass' is optional and checked as boolean text only when present.
				final String showResultStr = header.getStringParameter( "showaccesspass" );
				if( showResultStr != null ) {
					checkBooleanParameter( showResultStr, "showaccesspass", req );
				}
				break;
				
			// 10002 and 10003 are the main users of 'requestid', which must here be 48 or 64 hex
			// digits.
			case 10002:
				if( paramNum < 5 || paramNum > 6 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkApiMethod( header.getStringParameter( "apimethod" ), req );
				// A missing requestid fails inside checkHexParameter with a message that does not
				// name the parameter.
				checkHexParameter( header.getStringParameter( "requestid" ), "requestid", req );
				// 'authsessionid' is required and must parse as a long.
				checkAuthSessionId( header.getStringParameter( "authsessionid" ), req );

				break;

			// 10003 differs from 10002 only in its count, which is 4 or 5 instead of 5 or 6.
			case 10003:
				if( paramNum != 4 && paramNum != 5 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				checkApiMethod( header.getStringParameter( "apimethod" ), req );
				checkHexParameter( header.getStringParameter( "requestid" ), "requestid", req );
				checkAuthSessionId( header.getStringParameter( "authsessionid" ), req );

				break;

			// 20002 needs an 'email' parameter to be present. Its format is not checked.
			case 20002: 
				if( paramNum != 4 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}
				
				if( header.getStringParameter( "email" ) == null ) {
					throw new SecResultException( "Missing parameter 'email' for request '" + req + "'." );
				}
				break;

			// 60000 accepts 5 to 34 parameters and requires a folder id and a 'secret'.
			case 60000:
				if( paramNum < 5 || paramNum > 34 ) {
					throw new SecResultException( "Number of parameter for request '" + req + "' is wrong. num=" + paramNum,
							                      1000014 );
				}

				checkUnencryptedId( header.getStringParameter( "folderid" ), "folderid", req );

				if( header.getStringParameter( "secret" ) == null ) {
					throw new SecResultException( "Missing secret parameter for request '" + req + "'." );
				}

				header.getStringParameter( "encr" );
				break;
				
			// Action codes without a case pass after a warning and are returned like checked ones.
			// A new action therefore goes unchecked until it gets its own case.
			default:
				Logger.warning( "Request check for '" + req + "' not implemented yet." );
				break;
		}
		
		
		// The duration is logged only on success, since every failure leaves by an exception
		// earlier.
		final long endTime = System.currentTimeMillis();
		Logger.trace( "Check of request header values for request '" + req + "' done in " + 
		              ( endTime - startTime ) + " milliseconds." );

		// The action code is the same one tested in the switch, so callers can dispatch on it
		// without resolving the name again.
		return action;
	}

	
	/**
	 * Accepts exactly 48 or 64 characters, each a hex digit in either case. For example, 64
	 * characters of "a1" pairs pass, while 40 hex digits or any 'g' fail.
	 */
	private static void checkHexParameter( final String par, 
			                               final String pName,
			                               final String req ) throws SecResultException
	{
		if( null == par ) {
			throw new SecResultException( "Parameter is missing for request '" + req + "'." );
		}
		// Length is checked first, so a 63-character string is reported as wrong length even when
		// it also holds illegal characters.
		if( par.length() != 64 && par.length() != 48 ) {
			throw new SecResultException( "Parameter " + pName + " in request '" + req + "' has wrong length (" + par.length() + ")." );
		}
		
		for( int j = 0; j < par.length(); j++ ) {
			if( "0123456789ABCDEFabcdef".indexOf( par.charAt( j ) ) < 0 ) {
				throw new SecResultException( "Parameter " + pName + " in request '" + req + "' contains an illegal character (" + par + ")." );
			}
		}
	}
	
	/**
	 * Delegates to parseNumber and discards the number, so any long, including a negative one, is
	 * accepted.
	 */
	private static void checkAuthSessionId( final String isStr, final String req ) throws SecResultException
	{
		parseNumber( isStr, "authsessionid", req );
	}
	
	
	/**
	 * Requires a non-null method name that starts with the fixed prefix. Anything after the prefix
	 * is not restricted, and the check is case-sensitive.
	 */
	private static void checkApiMethod( final String methodName, final String req ) throws SecResultException
	{
		if( null == methodName ) {
			throw new SecResultException( "Parameter is missing for request '" + req + "'." );
		}
		if( ! methodName.startsWith( "SecSignIDApi_" ) ) {
			throw new SecResultException( "Parameter apimethod in request '" + req + "' has invalid value (" + methodName + ")." );
		}
	}
	
	
	/**
	 * Case-sensitive check against exactly two language codes, with null reported as missing.
	 */
	private static void checkLanguage( final String languageCode, final String req ) throws SecResultException
	{
		if( languageCode == null ) {
			throw new SecResultException( "Missing parameter 'language' for request '" + req + "'." );
		}
		
		if( ! languageCode.equals( "en" ) && ! languageCode.equals( "de" )) {
			throw new SecResultException( "Parameter 'language' for request '" + req + "' has invalid value (" + languageCode + ")." );
		}
	}

	
	/**
	 * Validates one id or a comma-separated list of ids. Each entry must be at most 23 characters
	 * of decimal digits, with an underscore allowed only at index 3. A null param throws, while an
	 * empty string passes because empty entries are skipped.
	 */
	private static void checkUnencryptedId( final String param,
	                                        final String pName,
	                                        final String req ) throws SecResultException
	{
		if( null == param ) {
			throw new SecResultException( "Parameter '"+ pName + "' is missing for request '" + req + "'." );
		}

		/*
		 * The parameter may also contain a list of IDs, check whether separator is part of the string.
		 */
		final String[] idParam;
		// The split happens only when a comma appears after the first character. ",12" stays whole
		// and then fails on the comma as an illegal character, while "12,34" is split into "12"
		// and "34".
		if( param.indexOf( ',' ) > 0 ) {
			idParam = StringUtil.splitOnChar( param, ',' );
		}
		else {
			idParam = new String[ 1 ];
			idParam[ 0 ] = param;
		}

		/* 
		 * Check IDs: digits only, an underscore is allowed at position 3
		 */
		for( final String id : idParam ) {
			// Empty entries, such as those from "12,,34" if the split yields them, are skipped
			// instead of rejected.
			if( null == id || id.isEmpty() ) {
				continue;
			}
			
			// The 23-character limit applies per entry, not to the whole list, so a long comma
			// list of short ids passes.
			if( id.length() > 23 ) {
				throw new SecResultException( "Unencrypted parameter " + pName + " in request '" + req + "' has wrong length (" + id.length() + " " + " id: " + param + ")." );
			}

			// An underscore is allowed only at index 3. "123_456" passes, "12_3456" fails because
			// index 2 is not a digit, and "1234_" fails because index 4 is not a digit.
			for( int j = 0; j < id.length(); j++ ) {
				if( "0123456789".indexOf( id.charAt( j ) ) < 0 &&
					( 3 != j || id.charAt( j ) != '_') ) {
					throw new SecResultException( "Unencrypted parameter " + pName + " in request '" + req + "' contains an illegal character (" + id + ")." );
				}
			}
		}
	}

	
	/**
	 * Checks one or more addresses. Each must be at most 100 characters of letters, digits, spaces
	 * and "-_.@". multipleAddrAllowed decides whether a comma list is accepted. A null list
	 * throws, and an empty string passes.
	 */
	private static void checkAddressList( final String addrList, 
	                                      final boolean multipleAddrAllowed,
	                                      final String paramName,
	                                      final String req ) throws SecResultException
	{
		if( null == addrList ) {
			throw new SecResultException( "Missing parameter " + paramName + " for request '" + req + "'." );
		}
		
		// permitted characters besides letters, digits and spaces
		final String permCh = "-_.@";
		final String[] addr;

		// As in checkUnencryptedId, a comma at index 0 does not trigger a split. The comma is then
		// caught as an illegal character with code 1000007.
		if( addrList.indexOf( ',' ) > 0 ) {
			// In single-address mode, a comma after the first character is reported as an illegal
			// character with code 1000007.
			if( multipleAddrAllowed == false ) {
				throw new SecResultException( "Parameter '" + paramName + "' in request " + req + " contains illegal character: " + addrList, 
						                      1000007 );
			}
			addr = StringUtil.splitOnChar( addrList, ',' );
		}
		else {
			addr = new String[1];
			addr[ 0 ] = addrList;
		}
		
		for( final String address : addr ) {
			if( address.length() > 100 ) {
				throw new SecResultException( "Parameter '" + paramName + 
                                              "' is to long (len=" + address.length() +  ").",
                                              1000010 );
			}

			for( int k = 0; k < address.length(); k++ ) {
				final char c = address.charAt( k ); 
				// Character.isLetterOrDigit accepts any Unicode letter or digit, so non-ASCII
				// names pass. A tab or "+" fails because only the plain space and the four listed
				// symbols are added.
				if( Character.isLetterOrDigit( c ) == false &&
					' ' != c &&
					permCh.indexOf( c ) < 0 )  {
					throw new SecResultException( "Parameter '" + paramName + "' in request " + req + " contains illegal character: " + address,
							                      1000007 );
				}
			}
		}
	}
	
	
	/**
	 * Validates a required value that holds one boolean text or a comma-separated list of them.
	 * The accepted texts are decided by StringUtil.isBooleanText.
	 */
	private static void checkBooleanParameter( final String param, 
	                                           final String paramName,
	                                           final String req ) throws SecResultException
	{
		if( null == param ) {
			throw new SecResultException( "Missing parameter " + paramName + " for request '" + req + "'." );
		}

		final String[] bArr;
		if( param.indexOf( ',' ) > 0 ) {
			bArr = StringUtil.splitOnChar( param, ',' );
		}
		else {
			bArr = new String[ 1 ];
			bArr[ 0 ] = param;
		}
		
		for( final String b : bArr ) {
			// Each entry must pass on its own, so one bad entry in "true,x" rejects the whole
			// parameter, and the message shows the full value.
			if( StringUtil.isBooleanText( b ) == false ) {
				throw new SecResultException( "Parameter " + paramName + " for request '" + req + "' has invalid value (" + param + ")." );
			}
		}
	}
	
	/**
	 * Requires a value that Long.parseLong accepts and returns it. Most callers ignore the result
	 * and use this only as a format check. Case 7000 is the exception and range-checks the
	 * returned value.
	 */
	private static long parseNumber( final String nValue, 
	                                 final String nName,
	                                 final String req ) throws SecResultException
	{
		if( nValue == null ) {
			throw new SecResultException( "Missing parameter " + nName + " for request '" + req + "'." );
		}

		long nr = 0;
		try {
			// Long.parseLong accepts an optional leading sign, so "-5" returns -5. An empty
			// string, "12.5" or a number beyond the long range throws, and the catch turns that
			// into a SecResultException without a code.
			nr = Long.parseLong( nValue ); 
		}
		catch( Exception e ) {
			throw new SecResultException( "Parameter '" + nName + "' is not a valid number: " + nValue );
		}
		
		return nr;
	}

	
	/** 
	 * Store information on the failure in logfile.
	 * @param msg   A brief description of the error cause.
	 * @param session the affected session
	 * @param header the received HTTP request header
	 * @param inetAddr the socket's address of the client that sent the request
	 */
	private static void logRequestFailure( final String msg,
								           final ServerSession session, 
								           final HttpRequest header,
	                                       final InetAddress inetAddr )
	{
		// Write parameter names and values to parmNames
		final Set<String> names = header.getParameterNames();
		// The header must be non-null. Every caller in validateRequest runs after the null-header
		// check.
		final StringBuilder parmNames = new StringBuilder();
		
		// Gather all parameters as name=value pairs, secret values are masked
		final Iterator<String> iter = names.iterator();
		while(iter.hasNext()) {
			final String name = iter.next();
			parmNames.append( name );
			parmNames.append( '=' );
			// Only 'secret' and 'pwd' are masked. All other values, including secsignid, are
			// written as received.
			if( "secret".equals( name ) || "pwd".equals( name ) ) {
				parmNames.append( "***" );
			}
			else {
				parmNames.append( header.getStringParameter( name ) );
			}
			
			// Separators go only between pairs, so the list has no trailing ", ".
			if(iter.hasNext()) {
				parmNames.append(", ");
			}
		}
		
		// Log the reason for this error, the parameters, session, host,
		// client address and user agent.
		final StringBuilder sbuf = new StringBuilder( msg );
		sbuf.append( " (params: " ).append( parmNames ).append( ")" );
		// The session is optional because the session check comes after several of the logged
		// failures.
		if( session != null ) {
			sbuf.append( " in session '" ).append( session.getIdentifier() ).append( "'." );
		}
		sbuf.append( " (host: " ).append( header.getHost() ).append( ")" );
		
		// The client address is optional, and the text form of InetAddress is appended when it is
		// present.
		if( inetAddr != null ) {
			sbuf.append( " (client address: " ).append( inetAddr ).append( ")" );
		}
		sbuf.append( " (user agent: " ).append( header.getUserAgent() ).append( ")" );
		// Every failure that this method records is logged at error level, while the early -1
		// returns in validateRequest log only at trace level.
		Logger.error( sbuf.toString() );
	}
}
