/*
 * Per-organisation eID settings: a selected config type, SAML-style values and OpenID Connect
 * values. The SAML values are request-signing and response-decryption private keys as bytes, plus
 * request receiver and issuer URLs. The OpenID Connect values are an endpoint, client id, client
 * secret and issuer URL. The object is keyed by orgId alone, reports isSingleKey and isPersistent
 * as false, and has no validate override. toString shows only the org id and the type name, so
 * keys and secrets stay out of it.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.EidConfigTypeService;

public class EidConfig extends BusinessObject {

    private static final long serialVersionUID = 20240422001L;

    private Long orgId;

    /**
     * A type id that toString turns into a name via EidConfigTypeService.getTypeName.
     */
    private Long configTypeSelect;

    /**
     * Raw private key bytes; the getter and setter pass the same array without copying it.
     */
    private byte[] reqSigningPrivKey;

    private byte[] respDecrypPrivKey;

    private String samlReqReceiverUrl;

    private String issuerUrl;

    private String oidcEndpoint;

    private String oidcClientId;

    /**
     * Held as a plain String.
     */
    private String oidcClientSecret;

    private String oidcIssuerUrl;

    private static final String[] attributeNames = {"orgId",
            "configTypeSelect",
            "reqSigningPrivKey",
            "respDecrypPrivKey",
            "samlReqReceiverUrl",
            "issuerUrl",
            "oidcEndpoint",
            "oidcClientId",
            "oidcClientSecret",
            "oidcIssuerUrl"};

    @Override
    public String[] defAttributes() { return EidConfig.attributeNames; }

    @Override
    public String getIdName() {
        return "orgId";
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return  false;
    }

    @Override
    public String toString() {
        // Calls intValue on configTypeSelect, so printing needs a type selected.
        return "eID Config [" + "orgId=" +orgId + " configTypeSelect=" + EidConfigTypeService.getTypeName(configTypeSelect.intValue()) + "]";
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getConfigTypeSelect() {
        return configTypeSelect;
    }

    public void setConfigTypeSelect(Long configTypeSelect) {
        this.configTypeSelect = configTypeSelect;
    }

    public byte[] getReqSigningPrivKey() {
        return reqSigningPrivKey;
    }

    public void setReqSigningPrivKey(byte[] reqSigningPrivKey) {
        this.reqSigningPrivKey = reqSigningPrivKey;
    }

    public byte[] getRespDecrypPrivKey() {
        return respDecrypPrivKey;
    }

    public void setRespDecrypPrivKey(byte[] respDecrypPrivKey) {
        this.respDecrypPrivKey = respDecrypPrivKey;
    }

    public String getSamlReqReceiverUrl() {
        return samlReqReceiverUrl;
    }

    public void setSamlReqReceiverUrl(String samlReqReceiverUrl) {
        this.samlReqReceiverUrl = samlReqReceiverUrl;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    public String getOidcEndpoint() {
        return oidcEndpoint;
    }

    public void setOidcEndpoint(String oidcEndpoint) {
        this.oidcEndpoint = oidcEndpoint;
    }

    public String getOidcClientId() {
        return oidcClientId;
    }

    public void setOidcClientId(String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    public String getOidcClientSecret() {
        return oidcClientSecret;
    }

    public void setOidcClientSecret(String oidcClientSecret) {
        this.oidcClientSecret = oidcClientSecret;
    }

    public String getOidcIssuerUrl() {
        return oidcIssuerUrl;
    }

    public void setOidcIssuerUrl(String oidcIssuerUrl) {
        this.oidcIssuerUrl = oidcIssuerUrl;
    }

}
