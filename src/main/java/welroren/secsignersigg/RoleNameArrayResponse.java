/*
 * Adds an array of role name strings to SecPKIResponse through one getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class RoleNameArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100003L;

    /**
     * Null until setRoles is called; the same array goes in and comes out, with no copy made.
     */
    private String [] roles;



    public RoleNameArrayResponse() {
        super();
    }

    public RoleNameArrayResponse(int e, String em) {
        super(e, em);
    }



    public String[] getRoles() {
        return this.roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }
}
