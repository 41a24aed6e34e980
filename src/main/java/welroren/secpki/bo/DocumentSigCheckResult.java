package welroren.secpki.bo;

import java.io.Serializable;

/**
 * Result of the verification of one signed document: whether it is valid, the messages of the check,
 * the results of the signers' certificates, the signature augmented with validation data and the
 * verification report as PDF.
 */
public class DocumentSigCheckResult implements Serializable {

    /**
     * Default Java serialization matches fields by name, so renaming a field, odd spellings
     * included, breaks the exchange with the other side.
     */
    private static final long serialVersionUID = 100133L;

    /**
     * A primitive, so a result that was never filled in reads as not valid.
     */
    private boolean valid;
    private String[] checkMessages;
    private CertificateCheckResult[] signerCertCheckResults;
    private byte[] augmentedSignature;
    /**
     * The name is used as it stands by its getter and setter; renaming it alters the serialized
     * form.
     */
    private byte[] overAllVverificationReportPdf;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String[] getCheckMessages() {
        return checkMessages;
    }

    public void setCheckMessages(String[] checkMessages) {
        this.checkMessages = checkMessages;
    }

    public CertificateCheckResult[] getSignerCertCheckResults() {
        return signerCertCheckResults;
    }

    public void setSignerCertCheckResults(CertificateCheckResult[] signerCertCheckResults) {
        this.signerCertCheckResults = signerCertCheckResults;
    }

    public byte[] getAugmentedSignature() {
        return augmentedSignature;
    }

    public void setAugmentedSignature(byte[] augmentedSignature) {
        this.augmentedSignature = augmentedSignature;
    }

    public byte[] getOverAllVverificationReportPdf() {
        return overAllVverificationReportPdf;
    }

    public void setOverAllVverificationReportPdf(byte[] overAllVverificationReportPdf) {
        this.overAllVverificationReportPdf = overAllVverificationReportPdf;
    }
}
