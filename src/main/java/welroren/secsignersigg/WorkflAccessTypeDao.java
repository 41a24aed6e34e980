/*
 * Converts workflow access types between numeric ids, display labels and short codes, and holds
 * the data access for the access type rows. Id 1 is the "none" type. Ids 2 to 7 map one to one
 * between code and id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAccessType;

public class WorkflAccessTypeDao extends BaseDao<WorkflAccessType> {

	/**
	 * An unknown id gets a label that repeats it, so 9 gives the unknown text ending in "(9)".
	 * typeToCode instead falls back to "none".
	 */
	public static String typeToLabel(int typeId) {
		String accessLabel;
		
		switch(typeId) {
		case 1:
			accessLabel = "none";
			break;
		case 2: 
			accessLabel = "OTP via mail";
			break;
		case 3:
			accessLabel = "OTP via SMS";
			break;
		case 4:
			accessLabel = "SecSign ID 2FA";
			break;
		case 5:
			accessLabel = "Password";
			break;
		case 6:
			accessLabel = "eID";
			break;
		case 7:
			accessLabel = "eID with SignUp";
			break;
		default:
			accessLabel = "unknown workflow access type ("+typeId+")";
		}
		
		return accessLabel;
	}
	
	/**
	 * Ids 2 to 7 round-trip through codeToType. Both id 1 and any unknown id give "none":
	 * typeToCode(9) is "none", and codeToType("none") is 1.
	 */
	public static String typeToCode(int typeId) {
		String accessCode;
		
		switch(typeId) {
		case 2: 
			accessCode = "mail";
			break;
		case 3:
			accessCode = "sms";
			break;
		case 4:
			accessCode = "secsignid";
			break;
		case 5:
			accessCode = "password";
			break;
		case 6:
			accessCode = "eid";
			break;
		case 7:
			accessCode = "eidsgup";
			break;
		case 1:
		default:
			accessCode = "none";
		}
		
		return accessCode;
	}
	
	/**
	 * Null, "none" and any unrecognised code give 1. Because a String switch matches exactly, a
	 * differently cased code such as "SMS" also gives 1.
	 */
	public static int codeToType(String accessCode) {
		int typeId;
		
		if(accessCode==null) {
			return 1;
		}
		
		switch(accessCode) {
		case "mail":
			typeId = 2;
			break;
		case "sms":
			typeId = 3;
			break;
		case "secsignid":
			typeId = 4;
			break;
		case "password":
			typeId = 5;
			break;
		case "eid":
			typeId = 6;
			break;
		case "eidsgup":
			typeId = 7;
			break;
		case "none":
		default:
			typeId = 1;
		}
		
		return typeId;
	}
	
	/**
	 * Any id other than 1 requires authentication, including ids that have no label, such as 9.
	 * Null means no authentication is required.
	 */
	public static boolean isAuthRequired(Long typeId) {
		if(typeId==null) {
			return false;
		}
		return !typeId.equals(1L);
	}
	
	/**
	 * Returns the same result as isAuthRequired for every input.
	 */
	public static boolean isAuthRequiredValue(Long typeId) {
		return isAuthRequired(typeId);
	}
	
	public WorkflAccessTypeDao(RequestContext rc, DaoConfig session) {
		super(rc, session);
	}

	@Override
	protected WorkflAccessType createBo() {
		return new WorkflAccessType();
	}
	
	/**
	 * As in the other access DAO, every insert goes through saveBoFlagged with the flag set to
	 * false.
	 */
	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, conn, false);
	}
}
