/*
 * Links an app user id to an external identity source, either an LDAP directory id or an OpenID
 * Connect identity provider id, and an external user attribute string. validate requires the user
 * id, at least one source and the attribute. The key is userIdId plus extUserAttribute, and
 * isPersistent returns false.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class ExtAppUser extends BusinessObject {

    private static final String[] attributeNames = {"userIdId", "extLdapDirId", "oidcIdentityProvId", "extUserAttribute"};

    private static final long serialVersionUID = 20210210001L;
    private Long userIdId;
    private Long extLdapDirId;
    private Long oidcIdentityProvId;
    private String extUserAttribute;

    public Long getUserIdId() { return userIdId; }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getExtLdapDirId() { return extLdapDirId; }

    /**
     * The parameter named idpId sets the LDAP directory id.
     */
    public void setExtLdapDirId(Long idpId) { this.extLdapDirId = idpId; }

    public Long getOidcIdentityProvId() {
        return oidcIdentityProvId;
    }

    public void setOidcIdentityProvId(Long oidcIdentityProvId) {
        this.oidcIdentityProvId = oidcIdentityProvId;
    }

    public String getExtUserAttribute() {
        return extUserAttribute;
    }

    public void setExtUserAttribute(String extUserAttribute) {
        this.extUserAttribute = extUserAttribute;
    }

    @Override
    public void validate() throws LengthLimitException {

        if(this.getUserIdId() == null) {
            throw new LengthLimitException(this, "userIdId", BoErrorType.REQUIRED);
        }
        Long extLdapDirId = this.getExtLdapDirId();
        Long oidcIdentityProviderId = this.getOidcIdentityProvId();

        // Either source alone suffices and both may be set. Only both null fails, reported under
        // the combined name.
        if(extLdapDirId == null && oidcIdentityProviderId == null) {
            throw new LengthLimitException(this, "extLdapDirId and oidcIdentityProvId", BoErrorType.REQUIRED);
        }
        if(this.getExtUserAttribute() == null) {
            throw new LengthLimitException(this, "extUserAttribute", BoErrorType.REQUIRED);
        }
    }

    @Override
    public String getIdName() {
        // A composite key of the user id and the attribute string, both required by validate.
        return "userIdId,extUserAttribute";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return ExtAppUser.attributeNames;
    }
}
