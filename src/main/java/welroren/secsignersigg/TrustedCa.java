package welroren.secsignersigg;

import java.util.List;

/**
 * Settings of one trusted CA as read from ca.properties in a certificate batch.
 */
public class TrustedCa {

	private Long id;
	private String name;
	private String description;
	/**
	 * Holds null when ca.properties has no ocsp entry.
	 */
	private String ocsp;
	private Long sigContext;
	/**
	 * Stays null, not empty, when no CRL URL is configured.
	 */
	private List<CrlUrl> crls;

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param ocsp the ocsp to set
	 */
	public void setOcsp(String ocsp) {
		this.ocsp = ocsp;
	}

	/**
	 * @return the ocsp
	 */
	public String getOcsp() {
		return ocsp;
	}

	/**
	 * @param sigContext the sigContext to set
	 */
	public void setSigContext(Long sigContext) {
		this.sigContext = sigContext;
	}

	/**
	 * @return the sigContext
	 */
	public Long getSigContext() {
		return sigContext;
	}

	/**
	 * @return the crls
	 */
	public List<CrlUrl> getCrls() {
		return crls;
	}

	/**
	 * @param crls the crls to set
	 */
	public void setCrls(List<CrlUrl> crls) {
		this.crls = crls;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
}
