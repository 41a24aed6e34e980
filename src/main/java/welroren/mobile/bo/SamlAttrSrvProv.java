/*
 * Access association that links a SAML service provider to a SAML response attribute through their
 * ids, which form its two-part key. validate requires both ids and checks the service provider id
 * first, so an object missing both reports only SamlServiceProvId. getSource and getTarget return
 * null rather than resolved objects.
 */
package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SamlAttrSrvProv extends AccessAssociation{
	private static final long serialVersionUID=20170714001L;
	private Long samlServiceProvId;
	private Long samlRespAttribId;
	private static final String[] attributeNames={"SamlServiceProvId","SamlRespAttribId"};

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException{
		if(getSamlServiceProvId()==null)
			throw new LengthLimitException(this,"SamlServiceProvId",BoErrorType.REQUIRED);
		if(getSamlRespAttribId()==null)
			throw new LengthLimitException(this,"SamlRespAttribId",BoErrorType.REQUIRED);
	}
	
	public Long getSamlServiceProvId(){
		return this.samlServiceProvId;
	}

	public void setSamlServiceProvId(Long samlServiceProvId){
		this.samlServiceProvId=samlServiceProvId;
	}

	public Long getSamlRespAttribId(){
		return this.samlRespAttribId;
	}

	public void setSamlRespAttribId(Long samlRespAttribId){
		this.samlRespAttribId=samlRespAttribId;
	}
	
	/**
	 * Key names in the same order as attributeNames, but spelled with a lowercase first letter.
	 */
	@Override
	public String getIdName(){
		return "samlServiceProvId,samlRespAttribId";
	}

	@Override
	public BusinessObject getSource() {
		return null;
	}

	@Override
	public BusinessObject getTarget() {
		return null;
	}

}
