package welroren.secsignersigg;

import welroren.bo.AlignmentType;

/**
 * Business Logic for class AlignmentType.
 *
 */
public class AlignmentTypeBl extends BaseDao<AlignmentType> {

    /**
     * Signature required by BlFactory's reflective lookup.
     */
    public AlignmentTypeBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected AlignmentType createBo() {
        return new AlignmentType();
    }
    
    /**Converts the database id for the position codes into the position string used in the
     * JavaScript PDF Services. The string contains a comma separated pair with one value for 
     * each, the horizontal and the vertical positioning.
     * @param horizontalId Database id which represents the horizontal placement
     * @param verticalId Database id which represents the vertical placement
     * @return String with an entry for the horizontal and the vertical placement, separated with
     * a ','.
     */
    public static String toCssPosition(Long horizontalId, Long verticalId) {
        // Horizontal comes first, e.g. ids 1 and 5 give "left,bottom".
        return toHorizontalAlign(horizontalId) + "," + toVerticalAlign(verticalId);
    }

    /**Converts the database id for the vertical position code into the vertical position string used in the
     * JavaScript PDF Services.
     * @param verticalId Database id which represents the vertical placement
     * @return the vertical placement as a String
     */
    public static String toVerticalAlign(Long verticalId) {
        // A null or unknown id falls back to "top", the same as id 4.
        if(verticalId == null) {
            return "top";
        }
        switch(verticalId.intValue()) {
            case 4:
                return "top";
            case 5:
                return "bottom";  
            case 6:
                return "center";
            default:
                return "top";
        }
    }

    /**Converts the database id for the horizontal position code into the horizontal position string used in the
     * JavaScript PDF Services.
     * @param horizontalId Database id which represents the horizontal placement
     * @return the horizontal placement as a String
     */
    public static String toHorizontalAlign(Long horizontalId) {
        // A null or unknown id, including 3, falls back to "center".
        if(horizontalId == null) {
            return "center";
        }
        switch (horizontalId.intValue()) {
            case 1:
                return "left";
            case 2:
                return "right";
            default:
                return "center"; 
        }
    }
    
    /**
     * Represent the style to be write in a template, in order to be put on the left, right, center, with a pair of CSS keys and values such as: 
     * left: 0px; float: left; for left point, center: margin:auto; text-align:center; for center point, or right:0px; float:right; for right point of the document.
     * @param horizontalId Database id which represents the horizontal placement
     * @return the style string used in the template
     */
    public static String toFloatStyle(Long horizontalId) {
        // Uses the same ids as toHorizontalAlign, so a value of 3 and unknown values both centre.
        if(horizontalId == null) {
            return "margin:auto;text-align:center;";
        }
        switch (horizontalId.intValue()) {
            case 1:
                return "left:0px;float:left;";
            case 2:
                return "right:0px;float:right;";
            default:
                return "margin:auto;text-align:center;"; 
        }
    }
    
    /**
     * Inverse of toVerticalAlign; unknown or null strings map to 4 ("top"). Matching is
     * case-sensitive.
     */
    public static Long verticalAlignToId(String vertical){
        if(vertical == null){
            return 4L;
        }
        
        switch(vertical){
            case "center":
                return 6L;
            case "bottom":
                return 5L;
            default:
                return 4L;
        }
    }
    
    /**
     * Inverse of toHorizontalAlign; anything other than "left" or "right" maps to 3, the centre
     * id.
     */
    public static Long horizontalAlignToId(String horizontal){
        if(horizontal == null){
            return 3L;
        }
        
        switch(horizontal){
            case "left":
                return 1L;
            case "right":
                return 2L;
            default:
                return 3L;
        }
    }
    
    public static boolean isBottom(Long verticalAlignId){
        // The null check avoids unboxing a null Long.
        return (verticalAlignId != null && verticalAlignId.intValue() == 5);
    }
    
    public static boolean isTop(Long verticalAlignId){
        return (verticalAlignId != null && verticalAlignId.intValue() == 4);
    }
}
