/*
 * Defines a named token attribute of an organisation, with an optional source attribute name and
 * an optional fixed value. validate requires the inherited name and limits it and both optional
 * strings to 255 characters; orgId is not checked.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OidcTokenAttrib extends BusinessObject{
	private static final long serialVersionUID=20210504001L;
	private Long orgId;
	private String sourceAttrName;
	private String fixedAttrValue;
	/**
	 * The list starts with a lowercase "orgId" and includes the inherited Name, although this
	 * class declares no name field.
	 */
	private static final String[] attributeNames={"orgId","Name","SourceAttrName","FixedAttrValue"};

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException{
		String s=getName();
		if(s==null)
			throw new LengthLimitException(this,"Name",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"Name",BoErrorType.TOO_LONG);
		String d=getSourceAttrName();
		if(d!=null && d.length()>255)
			throw new LengthLimitException(this,"SourceAttrName",BoErrorType.TOO_LONG);
		String e=getFixedAttrValue();
		if(e!=null && e.length()>255)
			throw new LengthLimitException(this,"FixedAttrValue",BoErrorType.TOO_LONG);
	}

	public Long getOrgId(){
		return this.orgId;
	}

	public void setOrgId(Long orgId){
		this.orgId=orgId;
	}

	public String getSourceAttrName(){
		return this.sourceAttrName;
	}

	public void setSourceAttrName(String sourceAttrName){
		this.sourceAttrName=sourceAttrName;
	}

	public String getFixedAttrValue(){
		return this.fixedAttrValue;
	}

	public void setFixedAttrValue(String fixedAttrValue){
		this.fixedAttrValue=fixedAttrValue;
	}

}
