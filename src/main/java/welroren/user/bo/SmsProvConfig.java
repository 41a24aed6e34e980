/*
 * Holds SMS provider settings for an org: a sender string, an access token, an API key and a
 * secret, all as Strings, plus a Long limit, the org id and a change date. Every field is named in
 * attributeNames, which defAttributes returns. The accessors store and return values exactly as
 * given.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class SmsProvConfig extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry matches a field name exactly, so keep the two in step when renaming a field.
     */
    private static final String[] attributeNames = {
        "senderNameOrNmbr",
        "webSmsAccessToken",
        "nexmoApiKey",
        "nexmoReqSigSecret",
        "webSmsMaxSmsPerMsg",
        "orgId",
        "dateChanged",
    };

    protected String senderNameOrNmbr;
    protected String webSmsAccessToken;
    protected String nexmoApiKey;
    protected String nexmoReqSigSecret;
    /**
     * This is a boxed Long, so null means it is unset, and setWebSmsMaxSmsPerMsg stores zero or
     * negative numbers as given; for example, 0 stays 0.
     */
    protected Long webSmsMaxSmsPerMsg;
    protected Long orgId;
    /**
     * Stores the given Date object itself, so later changes to that Date show here.
     */
    protected Date dateChanged;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getSenderNameOrNmbr() {
        return senderNameOrNmbr;
    }

    public void setSenderNameOrNmbr(String senderNameOrNmbr) {
        this.senderNameOrNmbr = senderNameOrNmbr;
    }

    public String getWebSmsAccessToken() {
        return webSmsAccessToken;
    }

    public void setWebSmsAccessToken(String webSmsAccessToken) {
        this.webSmsAccessToken = webSmsAccessToken;
    }

    public String getNexmoApiKey() {
        return nexmoApiKey;
    }

    public void setNexmoApiKey(String nexmoApiKey) {
        this.nexmoApiKey = nexmoApiKey;
    }

    public String getNexmoReqSigSecret() {
        return nexmoReqSigSecret;
    }

    public void setNexmoReqSigSecret(String nexmoReqSigSecret) {
        this.nexmoReqSigSecret = nexmoReqSigSecret;
    }

    public Long getWebSmsMaxSmsPerMsg() {
        return webSmsMaxSmsPerMsg;
    }

    public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg) {
        this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }
}
