/*
 * Carries a user name, password, first name, last name and email for the control operation that
 * creates a database user. Each value is stored by its setter and returned unchanged by its
 * getter. A failure is returned as an AckResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateDbUserRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100004L;

    private String userName;

    /**
     * Held as the plain String passed to setPassword and returned unchanged by getPassword.
     */
    private String password;

    private String firstName;

    private String lastName;

    private String email;

    public void setUserName(String aUserName)
    {
        userName = aUserName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setPassword(String aPassword)
    {
        password = aPassword;
    }

    public String getPassword()
    {
        return password;
    }

    public void setFirstName(String aFirstName)
    {
        firstName = aFirstName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setLastName(String aLastName)
    {
        lastName = aLastName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setEmail(String aEmail)
    {
        email = aEmail;
    }

    public String getEmail()
    {
        return email;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbUser";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new AckResponse(aErrorCode, aErrorMessage);
    }

}
