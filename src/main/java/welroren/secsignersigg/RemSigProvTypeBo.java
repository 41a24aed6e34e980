package welroren.secsignersigg;

import welroren.secpki.bo.RemSigProvType;

public class RemSigProvTypeBo extends BaseDao<RemSigProvType> {

    /**
     * Constructor.
     */
    public RemSigProvTypeBo(final RequestContext context, final DaoConfig session) {
        super(context, session);
    }

    /**
     * Creates a new empty business object.
     */
    @Override
    protected RemSigProvType createBo() {
        return new RemSigProvType();
    }

    /**
     * Returns whether the type is a sign-me type.
     */
    public static boolean isSignMeType(final Number typeId) {
        // Null maps to -1, which matches no known type.
        final int id=typeId!=null?typeId.intValue():-1;
        return isSignMeType(id);
    }

    /**
     * Returns whether the type is a sign-me type.
     */
    public static boolean isSignMeType(final int typeId) {
        // 1 is sign-me production, 2 is sign-me test, as named in getTypeName.
        return typeId==1 || typeId==2;
    }

    /**
     * Returns whether the type is a Swisscom type.
     */
    public static boolean isSwisscomType(final Number typeId) {
        final int id=typeId!=null?typeId.intValue():-1;
        return isSwisscomType(id);
    }

    /**
     * Returns whether the type is a Swisscom type.
     */
    public static boolean isSwisscomType(final int typeId) {
        // 3 is Swisscom production, 4 is Swisscom test.
        return typeId==3 || typeId==4;
    }

    /**
     * Returns whether the type is a Docusign type.
     */
    public static boolean isDocusignType(final Number typeId) {
        final int id=typeId!=null?typeId.intValue():-1;
        return isDocusignType(id);
    }

    /**
     * Returns whether the type is a Docusign type.
     */
    public static boolean isDocusignType(final int typeId) {
        return typeId==5;
    }

    /**
     * Returns the name of the remote signature provider type.
     * @param typeId    The typeId
     * @return          The name.
     */
    public static String getTypeName(final Long typeId) {
        final int id=typeId!=null?typeId.intValue():-1;
        switch (id) {
            case 1:     return "sign-me";
            case 2:     return "sign-me Test";
            case 3:     return "Swisscom";
            case 4:     return "Swisscom Test";
            case 5:     return "Docusign DSA";
            // Unknown IDs, including null shown as -1, give a readable name instead of an
            // exception.
            default: return "unknown ("+id+")";
        }
    }
}
