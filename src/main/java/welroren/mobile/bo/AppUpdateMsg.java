/*
 * Describes an app update message for one mobile device type. It holds a minimum app build and/or
 * minimum OS version, an optional language, the message text as bytes, and enabled and blockAll
 * flags. validate enforces which values must be present. toString and getMinAllowedOsName turn ids
 * and the OS version into readable names through AppUpdateMsgDao, LanguageDao and
 * MobileDeviceType.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AppUpdateMsgDao;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LanguageDao;
import welroren.secsignersigg.LengthLimitException;

public class AppUpdateMsg extends BusinessObject {
    private static final long serialVersionUID = 20191118001L;

    private Long minAllowedBuild;

    private Long minAllowedOS;

    private Long languageId;

    private Long mobileDeviceTypeId;

    private Boolean blockAll;

    private byte[] msgText;

    private Boolean enabled;

    private static final String[] attributeNames = {"minAllowedBuild",
            "minAllowedOS",
                "languageId",
                "mobileDeviceTypeId",
                "blockAll",
                "msgText",
                "enabled"};

    @Override
    public String[] defAttributes() { return AppUpdateMsg.attributeNames; }

    @Override
    public void validate()
            throws LengthLimitException {

        // Either limit alone is enough, and only both null fails, reported under the combined
        // name.
        if(this.getMinAllowedBuild() == null && this.getMinAllowedOS() == null) {
            throw new LengthLimitException(this, "minAllowedBuild and minAllowedOS", BoErrorType.REQUIRED);
        }
        if(this.getMobileDeviceTypeId() == null) {
            throw new LengthLimitException(this, "mobileDeviceTypeId", BoErrorType.REQUIRED);
        }
        if(this.getMsgText() == null) {
            throw new LengthLimitException(this, "msgText", BoErrorType.REQUIRED);
        }
        // The Boolean flags must be set explicitly, so a null enabled or blockAll fails instead of
        // counting as false.
        if(this.getEnabled() == null) {
            throw new LengthLimitException(this, "enabled", BoErrorType.REQUIRED);
        }
        if(this.getBlockAll() == null) {
            throw new LengthLimitException(this, "blockAll", BoErrorType.REQUIRED);
        }
    }

    public Long getMinAllowedBuild() {
        return minAllowedBuild;
    }

    public void setMinAllowedBuild(Long minAllowedBuild) { this.minAllowedBuild = minAllowedBuild; }

    public Long getMinAllowedOS() {
        return minAllowedOS;
    }

    public void setMinAllowedOS(Long minAllowedOS) { this.minAllowedOS = minAllowedOS; }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public Long getMobileDeviceTypeId() {
        return mobileDeviceTypeId;
    }

    public void setMobileDeviceTypeId(Long mobileDeviceTypeId) {
        this.mobileDeviceTypeId = mobileDeviceTypeId;
    }

    public Boolean getBlockAll() {
        return blockAll;
    }

    public void setBlockAll(Boolean blockAll) {
        this.blockAll = blockAll;
    }

    public byte[] getMsgText() {
        return msgText;
    }

    public void setMsgText(byte[] msgText) {
        this.msgText = msgText;
    }
    public String getMsgTextAsString() {
        // Decodes with the platform default charset and throws NullPointerException when no text
        // is set.
        return new String(getMsgText());
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getMinAllowedOsName() {
        // Returns an empty string when no OS minimum is set. Otherwise the Long is narrowed with
        // intValue and formatted by AppUpdateMsgDao.formatVersion.
        if (this.minAllowedOS == null) {
            return "";
        }
        return AppUpdateMsgDao.formatVersion(getMinAllowedOS().intValue());
    }

    @Override
    public String toString() {
        // Calls intValue on the device type id and decodes msgText, so both must be set, as
        // validate requires. The language code lookup is skipped when languageId is null.
        return "[MinAllowedBuild:" + getMinAllowedBuild() + " MinAllowedOS:" + getMinAllowedOS() +
                " " + getMinAllowedOsName() + " Language:" +getLanguageId() +  " " + (getLanguageId()!=null?LanguageDao.getLanguageCode(getLanguageId().intValue()):"") +
                " OSType:" + MobileDeviceType.deviceTypeName(getMobileDeviceTypeId().intValue()) + " (" + getMobileDeviceTypeId() + ") BlockAll:" + getBlockAll() + " Enabled:" +
                getEnabled() + " Msg:" + getMsgTextAsString() + "]";
    }
}
