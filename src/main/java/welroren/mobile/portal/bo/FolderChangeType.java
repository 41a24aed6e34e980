/*
 * Reference type for folder change kinds, with a required name of at most 255 characters. A static
 * lookup turns a change-type number into a short English description.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class FolderChangeType extends BusinessObject
{

	private static final long serialVersionUID = 100006L;

	private static final String[] attributeNames = { "Name" };


	/**
	 * A null name fails with REQUIRED before the length check can run, so a name only reaches the
	 * 255-character check once it is present.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name = getName();

		if (name == null) {
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		}
	
	}

	
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	
	
	/**
	 * Maps change-type numbers 1 to 30 to fixed descriptions. 19, and any number outside that
	 * range, falls to the default and returns null, so callers must handle null. For example,
	 * getDescription(5) returns "moved" and getDescription(19) returns null.
	 */
	public static String getDescription(int idx) {
		
		String str = null;
		
		switch( idx) {
			case 1:
				str = "updated";
				break;
			case 2:
				str = "folder created";
				break;
			case 3:
				str = "document uploaded";
				break;
			case 4:
				str = "renamed";
				break;
			case 5:
				str = "moved";
				break;
			case 6:
				str = "copied";
				break;
			case 7:
				str = "deleted";
				break;
			case 8:
				str = "restored";
				break;
			case 9:
				str = "shared";
				break;
			case 10:
				str = "note added";
				break;
			case 11:
				str = "access link created";
				break;
			case 12:
				str = "note deleted";
				break;
			case 13:
				str = "document deleted";
				break;
			case 14:
				str = "document renamed";
				break;
			case 15:
				str = "document restored";
				break;
			case 16:
				str = "document moved";
				break;
			case 17:
				str = "document copied";
				break;
			case 18:
				str = "access link deleted";
				break;
				// Some Hole.
			case 20:
				str = "message sent";
				break;
			case 21:
				str = "message deleted";
				break;
			case 22:
				str = "message restored";
				break;
			case 23:
				str = "message moved";
				break;
			case 24:
				str = "message copied";
				break;
			case 25:
				str = "shared folder accepted";
				break;
			case 26:
				str = "shared folder denied";
				break;
			case 27:
				str = "note updated";
				break;
			case 28:
				str = "document uploaded externally";
				break;
			case 29:
				str = "label changed";
				break;
			case 30:
				str = "document signed";
				break;
			default:
				return null;
		}
		return str;
	}
}
