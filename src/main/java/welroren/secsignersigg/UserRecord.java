/*
 * Serializable holder of a user's name, number, issuer, subject, email, phone, version and status,
 * exposed through plain getters and setters that do no checks.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class UserRecord implements Serializable
{
    /**
     * Fixed serialization id, so instances written earlier stay readable after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 100004L;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    private String name;
    private long number;
    private String issuer;
    private String subject;
    private String email;
    private String phone;
    private long version;
    /**
     * Status is an Integer, unlike the primitive number and version, so it is null until setStatus
     * is called, while number and version default to 0.
     */
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
