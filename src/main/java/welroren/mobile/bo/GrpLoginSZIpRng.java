/*
 * Business object holding a single IP range string, which is both its only attribute and the key
 * named by getIdName. isSingleKey returns false, so the range string rather than a generated id
 * identifies the row.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class GrpLoginSZIpRng extends BusinessObject {
	private static final long serialVersionUID = 20201118001L;
	
    private String ipRange;

    public GrpLoginSZIpRng() {
    	
    }
    
	@Override
	public String[] defAttributes() {
		return new String[]
				{ "ipRange" };
	}
	
	@Override
	public String getIdName() {
        return "ipRange";
    }

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String toString() {
		return "GrpLoginSZIpRng [ipRange=" + ipRange + "]";
	}
    

	public String getIpRange() {
		return ipRange;
	}

	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}
}
