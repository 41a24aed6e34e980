/*
 * Logs one document download from a portfolio: when it happened, who did it by SecSign id, e-mail
 * address or API user name, which document type and name, and which portfolio and workflow
 * portfolio step. The type is stored as the Integer code of a DocumentKind. No validate is defined
 * here, so every field may be null.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.DocumentKind;
import welroren.secsignersigg.BusinessObject;

public class PflDwnldHistory extends BusinessObject {

	private static final long serialVersionUID = 20240716001L;

	private Date dateDownloaded;
	private String secSignId;
	private String emailAddress;
	private String apiUserName;
	/**
	 * Holds only the code; setDocumentType takes a DocumentKind, while getDocumentType returns the
	 * raw Integer.
	 */
	private Integer documentType;
	private String documentName;
	private Long portfolioId;
	private Long wflPortfolioStepId;

	private static final String[] attributeNames = { "dateDownloaded", "secSignId",
		"emailAddress", "apiUserName", "documentType", "documentName", "portfolioId",
		"wflPortfolioStepId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Date getDateDownloaded() {
		return dateDownloaded;
	}

	public void setDateDownloaded(Date dateDownloaded) {
		this.dateDownloaded = dateDownloaded;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWflPortfolioStepId() {
		return wflPortfolioStepId;
	}

	public void setWflPortfolioStepId(Long wflPortfolioStepId) {
		this.wflPortfolioStepId = wflPortfolioStepId;
	}

	/**
	 * Reads the code field of the given kind, so a null argument throws NullPointerException.
	 */
	public void setDocumentType(DocumentKind docType) {
		this.documentType = docType.code;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getApiUserName() {
		return apiUserName;
	}

	public void setApiUserName(String apiUserName) {
		this.apiUserName = apiUserName;
	}


	public Long getPortfolioId() {
		return portfolioId;
	}
}
