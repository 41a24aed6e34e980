/*
 * Lookup entry identified by rstrMailSendSettId, whose only listed attribute is the inherited
 * lowercase "description". validate requires the id and a non-null description of at most 255
 * characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class RstrMailSendSett extends BusinessObject{

	private static final long serialVersionUID = 20240716001L;
	private Long rstrMailSendSettId;
	private static final String[] attributeNames={"description"};
	
	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	/**
	 * The id is checked first, so an entry lacking both id and description reports only the id. An
	 * empty description passes, while one of 256 characters fails.
	 */
	@Override
	public void validate() throws LengthLimitException{
		if(getRstrMailSendSettId()==null)
			throw new LengthLimitException(this,"getRstrMailSendSettId",BoErrorType.REQUIRED);
		String s=getDescription();
		if(s==null)
			throw new LengthLimitException(this,"Description",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"Description",BoErrorType.TOO_LONG);
	}

	public Long getRstrMailSendSettId(){
		return this.rstrMailSendSettId;
	}
	
	@Override
	public String getIdName(){
		return "rstrMailSendSettId";
	}
}
