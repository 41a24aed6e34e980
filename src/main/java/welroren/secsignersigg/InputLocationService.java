/*
 * Maps workflow input location names to fixed ids 1 to 5 and binds BaseDao to MtDtInputLocType.
 * getLocationId is static and needs no instance.
 */
package welroren.secsignersigg;

import java.util.Objects;

import welroren.workflow.bo.MtDtInputLocType;

public class InputLocationService extends BaseDao<MtDtInputLocType>
{
	public static final Long startId = 1L;
	public static final Long cancelId = 2L;
	public static final Long declineId = 3L;
	public static final Long invalidateId = 4L;
	public static final Long archiveId = 5L;

	/**
	 * The match ignores case and accepts both the short and the " workflow" form: "Cancel
	 * Workflow" and "cancel" both give 2. A null name throws NullPointerException; any other name
	 * throws SecSignerException.
	 */
	public static Long getLocationId(String name) throws SecSignerException
	{
	    Objects.requireNonNull(name, "Cannot get location id for name. Location name is null.");
	
	    Long locationId;
	    switch(name.toLowerCase())
	    {
	        case "start":
	        case "start workflow":
	            locationId = startId;
	            break;
	    
	        case "cancel":
	        case "cancel workflow":
	            locationId = cancelId;
		        break;
	    
	        case "decline":
	        case "decline workflow":
	            locationId = declineId;
	            break;
	    
	        case "invalidate":
	        case "invalidate workflow":
	            locationId = invalidateId;
	            break;
	        
	        case "archive":
	        case "archive workflow":
	        	locationId = archiveId;
	        	break;
	    
	        default:
	            throw new SecSignerException("Cannot get location id for name. Location name is unknown: " + name);
	    }
	
	    return locationId;
	}

	
    public InputLocationService(RequestContext context, DaoConfig session)
    {
        super(context, session);
    }

    @Override
    protected MtDtInputLocType createBo()
    {
        return new MtDtInputLocType();
    }
}
