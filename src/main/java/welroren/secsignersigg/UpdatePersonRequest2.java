/*
 * Carries a SecSign ID and the owner's name, postal address, phone and email for the mobile
 * server's person update. Every field is a String that stays null until its setter runs, so a
 * receiver can tell a field that was never set from one set to an empty string.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdatePersonRequest2 extends MobileAuthRequest {
    private static final long serialVersionUID = 100009L;
    /**
     * The id selects which SecSign ID's person data the other fields apply to.
     */
    private String secSignId;
    private String firstName;
    private String lastName;
    private String street;
    private String zip;
    private String city;
    private String country;
    private String phone;
    private String email;

    public void setSecSignId(final String secSignId) {
        this.secSignId = secSignId;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setStreet(final String street) {
        this.street = street;
    }

    public void setZip(final String zip) {
        this.zip = zip;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDPerson";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Failures come back as an UpdatePersonErrorResponse, one of the mobile error subclasses.
        return new UpdatePersonErrorResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
