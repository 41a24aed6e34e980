package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;

/**
 * Represents a request for importing of a SecSignID.
 */
public class ImportSecSignIdRequest extends MobileAuthRequest {

    /**
     * Changing any field needs a new value here, because the request is serialized for transport.
     */
    private static final long serialVersionUID = 20240718002L;

    private String userName;
    private String email;
    private String secSignIdName;
    private IdProfile idProfile;
    private ExtPersonData[] personData;
    /**
     * Both flags default to false: errors stop the import and existing SecSignIDs are not
     * overwritten.
     */
    private boolean ignoreErrors;
    private boolean forceImport;
    /**
     * A null orgId is sent as is; no default is applied here.
     */
    private Long orgId;
    private String importKey;

    public ImportSecSignIdRequest() {

    }

    /**
     * Sets name of the request user.
     *
     * @param userName the userName to set
     */
    public void setUserName(String userName) {

        this.userName = userName;

    } // setUserName

    /**
     * Sets the name of the SecSignID to import.
     *
     * @param secSignIdName name of the SecSignID to import
     */
    public void setSecSignIdName(String secSignIdName) {

        this.secSignIdName = secSignIdName;

    } // setSecSignIdName

    /**
     * Sets the IdProfile for the imported user.
     *
     * @param idProfile id profile of the imported user
     */
    public void setIdProfile(IdProfile idProfile) {

        this.idProfile = idProfile;

    } // setIdProfile

    /**
     * Sets the person data.
     *
     * @param personData person data
     */
    public void setPersonData(ExtPersonData[] personData) {

        // The array is stored by reference, without copying.
        this.personData = personData;

    } // setPersonData

    /**
     * Sets the email address.
     *
     * @param email email address
     */
    public void setEmail(String email) {

        this.email = email;

    } // setEmail

    /**
     * Enables ignoring of errors during import process.
     *
     * @param ignoreErrors true if errors during import of users have to be
     * ignored
     */
    public void setIgnoreErrors(boolean ignoreErrors) {

        this.ignoreErrors = ignoreErrors;

    } // setIgnoreErrors

    /**
     * Forces import regardless of whether SecSignID already exists or not.
     *
     * @param forceImport true if an existing SecSignID of a given user has to
     * be overwriten
     */
    public void setForceImport(boolean forceImport) {

        this.forceImport = forceImport;

    } // setForceImport

    /**
     * @param orgId the org to set
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * @param importKey the importKey to set
     */
    public void setImportKey(String importKey) {
        this.importKey = importKey;
    }

    @Override
    public String getRequestName() {
        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.importSecSignID";
    }

    /**
     * Returns an response object which is inherited from the SecPKIResponse. It
     * is created with the appropriated error code.
     *
     * @param errorCode used to mark the error type within the subclass of the
     * SecPKIResponse.
     * @param errorMsg error message, can be used to attach further information
     * about the error.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {

        // Errors come back as an AuthStatusResponse.
        return new AuthStatusResponse(errorCode, errorMsg);

    } // getErrorResponse

    public String getSecSignIdName() {
        return secSignIdName;
    }

    public IdProfile getIdProfile() {
        return idProfile;
    }

    public ExtPersonData[] getPersonData() {
        return personData;
    }

    public boolean isForceImport() {
        return forceImport;
    }
} // ImportSecSignIdRequest
