package welroren.forms.bo;

import java.io.Serial;

import welroren.secsignersigg.BusinessObject;

/**
 * Lookup object for component types, identified by one of the TYPE_ constants.
 */
public class ComponentType extends BusinessObject {
	
	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
    @Serial
    private static final long serialVersionUID = 20210804001L;
    
    /**
     * These ids must match rows in the component type table.
     */
    public static final Long TYPE_1 = 1L;
    public static final Long TYPE_2 = 2L;
    public static final Long TYPE_3 = 3L;
    public static final Long TYPE_4 = 4L;
    /** The type of the components that hold an image (their image data); the form editors and renderers test for it. */
    public static final Long TYPE_IMAGE = TYPE_2;
	
	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------
	
	/**
	 * String array with all supported attributes for this business object.
	 */
	private static final String[]	attributeNames =
	{
		"description",
	};
	
	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
}
