/*
 * Holds the closing mail settings of one portfolio: the recipient address, subject, sender and
 * text, plus flags for sending on rejection or on error and for attaching the document, the signed
 * document, the report and the protocols. It reports itself as neither persistent nor
 * single-keyed. Every value is a plain field with a getter and a setter, and no checks or defaults
 * are applied.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfClosure extends BusinessObject {
    private static final long serialVersionUID = 20240517001L;

    /**
     * Twelve names, one for each field below and in the same order; the same array instance is
     * returned by every call to defAttributes.
     */
    private final static String[] attributeNames = {
            "portfolioId", "emailaddress", "mailsubject", "mailsender", "mailtext",
            "sendWhenRejected", "sendWhenError", "sendDoc", "sendSignedDoc", "sendReport",
            "sendPubProtocol", "sendCompltProtocol"
    };

    private Long portfolioId;
    private String emailAddress;
    private String mailSubject;
    private String mailSender;
    private String mailText;
    /**
     * Boolean wrappers give each flag three states: null until set, then true or false. Testing
     * one directly in an if statement throws NullPointerException while it is still null.
     */
    private Boolean sendWhenRejected;
    private Boolean sendWhenError;
    private Boolean sendDoc;
    private Boolean sendSignedDoc;
    private Boolean sendReport;
    private Boolean sendPubProtocol;
    private Boolean sendCompltProtocol;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getMailSender() {
        return mailSender;
    }

    public void setMailSender(String mailSender) {
        this.mailSender = mailSender;
    }

    public String getMailText() {
        return mailText;
    }

    public void setMailText(String mailText) {
        this.mailText = mailText;
    }

    public void setSendWhenRejected(Boolean sendWhenRejected) {
        this.sendWhenRejected = sendWhenRejected;
    }

    public void setSendWhenError(Boolean sendWhenError) {
        this.sendWhenError = sendWhenError;
    }

    public Boolean getSendDoc() {
        return sendDoc;
    }

    public void setSendDoc(Boolean sendDoc) {
        this.sendDoc = sendDoc;
    }

    public Boolean getSendSignedDoc() {
        return sendSignedDoc;
    }

    public void setSendSignedDoc(Boolean sendSignedDoc) {
        this.sendSignedDoc = sendSignedDoc;
    }

    public Boolean getSendReport() {
        return sendReport;
    }

    public void setSendReport(Boolean sendReport) {
        this.sendReport = sendReport;
    }

    public void setSendPubProtocol(Boolean sendPubProtocol) {
        this.sendPubProtocol = sendPubProtocol;
    }

    public Boolean getSendCompltProtocol() {
        return sendCompltProtocol;
    }

    public void setSendCompltProtocol(Boolean sendCompltProtocol) {
        this.sendCompltProtocol = sendCompltProtocol;
    }


    public Long getPortfolioId() {
        return portfolioId;
    }

    public Boolean getSendWhenRejected() {
        return sendWhenRejected;
    }

    public Boolean getSendWhenError() {
        return sendWhenError;
    }

    public Boolean getSendPubProtocol() {
        return sendPubProtocol;
    }
}
