/*
 * SAML attribute format type made of the inherited description and a fixedType flag. validate
 * requires a description of at most 255 characters and then a non-null flag, so Boolean.FALSE
 * passes.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SamlAttrFrmtType extends BusinessObject{
	private static final long serialVersionUID=20170712001L;
	private Boolean fixedType;
	private static final String[] attributeNames={"Description","FixedType"};

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException{
		String s=getDescription();
		if(s==null)
			throw new LengthLimitException(this,"Description",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"Description",BoErrorType.TOO_LONG);
		if(getFixedType()==null)
			throw new LengthLimitException(this,"FixedType",BoErrorType.REQUIRED);
	}
	
	public Boolean getFixedType(){
		return this.fixedType;
	}


	public void setFixedType(Boolean fixedType) {
		this.fixedType = fixedType;
	}
}
