/*
 * Mutable data holder describing a credential: identifiers and names, a type string, a verified
 * flag, an attestation type and raw certificate bytes. Setters store values as given without
 * validation. Every field starts as null except verified, which starts false.
 */
package welroren.secsignersigg;

import java.util.List;

public class CredentialInfo
{
    private String id;
    private String name;
    private String displayName;
    private String credentialType;
    private boolean verified;
    private AttestationType attestation;
    /**
     * Each element is one certificate's raw bytes; getCertificates returns the same list reference
     * that was passed to setCertificates.
     */
    private List<byte[]> certificates;
    public String getId()
    {
        return id;
    }
    public void setId(final String id)
    {
        this.id = id;
    }
    public String getName()
    {
        return name;
    }
    public void setName(final String name)
    {
        this.name = name;
    }
    public String getDisplayName()
    {
        return displayName;
    }
    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }
    public boolean isVerified()
    {
        return verified;
    }
    public void setVerified(final boolean verified)
    {
        this.verified = verified;
    }
    public AttestationType getAttestation()
    {
        return attestation;
    }
    public void setAttestation(final AttestationType attestation)
    {
        this.attestation = attestation;
    }
    public List<byte[]> getCertificates()
    {
        return certificates;
    }
    public void setCertificates(final List<byte[]> certificates)
    {
        this.certificates = certificates;
    }
    public String getCredentialType()
    {
        return credentialType;
    }
    public void setCredentialType(final String credentialType)
    {
        this.credentialType = credentialType;
    }
}
