/*
 * Carries an application ID and name for the portal API as a business object that isPersistent
 * reports as false to the base class. validate checks the ID first, then the name, each required,
 * with the ID capped at 32 characters and the name at 255.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class PortalApiApp extends BusinessObject {

    private static final long serialVersionUID = 100001L;

    /**
     * Application ID for Portal API.
     */
    private String applicationId;

    /**
     * Application name for Portal API.
     */
    private String applicationName;

    /**
     * Shared static array returned as is by defAttributes for every instance.
     */
    private static final String[] attributeNames = {
        "applicationID",
        "applicationName",
        "emailAddress",
    };

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        String appId = this.getApplicationId();
        if (null == appId)
            throw new LengthLimitException(this, "applicationId", BoErrorType.REQUIRED);
        // A 33-character ID, for example, throws TOO_LONG before the name is looked at, so a name
        // that is also missing goes unreported.
        if (appId.length() > 32)
            throw new LengthLimitException(this, "applicationId", BoErrorType.TOO_LONG);

        String appName = this.getApplicationName();
        if (null == appName)
            throw new LengthLimitException(this, "applicationName", BoErrorType.REQUIRED);
        if (appName.length() > 255)
            throw new LengthLimitException(this, "applicationName", BoErrorType.TOO_LONG);
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

}
