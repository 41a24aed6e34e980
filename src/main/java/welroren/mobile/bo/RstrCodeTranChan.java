/*
 * Lookup entry identified by rstrCodeTranChanId, whose only listed attribute is the inherited
 * lowercase "description". validate requires the id and a non-null description of at most 255
 * characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class RstrCodeTranChan extends BusinessObject{

	private static final long serialVersionUID = 20240716001L;
	private Long rstrCodeTranChanId;
	private static final String[] attributeNames={"description"};
	
	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	/**
	 * The id is checked before the description, so an entry lacking both reports only
	 * rstrCodeTranChanId.
	 */
	@Override
	public void validate() throws LengthLimitException{
		if(getRstrCodeTranChanId()==null)
			throw new LengthLimitException(this,"rstrCodeTranChanId",BoErrorType.REQUIRED);
		String s=getDescription();
		if(s==null)
			throw new LengthLimitException(this,"Description",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"Description",BoErrorType.TOO_LONG);
	}

	public Long getRstrCodeTranChanId(){
		return this.rstrCodeTranChanId;
	}
	
	@Override
	public String getIdName(){
		return "rstrCodeTranChanId";
	}
}
