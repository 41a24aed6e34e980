package welroren.secsignersigg;

import java.util.Map;

/**
 * The designation of an archive object.
 */
public class LocationData
{
    /** The type of the reference. */
    private String type;

    /** The reference. */
    private String value;

    /** The response node to include, if any. */
    private XmlElement node;

    /** The namespaces of the DataLocation node. */
    private Map<String, String> attributes;

    /** The result code for this data object. */
    private int code;

    /** The minor code for this data object. Null if unknown. */
    private Integer minorCode;

    /** The optional message for this data object's minor code. */
    private String message;

    /**
     * Node, code, minor code and message are not set here, so code starts at 0 and node, minor
     * code and message start as null.
     */
    public LocationData(String type, String value, Map<String, String> attributes)
    {
        this.type = type;
        this.value = value;
        // The map is stored as passed, so later changes to it show through here.
        this.attributes = attributes;
    	
    }
    /**
     * Returns the type of the reference.
     * 
     * @return the type of the reference.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Returns the reference.
     * 
     * @return the reference.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Returns the response node to include, if any.
     * 
     * @return the response node to include, if any.
     */
    public XmlElement getNode()
    {
        // Null unless set elsewhere; a response that writes a Value for code 0 dereferences this.
        return node;
    }

    /**
     * Returns the result code for this data object.
     * 
     * @return the result code for this data object.
     */
    public int getCode()
    {
        // A code of 0 makes the response builder include the node as a Value.
        return code;
    }

    /**
     * Returns the minor code for this data object. Null if unknown.
     * 
     * @return the minor code for this data object. Null if unknown.
     */
    public Integer getMinorCode()
    {
        return minorCode;
    }

    /**
     * Returns the optional message for this data object's minor code.
     * 
     * @return the optional message for this data object's minor code.
     */
    public String getMessage()
    {
        return message;
    }
  
}
