package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * Describes a registered Trusted List: where it is, its hash, territory, sequence and dates.
 */
public class TrustedList extends BusinessObject   {

	/**
	 * Serialized form version. Changing it breaks reading instances written under the old value.
	 */
	private static final long serialVersionUID = 20180524001L;

	/** URL of the Trusted List.
	 */
	private String tlURL;
	/** Hash value of the registered Trusted List.
         */
        private byte[] tlHash;
	/** Name of the territory of this Trusted List.
	 */
	private String territory;
	/** Name of the Trusted List.
	 */
	private String trustedListName;
	/** Sequence number of the Trusted List.
         */
        private Long seqNum;
	/** Issue date of the Trusted List.
	 */
	private Date issueDate;
	/** Date by which a newer Trusted List is expected.
	 */
	private Date nextUpdate;
        /**
	 * Date on which Trusted List was last imported.
	 */
	private Date importDate;
	/**
	 * This array is static and not final, so assigning a new one or changing its contents affects
	 * every instance. Note that it lists "trustedList" but not the field trustedListName.
	 */
	protected static String[] attributeNames = { "tlURL", "tlHash", "territory", "seqNum", "issueDate", "nextUpdate", "importDate", "trustedList"};

	@Override
	public String[] defAttributes() {
			return attributeNames;
	}
	
	@Override
	public boolean isPersistent(){
		return false;
	}
	
	/**
	 * Set URL of the Trusted List.
	 */
	public void setTlURL(String tlURL) { this.tlURL = tlURL; }
        
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getTlHash() { return tlHash; }
	
	/**
	 * Set hash value of the registered Trusted List.
	 */
	public void setTlHash(byte[] tlHash) { this.tlHash = tlHash; }
	
	/**
	 * Set name of the territory of this Trusted List.
	 */
	public void setTerritory(String territory) { this.territory = territory; }
        
	/**
	 * Set name of the Trusted List.
	 */
	public void setTrustedListName(String trustedListName) { this.trustedListName = trustedListName; }
        
	
	/**
	 * Set sequence number of the Trusted List.
	 */
	public void setSeqNum(Long seqNum) { this.seqNum = seqNum; }
        
	
	/**
	 * Set issue date of the Trusted List.
	 */
	public void setIssueDate(Date issueDate) { this.issueDate = issueDate; }
        
	
	/**
	 * Set date by which a newer Trusted List is expected.
	 */
	public void setNextUpdate(Date nextUpdate) { this.nextUpdate = nextUpdate; }
        
        /**
	 * Date on which Trusted List was last imported.
	 */
	public void setImportDate(Date importDate) { this.importDate = importDate; }

	@Override
	public boolean isSingleKey() {
		return false;
	}
	

	public String getTlURL() {
		return tlURL;
	}

	public String getTerritory() {
		return territory;
	}

	public Long getSeqNum() {
		return seqNum;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public Date getImportDate() {
		return importDate;
	}

	public String getTrustedList() {
		return trustedListName;
	}

	public void setTrustedList(String trustedListName) {
		this.trustedListName = trustedListName;
	}
}
