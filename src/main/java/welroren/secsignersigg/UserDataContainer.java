/*
 * Result-code response holding a PersonalUserData value. It is built from a nested sequence after
 * the ResultCodeResponse fields and written back from its toAsn output at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class UserDataContainer extends ResultCodeResponse {
	
	private PersonalUserData userData;

	public UserDataContainer(int version)
	{
		super(20, 1, version);
	}
	
	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// ---- Get the user data.
        Asn1Object obj = requestSequence.getElement(pos++);
        
		if (obj instanceof Sequence)
			userData = new PersonalUserData((Sequence)obj);
		else
			throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
		
		return pos;
	}
	
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);
		
		// userData must be set by parse or setUserData before writing, since it is dereferenced
		// without a null check.
		requestSequence.addElement(userData.toAsn());
	}

	/**
	 * @param userData The userData to set.
	 */
	public void setUserData(PersonalUserData userData) {
		this.userData = userData;
	}

}
