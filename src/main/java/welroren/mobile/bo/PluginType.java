/*
 * Plugin type that holds only a plugin name. validate rejects a null name or one longer than 255
 * characters; an empty name passes.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class PluginType extends BusinessObject{
	private static final long serialVersionUID=20220715001L;
	private String pluginName;
	private static final String[] attributeNames={"pluginName"};

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException{
		String s=getPluginName();
		if(s==null)
			throw new LengthLimitException(this,"pluginName",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"pluginName",BoErrorType.TOO_LONG);
	}

	public String getPluginName(){
		return this.pluginName;
	}


	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
}
